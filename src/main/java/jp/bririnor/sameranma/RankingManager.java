/*
 * Talks to a score server over HTTP POST, running each request on an AsyncTask and sharing results
 * through fields of this object and SRanRenderer.sFlags. connect() posts an auth test and compares
 * the reply with SERVER_VERSION. On a match it chains to getUserInformation(), which sends the API
 * key, stores the member id and name, and then calls recieveRanking() to download scores and save
 * them. sendRanking() uploads local scores in a little-endian binary format and chains to
 * recieveRanking() on a "SUCCESS" reply. The single m_urlloading flag lets only one request start
 * at a time, and failures post Toasts through UIhandler.
 */
package jp.bririnor.sameranma;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * サーバーとのインターフェース。スコアの送受信、認証とかをやる。
 */
public class RankingManager  {

	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so Toasts
	 * posted from the background tasks run on that thread.
	 */
	public final Handler UIhandler = new Handler();
	
	private Context context;		/* UI出すからActivityの情報必要 */
	/**
	 * Each request sets this before starting its task and clears it at the end of doInBackground.
	 * Every public request method skips when it is set, so a chained step clears it before calling
	 * the next method.
	 */
	private boolean m_urlloading = false;
	
    public String m_apiKey = null;
    public boolean m_serverAvailable = false;
    public boolean m_versionError = false;
    
    /**
     * Zero means no member is known yet; sendRanking and recieveRanking do nothing useful until
     * getUserInformation stores a positive id.
     */
    public int m_memberId = 0;
    public String m_memberName = "";
    
	public final static String SERVER_URL = "http://scores.example/";
	public final static String RUMICSNS_SERVER_RECIEVE = SERVER_URL + "score/recievescorefx";
	public final static String RUMICSNS_SERVER_SEND = SERVER_URL + "score/sendscorefx";
	public final static String RUMICSNS_SERVER_TEST = SERVER_URL + "score/authTest";
	public final static String RUMICSNS_SERVER_LOGIN = SERVER_URL + "score/getinfo";
	public final static String SERVER_VERSION = "BRIRINOR SCORE SERVER VERSION 1.0";
	
	public static final String ACTION_LOGIN = "jp.bririnor.piyopainter.ACTION_LOGIN";
	public static final String ACTION_S_LOGIN_RESULT = "jp.bririnor.piyopainter.ACTION_S_LOGIN_RESULT";
	
	public RankingManager(Context _context, String _apikey){
		context = _context;
		m_apiKey = _apikey;
	}
	
	public void connect(){
		connect(null);
	}
	
	public void connect(final IRankingCallback callback){
		// With a null or empty key nothing is sent and the callback is never invoked.
		if(m_apiKey != null && m_apiKey.length() != 0){
			if(!m_urlloading){
				m_urlloading = true;
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(String... params) {
						try{
							// データ送信前の準備
							URL url = new URL(RUMICSNS_SERVER_TEST);
							HttpURLConnection con = (HttpURLConnection)url.openConnection();
							con.setRequestMethod("POST");
							con.setDoOutput(true);

							PrintWriter pw = new PrintWriter(con.getOutputStream());
							pw.print("auth=score");
							//flush()で溜まった内容を送信
							pw.flush();
							pw.close();
							// 接続
							con.connect();
							
							BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
							final StringBuilder sb = new StringBuilder();
							String linebuf = null;
							while((linebuf = br.readLine()) != null){
								sb.append(linebuf);
							}
							final String respText = sb.toString();
							br.close();
							
							// バージョンチェック
							if(respText.length() > 0 && respText.equals(SERVER_VERSION)){
								m_serverAvailable = true;								
								// Cleared here because getUserInformation would otherwise see the
								// flag still set and return without sending.
								m_urlloading = false;
								getUserInformation(callback);
							}else{
								m_serverAvailable = false;
								m_versionError = true;
								UIhandler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(context, "アプリケーションのバージョンが古いため、スコアSNSへのランキング送信は出来ません。", Toast.LENGTH_LONG).show();
									}
								});			
							}
							con.disconnect();
						}catch(Exception e){
							m_serverAvailable = false;
							UIhandler.post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(context, "スコアSNSへアクセスできません。\nスコアSNSへのランキング送信は出来ません。", Toast.LENGTH_LONG).show();
								}
							});
						}
						m_urlloading = false;
						return true;
					}
					@Override
					protected void onPostExecute(Boolean result){}
				};
				task.execute();
			}
		}
	}

	public void getUserInformation(){
		getUserInformation(null);
	}

	public void getUserInformation(final IRankingCallback callback){
		if(m_serverAvailable){
			if(!m_urlloading){
				m_urlloading = true;
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(String... params) {
						try {
							URL url = new URL(RUMICSNS_SERVER_LOGIN);
							HttpURLConnection con = (HttpURLConnection)url.openConnection();
							con.setRequestMethod("POST");
							con.setDoOutput(true);
							
							// パラメータをPOSTで渡す
							PrintWriter pw = new PrintWriter(con.getOutputStream());
							// The body is form-encoded, with the key URL-encoded as UTF-8.
							pw.print("apiKey=" + URLEncoder.encode(m_apiKey, "utf-8") + "&apptype=1");
							pw.flush();
							pw.close();
							// 接続
							con.connect();

							BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
							final StringBuilder sb = new StringBuilder();
							String linebuf = null;
							while((linebuf = br.readLine()) != null){
								sb.append(linebuf);
							}
							final String respText = sb.toString();
							final String[] respTextArray = respText.split("\t");
							br.close();
							
							// The reply must be exactly "id<TAB>name". For example, "42\tabc"
							// gives id 42 and name "abc". "42\t" splits to one field because
							// trailing empty strings are dropped, so it takes the else branch. A
							// non-numeric id throws NumberFormatException and lands in the catch
							// block.
							if(respText.length() > 0 && respTextArray.length == 2){
								// 成功
								m_memberId = Integer.parseInt(respTextArray[0]);
								m_memberName = respTextArray[1];
								
								SRanRenderer.settings.LastUserName = m_memberName;
								
								// Every non-null slot of each level's name array from GetScoreName
								// is overwritten with the member name.
								int[] levelList = eGameLevel.GetValues();
								for (int i = 0; i < levelList.length; i++) {
									String[] score_name = SRanRenderer.sFlags.GetScoreName(levelList[i]);
									for (int j = 0; j < score_name.length; j++) {
										if (score_name[j] != null) {
											score_name[j] = m_memberName;
										}
									}
								}
								
								
								recieveRanking(callback);
							}else{
								m_serverAvailable = false;
								UIhandler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(context, "アプリケーションのバージョンが古いため、スコアSNSへのランキング送信は出来ません。", Toast.LENGTH_LONG).show();
									}
								});						
							}
							con.disconnect();
						}catch(Exception e){
							m_serverAvailable = false;
							UIhandler.post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(context, "スコアSNSへアクセスできません。\nスコアSNSへのランキング送信は出来ません。", Toast.LENGTH_LONG).show();
								}
							});
						}
						m_urlloading = false;
						return true;
					}
					@Override
					protected void onPostExecute(Boolean result){
					}
				};
				task.execute();
			}
		}
	}
	
	/**
	 * Reverses the byte order; for example, 0x12345678 becomes 0x78563412. DataOutputStream and
	 * DataInputStream are big-endian, so wrapping writeInt and readInt with this gives
	 * little-endian integers on the wire. The values 0 and -1 come out unchanged.
	 */
	private int changeEndian(int src){
		return (src<<24)&0xff000000|(src<<8)&0x00ff0000|(src>>>8)&0x0000ff00|(src>>>24)&0x000000ff;
	}
	
	/**
	 * Loops because read may return fewer bytes than asked for. It returns exactly len bytes,
	 * reading at most 8192 at a time, and returns an empty array for len 0. The buffer is sized
	 * min(len, 8192), so a short date does not allocate 8 KB.
	 */
	private byte[] readBytes(DataInputStream in, int len) throws IOException {
		if(len < 0){
			throw new IOException("invalid length: " + len);
		}
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while(remaining > 0){
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if(n < 0){
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Every Java platform supports UTF-8, so the catch branch returning an empty array is not
	 * expected to run.
	 */
	private byte[] getUTF8bytes(String src){
		byte[] bytes;
		try {
			bytes = src.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// 不可能やで
			bytes = new byte[0];
		}
		return bytes;
	}
	
	/**
	 * ランキングをサーバーへ送信
	 * 送信後、自動的に受信ルーチンを呼び出す
	 */
	public void sendRanking(){
		sendRanking(null);
	}

	/**
	 * ランキングをサーバーへ送信
	 */
	public void sendRanking(final IRankingCallback callback){
		// When no member id is known, or another request is in flight, onFailed is called at once
		// on the caller's thread.
		if(m_memberId > 0){
			if(!m_urlloading){
				m_urlloading = true;
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(String... params) {
						try {
							URL url = new URL(RUMICSNS_SERVER_SEND);
							HttpURLConnection con = (HttpURLConnection)url.openConnection();
							con.setRequestMethod("POST");
							con.setDoOutput(true);
							
							// Layout, all ints little-endian: header int, key length, key bytes,
							// then for each level: level+1, count, and per score the value, date
							// length and date bytes. After that come a -1, an optional parameter
							// block (id 1, Credit, Flags) and a final -1.
							DataOutputStream bw = new DataOutputStream(con.getOutputStream());

							// ヘッダー
							bw.writeInt(changeEndian(0x7B933D56));
							
							byte[] binApiKey = getUTF8bytes(m_apiKey);
							bw.writeInt(changeEndian(binApiKey.length));
							bw.write(binApiKey);
							
							// レベル数分回す
							int[] levelList = eGameLevel.GetValues();
							for(int leveli = 0;leveli<levelList.length;leveli++){
								int[] score = SRanRenderer.sFlags.GetScore(levelList[leveli]);
								// レベル番号
								bw.writeInt(changeEndian(levelList[leveli]+1));
								// スコアの件数
								bw.writeInt(changeEndian(score.length));
								// 各スコア情報
								String[] score_date = SRanRenderer.sFlags.GetScoreDate(levelList[leveli]);
								
								// score_date is indexed with the same i, so it must be at least as
								// long as the score array.
								for(int i=0;i<score.length;i++){
									bw.writeInt(changeEndian(score[i]));
									// スコア日付 UTF-8
									if(score_date[i] != null){
										byte[] binBuf = getUTF8bytes(score_date[i]);
										bw.writeInt(changeEndian(binBuf.length));
										bw.write(binBuf);
									}else{
										// A null date is sent as length 0 with no bytes.
										bw.writeInt(0);									
									}
								}
							}
							// パラメータ終端 -1
							bw.writeInt(changeEndian(-1));
							
							// A Credit of -1 means no parameter block is sent; only the terminator
							// follows.
							if (SRanRenderer.sFlags.Credit != -1) {
								bw.writeInt(changeEndian(1));					// パラメータ0番(フラグ類)
								bw.writeInt(changeEndian(SRanRenderer.sFlags.Credit));	// p1
								bw.writeInt(changeEndian(SRanRenderer.sFlags.Flags));			// p2
							}
							
							// パラメータ終端 -1
							bw.writeInt(changeEndian(-1));
							bw.flush();
							bw.close();
							// 接続
							con.connect();

							BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
							final StringBuilder sb = new StringBuilder();
							String linebuf = null;
							while((linebuf = br.readLine()) != null){
								sb.append(linebuf);
							}
							final String respText = sb.toString();
							br.close();
							
							// The flag is cleared so recieveRanking can start, and the callback is
							// passed on, so success is reported by the receive step. Callbacks
							// here run on the background thread, not the UI thread.
							if(respText.equals("SUCCESS")){
								m_urlloading = false;
								recieveRanking(callback);
								con.disconnect();
							}else{
								m_urlloading = false;
								if(callback != null){
									callback.onFailed();
								}
							}
							con.disconnect();
						}catch(Exception e){
							// Marks the server unavailable, which blocks getUserInformation until
							// connect succeeds again.
							m_serverAvailable = false;
							UIhandler.post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(context, "スコアSNSへアクセスできません。\nスコアSNSへのランキング送信は出来ません。", Toast.LENGTH_LONG).show();
								}
							});
							if(callback != null){
								callback.onFailed();
							}
						}
						m_urlloading = false;
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result){
					}
				};
				task.execute();
			}else if(callback != null){
				callback.onFailed();
			}
		}else if(callback != null){
			callback.onFailed();
		}
	}
	
	public void recieveRanking(){
		recieveRanking(null);
	}

	public void recieveRanking(final IRankingCallback callback){
		if(m_memberId > 0){
			if(!m_urlloading){
				m_urlloading = true;
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(String... params) {
						try {
							URL url = new URL(RUMICSNS_SERVER_RECIEVE);
							HttpURLConnection con = (HttpURLConnection)url.openConnection();
							con.setRequestMethod("POST");
							con.setDoOutput(true);

							// The request carries the header, the key and each level number plus
							// one, ended by a 0 rather than the -1 used by sendRanking.
							DataOutputStream bw = new DataOutputStream(con.getOutputStream());

							// ヘッダー
							bw.writeInt(changeEndian(0x7B933D56));
							
							byte[] binApiKey = getUTF8bytes(m_apiKey);
							bw.writeInt(changeEndian(binApiKey.length));
							bw.write(binApiKey);
							
							// レベル数分回す
							int[] levelList = eGameLevel.GetValues();
							for(int leveli = 0;leveli<levelList.length;leveli++){
								// レベル番号
								bw.writeInt(changeEndian(levelList[leveli]+1));
							}
							// パラメータ終端 0
							bw.writeInt(0);
							bw.flush();
							bw.close();
							// 接続
							con.connect();

							// ランキング受信
							DataInputStream br = new DataInputStream(con.getInputStream());
							// Scores are cleared before parsing. A failure after this leaves the
							// arrays empty or partly filled, and save() is skipped.
							SRanRenderer.sFlags.InitScoreArray();
							
							// Level ids arrive as level+1, so a 0 becomes -1 and ends the loop.
							// For example, the bytes 03 00 00 00 decode to 3, which is level 2.
							// Each entry is a score, a date length and UTF-8 date bytes, and every
							// name is set to m_memberName.
							int leveli = changeEndian(br.readInt())-1;
							while(leveli >= 0){
								int scorelen = changeEndian(br.readInt());
								for(int i=0;i<scorelen;i++){
									int tmpScore = changeEndian(br.readInt());
									int buflen = changeEndian(br.readInt());
									byte[] binBuf = readBytes(br, buflen);
									String tmpScoreDate = new String(binBuf, "UTF-8");
									SRanRenderer.sFlags.PushScore(leveli, tmpScore, m_memberName, tmpScoreDate);
								}
								
								leveli = changeEndian(br.readInt())-1;
							}
							
							// PARAM受信
							// パラメータを順に代入
							leveli = changeEndian(br.readInt())-1;
							while(leveli >= 0){
								if(leveli == 0){
									SRanRenderer.sFlags.Credit = changeEndian(br.readInt());
									SRanRenderer.sFlags.Flags = changeEndian(br.readInt());
								}else{
									changeEndian(br.readInt());
									changeEndian(br.readInt());
								}
								leveli = changeEndian(br.readInt())-1;
							}
							
							// Persists only after the whole response has been parsed.
							SRanRenderer.sFlags.save();
													
							m_urlloading = false;
							if(callback != null){
								callback.onSuccess();
							}
							con.disconnect();
							br.close();
							con.disconnect();
						}catch(Exception e){
							if(callback != null){
								callback.onFailed();
							}
						}
						m_urlloading = false;
						return true;
					}
					
					@Override
					protected void onPostExecute(Boolean result){
					}
				};
				task.execute();
			}
		}
	}
}
