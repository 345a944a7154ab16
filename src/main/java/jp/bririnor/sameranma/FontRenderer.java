/*
 * Draws strings from a bitmap font atlas with OpenGL ES 1.x. Each character code picks a cell in a
 * grid that has stride cells per row. The texture coordinates of one shared quad are rewritten to
 * that cell, and the quad is translated to the pen position and drawn as a triangle strip. The
 * constructor builds the shared vertex and texture buffers from the sprite, and drawString then
 * changes them in place for each character. Both buffers are static, so every instance shares them
 * and the most recently constructed one sets their starting contents. Control characters move the
 * pen instead of drawing, and '{' draws a double-width glyph and consumes the next character.
 */
package jp.bririnor.sameranma;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

//Font描画クラス
public class FontRenderer {

	//DrawTextフラグ
	public static final int DT_BOTTOM = 0x8;
	public static final int DT_CALCRECT = 0x400;
	/**
	 * drawString tests only this flag and DT_RIGHT; DT_LEFT and DT_TOP are 0, so left/top
	 * placement is what happens when neither bit is set.
	 */
	public static final int DT_CENTER = 0x1;
	public static final int DT_EDITCONTROL = 0x2000;
	public static final int DT_END_ELLIPSIS = 0x8000;
	public static final int DT_EXPANDTABS = 0x40;
	public static final int DT_EXTERNALLEADING = 0x200;
	public static final int DT_HIDEPREFIX = 0x100000;
	public static final int DT_INTERNAL = 0x1000;
	public static final int DT_LEFT = 0x0;
	public static final int DT_MODIFYSTRING = 0x10000;
	public static final int DT_NOCLIP = 0x100;
	public static final int DT_NOFULLWIDTHCHARBREAK = 0x80000;
	public static final int DT_NOPREFIX  = 0x800;
	public static final int DT_PATH_ELLIPSIS = 0x4000;
	public static final int DT_PREFIXONLY = 0x200000;
	public static final int DT_RIGHT = 0x2;
	public static final int DT_RTLREADING = 0x20000;
	public static final int DT_SINGLELINE = 0x20;
	public static final int DT_TABSTOP = 0x80;
	public static final int DT_TOP = 0x0;
	public static final int DT_VCENTER = 0x4;
	public static final int DT_WORDBREAK = 0x10;
	public static final int DT_WORD_ELLIPSIS = 0x40000;

	//フォント画像の原点
	public int baseX = 0;
	public int baseY = 0;
	
	//フォント画像の文字の並び1行の文字数
	public int stride = 16;
	
	//1文字のサイズ
	public int letterWidth = 16;
	public int letterHeight = 32;
	
	//描画に使う頂点バッファ
	public static FloatBuffer font_vb;
	public static FloatBuffer font_tb;
	
	//フォント画像
	private SRanPolySprite imgFont;
	
	//フォント表示時の拡大率
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	
	//コンストラクタ
	public FontRenderer( SRanPolySprite fontimg, int fontWidth, int fontHeight, int stride ) {

		imgFont = fontimg;
		
		letterWidth = fontWidth;
		letterHeight = fontHeight;
		
		this.stride = stride;
		
		// drawString treats both buffers as four x,y pairs in strip order top-left, top-right,
		// bottom-left, bottom-right, so indices 2 and 6 are right-edge x values and 5 and 7 are
		// lower-edge y values.
		font_vb = imgFont.createVertexBuffer( 0, 0, letterWidth, letterHeight );
		font_tb = imgFont.createTextureBuffer( 0, 0, letterWidth, letterHeight );
	}
	
	//表示メソッド
	public void drawString( GL10 gl, String str, int strlen, int x, int y, int w, int h, int format, int a, int r, int g, int b ) {

		//文字位置設定
		int px = x;
		int py = y;
		
		int length = str.length();

		//文字位置を整形
		if( ( format & DT_CENTER ) == DT_CENTER ) {
			// The string width is estimated as length cells, counting control characters too; e.g.
			// x=0, w=320, letterWidth=16, 10 chars, scaleX=1 gives px = 160 - 80 = 80.
			px = x + w / 2 - (int)( letterWidth * length * scaleX / 2 );
		}else
		if( ( format & DT_RIGHT ) == DT_RIGHT ){
			// Right alignment puts the estimated width flush with x + w, e.g. x=0, w=320, 10 chars
			// of 16 gives px = 160.
			px = x + w - (int)( letterWidth * length * scaleX );
		}
		
		//出力処理
		int strFont;
		
		//座標リセット用の位置を保持
		int fontadv = px;
		// fontadv is the running pen x, while px is kept unchanged so a CR can return the pen to
		// the line start.
		int fonty = py;
		
		//文字幅拡大補正
		font_vb.put( 2, letterWidth * scaleX );
		// Scale is baked into the quad's size rather than applied as a GL scale, so glTranslatef
		// below works in unscaled screen units.
		font_vb.put( 6, letterWidth * scaleX );
		
		//文字高さ拡大補正
		font_vb.put( 5, letterHeight * scaleY );
		font_vb.put( 7, letterHeight * scaleY );
		
		for( int i = 0; i < length; i++ ) { 
			
			//文字描画スキップ処理(制御文字はdraw処理を通さない。)
			if( str.charAt(i) < ' ' ) {
				// Tab advances four cells, LF moves down one row without resetting x (a CR is
				// needed for that), CR returns to px, and backspace steps back one cell; other
				// control codes are skipped with no advance.
				switch( str.charAt(i) ) {
				case 0x09:	//\t(タブ)
					// The compound assignment truncates the float result back to int, e.g.
					// letterWidth 16 and scaleX 1.5 move the pen by 96.
					fontadv += letterWidth * scaleX * 4;
					break;
				case 0x0A:	//\n(改行)
					fonty += letterHeight * scaleY;
					break;
				case 0x0D:	//CR(行頭へ)
					fontadv = px;
					break;
				case 0x08:	//バックスペース
					fontadv -= letterWidth * scaleX;
					break;
				}	
			}else{

				//描画位置などを設定
				strFont = str.charAt(i);
								
				// Cell lookup by code: with stride 16 and 16x32 letters, code 65 is column 1, row
				// 4, giving dx = baseX + 16 and dy = baseY + 128.
				int dx = baseX + letterWidth * ( strFont % stride );
				int dy = baseY + letterHeight * ( strFont / stride );
				int dw = letterWidth;
				int dh = letterHeight;

				//UV設定
				font_tb.put( 0, (float)dx / (float)imgFont.polywidth );
				font_tb.put( 1, (float)dy / (float)imgFont.polyheight );
				font_tb.put( 2, (float)( dx + dw ) / (float)imgFont.polywidth );
				font_tb.put( 3, (float)dy / (float)imgFont.polyheight );
				font_tb.put( 4, (float)dx / (float)imgFont.polywidth );
				font_tb.put( 5, (float)( dy + dh ) / (float)imgFont.polyheight );
				font_tb.put( 6, (float)( dx + dw ) / (float)imgFont.polywidth );
				font_tb.put( 7, (float)( dy + dh ) / (float)imgFont.polyheight );

				
				//２バイト文字判定
				//２バイト文字開始コード(2文字分の幅で描画し、次の文字は読み飛ばす)
				if( str.charAt(i) == '{' ) {
					//描画位置などを設定
					dw += letterWidth;
					
					// The quad and the right-edge UVs are widened to two cells, so the glyph spans
					// the '{' cell and the cell to its right in the atlas.
					font_vb.put( 2, letterWidth * 2 * scaleX );
					font_vb.put( 6, letterWidth * 2 * scaleX );
					
					font_tb.put( 2, (float)( dx + dw ) / (float)imgFont.polywidth );
					font_tb.put( 6, (float)( dx + dw ) / (float)imgFont.polywidth );
					
					//描画
					gl.glLoadIdentity();
					gl.glTranslatef( fontadv, fonty, 0 );
					
					// Colour components arrive as 0..255 and are divided down to the 0..1 range
					// glColor4f expects.
					gl.glColor4f( (float)r/(float)255, (float)g/(float)255, (float)b/(float)255, (float)a/(float)255 );
					
					gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, font_vb );
					gl.glBindTexture( GL10.GL_TEXTURE_2D, imgFont.texIdx );
					gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, font_tb );
					gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4 );
					
					fontadv += letterWidth * 2 * scaleX;
					// Skips the character after '{' so it is never drawn; if '{' is the last
					// character this just ends the loop.
					i++;
					dw -= letterWidth; 

					// The quad width is restored so the following single-width glyphs are not
					// drawn stretched.
					font_vb.put( 2, letterWidth * scaleX );
					font_vb.put( 6, letterWidth * scaleX );

				}else{
					//描画
					gl.glLoadIdentity();
					gl.glTranslatef( fontadv, fonty, 0 );
					
					gl.glColor4f( (float)r/(float)255, (float)g/(float)255, (float)b/(float)255, (float)a/(float)255 );
					
					gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, font_vb );
					gl.glBindTexture( GL10.GL_TEXTURE_2D, imgFont.texIdx );
					gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, font_tb );
					gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4 );
					
					fontadv += letterWidth * scaleX;
				}
			}
		}
		
		return;
	}
}
