/*
 * Six level constants, 0 to 5, that StaticFlagManager uses to pick ranking arrays. GetValues
 * stores each at its own index, so a new constant needs a larger array.
 */
package jp.bririnor.sameranma;

public class eGameLevel {

	// レベル
	public static final int lv_8L = 0;
	public static final int lv_8S = 1;
	public static final int lv_5L = 2;
	public static final int lv_5S = 3;
	public static final int lv_4L = 4;
	public static final int lv_4S = 5;
			public static int[] GetValues() {
		int[] a = new int[ 6 ];
		
// 追加順調整用
		a[  lv_8L  ] = lv_8L;
		a[  lv_8S  ] = lv_8S;
		a[  lv_5L  ] = lv_5L;
		a[  lv_5S  ] = lv_5S;
		a[  lv_4L  ] = lv_4L;
		a[  lv_4S  ] = lv_4S;
		
		return a;
	}
	
	
}
