/*
 * Keeps rankings for six game levels as three parallel arrays per level (score, name, date), plus
 * an int of flags, and persists them in the default SharedPreferences. The constructor loads each
 * array from a JSON string under a key named after its field. It keeps the freshly allocated array
 * when a key is absent or unparsable. PushScore writes into the live arrays returned by the
 * GetScore lookups, and save writes every array and Flags back. Nothing is stored until save runs,
 * and Credit is neither loaded nor saved.
 */
package jp.bririnor.sameranma;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

// スコアとフラグをセーブデータから復元して保持するクラス
public class StaticFlagManager {

	public StaticFlagManager(Context cntx) {
		context = cntx;
		
		// 初期化処理
		InitScoreArray();
		
		SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Field initializers have already run, so each default here is a zero-filled int array or
		// an all-null String array of SCORELEN entries.
		Score_4_L = loadIntArray( mSP, "Score_4_L", Score_4_L);
		Score_4_S = loadIntArray( mSP, "Score_4_S", Score_4_S);
		Score_5_L = loadIntArray( mSP, "Score_5_L", Score_5_L);
		Score_5_S = loadIntArray( mSP, "Score_5_S", Score_5_S);
		Score_8_L = loadIntArray( mSP, "Score_8_L", Score_8_L);
		Score_8_S = loadIntArray( mSP, "Score_8_S", Score_8_S);

		Score_4_L_name = loadStringArray( mSP, "Score_4_L_name", Score_4_L_name);
		Score_4_S_name = loadStringArray( mSP, "Score_4_S_name", Score_4_S_name);
		Score_5_L_name = loadStringArray( mSP, "Score_5_L_name", Score_5_L_name);
		Score_5_S_name = loadStringArray( mSP, "Score_5_S_name", Score_5_S_name);
		Score_8_L_name = loadStringArray( mSP, "Score_8_L_name", Score_8_L_name);
		Score_8_S_name = loadStringArray( mSP, "Score_8_S_name", Score_8_S_name);

		Score_4_L_date = loadStringArray( mSP, "Score_4_L_date", Score_4_L_date);
		Score_4_S_date = loadStringArray( mSP, "Score_4_S_date", Score_4_S_date);
		Score_5_L_date = loadStringArray( mSP, "Score_5_L_date", Score_5_L_date);
		Score_5_S_date = loadStringArray( mSP, "Score_5_S_date", Score_5_S_date);
		Score_8_L_date = loadStringArray( mSP, "Score_8_L_date", Score_8_L_date);
		Score_8_S_date = loadStringArray( mSP, "Score_8_S_date", Score_8_S_date);
		
		Flags = mSP.getInt("Flags", Flags);
	}
	
	public void InitScoreArray() {
		
	}
	
	private Context context;
	
	// 難易度別のスコア・名前・日付
	public int[] Score_4_S = new int[SCORELEN];
	public int[] Score_4_L = new int[SCORELEN];
	public int[] Score_5_L = new int[SCORELEN];
	public int[] Score_5_S = new int[SCORELEN];
	public int[] Score_8_L = new int[SCORELEN];
	public int[] Score_8_S = new int[SCORELEN];

	public String[] Score_4_L_name = new String[SCORELEN];
	public String[] Score_4_S_name = new String[SCORELEN];
	public String[] Score_5_L_name = new String[SCORELEN];
	public String[] Score_5_S_name = new String[SCORELEN];
	public String[] Score_8_L_name = new String[SCORELEN];
	public String[] Score_8_S_name = new String[SCORELEN];
	
	public String[] Score_4_L_date = new String[SCORELEN];
	public String[] Score_4_S_date = new String[SCORELEN];
	public String[] Score_5_L_date = new String[SCORELEN];
	public String[] Score_5_S_date = new String[SCORELEN];
	public String[] Score_8_L_date = new String[SCORELEN];
	public String[] Score_8_S_date = new String[SCORELEN];
	
	// クレジット
	public int Credit = 0;
	
	// フラグ保存領域
	public int Flags = 0;
	
	
	
	// スコアデータ保存最大数
	public static final int SCORELEN = 15;

	// 競技別でランキング別を利用
	public int[] GetScore( int gameLevel ) {
		
		// Maps an eGameLevel constant to its array, and any other value gives null. The field
		// itself is returned, so a caller's writes change what save stores.
		if( gameLevel==eGameLevel.lv_8L ) {
			return Score_8_L;
		} else if( gameLevel==eGameLevel.lv_8S ) {
			return Score_8_S;
		} else if( gameLevel==eGameLevel.lv_5L ) {
			return Score_5_L;
		} else if( gameLevel==eGameLevel.lv_5S ) {
			return Score_5_S;
		} else if( gameLevel==eGameLevel.lv_4L ) {
			return Score_4_L;
		} else if( gameLevel==eGameLevel.lv_4S ) {
			return Score_4_S;
		}
		return null;
	}
	public String[] GetScoreName( int gameLevel ) {
		
		if( gameLevel==eGameLevel.lv_8L ) {
			return Score_8_L_name;
		} else if( gameLevel==eGameLevel.lv_8S ) {
			return Score_8_S_name;
		} else if( gameLevel==eGameLevel.lv_5L ) {
			return Score_5_L_name;
		} else if( gameLevel==eGameLevel.lv_5S ) {
			return Score_5_S_name;
		} else if( gameLevel==eGameLevel.lv_4L ) {
			return Score_4_L_name;
		} else if( gameLevel==eGameLevel.lv_4S ) {
			return Score_4_S_name;
		}
		return null;
	}
	public String[] GetScoreDate( int gameLevel ) {		
		if( gameLevel==eGameLevel.lv_8L ) {
			return Score_8_L_date;
		} else if( gameLevel==eGameLevel.lv_8S ) {
			return Score_8_S_date;
		} else if( gameLevel==eGameLevel.lv_5L ) {
			return Score_5_L_date;
		} else if( gameLevel==eGameLevel.lv_5S ) {
			return Score_5_S_date;
		} else if( gameLevel==eGameLevel.lv_4L ) {
			return Score_4_L_date;
		} else if( gameLevel==eGameLevel.lv_4S ) {
			return Score_4_S_date;
		}
		return null;
	}
	
	// スコアを登録（ランク外か成績外の場合は -1 が返ります）
	public int PushScore( int gameLevel, int scorevalue, String name, String date ) {
		// -1 はランキング外であること
		if( scorevalue==0 ) {
			// Empty slots hold 0, so without this check a zero score would be inserted ahead of
			// them through the <= test below.
			return -1;
		}
		
		int[] score = GetScore( gameLevel );
		// The name and date arrays are read with the same index i, so each must be at least as
		// long as the score array.
		String[] score_name = GetScoreName( gameLevel );
		String[] score_date = GetScoreDate( gameLevel );
		
		// 例外ケース
		if( score==null ) {
			return -1;
		}
		
		// Entries are kept highest first, and insertion happens at the first slot not greater than
		// the new score. Example: with scores 500,300,300,0,... a new 300 with another name or
		// date passes index 0 (500 > 300) and is inserted at index 1, ahead of the equal score;
		// the method returns 1.
		for( int i=0; i<score.length; i++ ) {
			// 同じスコア・名前・日付の重複登録は捨てる
			if( score[i]==scorevalue && score_name[i]!=null &&score_name[i].equals( name )&&score_date[i]!=null&&score_date[i].equals( date ) ){
				return -1;
			}
			// 挿入位置以降を1つずつずらして登録する
			if( score[i] <= scorevalue ) {
				// Copies back to front so no entry is overwritten before it moves. The entry at
				// the last index falls off, and the 0-based rank is returned.
				for( int ii=score.length-2; ii>=i; ii-- ) {
					score[ii+1] = score[ii];
					score_name[ii+1] = score_name[ii];
					score_date[ii+1] = score_date[ii];
				}
				score[i] = scorevalue;
				score_name[i] = name;
				score_date[i] = date;
				return i;
			}
		}
		// Reached when every stored score is greater than the new one.
		return -1;
	}
	
	public void save() {

		// プロパティの書き込み
		SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(context);
		// Keys match those read in the constructor, so renaming one here loses that saved data on
		// the next load.
		SharedPreferences.Editor e = mSP.edit();
		
		saveArray(e, "Score_4_L", Score_4_L);
		saveArray(e, "Score_4_S", Score_4_S);
		saveArray(e, "Score_5_L", Score_5_L);
		saveArray(e, "Score_5_S", Score_5_S);
		saveArray(e, "Score_8_L", Score_8_L);
		saveArray(e, "Score_8_S", Score_8_S);

		saveArray(e, "Score_4_L_name", Score_4_L_name);
		saveArray(e, "Score_4_S_name", Score_4_S_name);
		saveArray(e, "Score_5_L_name", Score_5_L_name);
		saveArray(e, "Score_5_S_name", Score_5_S_name);
		saveArray(e, "Score_8_L_name", Score_8_L_name);
		saveArray(e, "Score_8_S_name", Score_8_S_name);

		saveArray(e, "Score_4_L_date", Score_4_L_date);
		saveArray(e, "Score_4_S_date", Score_4_S_date);
		saveArray(e, "Score_5_L_date", Score_5_L_date);
		saveArray(e, "Score_5_S_date", Score_5_S_date);
		saveArray(e, "Score_8_L_date", Score_8_L_date);
		saveArray(e, "Score_8_S_date", Score_8_S_date);

		e.putInt("Flags", Flags);
		
		e.commit();
		
	}
	

    /**
     * int型配列を保存する
     *
     * @param key キーの名前。loadIntArrayも同じ名前にすること
     * @param data 保存したい配列
     */
    private void saveArray(SharedPreferences.Editor editor, String key, int[] data) {

        // 配列からJSONArrayを生成
        JSONArray array = new JSONArray();
        // Putting by ascending index yields a JSON array with data's length and order, for example
        // [500,300,0].
        int length = data.length;
        for (int i = 0; i < length; i++) {
            try {
                array.put(i, data[i]);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // SharedPrefにString型で保存
        editor.putString(key, array.toString());
    }

    private void saveArray(SharedPreferences.Editor editor, String key, String[] data) {

        // 配列からJSONArrayを生成
        JSONArray array = new JSONArray();
        // Null elements are written as JSON null, which loadStringArray turns back into null.
        int length = data.length;
        for (int i = 0; i < length; i++) {
            try {
                array.put(i, data[i]);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // SharedPrefにString型で保存
        editor.putString(key, array.toString());
    }
	

    private int[] loadIntArray(SharedPreferences mSP, String key, int[] defaultObj)
    {
        // A missing key returns the default. Otherwise the result has the stored length, which can
        // differ from SCORELEN.
        String stringList = mSP.getString(key, null);
        if (stringList == null) {
            return defaultObj;
        }

        int[] list = null;
        try {
            JSONArray array = new JSONArray(stringList);

            list = new int[array.length()];
            int length = array.length();
            for (int i = 0; i < length; i++) {
                // Each element goes through its string form and parseInt. A non-integer value
                // throws NumberFormatException, which the JSONException handler does not catch.
                list[i] = Integer.parseInt(array.optString(i));
            }
        } catch (JSONException e) {
            // Only the JSONArray constructor throws here, before list is assigned, so a malformed
            // string falls back to the default.
            e.printStackTrace();
        }

        if (list != null) {
            return list;
        }
        else {
            return defaultObj;
        }
    }

    private String[] loadStringArray(SharedPreferences mSP, String key, String[] defaultObj)
    {
        // Same fallback rules as loadIntArray, including a default when the stored string is not a
        // JSON array.
        String stringList = mSP.getString(key, null);
        if (stringList == null) {
            return defaultObj;
        }

        String[] list = null;
        try {
            JSONArray array = new JSONArray(stringList);

            list = new String[array.length()];
            int length = array.length();
            for (int i = 0; i < length; i++) {
                // A stored JSON null (an empty slot) reloads as null, not as the text "null".
                list[i] = array.isNull(i) ? null : array.optString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (list != null) {
            return list;
        }
        else {
            return defaultObj;
        }
    }

}
