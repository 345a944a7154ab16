package jp.bririnor.sameranma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MainActivityTest extends GameHarness {

	@Test
	public void startsOnTheTitleWithTheTitleMenu() {
		assertEquals(0, renderer.m_scene);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_reconnect).isVisible());
		assertFalse(menu.findItem(R.id.action_pause).isVisible());
		assertFalse(menu.findItem(R.id.action_backtitle).isVisible());
		assertTrue(renderer.m_exMidi.isPlaying());
	}
}
