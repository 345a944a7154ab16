/*
 * Drives one long run through the app and first checks what LoadAllData produced: each whole-image
 * sprite has a texture and a real width of 512, pieces are 64 wide with a wider highlight, and the
 * fonts are 16 and 32 letters wide. It then opens and closes the item menu, starts a game, pauses
 * and resumes it, lets the clock run out, presses Back and opens the score scene. Finally it
 * captures the score texture upload with a recording GL.
 */
package jp.bririnor.sameranma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give real Bitmap pixels, which the alpha scan in inked depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataManagerTest extends GameHarness {

	@Test
	public void firstSurfaceLoadsTheArtAndAFrameOfEverySceneDraws() {
		DataManager data = SRanRenderer.dataMgr;
		for (SRanPolySprite s : new SRanPolySprite[] { data.imgTmBG, data.imgTmMainBG, data.imgTmGND, data.imgTmTitle,
				data.imgTmMenu, data.imgTmStrBuf }) {
			assertTrue(s.texIdx > 0);
			assertEquals(512, s.realWidth);
		}
		for (int id : eImageId.GetValues()) {
			assertEquals(64, data.imgTm[id].realWidth);
			assertTrue(data.imgTmActive[id].realWidth > 64);
		}
		assertEquals(16, data.fntRMsg.letterWidth);
		assertEquals(32, data.fntRMsgL.letterWidth);

		skipLogo();
		frames(2);
		// (320, 554) opens the item menu and (408, 204) closes it, as the item menu test shows.
		// (240, 352) is the start button.
		tap(320, 554);
		frames(1);
		tap(408, 204);
		tap(240, 352);
		frames(300);
		shadowOf(activity).clickMenuItem(R.id.action_pause);
		frames(1);
		assertTrue(renderer.getM_pause());
		shadowOf(activity).clickMenuItem(R.id.action_pause);
		// 61 seconds outruns the 60-second clock.
		advance(61_000);
		frames(200);
		assertTrue(renderer.IsGameover());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(200);
		tap(240, 416);
		assertEquals(2, renderer.m_scene);

		// the score scene's texture is rebuilt from the ranking: a header and fifteen rows, 20 high from y 92
		ByteBuffer[] uploaded = new ByteBuffer[1];
		// Keeps the pixel argument of the last glTexImage2D call (args[8], its ninth parameter)
		// and answers every other call with null.
		GL10 recording = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glTexImage2D")) uploaded[0] = (ByteBuffer) args[8];
					return null;
				});
		renderer.onDrawFrame(recording);
		// Sixteen 20-high bands from y 92 cover rows 92..411 and each must hold ink. Rows 420..511
		// must be blank.
		for (int row = 0; row < 16; row++) assertTrue(inked(uploaded[0], 92 + 20 * row, 20));
		assertFalse(inked(uploaded[0], 420, 92));
	}

	private static boolean inked(ByteBuffer rgba, int top, int height) {
		for (int y = top; y < top + height; y++) {
			for (int x = 0; x < 512; x++) {
				// Offset 3 of each 4-byte RGBA pixel is alpha, and rows are 512 pixels wide. The
				// first non-zero alpha ends the scan.
				if (rgba.get((y * 512 + x) * 4 + 3) != 0) return true;
			}
		}
		return false;
	}
}
