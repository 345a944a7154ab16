/*
 * Holds user settings in public fields and copies four of them to and from the default
 * SharedPreferences. load overwrites those fields with stored values and uses the current values
 * as defaults for missing keys. save writes the same keys back. BackCloud, AutoRankingSync,
 * NoSendScore and RealGravity are not part of load or save.
 */
package jp.bririnor.sameranma;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// 設定セーブクラス
public class SettingManager {
	
	public SettingManager(Context cntx) {
		context = cntx;
	}
	
	private Context context;
	
	public void load() {
		
		SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
		
		// プロパティの読み込み
		BGMEnabled     = mSP.getBoolean( "bgmEnabled",       BGMEnabled );
		BGMVolume      = mSP.getInt( "bgmVolume",        BGMVolume);
		
		ApiKey = mSP.getString("apiKey", ApiKey );
		
		LastUserName = mSP.getString("userName", LastUserName );
	}
	
	public void save() {
		// プロパティの書き込み
		SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = mSP.edit();
		
		e.putBoolean( "bgmEnabled", BGMEnabled );
		e.putInt( "bgmVolume", BGMVolume );
		
		e.putString( "apiKey", ApiKey );
		
		e.putString( "userName", LastUserName );
		
		// commit writes synchronously and returns a success flag, which is not checked here.
		e.commit();
		
	}
	
	// セーブ／ロード用の項目をここにおいて、設定のセーブ/ロードを行う。
	
	// バックグラウンドでクラウドロードを行うか。
	public boolean BackCloud = true;
	
	// BGMの有効化／無効化
	public boolean BGMEnabled = true;
	
	// BGMの音量
	public int BGMVolume = 100;
	
	// 自動的にウェブと同期する。
	public boolean AutoRankingSync = true;
	
	// ランキングAPIキー
	public String ApiKey = "";
	
	// ランキングや通知の利用を行わない
	public boolean NoSendScore = false;
	
	// 前回入力したユーザ名
	public String LastUserName = DEFAULTUSERNAME;
	
	// 重力をシミュレートするか。
	public boolean RealGravity = false;
	
	public static final String DEFAULTUSERNAME = "名無しさん";
	
}
