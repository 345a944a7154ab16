package jp.bririnor.sameranma;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInGL;

/**
 * Runs MainActivity under Robolectric as its host would, with the GL stand-in doing the GL
 * thread's part. The activity's own render loop is stopped so that each test steps the game
 * (calcObjectPos, then onDrawFrame) itself. Touches are given in screen units (512 wide).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
	/**
	 * Touch scale is 1080 / 512 = 2.109375, applied to both axes, so screen units stay square.
	 */
	static final int WIDTH = 1080, HEIGHT = 1920;

	ActivityController<MainActivity> controller;
	MainActivity activity;
	SRanGLView view;
	SRanRenderer renderer;
	/** The GL stand-in, refusing the null pointers that a real GL would fail on. */
	final GL10 gl = checked(StandInGL.create());

	private static GL10 checked(GL10 standIn) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					// args is null for methods with no parameters.
					for (Object arg : args == null ? new Object[0] : args) assertNotNull(method.getName(), arg);
					return method.invoke(standIn, args);
				});
	}

	@Before
	public void startApp() throws Exception {
		// an hour long, so that no track reaches its loop point while a test moves the clock on
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.glView;
		renderer = view.renderer;
		// The loop is stopped before the surface calls so that no second thread draws while the
		// test steps.
		stopRenderLoop();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
		// Runs whatever setup already posted to the main looper.
		advance(0);
	}

	/** Stops the activity's own render loop, which onResume starts. */
	void stopRenderLoop() throws InterruptedException {
		view.StopRenderLoop();
		// Joins so that the thread has fully ended before the first test frame.
		view.renderThread.join();
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Positions are stepped before each draw, as on the GL thread.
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
		// Relies on CreatePiece appending to the end of m_pieces.
		PIECE p = pieces().get(pieces().size() - 1);
		p.imgid = kind;
		return p;
	}

	/** Lays size pieces of one kind out 2 apart, seven to a row, and taps the first; returns the points. */
	int clearGroup(int size, int kind) {
		int before = renderer.getM_score();
		PIECE first = null;
		for (int n = 0; n < size; n++) {
			// Seven per row at x -6..6, rows from y 3; for example, piece 8 goes to (-4, 5).
			PIECE p = place(-6 + 2 * (n % 7), 3 + 2 * (n / 7), kind);
			if (first == null) first = p;
		}
		float[] at = onScreen(first);
		tap(at[0], at[1]);
		return renderer.getM_score() - before;
	}

	/** The game ends once the given seconds have passed, and not a second before. */
	void assertTimeRunsOutAfter(int seconds) {
		// One second short of the limit; the further 1.5 s lands half a second past it.
		advance(seconds * 1000L - 1000);
		frames(1);
		assertFalse(field(renderer, "m_gameover"));
		advance(1_500);
		frames(1);
		assertTrue(field(renderer, "m_gameover"));
	}

	/** Starts a game, clears a group of five (75 points, 5 credit, 3 bonus seconds) and lets the time run out. */
	int scoreAndRunOutOfTime() {
		startGame();
		advance(10_000);
		int score = clearGroup(5, 3);
		frames(10);
		advance(3_000);
		runOutOfTime();
		return score;
	}

	void runOutOfTime() {
		advance(61_000);
		frames(1);
	}

	/** Steps the game n frames and gives how far, on average, the pieces moved. */
	float movement(int n) {
		// Positions are copied first, since the bodies move during the frames.
		float[] x = new float[pieces().size()], y = new float[x.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = pieces().get(i).body.getPosition().x;
			y[i] = pieces().get(i).body.getPosition().y;
		}
		frames(n);
		float sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += Math.hypot(pieces().get(i).body.getPosition().x - x[i], pieces().get(i).body.getPosition().y - y[i]);
		}
		// With no pieces this is 0 / 0, which gives NaN.
		return sum / x.length;
	}

	/** Where the renderer draws a piece, in screen units. */
	float[] onScreen(PIECE p) {
		// 32 screen units per world unit, with the origin at (256, 512) and y flipped: (-6, 3)
		// lands at (64, 416).
		return new float[] { 256 + 32 * p.body.getPosition().x, 512 - 32 * p.body.getPosition().y };
	}

	/** Moves the game clock on, running what falls due on the main thread. */
	void advance(long millis) {
		// Robolectric's idleFor moves SystemClock on as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
