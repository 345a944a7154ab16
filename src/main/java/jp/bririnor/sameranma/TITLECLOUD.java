/*
 * Moves one title-screen cloud right by speed on each call. On the first call, or once x passes
 * 512, it re-rolls the image index, position and speed.
 */
package jp.bririnor.sameranma;

//タイトル背景用雲クラス
public class TITLECLOUD {
public int imgid;
public float x, y;
public float speed;

public TITLECLOUD(int imgid, float x, float y, float speed_) {
	this.imgid=imgid;
	this.x = x;
	this.y = (int)y;
	this.speed = speed_;
}
public void Move(int i, int count) {
	Move(i, count, false);
}
public void Move(int i, int count, boolean isFirst) {
	x += this.speed;
	if( isFirst || x>512 ) {
		imgid = (int)Math.floor(Math.random()*DataManager.CLOUD_X.length);

		//最初は全体に散らばらせる
		if( isFirst ) {
			x = (float)(i*512+Math.random() * 512 * i ) / count;
		} else {
			//画面の左外から出す
			x = -DataManager.CLOUD_W[imgid] ;
		}

		y = (int)(i*512+Math.random() * 512 * i ) / count / 3.0f;

		// The new speed lies between 0.05 and 0.25 per call.
		speed = (float)(0.5f / 10f + Math.random() * (2f / 10f));
	}
}

}
