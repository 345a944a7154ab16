/*
 * Success and failure hooks that a ranking connection reports through.
 */
package jp.bririnor.sameranma;

public interface IRankingCallback {
	public void onSuccess();
	public void onFailed();
}
