/*
 * Tests MainActivity's options menu, Back key and lifecycle against the renderer. It checks which
 * menu items show in each scene, that pausing and resuming keep the time left, and that leaving a
 * game asks first unless the game is over. It also checks that settings and the ranking survive
 * building the activity anew.
 */
package jp.bririnor.sameranma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends GameHarness {

	private Menu optionsMenu() {
		// A fresh RoboMenu passed through onCreateOptionsMenu shows which items that method makes
		// visible for the current scene.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private void pressBack() {
		// Down then up, as a real key press arrives.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startsOnTheTitleWithTheTitleMenuAndItsMusic() {
		assertEquals(0, renderer.m_scene);
		Menu menu = optionsMenu();
		// On the title, reconnect is the only one of these three items that shows.
		assertTrue(menu.findItem(R.id.action_reconnect).isVisible());
		assertFalse(menu.findItem(R.id.action_pause).isVisible());
		assertFalse(menu.findItem(R.id.action_backtitle).isVisible());
		// The title music plays from the start.
		assertTrue(renderer.m_exMidi.isPlaying());
	}

	@Test
	public void pauseFromTheMenuFreezesTheGameAndResumeKeepsTheTimeLeft() {
		startGame();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.action_pause).isVisible());
		assertFalse(menu.findItem(R.id.action_reconnect).isVisible());
		frames(60);
		// Five seconds pass before the pause, so 55 remain after it.
		advance(5_000);
		shadowOf(activity).clickMenuItem(R.id.action_pause);
		assertTrue(renderer.getM_pause());
		int count = pieces().size();
		// Thirty paused seconds and sixty frames change neither the clock nor the piece count.
		advance(30_000);
		frames(60);
		assertEquals(count, pieces().size());
		shadowOf(activity).clickMenuItem(R.id.action_pause);
		assertFalse(renderer.getM_pause());
		assertTimeRunsOutAfter(55);
	}

	@Test
	public void backToTitleAsksDuringPlayAndGoesAtOnceAfterGameOver() {
		startGame();
		shadowOf(activity).clickMenuItem(R.id.action_backtitle);
		// Asking pauses the game. The negative button resumes it in the game scene, and the
		// positive button goes to the title.
		assertTrue(renderer.getM_pause());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		advance(0);
		assertFalse(renderer.getM_pause());
		assertEquals(1, renderer.m_scene);
		shadowOf(activity).clickMenuItem(R.id.action_backtitle);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(0);
		assertEquals(0, renderer.m_scene);

		tap(240, 352);
		runOutOfTime();
		frames(200);
		// After game over, the item returns to the title with no dialog.
		shadowOf(activity).clickMenuItem(R.id.action_backtitle);
		assertEquals(0, renderer.m_scene);
	}

	@Test
	public void backKeyDropsAPieceOnTheTitleReturnsAfterGameOverAndNeverLeaves() {
		pressBack();
		// On the title, Back drops a piece instead of leaving.
		assertEquals(1, pieces().size());
		startGame();
		pressBack();
		// During play, Back leaves the scene as it is.
		assertEquals(1, renderer.m_scene);
		runOutOfTime();
		frames(200);
		pressBack();
		assertEquals(0, renderer.m_scene);
		// Back never finishes the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pausingPausesGameAndMusicAndSettingsAndScoresSurviveARestart() throws Exception {
		startGame();
		advance(10_000);
		int score = clearGroup(5, 3);
		// Pausing the activity pauses the game and its music. Resuming restarts the music, and the
		// render loop that onResume starts again must be stopped.
		controller.pause();
		assertTrue(renderer.getM_pause());
		assertFalse(renderer.m_exMidi.isPlaying());
		controller.resume();
		stopRenderLoop();
		assertTrue(renderer.m_exMidi.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.action_pause);
		advance(3_000);
		runOutOfTime();
		frames(200);
		// Saved settings are changed directly, to see the new activity reload them.
		SRanRenderer.settings.BGMVolume = 30;
		SRanRenderer.settings.LastUserName = "Mio";
		SRanRenderer.settings.save();
		controller.pause().stop().destroy();

		// The new activity's loop is stopped so that it cannot step the game during the checks.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().glView.StopRenderLoop();
		assertEquals(30, SRanRenderer.settings.BGMVolume);
		assertEquals("Mio", SRanRenderer.settings.LastUserName);
		assertEquals(score, SRanRenderer.sFlags.GetScore(0)[0]);
		// The name dialog was never answered, so the ranked score carries the default name. Later
		// rows are null, but the arrays keep SCORELEN entries.
		assertEquals(SettingManager.DEFAULTUSERNAME, SRanRenderer.sFlags.GetScoreName(0)[0]);
		assertNull(SRanRenderer.sFlags.GetScoreName(0)[1]);
		assertNull(SRanRenderer.sFlags.GetScoreDate(0)[1]);
		assertEquals(StaticFlagManager.SCORELEN, SRanRenderer.sFlags.GetScoreDate(0).length);
	}
}
