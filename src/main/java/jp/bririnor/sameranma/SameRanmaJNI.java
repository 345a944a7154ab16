/*
 * Declares one native method from a library loaded at class initialization.
 */
package jp.bririnor.sameranma;

public class SameRanmaJNI {
	public native int test(int src);

	static {
		System.loadLibrary("bririnor_sameranma");
	}
}
