package jp.bririnor.sameranma;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.StandInGL;

/**
 * The start: the host's part. Robolectric creates, starts and resumes MainActivity; the game's own
 * render loop steps it; this does the GL thread's part (onSurfaceCreated, onSurfaceChanged, then
 * onDrawFrame each frame) with the GL stand-in, moves the clock on with real time, taps the screen
 * and START once as a player would, and prints once a second what the game shows.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.seconds=N] [-Dstart.apiKey=KEY]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		// Each source the game plays reports an hour's length, so the music cannot end during the
		// run.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		if (System.getProperty("start.apiKey") != null) {
			// a ranking key saved on the device earlier, as the settings screen saves it
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("apiKey", System.getProperty("start.apiKey")).commit();
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		SRanGLView view = controller.get().glView;
		SRanRenderer renderer = view.renderer;
		GL10 gl = StandInGL.create();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 1080, 1920);

		long seconds = Long.getLong("start.seconds", 12);
		long start = System.currentTimeMillis(), last = start;
		String toast = null;
		for (int shown = 0; shown < seconds; ) {
			Thread.sleep(16);
			long now = System.currentTimeMillis();
			// The main looper's clock moves on by the real time that has passed. This keeps
			// SystemClock-based timers running at real speed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			renderer.onDrawFrame(gl);
			if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
				toast = ShadowToast.getTextOfLatestToast();
				System.out.println("toast: " + toast);
			}
			// A frame is drawn about every 16 ms, but the taps and the report come once per real
			// second. For example, 2100 ms after the start with shown 1 is past 2000, so shown
			// becomes 2.
			if (now - start < (shown + 1) * 1000L) continue;
			shown++;
			if (shown == 1 || shown == 2) {
				// the first tap ends the opening logo, the second presses START
				float x = (shown == 1 ? 400 : 240) * 1080 / 512f, y = (shown == 1 ? 200 : 352) * 1080 / 512f;
				view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
				view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			}
			// Time left is 60 s minus the time since m_swTimeLeft, never below 0. For example, 30
			// s after base it shows 30.0.
			long base = GameHarness.field(renderer, "m_swTimeLeft");
			System.out.printf("%2ds scene %d  pieces %2d  score %6d  time left %5.1f  music %s%n", shown,
					renderer.m_scene, GameHarness.<List<?>>field(renderer, "m_pieces").size(), renderer.getM_score(),
					renderer.m_scene == 1 ? Math.max(0, 60 - (SystemClock.elapsedRealtime() - base) / 1000f) : 0f,
					renderer.m_exMidi != null && renderer.m_exMidi.isPlaying() ? "playing" : "off");
		}
		controller.pause().stop().destroy();
	}
}
