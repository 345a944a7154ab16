/*
 * Fourteen image id constants, 0 to 13. GetValues stores each id at its own index, so the array
 * length must stay one more than the largest id. Adding an id without raising 14 throws
 * ArrayIndexOutOfBoundsException.
 */
package jp.bririnor.sameranma;

// 主人公等のイメージＩＤ定義クラス ＜－ゲーム中に利用するキャラ名を定義
public class eImageId {
		
		public static final int Ranma = 0;
		public static final int Akane = 1;
		public static final int GPan = 2;
		public static final int Shampoo = 3;
		public static final int Ryoga = 4;
		public static final int Ukyo = 5;
		public static final int Mousse = 6;
		
		public static final int GRanma = 7;
				public static final int Soun = 8;
		public static final int Happosai = 9;
				public static final int Kuno = 10;
		public static final int Kodachi = 11;
		public static final int Nabiki = 12;
		public static final int Kasumi = 13;
	
	public static int[] GetValues() {
		// The result is [0, 1, ..., 13].
		int[] a = new int[ 14 ];
		
// 追加時の調整用
		a[  Ranma  ] = Ranma;
		a[  Akane  ] = Akane;
		a[  GPan  ] = GPan;
		a[  Shampoo  ] = Shampoo;
		a[  Ryoga  ] = Ryoga;
		a[  Ukyo  ] = Ukyo;
		a[  Mousse  ] = Mousse;
		a[ GRanma ] = GRanma;
		a[ Soun ] = Soun;
		a[ Happosai ] = Happosai;
		a[ Kuno ] = Kuno;
		a[ Kodachi ] = Kodachi;
		a[ Nabiki ] = Nabiki;
		a[ Kasumi ] = Kasumi;
		return a;
	}
}
