/*
 * Integer ids for three screens: title, main and score.
 */
package jp.bririnor.sameranma;

// 各画面の定義
public class eScene {
	public static final int title = 0;
	public static final int main = 1;
	
	// スコア画面
	public static final int score = 2;
	
	}
