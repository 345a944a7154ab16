/*
 * Hosts SRanRenderer in a GLSurfaceView with an 8-bit RGBA surface, no depth or stencil buffer,
 * and drawing only on request. A separate RenderThread drives frames: while renderLoop is true, it
 * asks fpsMgr whether to advance and updates object positions under renderLockObj. It then
 * requests a redraw. onResume and onPause start and stop the loop, and touches are forwarded to
 * the renderer.
 */
package jp.bririnor.sameranma;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

public class SRanGLView extends GLSurfaceView{
	
	/** 描画スレッド */
	public Thread renderThread;
	
	/** レンダラー・OpenGLの実装 */
	public SRanRenderer renderer;	
	
	/** 描画ループのフラグ */
	public boolean renderLoop = false;
	
	/** タッチ判定マージン */
	private final int touch_margin = 0;
	
	int logskip = 0;

	
	/** コンストラクタ 
	 * @param context コンテキスト
	 */
	public SRanGLView(Context context) {
		super(context);

		renderer = new SRanRenderer(context);
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		setRenderer(renderer);
		// Frames are drawn only when RenderThread calls requestRender.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	

	
	/**
	 * 描画スレッドの実装
	 */
	class RenderThread extends Thread{
		SRanGLView glView;
		public RenderThread(SRanGLView glView){
			this.glView = glView;
		}

		@Override
		public void run(){
			while(renderLoop){
				boolean render = glView.renderer.fpsMgr.doFrame();

				if(render){
					// Holding renderLockObj keeps the position update apart from other code that
					// locks the same object.
					synchronized(glView.renderer.renderLockObj){
						glView.renderer.calcObjectPos();
					}
				}else{
					Log.d("SKIP", "Skip!!");
				}
				if(logskip >= 60){
					logskip = 0;
				}
				logskip ++;
				glView.requestRender();
			}
		}
	}

	// スレッドの開始
	public void StartRenderLoop(){
		renderLoop = true;
		// An old thread still alive after a quick stop and restart keeps running because the flag
		// is true again, so no second thread starts.
		if(renderThread == null || !renderThread.isAlive()){
			renderThread = new RenderThread(this);
			renderThread.start();
		}
	}
	
	// スレッドの停止
	public void StopRenderLoop(){
		renderLoop = false;
	}
	
	// 一時停止
	@Override
	public void onPause(){
		StopRenderLoop();
		super.onPause();
	}
	
	// 再開
	@Override
	public void onResume(){
		StartRenderLoop();
		super.onResume();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			renderer.onMouseDown(event);
			break;
		case MotionEvent.ACTION_UP:
			renderer.onMouseUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			renderer.onMouseMove(event);
			break;
		default:
			break;
		}

		return true;
	}
	
}
