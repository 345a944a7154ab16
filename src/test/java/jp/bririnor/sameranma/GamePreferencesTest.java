/*
 * Checks that settings made on GamePreferences reach the running game. Music stops, then restarts
 * at the chosen volume, and a saved name labels the next ranked score without asking for one.
 */
package jp.bririnor.sameranma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class GamePreferencesTest extends GameHarness {

	/** Opens the settings from the options menu, changes them as a player would and goes back. */
	private void changeSettings(boolean bgm, int volume, String name) {
		// The settings item launches GamePreferences for a result. The test builds that screen
		// from the captured intent and edits its views; pausing the screen saves them before
		// receiveResult hands RESULT_OK back to MainActivity.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<GamePreferences> screen = Robolectric.buildActivity(GamePreferences.class, intent).setup();
		((CheckBox) screen.get().findViewById(R.id.bgmEnabled)).setChecked(bgm);
		((SeekBar) screen.get().findViewById(R.id.bgmVolume)).setProgress(volume);
		// A null name leaves the field as loaded, so onPause writes the stored name back.
		if (name != null) ((EditText) screen.get().findViewById(R.id.userName)).setText(name);
		screen.pause().stop().destroy();
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
	}

	@Test
	public void settingsStopAndRestartTheMusicAndNameTheNextRankedScore() {
		changeSettings(false, 40, "Kenji");
		assertFalse(renderer.m_midiPlaying);
		scoreAndRunOutOfTime();
		frames(200);
		advance(0);
		assertEquals("Kenji", SRanRenderer.sFlags.GetScoreName(0)[0]);
		// With a saved name, no name dialog is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		changeSettings(true, 40, null);
		assertTrue(renderer.m_exMidi.isPlaying());
		// Volume 40 on the bar becomes 0.4 on the player.
		assertEquals(0.4f, shadowOf(renderer.m_exMidi).getLeftVolume(), 1e-6f);
		assertEquals("Kenji", SRanRenderer.settings.LastUserName);
	}
}
