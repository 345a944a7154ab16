/*
 * Loads the game's textures and fonts into sprites and cuts each atlas into pairs of vertex and
 * texture buffers for drawing. The constructor only keeps the Resources and the GL handle.
 * LoadAllData must then run with a current GL context before any sprite, font or buffer is read,
 * because the instance fields and the static buffers stay null until it does. Each vertex buffer
 * is built at the origin with its on-screen size, and its texture buffer picks the source
 * rectangle in the ground, title or menu atlas. Some texture buffers share one vertex buffer,
 * giving a second look to the same box or button.
 */
package jp.bririnor.sameranma;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

// 画像・フォント・描画用バッファの読み込みと保持を行うクラス
// Each buffer draws its part where SRanRenderer draws and hit-tests it (screen units, 512x580).
public class DataManager {

	// アイテム（0..2 は 10/20/30 秒延長で開始）
	public static final int ITEM_COUNT = 3;
	/**
	 * Indexed like the items 0..ITEM_COUNT-1, so it must keep ITEM_COUNT entries.
	 */
	public static final int[] ITEM_PRICES = { 100, 200, 300 };

	// 雲：種類ごとのテクスチャX座標と幅（タイトル／ゲーム画面）
	public static final int[] CLOUD_X = { 0, 160, 288 };
	/**
	 * The cloud strips sit side by side in the ground atlas. Each CLOUD_X is the previous x plus
	 * its width (0+160=160, 160+128=288), and the last strip ends at 384.
	 */
	public static final int[] CLOUD_W = { 160, 128, 96 };
	/**
	 * Game-screen widths are half the title widths: 160 becomes 80, 128 becomes 64 and 96 becomes
	 * 48.
	 */
	public static final int[] CLOUD_MAIN_W = { 80, 64, 48 };
	private static final int[] CLOUD_H = { 56, 48, 40 };
	/**
	 * Texture row of the cloud strip in the ground atlas, just below the replay button rectangle,
	 * which ends at 296+64=360.
	 */
	private static final int CLOUD_Y = 364;

	/**
	 * Static, so these are filled by the latest LoadAllData and shared by every DataManager. They
	 * are null before the first load.
	 */
	public static FloatBuffer[] CLOUD_TITLE_VB, CLOUD_TITLE_TB, CLOUD_MAIN_VB, CLOUD_MAIN_TB;

	public static FloatBuffer GND_BOTTOM_VB, GND_BOTTOM_TB, GND_WALL_VB, GND_WALL_TB, GND_B_BOTTOM_VB, GND_B_BOTTOM_TB;
	public static FloatBuffer GND_BOX_VB, GND_BOX_TB, GND_SHUFFLE_VB, GND_SHUFFLE_TB, GND_SHUFFLE_D_TB;
	public static FloatBuffer GND_CREDIT_VB, GND_CREDIT_TB, GND_CREDITAREA_VB, GND_CREDITAREA_TB, GND_ITEM_VB, GND_ITEM_TB;
	public static FloatBuffer GND_BTNREPLAY_VB, GND_BTNREPLAY_TB;

	public static FloatBuffer TITLE_LOGO_VB, TITLE_LOGO_TB;
	public static FloatBuffer TITLE_BTNSTART_VB, TITLE_BTNSTART_TB, TITLE_BTNSTART_A_TB;
	public static FloatBuffer TITLE_BTNSCORE_VB, TITLE_BTNSCORE_TB, TITLE_BTNSCORE_A_TB;
	public static FloatBuffer TITLE_BTNBACK_VB, TITLE_BTNBACK_TB, TITLE_BTNBACK_A_TB;

	public static FloatBuffer MENU_WINDOW_VB, MENU_WINDOW_TB, MENU_WINDOW_ITEM_VB, MENU_WINDOW_ITEM_TB;
	public static FloatBuffer MENU_WINDOW_BTNUSE_VB, MENU_WINDOW_BTNUSE_TB;

	private static final int[] PIECE_IMAGES = {
		R.drawable.tm00, R.drawable.tm01, R.drawable.tm02, R.drawable.tm03, R.drawable.tm04,
		R.drawable.tm05, R.drawable.tm06, R.drawable.tm07, R.drawable.tm08, R.drawable.tm09,
		R.drawable.tm10, R.drawable.tm11, R.drawable.tm12, R.drawable.tm13 };

	/**
	 * Sprites of whole images. Only imgTmStrBuf is made from a blank 512x512 ARGB_8888 bitmap
	 * instead of a drawable.
	 */
	public SRanPolySprite imgTmBG, imgTmMainBG, imgTmGND, imgTmTitle, imgTmMenu, imgTmStrBuf;
	/**
	 * Indexed by eImageId value. Every imgTmActive entry is the same sprite object.
	 */
	public SRanPolySprite[] imgTm, imgTmActive;
	public FontRenderer fntRMsg, fntRMsgL;

	private final Resources resources;
	private final GL10 gl;

	// imageSet: the renderer asks for set 0, the only one there is.
	public DataManager(Context context, GL10 gl, int imageSet) {
		this.resources = context.getResources();
		this.gl = gl;
	}

	public void LoadAllData() {
		imgTmBG = new SRanPolySprite(gl, resources, R.drawable.bg);
		imgTmMainBG = new SRanPolySprite(gl, resources, R.drawable.mainbg);
		imgTmGND = new SRanPolySprite(gl, resources, R.drawable.gnd);
		imgTmTitle = new SRanPolySprite(gl, resources, R.drawable.title);
		imgTmMenu = new SRanPolySprite(gl, resources, R.drawable.menu);
		imgTmStrBuf = new SRanPolySprite(gl, Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));

		int[] ids = eImageId.GetValues();
		// The arrays are sized by the id count but indexed by id. The ids must therefore run
		// 0..length-1 and stay below the 14 entries of PIECE_IMAGES, or the loop throws
		// ArrayIndexOutOfBoundsException.
		imgTm = new SRanPolySprite[ids.length];
		imgTmActive = new SRanPolySprite[ids.length];
		// Loaded once outside the loop and shared by all kinds, so only one copy of this texture
		// is created.
		SRanPolySprite active = new SRanPolySprite(gl, resources, R.drawable.tm_active, 40, 40);
		for (int id : ids) {
			imgTm[id] = new SRanPolySprite(gl, resources, PIECE_IMAGES[id], 32, 32);
			imgTmActive[id] = active;
		}

		// グリフは (c % 16, c / 16) のセル。fntRMsg は 0x100 右に2組目を持つ
		fntRMsg = new FontRenderer(new SRanPolySprite(gl, resources, R.drawable.font_s), 16, 32, 16);
		// Same call shape as fntRMsg with both size arguments doubled (32, 64 instead of 16, 32).
		// The test reads letterWidth as 16 and 32.
		fntRMsgL = new FontRenderer(new SRanPolySprite(gl, resources, R.drawable.font_l), 32, 64, 16);

		SRanPolySprite g = imgTmGND;
		// Ground atlas rows are stacked top to bottom with small gaps: the bottom at 0..116, the
		// wall from 120 (61 high), the thin bottom strip from 184, the 96x96 boxes from 196 and
		// the replay button from 296.
		GND_BOTTOM_VB = g.createVertexBuffer(0, 0, 512, 116);
		GND_BOTTOM_TB = g.createTextureBuffer(0, 0, 512, 116);
		GND_WALL_VB = g.createVertexBuffer(0, 0, 512, 61);
		GND_WALL_TB = g.createTextureBuffer(0, 120, 512, 61);
		GND_B_BOTTOM_VB = g.createVertexBuffer(0, 0, 512, 8);
		GND_B_BOTTOM_TB = g.createTextureBuffer(0, 184, 512, 8);
		GND_BOX_VB = g.createVertexBuffer(0, 0, 96, 96);
		GND_BOX_TB = g.createTextureBuffer(0, 196, 96, 96);
		GND_SHUFFLE_VB = g.createVertexBuffer(0, 0, 96, 96);
		GND_SHUFFLE_TB = g.createTextureBuffer(96, 196, 96, 96);
		// Second look for the shuffle box, one 96-pixel cell to the right of the normal one
		// (96+96=192). It is drawn with GND_SHUFFLE_VB.
		GND_SHUFFLE_D_TB = g.createTextureBuffer(192, 196, 96, 96);
		GND_CREDIT_VB = g.createVertexBuffer(0, 0, 24, 24);
		GND_CREDIT_TB = g.createTextureBuffer(288, 196, 24, 24);
		GND_CREDITAREA_VB = g.createVertexBuffer(0, 0, 128, 24);
		GND_CREDITAREA_TB = g.createTextureBuffer(320, 196, 128, 24);
		GND_ITEM_VB = g.createVertexBuffer(0, 0, 128, 24);
		// Same x and width as the credit area, 28 rows lower (196+28=224).
		GND_ITEM_TB = g.createTextureBuffer(320, 224, 128, 24);
		GND_BTNREPLAY_VB = g.createVertexBuffer(0, 0, 224, 64);
		GND_BTNREPLAY_TB = g.createTextureBuffer(0, 296, 224, 64);

		int kinds = CLOUD_X.length;
		CLOUD_TITLE_VB = new FloatBuffer[kinds];
		CLOUD_TITLE_TB = new FloatBuffer[kinds];
		CLOUD_MAIN_VB = new FloatBuffer[kinds];
		CLOUD_MAIN_TB = new FloatBuffer[kinds];
		for (int k = 0; k < kinds; k++) {
			CLOUD_TITLE_VB[k] = g.createVertexBuffer(0, 0, CLOUD_W[k], CLOUD_H[k]);
			CLOUD_TITLE_TB[k] = g.createTextureBuffer(CLOUD_X[k], CLOUD_Y, CLOUD_W[k], CLOUD_H[k]);
			// The height is scaled by the same ratio as the width, in integer arithmetic:
			// 56*80/160=28, 48*64/128=24 and 40*48/96=20, all exact for the current table.
			CLOUD_MAIN_VB[k] = g.createVertexBuffer(0, 0, CLOUD_MAIN_W[k], CLOUD_H[k] * CLOUD_MAIN_W[k] / CLOUD_W[k]);
			// The same FloatBuffer object as the title cloud, so the game screen samples the
			// identical texture rectangle and only draws it smaller.
			CLOUD_MAIN_TB[k] = CLOUD_TITLE_TB[k];
		}

		SRanPolySprite t = imgTmTitle;
		// The title atlas holds the logo in its top half, then three 224x64 buttons at y 256, 320
		// and 384. Each _A_ rectangle is the same button 256 pixels to the right and is drawn with
		// the same vertex buffer.
		TITLE_LOGO_VB = t.createVertexBuffer(0, 0, 512, 256);
		TITLE_LOGO_TB = t.createTextureBuffer(0, 0, 512, 256);
		TITLE_BTNSTART_VB = t.createVertexBuffer(0, 0, 224, 64);
		TITLE_BTNSTART_TB = t.createTextureBuffer(0, 256, 224, 64);
		TITLE_BTNSTART_A_TB = t.createTextureBuffer(256, 256, 224, 64);
		TITLE_BTNSCORE_VB = t.createVertexBuffer(0, 0, 224, 64);
		TITLE_BTNSCORE_TB = t.createTextureBuffer(0, 320, 224, 64);
		TITLE_BTNSCORE_A_TB = t.createTextureBuffer(256, 320, 224, 64);
		TITLE_BTNBACK_VB = t.createVertexBuffer(0, 0, 224, 64);
		TITLE_BTNBACK_TB = t.createTextureBuffer(0, 384, 224, 64);
		TITLE_BTNBACK_A_TB = t.createTextureBuffer(256, 384, 224, 64);

		// 窓は (0,256) に等倍、アイテム画像は x 192 に 160x64 ずつ縦に並ぶ（2倍で描く）
		SRanPolySprite m = imgTmMenu;
		MENU_WINDOW_VB = m.createVertexBuffer(0, 0, 384, 256);
		MENU_WINDOW_TB = m.createTextureBuffer(0, 256, 384, 256);
		MENU_WINDOW_ITEM_VB = m.createVertexBuffer(0, 0, 320, 128);
		MENU_WINDOW_ITEM_TB = m.createTextureBuffer(192, 0, 160, 64);
		MENU_WINDOW_BTNUSE_VB = m.createVertexBuffer(0, 0, 64, 34);
		// Cut from inside the window's own rectangle (x 0..384, y 256..512): 300+64=364 and
		// 448+34=482 both stay within it.
		MENU_WINDOW_BTNUSE_TB = m.createTextureBuffer(300, 256 + 192, 64, 34);
	}
}
