/*
 * Exercises the game's rules end to end through GameHarness. Touches go in at screen coordinates,
 * time moves by the main looper and by frames, and results are read from the renderer's private
 * fields or the shared StaticFlagManager. Some tests instead set renderer fields directly (kind
 * count, piece radius, clock length) or drive StaticFlagManager and FrameRateManager alone, to pin
 * a rule down without play.
 */
package jp.bririnor.sameranma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GameJobsTest extends GameHarness {

	@Test
	public void titleDriftsCloudsAndShowsItsButtonsAndCreditPanel() {
		TITLECLOUD[] clouds = field(renderer, "m_titleClouds");
		float x = clouds[0].x;
		skipLogo();
		frames(10);
		// Clouds drift to the right as frames run.
		assertTrue(clouds[0].x > x);
		// After ten frames the title buttons' x field reads 257.
		assertEquals(257, (int) field(renderer, "m_buttonMenu_X"));
		// A move, not a tap, over a button sets only its hover flag. (240, 352) is the start
		// button and (240, 416) the score button.
		touch(MotionEvent.ACTION_MOVE, 240, 352);
		assertTrue(field(renderer, "m_buttonStartMove"));
		touch(MotionEvent.ACTION_MOVE, 240, 416);
		assertTrue(field(renderer, "m_buttonScoreMove"));
	}

	@Test
	public void startBeginsAGameWithItsMusicAndASixtySecondClock() {
		startGame();
		assertEquals(1, renderer.m_scene);
		// Track id 1 is the game music.
		assertEquals(1, renderer.m_midiLastId);
		assertTrue(renderer.m_exMidi.isPlaying());
		assertTimeRunsOutAfter(60);
	}

	@Test
	public void movingOverAPieceHighlightsItsWholeGroup() {
		startGame();
		// Pieces 2 apart at y 3 touch their neighbours. The four of kind 2 make one group with
		// indices 0..3, and the kind-5 piece at x 4 stays out of it.
		PIECE a = place(-4, 3, 2);
		place(-2, 3, 2);
		place(0, 3, 2);
		place(2, 3, 2);
		place(4, 3, 5);
		// onScreen maps world (-4, 3) to screen (128, 416) by 256+32x and 512-32y.
		float[] at = onScreen(a);
		touch(MotionEvent.ACTION_MOVE, at[0], at[1]);
		assertEquals(Arrays.asList(0, 1, 2, 3), field(renderer, "activePieces"));
		frames(1);
		// (256, 100) lies above every placed piece, so the highlight empties.
		touch(MotionEvent.ACTION_MOVE, 256, 100);
		assertEquals(Arrays.asList(), field(renderer, "activePieces"));
	}

	@Test
	public void tappingAPieceClearsItsGroupForScoreBonusSecondsAndCredit() {
		startGame();
		// Ten seconds are used up first so that the three bonus seconds fit on the clock. The cap
		// test shows what happens to seconds that do not fit.
		advance(10_000);
		// A kind-4 piece at (6, 5), next to the group, must survive the clear, leaving exactly one
		// piece.
		place(8 - 2, 3 + 2, 4);
		// clearGroup lays the five pieces at x -6..2, y 3. Five pieces at 15 points each make 75.
		assertEquals(5 * 15, clearGroup(5, 3));
		assertEquals(1, pieces().size());
		assertEquals(3, (int) field(renderer, "m_swExtTime"));
		long base = field(renderer, "m_swTimeLeft");
		frames(10);
		// Within ten frames the pending 3 seconds move onto the clock as 3000 ms.
		assertEquals(base + 3000, (long) field(renderer, "m_swTimeLeft"));
		assertEquals(5, (int) field(renderer, "m_swCredit"));
	}

	@Test
	public void scoringStepsBonusSecondsAndCreditFollowGroupKindAndLevel() {
		startGame();
		PIECE lone = place(0, 15, 3);
		// A lone piece is not cleared.
		tap(onScreen(lone)[0], onScreen(lone)[1]);
		assertEquals(1, pieces().size());
		// Score steps by group size: four pieces pay 1 point each and no seconds, nine pay 30 each
		// and 6 seconds.
		assertEquals(4, clearGroup(4, 3));
		assertEquals(0, (int) field(renderer, "m_swExtTime"));
		assertEquals(9 * 30, clearGroup(9, 3));
		assertEquals(6, (int) field(renderer, "m_swExtTime"));
		// the player's own kind (0 at the start) counts double: 2 pieces score as 4, 3 as 6
		assertEquals(4, clearGroup(2, 0));
		assertEquals(6 * 15, clearGroup(3, 0));
		// The credit equals the counted pieces: 4 and 9, then the doubled own-kind counts 4 and 6,
		// for 23 in all.
		assertEquals(4 + 9 + 4 + 6, (int) field(renderer, "m_swExtCredit"));
		// 5 kinds (level 2): half the base, times 0.43
		renderer.setM_tmCount(5);
		assertEquals(2, clearGroup(10, 3));
		// a custom level (6 kinds) pays one credit a clear
		renderer.setM_tmCount(6);
		clearGroup(3, 3);
		// 23 from before, plus 2 from the level-2 clear and 1 from the custom one.
		assertEquals(23 + 2 + 1, (int) field(renderer, "m_swExtCredit"));
	}

	@Test
	public void bonusSecondsPastTheClocksCapPayMorePointsTheMoreArePending() {
		startGame();
		// Twenty pieces pay 100 each, and their bonus seconds overflow the clock's cap.
		assertEquals(20 * 100, clearGroup(20, 3));
		frames(2);
		assertEquals(19, (int) field(renderer, "m_swExtTime"));
		// Two frames leave 19 seconds pending and add 25*8*8 = 1600 points. Two frames more add
		// 5*8*8 = 320.
		assertEquals(20 * 100 + 25 * 8 * 8, renderer.getM_score());
		frames(2);
		assertEquals(20 * 100 + 25 * 8 * 8 + 5 * 8 * 8, renderer.getM_score());
	}

	@Test
	public void mixSwirlsThePiecesWhileItIsHeld() {
		startGame();
		// 400 frames let the pieces settle, so the still movement is small.
		frames(400);
		float still = movement(30);
		// (448, 512) is the mix box. Holding it must move the pieces more than five times as far,
		// plus a margin.
		touch(MotionEvent.ACTION_DOWN, 448, 512);
		float mixed = movement(30);
		touch(MotionEvent.ACTION_UP, 448, 512);
		// Lifting the finger ends mixing at once.
		assertFalse(field(renderer, "m_shuffleMode"));
		assertTrue(mixed > 5 * still + 0.5f);
	}

	@Test
	public void timeUpDropsTheFloorPaysTheCreditShowsReplayAndRanksTheScore() {
		int score = scoreAndRunOutOfTime();
		// Time up shows the final score and banks the game's 5 credit in sFlags. Within 60 frames
		// the floor drops, while the game is not yet over.
		assertTrue(field(renderer, "m_fsscore_visible"));
		assertEquals(5, SRanRenderer.sFlags.Credit);
		frames(60);
		assertTrue(((org.jbox2d.dynamics.Body) field(renderer, "m_groundBody")).getPosition().y < -1);
		assertFalse(renderer.IsGameover());
		// Game over arrives within 181 frames of time up, and the score ranks first.
		frames(121);
		assertTrue(renderer.IsGameover());
		assertEquals(score, SRanRenderer.sFlags.GetScore(0)[0]);
		advance(0);
		// advance(0) runs the posted name dialog. The entered name goes into the ranking and
		// becomes LastUserName.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Taro");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(0);
		assertEquals("Taro", SRanRenderer.sFlags.GetScoreName(0)[0]);
		assertEquals("Taro", SRanRenderer.settings.LastUserName);
	}

	@Test
	public void replayStartsANewGame() {
		startGame();
		runOutOfTime();
		frames(200);
		// (256, 448) is the replay button.
		tap(256, 448);
		assertEquals(1, renderer.m_scene);
		assertFalse(field(renderer, "m_gameover"));
		assertEquals(0f, ((org.jbox2d.dynamics.Body) field(renderer, "m_groundBody")).getPosition().y, 0f);
		frames(1);
		assertFalse(field(renderer, "m_gameover"));
		// the floor and the walls are rebuilt once, not added to what stood
		int fixed = 0;
		for (org.jbox2d.dynamics.Body b = ((org.jbox2d.dynamics.World) field(renderer, "m_world")).getBodyList(); b != null; b = b.getNext()) {
			// Pieces carry user data, while the floor and wall bodies have none, so exactly two
			// such bodies must exist.
			if (b.getUserData() == null) fixed++;
		}
		assertEquals(2, fixed);
	}

	@Test
	public void scoreShowsTheRankingAndBackReturnsToTheTitle() {
		// A ranked entry gives the score scene something to draw. One frame consumes the redraw
		// request.
		SRanRenderer.sFlags.PushScore(0, 1234, "Hana", "2026/12/01");
		skipLogo();
		tap(240, 416);
		assertEquals(2, renderer.m_scene);
		frames(1);
		assertFalse(field(renderer, "m_requestDrawScore"));
		// (240, 434) is the back button.
		tap(240, 434);
		assertEquals(0, renderer.m_scene);
	}

	@Test
	public void myPieceBoxCyclesThePlayersOwnKind() {
		skipLogo();
		// Each tap on the own-kind box at (64, 512) moves to the next kind. Eight taps come back
		// to 0 while eight kinds are available.
		tap(64, 512);
		assertEquals(1, renderer.getM_myTmImgid());
		for (int i = 0; i < 7; i++) tap(64, 512);
		assertEquals(0, renderer.getM_myTmImgid());
	}

	@Test
	public void itemMenuOpensBrowsesBothWaysAndCloses() {
		skipLogo();
		frames(1);
		tap(320, 554);
		assertTrue(field(renderer, "m_wndMenuVisible"));
		// (182, 371) is next and (118, 371) is previous. Going back twice from 1 wraps from 0 to
		// the last item.
		tap(182, 371);
		assertEquals(1, (int) field(renderer, "m_wndMenu_itemindex"));
		tap(118, 371);
		tap(118, 371);
		assertEquals(DataManager.ITEM_COUNT - 1, (int) field(renderer, "m_wndMenu_itemindex"));
		frames(1);
		tap(408, 204);
		assertFalse(field(renderer, "m_wndMenuVisible"));
	}

	@Test
	public void studioLinkOpensTheBrowser() {
		skipLogo();
		// Tapping (128, 40) starts an ACTION_VIEW intent.
		tap(128, 40);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://studio.example/", intent.getDataString());
	}

	@Test
	public void gameLevelComesFromKindsPieceSizeAndClock() throws Exception {
		java.lang.reflect.Method level = SRanRenderer.class.getDeclaredMethod("GetGameLevel");
		level.setAccessible(true);
		// Eight, five and four kinds give levels 0, 2 and 4. Six kinds is a custom level, -1.
		int[] expected = { 0, 2, 4, -1 };
		int[] kinds = { 8, 5, 4, 6 };
		for (int i = 0; i < kinds.length; i++) {
			renderer.setM_tmCount(kinds[i]);
			assertEquals(expected[i], (int) level.invoke(renderer));
		}
		java.lang.reflect.Field r = SRanRenderer.class.getDeclaredField("PIECE_R");
		r.setAccessible(true);
		// A piece radius of 20 with eight kinds gives level 1, and a 90-second clock makes this
		// setup custom.
		r.setInt(renderer, 20);
		renderer.setM_tmCount(8);
		assertEquals(1, (int) level.invoke(renderer));
		java.lang.reflect.Field limit = SRanRenderer.class.getDeclaredField("m_GAME_DEFTIMELEFT");
		limit.setAccessible(true);
		limit.setInt(renderer, 90);
		assertEquals(-1, (int) level.invoke(renderer));
	}

	@Test
	public void pieceKindsAreDistinctStartWithTheOwnKindAndGrowWithTheBestScore() {
		// Over 50 rounds the first kind is the own kind, and the list holds the eight kinds below
		// 8.
		for (int round = 0; round < 50; round++) {
			renderer.setM_myTmImgid(round % 8);
			int[] kinds = field(renderer, "m_tmList");
			assertEquals(round % 8, kinds[0]);
			assertEquals(8, Arrays.stream(kinds).distinct().filter(k -> k < 8).count());
		}
		// A best score of 60001 raises the limit to 14 kinds and allows own kind 13. Eight
		// distinct kinds are still picked.
		SRanRenderer.sFlags.PushScore(0, 60001, "Hana", "2026/12/01");
		renderer.setM_myTmImgid(13);
		assertEquals(14, (int) field(renderer, "m_tmCountLimit"));
		int[] kinds = field(renderer, "m_tmList");
		assertEquals(8, Arrays.stream(kinds).distinct().filter(k -> k < 14).count());
	}

	@Test
	public void pushScoreKeepsOrderAndDropsDuplicatesZeroAndOutOfRanking() {
		StaticFlagManager flags = SRanRenderer.sFlags;
		// PushScore returns the rank index: 100 ranks 0, 300 takes 0, and 200 slots in at 1. An
		// identical entry, a zero score and table -1 each return -1.
		assertEquals(0, flags.PushScore(0, 100, "a", "d1"));
		assertEquals(0, flags.PushScore(0, 300, "b", "d2"));
		assertEquals(1, flags.PushScore(0, 200, "c", "d3"));
		assertEquals(-1, flags.PushScore(0, 300, "b", "d2"));
		assertEquals(-1, flags.PushScore(0, 0, "e", "d4"));
		assertEquals(-1, flags.PushScore(-1, 50, "e", "d4"));
		assertArrayEquals(new int[] { 300, 200, 100 }, Arrays.copyOf(flags.GetScore(0), 3));
		assertEquals("c", flags.GetScoreName(0)[1]);
		// Filling the table with 1000..1000+SCORELEN-1 pushes the low scores out. 999 then no
		// longer ranks, and 1000 is last.
		for (int i = 0; i < StaticFlagManager.SCORELEN; i++) flags.PushScore(0, 1000 + i, "f", "d" + i);
		assertEquals(-1, flags.PushScore(0, 999, "g", "d5"));
		assertEquals(1000, flags.GetScore(0)[StaticFlagManager.SCORELEN - 1]);
	}

	@Test
	public void frameRateManagerRendersOneFrameInEachSkipLevelAndDropsTheLevelWhenOnTime() {
		FrameRateManager fps = new FrameRateManager(60);
		// At skip level 3 only every third call returns true.
		fps.skiplevel = 3;
		boolean[] drawn = new boolean[6];
		for (int i = 0; i < drawn.length; i++) drawn[i] = fps.doFrame();
		assertArrayEquals(new boolean[] { false, false, true, false, false, true }, drawn);
		// With calls arriving on time, the level drops to 2 within 30 calls.
		for (int i = 0; i < 30 && fps.skiplevel == 3; i++) fps.doFrame();
		assertEquals(2, fps.skiplevel);
	}
}
