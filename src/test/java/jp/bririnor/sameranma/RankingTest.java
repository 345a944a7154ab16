/*
 * Exercises MainActivity's ranking and item-purchase jobs against a ScoreServer on a loopback
 * port. The JVM's HTTP proxy properties point the app's requests at that server. Robolectric's
 * paused AsyncTask executor is swapped for one real background thread, and a counter tracks the
 * tasks in flight. settle polls that counter so the assertions see the toasts, scores and credit
 * that those tasks leave behind. Each test connects, or not, through the settings screen or the
 * reconnect menu item, then plays or buys through the GameHarness helpers.
 */
package jp.bririnor.sameranma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.ScoreServer;

/** The ranking jobs, from MainActivity, against the score server stand-in reached through Java's HTTP proxy settings. */
public class RankingTest extends GameHarness {
	/**
	 * This is the only key the server is built with, so it maps to the name Aiko and, since member
	 * ids run from 1, to member id 1.
	 */
	private static final String KEY = "key-aiko";
	private static final String CONNECTED = "ランキング受信成功";

	private ScoreServer server;
	/**
	 * A single thread runs the tasks one at a time, in the order they were submitted.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * This counts the tasks that have been handed over but have not finished; settle keeps waiting
	 * while it is above zero.
	 */
	private final AtomicInteger running = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back for the proxy setting.
		server = new ScoreServer(0, KEY + "=Aiko");
		// HTTP connections made without an explicit proxy use these properties, so the requests
		// land on the local server whatever host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// The count is raised before the task is queued, so settle cannot see zero for a task
			// that is waiting but not yet started.
			running.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					// This sits in finally so that a task that throws still lowers the count;
					// otherwise settle would loop forever.
					running.decrementAndGet();
				}
			});
		});
	}

	@After
	public void stopServer() {
		server.stop();
		background.shutdownNow();
		// Clearing the properties keeps later tests from being proxied to this server's closed
		// port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Waits for the ranking's background work and what it posts to the main thread. */
	private void settle() throws InterruptedException {
		// The loop sleeps before its first check, so a task that a click has just queued is
		// already counted; the advance after the loop handles whatever the last task posted.
		do {
			Thread.sleep(10);
			advance(0);
		} while (running.get() > 0);
		advance(0);
	}

	private void reconnect(String key) throws InterruptedException {
		// The key is set on the shared settings before the menu item is clicked, so the reconnect
		// reads the new key.
		SRanRenderer.settings.ApiKey = key;
		shadowOf(activity).clickMenuItem(R.id.action_reconnect);
		settle();
	}

	/** Buys the given item from the title's item menu. */
	private void use(int item) {
		skipLogo();
		frames(1);
		tap(320, 554);
		// The loop runs item times, so use(0) goes straight to the buy tap.
		for (int i = 0; i < item; i++) tap(182, 371);
		tap(396, 371);
	}

	@Test
	public void aKnownKeyEnteredInSettingsConnectsAndNamesTheLocalScores() throws Exception {
		// The local score is stored under the default user name, so the later check shows it
		// renamed to the account's name.
		SRanRenderer.sFlags.PushScore(0, 500, SettingManager.DEFAULTUSERNAME, "2026/12/01");
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<GamePreferences> screen = Robolectric.buildActivity(GamePreferences.class, intent).setup();
		((EditText) screen.get().findViewById(R.id.apiKey)).setText(KEY);
		// The settings screen is run to destroy before the result is delivered, in the order a
		// real return would take.
		screen.pause().stop().destroy();
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		settle();
		assertEquals(CONNECTED, ShadowToast.getTextOfLatestToast());
		assertEquals(1, SRanRenderer.ranking.m_memberId);
		assertEquals("Aiko", SRanRenderer.sFlags.GetScoreName(0)[0]);
		assertEquals("Aiko", SRanRenderer.settings.LastUserName);
	}

	@Test
	public void aFinishedGameSendsItsScoreAndCreditAndReconnectBringsThemBack() throws Exception {
		reconnect(KEY);
		assertEquals(CONNECTED, ShadowToast.getTextOfLatestToast());
		int score = scoreAndRunOutOfTime();
		// The extra frames let the finished game reach its end, and settle then waits for the
		// upload it starts.
		frames(200);
		settle();
		// the same account on a fresh install: nothing is kept locally
		PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
		SRanRenderer.sFlags = new StaticFlagManager(activity);
		ShadowToast.reset();
		reconnect(KEY);
		assertEquals(CONNECTED, ShadowToast.getTextOfLatestToast());
		assertEquals(score, SRanRenderer.sFlags.GetScore(0)[0]);
		assertEquals("Aiko", SRanRenderer.sFlags.GetScoreName(0)[0]);
		assertEquals(5, SRanRenderer.sFlags.Credit);
	}

	@Test
	public void anUnknownKeyOrAStoppedServerGivesTheFailureToastsAndTheGameGoesOn() throws Exception {
		// The server has no member for this key and answers "UNKNOWN KEY", so no member id is set.
		reconnect("key-unknown");
		assertEquals("アプリケーションのバージョンが古いため、スコアSNSへのランキング送信は出来ません。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, SRanRenderer.ranking.m_memberId);
		// Once the server is stopped, the connection itself fails, and the second failure toast is
		// shown.
		server.stop();
		reconnect(KEY);
		assertEquals("スコアSNSへアクセスできません。\nスコアSNSへのランキング送信は出来ません。", ShadowToast.getTextOfLatestToast());
		startGame();
		frames(100);
		assertEquals(1, renderer.m_scene);
		assertFalse(pieces().isEmpty());
	}

	@Test
	public void useSpendsThePriceAndStartsAGameWithTheItemsExtraSeconds() throws Exception {
		reconnect(KEY);
		SRanRenderer.sFlags.Credit = 250;
		use(1);
		// The price is taken as soon as the item is bought, while the server's answer is still
		// pending; after settle the price stays spent.
		assertTrue(renderer.m_creditWaiting);
		assertEquals(250 - DataManager.ITEM_PRICES[1], SRanRenderer.sFlags.Credit);
		settle();
		assertFalse(renderer.m_creditWaiting);
		assertEquals(1, renderer.m_scene);
		assertEquals(250 - DataManager.ITEM_PRICES[1], SRanRenderer.sFlags.Credit);
		assertTimeRunsOutAfter(80);
	}

	@Test
	public void useRefundsThePriceWithoutAnAccountOrWhenTheServerRefusesOrCannotBeReached() throws Exception {
		// Nothing has connected yet in this part, so the purchase runs without an account.
		SRanRenderer.sFlags.Credit = 150;
		use(0);
		settle();
		assertEquals(150, SRanRenderer.sFlags.Credit);
		assertFalse(renderer.m_creditWaiting);

		reconnect(KEY);
		SRanRenderer.sFlags.Credit = 150;
		// Only the key on the ranking object changes, so the member id from the connection is
		// kept, but the server finds no member for the new key.
		SRanRenderer.ranking.m_apiKey = "key-revoked";
		tap(396, 371);
		settle();
		assertEquals("サーバーと通信できないためアイテムを使用することが出来ません。", ShadowToast.getTextOfLatestToast());
		assertEquals(150, SRanRenderer.sFlags.Credit);
		assertFalse(renderer.m_creditWaiting);
		assertEquals(0, renderer.m_scene);

		SRanRenderer.ranking.m_apiKey = KEY;
		// The key is valid again, but with the server stopped the request cannot connect, and the
		// price must come back as well.
		server.stop();
		tap(396, 371);
		settle();
		assertEquals(150, SRanRenderer.sFlags.Credit);
		assertFalse(renderer.m_creditWaiting);
	}
}
