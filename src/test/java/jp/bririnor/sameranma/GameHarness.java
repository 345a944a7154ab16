package jp.bririnor.sameranma;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInGL;

/**
 * Runs MainActivity under Robolectric as its host would, with the GL stand-in doing the GL
 * thread's part. The activity's own render loop is stopped so that each test steps the game
 * (calcObjectPos, then onDrawFrame) itself. Touches are given in screen units (512 wide).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
	static final int WIDTH = 1080, HEIGHT = 1920;

	MainActivity activity;
	SRanGLView view;
	SRanRenderer renderer;
	final GL10 gl = StandInGL.create();

	@Before
	public void startApp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = activity.glView;
		renderer = view.renderer;
		view.StopRenderLoop();
		view.renderThread.join();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
		advance(0);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			renderer.calcObjectPos();
			renderer.onDrawFrame(gl);
		}
	}

	void touch(int action, float x, float y) {
		float scale = WIDTH / 512f;
		view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x * scale, y * scale, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** The first touch ends the opening logo, as a player's would. */
	void skipLogo() {
		tap(400, 200);
	}

	void startGame() {
		skipLogo();
		tap(240, 352);
	}

	/** Reads one of the renderer's (or another object's) private fields. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	List<PIECE> pieces() {
		return field(renderer, "m_pieces");
	}

	/** Drops a piece of the given kind at (x, y) in world units, through the renderer's own CreatePiece. */
	PIECE place(int x, int y, int kind) {
		renderer.CreatePiece(x, y);
		PIECE p = pieces().get(pieces().size() - 1);
		p.imgid = kind;
		return p;
	}

	/** Where the renderer draws a piece, in screen units. */
	float[] onScreen(PIECE p) {
		return new float[] { 256 + 32 * p.body.getPosition().x, 512 - 32 * p.body.getPosition().y };
	}

	/** Moves the game clock on, running what falls due on the main thread. */
	void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
