/*
 * Uploads a bitmap as a GL texture and draws it straight in screen pixels with the draw-texture
 * extension, using no vertex buffers. makeTexture also sets global alpha-test and blend state,
 * then fixes an 80x80 crop window and draw size. draw binds the texture, applies that crop and
 * makes one glDrawTexfOES call.
 */
package jp.bririnor.sameranma;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

// OpenGLを用いた描画をフレームワークに頼らずに直接行うためのクラス
public class SRanSprite {
	
	public SRanSprite(GL10 gl10, Bitmap bitmap) {
		
		// テクスチャを作成する
		makeTexture(gl10, bitmap);
	}
	
	
	public SRanSprite(GL10 gl10, Resources resources, int image_resid) {
		InputStream inputStream = resources.openRawResource(image_resid);
		
		Bitmap source_bitmap = null;
		try
		{
			source_bitmap = BitmapFactory.decodeStream(inputStream);
		}
		finally {
			try{
				inputStream.close();
			} catch( IOException ignore ){
			}
		}
		
		// オブジェクトを初期化してテクスチャを作成する
		makeTexture(gl10, source_bitmap);
	}
	
	private void makeTexture(GL10 gl10, Bitmap bitmap){
		
		// These enables and the blend function stay active for everything drawn afterwards, not
		// only this sprite.
		gl10.glEnable(GL10.GL_ALPHA_TEST);
		gl10.glEnable(GL10.GL_BLEND);
		gl10.glBlendFunc (
				GL10. GL_SRC_ALPHA, GL10. GL_ONE_MINUS_SRC_ALPHA);
		gl10.glTexEnvf(
				GL10.GL_TEXTURE_ENV,  GL10.GL_TEXTURE_ENV_MODE, GL10. GL_MODULATE);
		
		int[] texName = new int[1];
		gl10.glGenTextures( 1, texName, 0);
		textureNo = texName[0];
		gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureNo);
		// GLUtils takes the format and size from the bitmap itself; the bitmap is not recycled
		// here.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl10.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl10.glTexParameterx(GL10. GL_TEXTURE_2D,  GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);
		gl10.glTexParameterx(GL10.GL_TEXTURE_2D,  GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl10.glTexParameterx(GL10.GL_TEXTURE_2D,  GL10.GL_TEXTURE_MIN_FILTER,
				GL10. GL_LINEAR);
	

			texX = 0;  // Image 上の始点
			texY = 80;  // 上のほうが 0
			texWidth = 80;  // 幅
			texHeight = -80;  // 上から始点に向かって（上方向）とる

			pos_x = 0;  // 描画位置
			pos_y = 0;
			pos_z = 0;

			width = 80f;  // 描画サイズ
			height = 80f;
		}
	
	public void draw(GL10 gl10) {
		// 0x10000 is 1.0 in 16.16 fixed point, so GL_MODULATE leaves the texture colors unchanged.
		gl10.glColor4x( 0x10000,  0x10000,  0x10000,  0x10000);
		
		gl10.glActiveTexture(GL10.GL_TEXTURE0);
		gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureNo);
		// gl10 must also implement GL11 and GL11Ext, or the casts below throw ClassCastException.
		int[] crop_rectangle = { texX,  texY,  texWidth,  texHeight };
		((GL11) gl10).glTexParameteriv(GL10.GL_TEXTURE_2D,  GL11Ext.GL_TEXTURE_CROP_RECT_OES,  crop_rectangle,  0);
		
		//  単位は pixel
		
		((GL11Ext) gl10).glDrawTexfOES(pos_x,  pos_y,  pos_z,  width,  height);
	}
	
	// テクスチャとして選択するときに利用する
	public int textureNo;  // 利用する番号
	int texX, texY;
	int texWidth, texHeight;
	float pos_x, pos_y, pos_z;
	float width, height;
}
