/*
 * Hosts the game's GL view as the whole screen and forwards lifecycle, menu, key and
 * gravity-sensor events to its renderer. Pause and resume reach the renderer before the view, and
 * the gravity listener is registered only between onResume and onPause. Menu items toggle pause,
 * end the game, flip real-gravity mode, open preferences or reconnect to ranking. Returning from
 * preferences reloads the settings, reconnects to ranking if the API key changed, and applies the
 * BGM setting. Ranking callbacks show their toasts by posting through UIhandler.
 */
package jp.bririnor.sameranma;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MainActivity extends ActionBarActivity implements SensorEventListener {
	ProgressBar waitview;
	
	SRanGLView glView;
	
	private SensorManager manager;
	
	/**
	 * A Handler built during activity construction is bound to the main looper, so Runnables
	 * posted to it run on the UI thread.
	 */
	public final Handler UIhandler = new Handler();

	/**
	 * Request code that lets onActivityResult recognise the return from the preferences screen.
	 */
	private static final int SETTING_GAME		= 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		glView = new SRanGLView(this);
		setContentView(glView);
		
		// センサーマネージャの取得
		manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.renderer.onPause();
		glView.onPause();
		// Stops sensor events while paused; onResume registers the listener again.
		manager.unregisterListener(this);
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onResume() {
		super.onResume();
		glView.renderer.onResume();
		glView.onResume();
		
		// 重力センサーがあれば登録
		Sensor s = manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		// On devices without a gravity sensor nothing is registered, and gravity stays at whatever
		// the menu or the renderer set.
		if (s != null) {
		     manager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		setMenuVisible(menu);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		
		setMenuVisible( menu );
		
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			// クレジット表示中はメニューを出させない
			if( glView.renderer.m_creditWaiting ){
				// Consuming the key keeps the menu from opening while credits are waiting;
				// otherwise invalidateOptionsMenu makes onPrepareOptionsMenu refresh item
				// visibility.
				return true;
			}else {
				invalidateOptionsMenu();
			}
		} else
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ( glView != null && glView.renderer != null ) {
				
				// シーン0ではPIECEを追加
				if ( glView.renderer.m_scene == eScene.title ) {
					// x = (random*W - W/2)*0.8 lies in [-0.4W, 0.4W), e.g. W=10 gives -4..4
					// truncated toward zero to -3..3, and the piece starts at 1.2 times the field
					// height.
					glView.renderer.CreatePiece((int)((Math.random() * glView.renderer.FIELD_WIDTH - glView.renderer.FIELD_WIDTH / 2.0f) * 0.8), (int) (glView.renderer.FIELD_HEIGHT * 1.2));
					return true;
				} else
				if ( glView.renderer.m_scene == eScene.main && glView.renderer.IsGameover() ){
					//ゲームオーバー時はタイトルへ戻る
					glView.renderer.Menu_EndGame();
					return true;
				}

			}
			
			// バックキーは常に消費する
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private void setMenuVisible( Menu menu ) {
		final MenuItem menu_backtitle = menu.findItem(R.id.action_backtitle);
		final MenuItem menu_pause = menu.findItem(R.id.action_pause);
		final MenuItem menu_reconnect = menu.findItem(R.id.action_reconnect);
		
		// During play, back-to-title and pause are shown and reconnect is hidden; every other
		// scene shows the reverse.
		if( glView.renderer.m_scene == eScene.main ){
			menu_backtitle.setVisible(true);
			menu_pause.setVisible(true);
			menu_reconnect.setVisible(false);
		}else{
			menu_backtitle.setVisible(false);
			menu_pause.setVisible(false);
			menu_reconnect.setVisible(true);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean makesense = true;
		
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			
			// The game is paused and settings are saved before the preferences screen opens;
			// onActivityResult loads them again afterwards.
			glView.renderer.setM_pause(true);

			SRanRenderer.settings.save();
			Intent intentPref = new Intent( this, GamePreferences.class );
			startActivityForResult(intentPref, SETTING_GAME);
			
		}else
		
		if ( id == R.id.action_pause ) {

			glView.renderer.setM_pause(!glView.renderer.getM_pause() );
			
		}else
			
		if ( id == R.id.action_backtitle ) {

			// Pausing before the dialog keeps play frozen while the user decides; Cancel unpauses
			// and OK ends the game.
			glView.renderer.setM_pause(true);

			if ( !glView.renderer.IsGameover() ) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.setTitle("タイトルに戻る");
				alertDialog.setMessage("ゲームを中断してタイトル画面に戻りますか？");

				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						glView.renderer.Menu_EndGame();
					}
				});

				alertDialog.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						glView.renderer.setM_pause(false);
						
					}
				});

				alertDialog.show();
			}else{
				//ゲームオーバー画面時は即メニューに戻る
				glView.renderer.Menu_EndGame();
			}
		}else 
		
		if (id == R.id.action_gravity) {
			SRanRenderer.settings.RealGravity = !SRanRenderer.settings.RealGravity;

			// Switching real gravity off resets gravity to point straight down at gravityBase;
			// switching it on keeps the current value until the next sensor event.
			if ( SRanRenderer.settings.RealGravity == false ) {
				
				glView.renderer.gravity.x = 0;
				glView.renderer.gravity.y = -glView.renderer.gravityBase;

			}
			
		}else 
		
		if (id == R.id.action_reconnect) {
			
			//ランキング再接続
			SRanRenderer.ranking = new RankingManager( this, SRanRenderer.settings.ApiKey );
			final MainActivity activity = this;
			
			SRanRenderer.ranking.connect( new IRankingCallback() {
				public void onSuccess() {
					UIhandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "ランキング受信成功", Toast.LENGTH_LONG).show();
						}
					});
				}
				
				public void onFailed() {
					UIhandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "ランキング受信に失敗しました。再接続して下さい。", Toast.LENGTH_LONG).show();
						}
					});
				}
			} );

		}else{
			// Unhandled items go to the superclass, and its result is returned.
			makesense = super.onOptionsItemSelected(item);
		}		

		return makesense;
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (SETTING_GAME == requestCode) {
			// The old key is read before settings are reloaded so a change can be detected; a null
			// old key also forces a reconnect.
			String oldApiKey = SRanRenderer.ranking.m_apiKey;
			
			//設定をロードして再設定
			SRanRenderer.settings.load();
			
			if ( oldApiKey == null || !oldApiKey.equals(SRanRenderer.settings.ApiKey) ) {
				SRanRenderer.ranking = new RankingManager( this, SRanRenderer.settings.ApiKey );
				final MainActivity activity = this;
				
				SRanRenderer.ranking.connect( new IRankingCallback() {
					public void onSuccess() {
						UIhandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "ランキング受信成功", Toast.LENGTH_LONG).show();
							}
						});
					}
					
					public void onFailed() {
						UIhandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "ランキング受信に失敗しました。APIキーが正しいか確認して下さい。", Toast.LENGTH_LONG).show();
							}
						});
					}
				} );
			}

			// BGMの有効/無効を反映
			if (SRanRenderer.settings.BGMEnabled) {
				// Playback restarts with the last track only if it is not already playing, and the
				// volume is applied in both cases.
				if (glView.renderer.m_midiPlaying == false) {
					glView.renderer.PlayMidi(glView.renderer.m_midiLastId);
				}
				glView.renderer.SetMidiVolume();
			} else {
				glView.renderer.StopMidi();
			}
			
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	public void onSensorChanged(SensorEvent event) {
        
		// Sensor data is ignored unless real gravity is on.
		if (SRanRenderer.settings.RealGravity == true) {
	        // 重力センサーの値を取得
	        if (event.sensor.getType() != Sensor.TYPE_GRAVITY) {
	        	
	        }else{
	            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
	            	
	                float vx = event.values[0];
	                float vy = event.values[1];
	                
	                // Only the x and y axes are used: the vector is normalised and scaled to
	                // gravityBase, then negated. For example, readings (0, 9.8) give (0,
	                // -gravityBase). A zero length, as when the device lies flat, keeps the
	                // previous gravity.
	                float vlen =  (float) Math.sqrt(vx*vx + vy*vy);
	                
	                if ( vlen != 0 ) {
	                	glView.renderer.gravity.x = -event.values[0] * glView.renderer.gravityBase / vlen;
		                glView.renderer.gravity.y = -event.values[1] * glView.renderer.gravityBase / vlen;
		                
	            	}
	            }	
	        }
	    }
        
	}
	
	
}
