/*
 * Builds a textured quad for GL10 from a bitmap. makeTexture pads the image to power-of-two sides
 * and repacks its pixels as RGBA bytes. It then uploads them to a GL texture, fills vb with four
 * corners shifted by a center point, and fills tb with UVs covering only the real image area.
 * Every constructor except the one with norecycle true recycles the bitmap after the upload.
 * createTextureBuffer divides by polywidth and polyheight, so it gives finite UVs only after
 * makeTexture has set them.
 */
package jp.bririnor.sameranma;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

// 四角形のポリゴン用に、テクスチャと頂点・UVのバッファを生成するクラス。
// 頂点は4つで形作られる。

// よく利用する使い方
// SRanPolySprite obj = new SRanPolySprite( gl, context.getResources(), imgid );

public class SRanPolySprite {

	
	/**
	 * Decodes the raw resource into a bitmap. The stream is closed in finally even if decoding
	 * throws, and an IOException from close is ignored. cx and cy become the quad's origin inside
	 * the image.
	 */
	public SRanPolySprite(GL10 GL, Resources resource, int imgid, float cx, float cy) {
		InputStream in = resource.openRawResource(imgid);
		Bitmap image = null;
		try {
			// 描画用のイメージを取得する
			image = BitmapFactory.decodeStream(in);
		} finally {
			// リソース取得のため終了時に閉じる
			try {
				in.close();
			} catch(IOException e) {
				// 例外飲み込み
			}
		}
		
		makeTexture( GL, image, cx, cy );
		// Recycling after the upload frees the bitmap's pixels; GL keeps its own copy of the
		// texture data.
		image.recycle();
	}

	public SRanPolySprite(GL10 GL, Bitmap image) {
		makeTexture( GL, image, 0, 0 );
		image.recycle();
	}

	public SRanPolySprite(GL10 GL, Bitmap image, float cx, float cy) {
		makeTexture( GL, image, cx, cy );
		image.recycle();
	}


	/**
	 * With center true the origin is the middle pixel using integer halves, so a 101x60 image
	 * gives 50,30. With norecycle true the caller can still use the bitmap afterwards.
	 */
	public SRanPolySprite(GL10 GL, Bitmap image, boolean center, boolean norecycle)
	{
		if( center ) {
			makeTexture( GL, image, image.getWidth()/2, image.getHeight()/2);
		} else {
			makeTexture( GL, image, 0, 0 );
		}
		if( norecycle==false ) {
			image.recycle();
		}
	}

	public SRanPolySprite(GL10 gl, Bitmap image, boolean center) {
		this(gl, image, center, false);
	}

	
	public SRanPolySprite(GL10 GL, Resources resource, int imgid) {
		this( GL, resource, imgid, 0, 0 );
	}
	
	public int realWidth;
	public int realHeight;
	
	//実際に使用されるOpenGL上のテクスチャの幅・高さ
	public int polywidth;
	public int polyheight;

	//Polygonの頂点を格納するFloatBufferオブジェクト
	public FloatBuffer vb;
	//Textureのマッピング情報を格納するFloatBufferオブジェクト
	public FloatBuffer tb;
	
	
	/**
	 * -1 means no GL texture name yet. makeTexture generates a name only in that case, so a second
	 * call re-uploads into the same texture.
	 */
	public int texIdx = -1;		// テクスチャ生成のタイミングで利用

	//通常のフィールドのXY方向サイズをもとに、OpenGLで利用されるFloatBufferを生成するメソッド
	public FloatBuffer createVertexBuffer(float x, float y, float vertex_width, float vertex_height) {

		// 四角形のフィールドとなるため、Polygonの頂点は四つで、x,yの2次元のデータとなる。
		//で、以下の式は各頂点ごとのワールド座標上でのx,y位置を表す。
		float vertices[] = {
		         x,                    y,
	 	         x + vertex_width,     y,
		         x,                    y + vertex_height,
		         x + vertex_width,     y + vertex_height,
       	};
		// 配列をバッファに格納する
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		// Direct buffer in native byte order, 4 bytes per float, so 8 floats take 32 bytes.
		bb.order(ByteOrder.nativeOrder());
	
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(vertices);
		((Buffer) fb).position(0);
		return fb;
	}
	
	
	
	//テクスチャの幅・高さは2のべき乗に直してあるため、
	//画像の範囲をその中での比率としてUV座標に変換する。
	public FloatBuffer createTextureBuffer(float texture_x, float texture_y, float texture_width, float texture_height) {
		
		// テクスチャのマッピングはFloatValueを0～1とすることで、テクスチャの絶対
		// 的な広さに対する比率で表せる。
		
		// ここで計算されるのは、2のべき乗に直したテクスチャ全体に対する、
		// 利用する範囲の比率。
		
		float vertices[] = {
		         texture_x               /polywidth,  texture_y               /polyheight, //左上の座標
		        (texture_x+texture_width)/polywidth,  texture_y               /polyheight, //右上の座標
		         texture_x               /polywidth, (texture_y+texture_height)/polyheight, //左下の座標
		        (texture_x+texture_width)/polywidth, (texture_y+texture_height)/polyheight, //右下の座標
	
		};
		
		//画像の左がU値（横0～1）に、画像の上がV値（縦0～1）に対応する
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
	
		FloatBuffer fb = bb.asFloatBuffer();
		// Example: after makeTexture on a 100x60 image (polywidth 128, polyheight 64), the
		// arguments 0,0,100,60 give U up to 100/128 = 0.78125 and V up to 60/64 = 0.9375.
		fb.put(vertices);
		((Buffer) fb).position(0);
		return fb;
	}
	

	//2のべき乗に画像の幅 / 高さを変更するメソッド
	public static int getSqNum(int orgNum) {
		// Rounds up to a power of two through base-2 logarithms. For 100, log2 is about 6.64, its
		// ceiling is 7, and the result is 128; for 1, the result is 2^0 = 1.
		return (int)Math.pow(2, Math.ceil(Math.log(orgNum)/Math.log(2)));
	}
	


	//Textureの元となるBitmapオブジェクトから該当のサイズと四角形のポリゴン座標
	//を格納した各種Buffer等のOpenGLで利用するデータをセットアップするメソッド。
	public void makeTexture(GL10 GL, Bitmap image, float draw_x, float draw_y) {
		
		// 画像の縦横サイズを保存しておく
		realWidth = image.getWidth();
		realHeight = image.getHeight();
		polywidth = SRanPolySprite.getSqNum(realWidth);
		polyheight = SRanPolySprite.getSqNum(realHeight);
		centerX = draw_x;
		centerY = draw_y;
		
		// Textureの情報を格納するByteBufferを取得する
		ByteBuffer byte_buff;
		
		//画像サイズが2のべき乗かどうかで場合分け
		if( realWidth==polywidth && realHeight==polyheight ) {
			int pixelsC[] = new int[polywidth * polyheight];
			// Only absolute puts are used below, so the buffer's position stays 0 and the upload
			// reads from the first byte.
			byte_buff = ByteBuffer.wrap(new byte[pixelsC.length*4]);
			image.getPixels(pixelsC, 0, polywidth, 0, 0, polywidth, polyheight);
			int r,g,b, c;
			//各テクスチャのピクセルを処理する
			for(int y=0; y<polyheight; y++) {
				for(int x=0; x<polywidth; x++) {
					//アルファ値（上位8ビット）が0かどうか
					if( (pixelsC[y*polywidth+x] >> 24) == 0){
						// The arithmetic shift gives 0 only for alpha 0. For such a pixel, -128
						// casts to byte 0x80 for R, G and B, and the alpha byte keeps the array's
						// initial 0.
						r=-128;g=-128;b=-128;
						//透明なピクセルはRGBのみ埋め、アルファは0のまま
						byte_buff.put(  (y*polywidth+x)*4 , (byte)r);
						byte_buff.put(1+(y*polywidth+x)*4, (byte)g);
						byte_buff.put(2+(y*polywidth+x)*4, (byte)b);
	
					} else {
						//透明でないピクセルはARGBをRGBAに並べ替える
						r = (pixelsC[y*polywidth+x]>>16)&255;
						g = (pixelsC[y*polywidth+x]>>8)&255;
						b = pixelsC[y*polywidth+x]&255;
						
						// The shift keeps sign bits, but the byte cast keeps only the low 8 bits:
						// 0x80FF0000 >> 24 is -128, which is stored as 0x80, meaning alpha 128.
						c = pixelsC[y*polywidth+x] >> 24;
						
						byte_buff.put(  (y*polywidth+x)*4 , (byte)r);
						byte_buff.put(1+(y*polywidth+x)*4, (byte)g);
						byte_buff.put(2+(y*polywidth+x)*4, (byte)b);
						byte_buff.put(3+(y*polywidth+x)*4, (byte)c);
					}
				}
			}
		} else {
			//2のべき乗サイズのビットマップに描き直してから処理する
	
			//2乗数に合わせて設定する
			Bitmap imgSq = Bitmap.createBitmap(polywidth, polyheight, Bitmap.Config.ARGB_8888);
			// The canvas is cleared before the image is drawn at 0,0. Texels right of and below
			// the image therefore have alpha 0 and take the transparent branch.
			Canvas canvas = new Canvas(imgSq);
			
			//デフォルトをクリアしておく
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			
			Paint pt = new Paint();
			//元イメージの描画
			canvas.drawBitmap(image, 0, 0, pt);
			
			// Textureの情報を格納するByteBufferを取得する
			int pixelsC[] = new int[polywidth * polyheight];
			byte_buff = ByteBuffer.wrap(new byte[pixelsC.length*4]);
			imgSq.getPixels(pixelsC, 0, polywidth, 0, 0, polywidth, polyheight);
			int r,g,b, c;
			//各テクスチャのピクセルを処理する
			for(int y=0; y<polyheight; y++) {
				for(int x=0; x<polywidth; x++) {
					//アルファ値（上位8ビット）が0かどうか
					if( (pixelsC[y*polywidth+x] >> 24) == 0){
						r=-128;g=-128;b=-128;
						//透明なピクセルはRGBのみ埋め、アルファは0のまま
						byte_buff.put(  (y*polywidth+x)*4 , (byte)r);
						byte_buff.put(1+(y*polywidth+x)*4, (byte)g);
						byte_buff.put(2+(y*polywidth+x)*4, (byte)b);
	
					} else {
						//透明でないピクセルはARGBをRGBAに並べ替える
						r = (pixelsC[y*polywidth+x]>>16)&255;
						g = (pixelsC[y*polywidth+x]>>8)&255;
						b = pixelsC[y*polywidth+x]&255;
						
						c = pixelsC[y*polywidth+x] >> 24;
						
						byte_buff.put(  (y*polywidth+x)*4 , (byte)r);
						byte_buff.put(1+(y*polywidth+x)*4, (byte)g);
						byte_buff.put(2+(y*polywidth+x)*4, (byte)b);
						byte_buff.put(3+(y*polywidth+x)*4, (byte)c);
					}
				}
			}
		}

		// 形状を設定する
		
		float vertices[] = {
		      -centerX,          -centerY,
		       realWidth-centerX, -centerY,
		      -centerX,          realHeight-centerY,
		       realWidth-centerX, realHeight-centerY,
	
		};
		
		// Corners follow tb's order: top-left, top-right, bottom-left, bottom-right. A 100x60
		// image with center 50,30 spans x from -50 to 50 and y from -30 to 30.
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
	
		vb = bb.asFloatBuffer();
		vb.put(vertices);
		((Buffer) vb).position(0);

		// Textureを生成する
		if( texIdx == -1 ) {
			int textures[] = new int[1];

			// Texture unit 0 is selected only when the name is first generated; texIdx keeps the
			// name for later binds.
			GL.glGenTextures(1, textures, 0);
			GL.glActiveTexture(GL10.GL_TEXTURE0);
			texIdx = textures[0];
		}
		
		// Textureを設定する
		GL.glBindTexture(GL10.GL_TEXTURE_2D, texIdx);
		// イメージを設定する
		GL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, polywidth, polyheight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, byte_buff);
		
		// テクスチャが縮小/拡大されるときの補完方法を設定する
		GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	
		// テクスチャ外のU,Vは端の色で埋める
		GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	
		
		//UV座標設定
		//元画像の0,0から実際の画像の幅、高さまで
		tb = createTextureBuffer(0.0f, 0.0f, realWidth, realHeight);
	}
	
	//中心座標
	public float centerX;
	public float centerY;
}
