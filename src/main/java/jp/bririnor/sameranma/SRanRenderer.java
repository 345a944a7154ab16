/*
 * Runs a physics puzzle game on a GLSurfaceView. A jbox2d World holds round pieces that fall into
 * a curved bowl, and a tap removes the tapped piece together with every touching piece of the same
 * image. The size of that group sets the score, bonus seconds and credits. calcObjectPos advances
 * the simulation, the spawn counter, the countdown and the fades, while onDrawFrame/Draw render
 * the title, main and score scenes with GL10 calls on textures and buffers held by DataManager.
 * The touch handlers, the update and the drawing all share the m_pieces list, and each piece's
 * index must equal the Integer stored as its body's userData. StartGame and EndGame switch scenes
 * by clearing pieces, rebuilding the ground when needed and restarting the music.
 */
package jp.bririnor.sameranma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.CircleDef;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeType;
import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;

public class SRanRenderer implements GLSurfaceView.Renderer {
	/**
	 * Logical projection width: onSurfaceChanged maps the view so that 512 units span the screen
	 * width when the screen is taller than 580/512.
	 */
	public static final int	TMWIDTH			= 512;	//背景のテクスチャサイズ
	public static final int	TMHEIGHT		= 512;
	private static final int TMSCR_X		= 0;	//背景テクスチャの左上座標(テクスチャ突き合わせ用)
	private static final int TMSCR_Y		= 0;
	/**
	 * Rows per page of the score table built in SetScoreViewData; page n shows entries n*15 to
	 * n*15+14.
	 */
	private static final int SCREENSCORELEN	= 15;	//スコア表示数
	private static final int MINCLOSEDCOUNT	= 2;	//消去される最低の玉の数
	/**
	 * Two pieces count as touching when the distance between their centres is at most (r1+r2)*1.3;
	 * with the radius of 1 used by CreatePiece, that is 2.6 world units.
	 */
	private static final float CLOSEMARGIN	= 1.3f;	//距離判定時のマージン
	/**
	 * Default seconds per game; GetGameLevel reports a preset level only while m_GAME_DEFTIMELEFT
	 * still equals this.
	 */
	private static final int GAME_DEFTIMELEFT	= 60;
	/**
	 * Remaining-time ceiling; once time left reaches it, pending bonus seconds are turned into
	 * score instead of time.
	 */
	private static final int GAME_EXTTIME_MAX	= 60;
	public static final int TEXTAREA_BOTTOM_WIDTH	= 278;
	public static final int DATAFILEKEY	= 1972955036;
	
	/**
	 * These static managers are replaced by every constructor call through init, so all instances
	 * share the most recent set.
	 */
	public static StaticFlagManager sFlags;
	public static SettingManager settings;
	public static DataManager dataMgr;
	public static RankingManager ranking;

	/**
	 * A Handler created on the constructing thread; callbacks and the game-over logic post toasts
	 * and dialogs through it so they run on that thread's looper.
	 */
	public final Handler UIhandler = new Handler();
	/**
	 * onDrawFrame holds this lock for a whole frame, including the credit-wait overlay drawn after
	 * Draw.
	 */
	public Object renderLockObj = new Object();
	/**
	 * The real view size in pixels, stored by onSurfaceChanged.
	 */
	private int REALWIDTH	= 512;
	private int REALHEIGHT 	= 580;
	/**
	 * Factor from touch pixels to logical units (touch x times REALRATIO gives a logical x); set
	 * in onSurfaceChanged.
	 */
	private float REALRATIO = 1;
	
	//60フレーム基準にする
	private final int BWBASEFPS	= 60;
	public FrameRateManager	fpsMgr = new FrameRateManager(BWBASEFPS);
	/**
	 * True while an item purchase waits for the server; both touch handlers return early and
	 * onDrawFrame draws a "Please Wait" overlay.
	 */
	public boolean m_creditWaiting = false;
	
	private final int	SCRWIDTH		= 512;			//画面サイズ（固定）
	private final int	SCRHEIGHT		= 580;			//画面サイズ（固定）
	private final int	WINDOW_WIDTH	= SCRWIDTH;		//窓のサイズ
	private final int	WINDOW_HEIGHT	= SCRHEIGHT;	//窓のサイズ

	/**
	 * Pixels per world unit and sprite scale: DrawObject scales 32-pixel sprites by PIECE_R/32,
	 * and m_zoom starts from this value.
	 */
	private int PIECE_R						= 32;			//駒の半径 32or20
	/**
	 * Field size in world units, computed once at construction: 512/32 = 16 for the initial
	 * radius.
	 */
	public float FIELD_WIDTH				= (float)512/PIECE_R;	//フィールドの幅（駒の個数n）
	public float FIELD_HEIGHT				= (float)512/PIECE_R;	//フィールドの高さ（駒の個数n）
	private int m_GAME_DEFTIMELEFT 			= GAME_DEFTIMELEFT;	//初期制限時間
	private int m_GAME_EXTTIME_MAX			= GAME_EXTTIME_MAX;	//最大残り制限時間（これを越えるとスコアになる）
	/**
	 * Number of entries of eImageId.GetValues() that piece images and the player's own image may
	 * be drawn from; SetRandomTmList raises it from 8 to as much as 14 based on lv_8L scores.
	 */
	private int m_tmCountLimit				= 8;	//表示最大
	private int _m_tmCount					= 8;	//表示個数
	/**
	 * Rank index returned by PushScore for the finished game, highlighted yellow in the score
	 * table; -1 when nothing is highlighted.
	 */
	private int m_scoreIndex				= -1;	//スコア画面用
	private int m_scoreViewPage				= 0;	//スコア画面ページ
	private boolean m_disableTimeLimit		= false;
	
	public int m_scene						= eScene.title;	//0=title,1=game,2=score
	private int _m_myTmImgid				= 0;	//自TM画像番号
	/**
	 * Start reference of the countdown: time left = m_GAME_DEFTIMELEFT - (now -
	 * m_swTimeLeft)/1000, so adding 1000 to it grants one second.
	 */
	private long m_swTimeLeft				= SystemClock.elapsedRealtime();	//残り時間経過基準
	/**
	 * Bonus seconds still to be paid out; calcObjectPos transfers one every second update.
	 */
	private int m_swExtTime					= 0;	//残り時間に加算
	private int m_swAddCredit				= 0;
	private int m_swCredit					= 0;	//現在のクレジット
	/**
	 * Credits earned but not yet counted into m_swCredit; calcObjectPos moves them one at a time
	 * and banks both at game over.
	 */
	private int m_swExtCredit				= 0;	//ゲームオーバー時まで残してるクレジット
	/**
	 * Snapshot of the credits banked at game over, shown in the "old+earned=total" line.
	 */
	private int m_swExtCreditTmp			= 0;	//↑一時保存
	private boolean m_gameover				= false;	//ゲームオーバーか否か
	private boolean m_fsscore_visible		= false;	//スコア表示中か
	private boolean _m_pause				= false;
	private int _m_score;
	float angle;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private Context context;
	private World m_world;
	/**
	 * Pixels per world unit used to convert between screen and physics coordinates.
	 */
	private float m_zoom					= PIECE_R;		//原点スケール
	/**
	 * Screen position of the world origin, (16*32/2, 16*32) = (256, 512); world y points up while
	 * screen y points down.
	 */
	private Vec2 m_ptOrigin;								//原点
	private BodyDef m_groundBDef			= new BodyDef();
	private Body m_groundBody;
	/**
	 * Set by EndGame when it rebuilds a ground that had fallen; Draw then fades the ground in with
	 * the background and clears the flag when the fade ends.
	 */
	private boolean m_gameover_groundAni	= false;		//ゲームオーバー床戻しアニメ中
	private BodyDef m_wallBDef				= new BodyDef();
	private Body m_wallBody;
	/**
	 * Index i here must match the Integer userData of the piece's body; RemovePiece renumbers the
	 * later bodies after a removal.
	 */
	private List<PIECE> m_pieces				= new ArrayList<PIECE>(256);

	private TITLECLOUD[] m_titleClouds		= new TITLECLOUD[4];
	/**
	 * Image ids that new pieces may take this game; built by SetRandomTmList, with one id picked
	 * at random per piece in CreatePiece.
	 */
	private int[] m_tmList;

	private boolean m_buttonShuffleDown		= false;		//ボタン状態
	private int m_buttonShuffle_X			= 400;			//ボタン座標
	private int m_buttonShuffle_Y			= 460+4;		//ボタン座標
	private boolean m_buttonReplayVisible	= false;
	private boolean m_buttonReplayDown		= false;		//ボタン状態
	private boolean m_buttonReplayMove		= false;		//ボタン状態
	private int m_buttonReplay_X			= 128
													+ 16;	//ボタン座標
	private int m_buttonReplay_Y			= 320+96;		//ボタン座標
	private boolean m_buttonStartDown		= false;		//ボタン状態
	private boolean m_buttonStartMove		= false;		//ボタン状態
	private int m_buttonStart_X				= 128;			//ボタン座標
	private int m_buttonStart_Y				= 320;			//ボタン座標
	private boolean m_buttonScoreDown		= false;		//ボタン状態
	private boolean m_buttonScoreMove		= false;		//ボタン状態
	private int m_buttonScore_X				= 128 + 0;		//ボタン座標
	private int m_buttonScore_Y				= 384;			//ボタン座標
	private boolean m_buttonBackDown		= false;		//ボタン状態
	private boolean m_buttonBackMove		= false;		//ボタン状態
	private int m_buttonBack_X				= 128 + 0;		//ボタン座標
	private int m_buttonBack_Y				= 402;			//ボタン座標
	private boolean m_buttonPresentsDown		= false;		//ロゴボタン状態
	private boolean m_buttonMenuDown		= false;		//ボタン状態
	private boolean m_buttonMenuMove		= false;		//ボタン状態
	/**
	 * Kept off screen until Draw places the menu button at (257, 542), so no hit test can match
	 * before the first frame.
	 */
	private int m_buttonMenu_X				= -1000;		//ボタン座標
	private int m_buttonMenu_Y				= -1000;		//ボタン座標
	private boolean m_wndMenuVisible		= false;		//窓表示
	private int m_wndMenu_X					= -1000;		//窓座標
	private int m_wndMenu_Y					= -1000;		//窓座標
	private int m_wndMenu_itemindex			= 0;			//窓選択アイテム
	
	private int m_boxTM_X					= 16;			//自TM表示座標（マウスプッシュ用）
	/**
	 * Own-image box shares the shuffle button's row.
	 */
	private int m_boxTM_Y					= m_buttonShuffle_Y;
	/**
	 * Cross-fade counter between backgrounds: calcObjectPos lowers it by 2 per update to 0, and
	 * scene changes set it to 255 minus its value so a fade already under way reverses smoothly.
	 */
	private int m_bgSwitchAni				= 0;
	/**
	 * Opening logo fade: drops by 1 per update, blocks presses until it reaches 0, and the first
	 * release sets it straight to 0.
	 */
	private int m_bgFirstLogoAni			= 255;			//オープニング=255,透明=0
	
	public MediaPlayer m_exMidi				= new MediaPlayer();	//BGM再生
	public boolean m_midiPlaying;
	/**
	 * Percent of music volume: the player gets m_bgmGameVolume * settings.BGMVolume / 10000, which
	 * is 1.0 when both are 100, and the game-over fade lowers this to 0.
	 */
	private int m_bgmGameVolume				= 100;			//BGM音量(ゲームオーバー時にフェードアウト)
	private int m_midiLoopS					= 0;			//曲中ループ 開始
	private int m_midiLoopE					= 0;			//曲中ループ 終了
	private boolean m_midiLoopReset			= false;		//曲周期リセット
	/**
	 * Last track requested, kept even when BGM is disabled and PlayMidi returns early.
	 */
	public int m_midiLastId					= -1;

	/**
	 * Piece under the finger while moving; -1 when none.
	 */
	private int activeIndex					= -1;		//現在触っている駒番号

	//マウスで触っている駒indexの一時保存
	private ArrayList<Integer> activePieces	= new ArrayList<Integer>(256);
	private int[] activePiecesAry			= new int[0];		//同上
	private int activePiecesLen				= 0;				//同上

	/**
	 * Changing the count rebuilds the image list at once; setting the same value keeps the current
	 * list.
	 */
	public int getM_tmCount() {
		return _m_tmCount;
	}

	public void setM_tmCount(int value) {
		if( _m_tmCount != value ){
			_m_tmCount = value;
			SetRandomTmList();
		}
	}
	
	private int m_calc_oldTimeLeft = -1;
	private int m_calc_replayBtnCounter = 0;
	
	/**
	 * Builds m_tmList with _m_tmCount entries. Slot 0 is filled with the player's own image when
	 * that id appears in eImageId.GetValues(). The remaining slots get indices that differ from
	 * every earlier slot. Each entry is then looked up in GetValues().
	 */
	public void SetRandomTmList(){
		int[] tmList = new int[_m_tmCount];
		int startIdx = 0;
		int tmpvalue;
		int i,j;
		
		int[] tmValueList = eImageId.GetValues();

		if( ArrayIndexOf(tmValueList,_m_myTmImgid) != -1 ){
			tmList[0] = _m_myTmImgid;
			startIdx = 1;
		}

		// The best lv_8L scores decide how many images are available: any entry over 1000 allows
		// 9, over 5000 allows 10, and so on up to 14 for over 60000.
		int[] score = sFlags.GetScore(eGameLevel.lv_8L);
		m_tmCountLimit = 8;
		for(i=0;i<score.length;i++){
			if(score[i] > 1000 )	{ m_tmCountLimit = Math.max( 9,m_tmCountLimit); }
			if(score[i] > 5000 )	{ m_tmCountLimit = Math.max(10,m_tmCountLimit); }
			if(score[i] > 10000 )	{ m_tmCountLimit = Math.max(11,m_tmCountLimit); }
			if(score[i] > 30000 )	{ m_tmCountLimit = Math.max(12,m_tmCountLimit); }
			if(score[i] > 50000 )	{ m_tmCountLimit = Math.max(13,m_tmCountLimit); }
			if(score[i] > 60000 )	{ m_tmCountLimit = Math.max(14,m_tmCountLimit); }
		}

		for(i=startIdx;i<=_m_tmCount-1;i++){
			// Slot i draws from [0, limit-i). On a collision the value is increased by 1 and j =
			// -1 restarts the scan. For example, with earlier slots [3,0], a draw of 0 becomes 1,
			// the rescan finds no match, and 1 is kept.
			tmpvalue = (int)(Math.random()*(m_tmCountLimit-i));
			tmList[i] = tmpvalue;
			for(j=0;j<=i-1;j++){
				if(tmList[j] == tmList[i]){
					tmList[i]++;
					j = -1;
				}
			}
		}
		m_tmList = new int[_m_tmCount];
		// Turns the chosen indices into image ids by looking each one up in the GetValues() table.
		for(i=0;i<=_m_tmCount-1;i++){ m_tmList[i] = tmValueList[tmList[i]]; }
	}
	
	public int getM_score() {
		return _m_score;
	}

	public void setM_score(int value) {
		if (_m_score != value) {
			_m_score = value;
		}
	}
	
	//時間と駒半径と駒の種類数から現在のレベルを返す(カスタム設定は-1)
	private int GetGameLevel(){
		int i;
		i = -1;
		if( m_disableTimeLimit || m_GAME_DEFTIMELEFT != GAME_DEFTIMELEFT || m_GAME_EXTTIME_MAX != GAME_EXTTIME_MAX ){
			i = -1;
		}else if( _m_tmCount == 8 && PIECE_R == 32 ){
			i = eGameLevel.lv_8L;
		}else if( _m_tmCount == 5 && PIECE_R == 32 ){
			i = eGameLevel.lv_5L;
		}else if( _m_tmCount == 4 && PIECE_R == 32 ){
			i = eGameLevel.lv_4L;
		}else if( _m_tmCount == 8 && PIECE_R == 20 ){
			i = eGameLevel.lv_8S;
		}else if( _m_tmCount == 5 && PIECE_R == 20 ){
			i = eGameLevel.lv_5S;
		}else if( _m_tmCount == 4 && PIECE_R == 20 ){
			i = eGameLevel.lv_4S;
		}
		return i;
	}
	
	public int getM_myTmImgid() {
		return _m_myTmImgid;
	}

	/**
	 * Unlike setM_tmCount, this setter always rebuilds the image list, even for an unchanged
	 * value.
	 */
	public void setM_myTmImgid(int value) {
		_m_myTmImgid = value;
		SetRandomTmList();
	}
	
	/**
	 * True only once the replay button has appeared, which happens 180 updates after the timer
	 * reached zero.
	 */
	public boolean IsGameover(){
		return m_gameover && m_buttonReplayVisible;
	}
	
	public boolean getM_pause() {
		return _m_pause;
	}
	
	private long m_pauseTime;
	
	/**
	 * Pausing is refused outside the main scene and after game over. Pausing stores the moment;
	 * resuming pushes the countdown reference forward by the paused span, so a 5000 ms pause adds
	 * 5000 to m_swTimeLeft and no time is lost.
	 */
	public void setM_pause(boolean value) {
		if( m_scene != eScene.main || m_gameover ){
			_m_pause = false;
			return;
		}
		if( _m_pause != value ){
			_m_pause = value;
			long curtime = SystemClock.elapsedRealtime();
			if( value ){
				m_pauseTime = curtime;
			}else{
				m_swTimeLeft = m_swTimeLeft + (curtime - m_pauseTime);
			}
		}
	}
	/**
	 * The ftmp vectors must exist before calcObjectPos writes forces into them; init then loads
	 * the settings, connects the ranking and builds the physics world.
	 */
	public SRanRenderer(Context _context) {
		super();
		context = _context;
		for(int i=0;i<ftmp.length;i++){
			ftmp[i] = new Vec2();
		}
		init();
	}
	
	public void SetMidiVolume(){
		if( m_exMidi != null ){
			// The two percentages are multiplied and divided by 10000 to give MediaPlayer's 0..1
			// gain.
			float volumeTmp = m_bgmGameVolume * settings.BGMVolume / 10000f;
			m_exMidi.setVolume(volumeTmp, volumeTmp);
		}
	}
	//拡張ミディ呼び出し
	public void PlayMidi(int id){
		m_midiLastId = id;
		if( !settings.BGMEnabled ) return;
		float volumeTmp = m_bgmGameVolume * settings.BGMVolume / 10000f;	//状態保持

		StopMidi();

		m_bgmGameVolume = 100;
		try{
			switch( id ){
			case 0:
				//タイトル画面
				m_exMidi = MediaPlayer.create(context, R.raw.title);
				m_exMidi.setVolume(volumeTmp, volumeTmp);
				m_exMidi.setLooping(true);
				m_exMidi.start();
				m_midiPlaying = true;
				break;
			case 1:
				//ゲーム画面
				m_exMidi = MediaPlayer.create(context, R.raw.bgm);
				m_exMidi.setVolume(volumeTmp, volumeTmp);
				m_exMidi.setLooping(true);
				m_exMidi.start();
				m_midiPlaying = true;
				break;
			default:
				m_midiPlaying = false;
				break;
			}
			SetMidiVolume();
		}catch(Exception e){

		}
	}
	
	/**
	 * Releases the player and nulls the field, so the next PlayMidi must create a new one.
	 */
	public void StopMidi(){
		if( m_exMidi != null ){
			m_exMidi.stop();
			m_exMidi.release();
			m_exMidi = null;
		}
		m_midiPlaying = false;
	}
	
	/**
	 * Pauses the music and freezes the countdown through setM_pause, which does nothing outside an
	 * active game.
	 */
	public void onPause(){
		if( m_midiPlaying ) m_exMidi.pause();
		setM_pause(true);	//ポーズ
	}
	
	/**
	 * Restarts the music and asks the next Draw to rebuild the score texture; the game itself
	 * stays paused until setM_pause(false) is called.
	 */
	public void onResume(){
		if( m_midiPlaying ) m_exMidi.start();
		m_requestDrawScore = true;
	}
 	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		//背景色
		gl.glClearColor(0, 0, 0, 1);
		gl.glDisable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		initGL(gl);

		fpsMgr.resetTime();
	}

	private boolean firstGLInit = true;
	
	/**
	 * Creates a new DataManager for the given gl and reloads all images; title music starts only
	 * on the first surface, so a recreated surface does not restart it.
	 */
	private void initGL(GL10 gl){

		dataMgr = new DataManager(context,gl,0);
		dataMgr.LoadAllData();
		if(firstGLInit){ PlayMidi(0); }
		firstGLInit = false;
	}	
	
	/**
	 * The order matters: the settings must be loaded before RankingManager reads ApiKey,
	 * CreateGround needs the world from CreateWorld, and SetRandomTmList needs sFlags for the
	 * score lookup.
	 */
	private void init(){
		settings = new SettingManager(context.getApplicationContext());
		settings.load();
		sFlags = new StaticFlagManager(context.getApplicationContext());
		sFlags.InitScoreArray();
		ranking = new RankingManager(context,settings.ApiKey);
		ranking.connect(new IRankingCallback() {
			
			@Override
			public void onSuccess() {
				// The ranking callbacks post their toasts through UIhandler, so the toast is shown
				// on the handler's thread whichever thread reports the result.
				UIhandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "ランキング受信成功", Toast.LENGTH_LONG).show();
					}
				});
			}
			
			@Override
			public void onFailed() {
				UIhandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "ランキング受信に失敗しました。メニューから再接続してみて下さい。", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		
		for(int i=0;i<m_titleClouds.length;i++){
			m_titleClouds[i] = new TITLECLOUD(0,0,0,0);
			m_titleClouds[i].Move(i, m_titleClouds.length,true);
		}
		m_ptOrigin = new Vec2(FIELD_WIDTH*PIECE_R/2,FIELD_HEIGHT*PIECE_R);
		CreateWorld();
		CreateGround();
		SetRandomTmList();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		float ratio = (float) height / width;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		REALWIDTH = width;
		REALHEIGHT = height;
		if( ratio > 1.1328125f) {
			gl.glOrthof(0, TMWIDTH, TMWIDTH*ratio, TMSCR_Y, 0.5f, -0.5f);
			REALRATIO = (float)TMWIDTH / REALWIDTH;
		} else {
			gl.glOrthof(0, WINDOW_HEIGHT/ratio, WINDOW_HEIGHT,TMSCR_Y, 0.5f, -0.5f);
			REALRATIO = (float)WINDOW_HEIGHT / REALHEIGHT;
		}
	}
	
	/**
	 * Starts or restarts a game. Pieces are removed from the last index down, so RemovePiece has
	 * no later bodies to renumber. Coming from title or score, only the background fade is
	 * started. A replay rebuilds the ground, because game over gave it mass and let it fall. The
	 * countdown reference is set last so that setup time is not counted.
	 */
	private synchronized void StartGame(){
		StopMidi();
		for(int i=m_pieces.size()-1;i>=0;i--) RemovePiece(i);	//すべての球を消す
		activeIndex = -1;
		activePieces.clear();
		activePiecesLen = 0;
		pieceStPos = 0;

		SetRandomTmList();
		m_scoreIndex = -1;
		setM_score(0);
		m_gameover = false;
		m_fsscore_visible = false;
		m_buttonReplayVisible = false;
		setM_pause(false);
		StopShufflePieces();
		if( m_scene == eScene.title || m_scene == eScene.score ){
			m_bgSwitchAni = 255-m_bgSwitchAni;
		}else{
			RemoveGround();
			CreateGround();
		}
		m_scene = eScene.main;
		PlayMidi(m_scene);
		m_swTimeLeft = SystemClock.elapsedRealtime();
	}
	
	public void Menu_EndGame(){
		if( m_scene == eScene.main ) EndGame();
	}
	
	/**
	 * Returns to the title and clears the field like StartGame does. A ground that fell at game
	 * over (y not 0) is rebuilt, and m_gameover_groundAni fades it back in during the background
	 * switch.
	 */
	private synchronized void EndGame(){
		for(int i=m_pieces.size()-1;i>=0;i--) RemovePiece(i);	//すべての球を消す
		activeIndex = -1;
		activePieces.clear();
		activePiecesLen = 0;

		pieceStPos = 0;

		m_scoreIndex = -1;
		setM_score(0);
		m_gameover = false;
		m_fsscore_visible = false;
		m_buttonReplayVisible = false;
		setM_pause(false);
		if(this.m_groundBody.getPosition().y != 0){
			RemoveGround();
			CreateGround();
			m_gameover_groundAni = true;
		}
		StopMidi();
		m_scene = eScene.title;
		m_bgSwitchAni = 255-m_bgSwitchAni;
		PlayMidi(m_scene);
	}
	
	public float gravityBase = 30.0f;
	/**
	 * World gravity, applied when CreateWorld builds the world; the default pulls down at 30
	 * units/s².
	 */
	public Vec2 gravity = new Vec2(0.0f,-gravityBase);
	
	/**
	 * World bounds: x from -16*2/3 to 16*2/3 (about ±10.7) and y from -5 to 64, with the 16-unit
	 * field.
	 */
	private synchronized void CreateWorld(){
	 	//世界Box
		AABB wAABB = new AABB();
		wAABB.lowerBound.set(-FIELD_WIDTH*2/3, -5);
		wAABB.upperBound.set(FIELD_WIDTH*2/3, FIELD_HEIGHT*4);
		
		m_world = new World(wAABB, gravity, true);
	}
	
	/**
	 * Destroys both ground bodies; CreateGround must follow before anything reads m_groundBody
	 * again.
	 */
	private synchronized void RemoveGround(){
		m_world.destroyBody(m_groundBody);
		m_world.destroyBody(m_wallBody);
	}

	/**
	 * Builds a static bowl from 18 slices. Each slice is 16/16 = 1 unit wide and runs down to
	 * y=-10. Its top height is (1 + 2(1-cos(π/2·i/8)))·FIELD_HEIGHT/16, which gives 1 at the
	 * centre and 3 at x=±8. Slices i=-9 and i=8 are raised to FIELD_HEIGHT*3 = 48 and go to a
	 * separate wall body. That way, giving the ground mass at game over drops only the bowl and
	 * leaves the walls.
	 */
	private synchronized void CreateGround(){
		int i;
		m_groundBDef.position.set(0,0);	//底辺座標set

		m_groundBody = m_world.createBody(m_groundBDef);
		
		m_wallBDef.position.set(0,0);	//底辺座標set

		m_wallBody = m_world.createBody(m_wallBDef);

		PolygonDef groundPDef;

		for(i=-9;i<9;i++){
			float x1 = FIELD_WIDTH/2*i/8;
			float x2 = FIELD_WIDTH/2*(i+1)/8;
			float x1y= (float)((1 - Math.cos(Math.PI / 2 * i/8)) * 2);
			float x2y= (float)((1 - Math.cos(Math.PI / 2 * (i+1)/8)) * 2);
			if(i==-9||i==8){
				x1y = FIELD_HEIGHT*3;
				x2y = FIELD_HEIGHT*3;
			}
			groundPDef = new PolygonDef();
			groundPDef.clearVertices();
			// The vertices are listed counter-clockwise (bottom-left, bottom-right, top-right,
			// top-left), the winding jbox2d polygons need.
			groundPDef.addVertex(new Vec2(x1,-10));
			groundPDef.addVertex(new Vec2(x2,-10));
			groundPDef.addVertex(new Vec2(x2,(1+x2y)*FIELD_HEIGHT/16));
			groundPDef.addVertex(new Vec2(x1,(1+x1y)*FIELD_HEIGHT/16));
			groundPDef.friction = 0.5f;
			groundPDef.density = 1.0f;
			if(i==-9||i==8) m_wallBody.createShape(groundPDef);
			else		    m_groundBody.createShape(groundPDef);
		}
		// A frictionless lid from y=32 to y=49 across the field width, attached to the wall body
		// so pieces cannot rise out of the bowl.
		groundPDef = new PolygonDef();
		groundPDef.clearVertices();
		groundPDef.addVertex(new Vec2(-FIELD_WIDTH/2,   FIELD_HEIGHT*2));
		groundPDef.addVertex(new Vec2( FIELD_WIDTH/2,   FIELD_HEIGHT*2));
		groundPDef.addVertex(new Vec2( FIELD_WIDTH/2, 1+FIELD_HEIGHT*3));
		groundPDef.addVertex(new Vec2(-FIELD_WIDTH/2, 1+FIELD_HEIGHT*3));
		groundPDef.friction = 0.0f;
		groundPDef.density = 0.0f;
		m_wallBody.createShape(groundPDef);
	}
	
	//駒を追加する
	public synchronized void CreatePiece(int x,int y){
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.set(x, y);
		bodyDef.angle = (float) (2*Math.PI*Math.random());
		Body body = m_world.createBody(bodyDef);
		CircleDef cDef = new CircleDef();
		cDef.radius = 1;
		cDef.density = 1.0f;
		cDef.friction = 0.3f;
		body.createShape(cDef);
		body.setMassFromShapes();
		m_pieces.add(new PIECE( m_tmList[ (int)(Math.random()*m_tmList.length) ],body,cDef.radius));

		body.setUserData( new Integer(m_pieces.size()-1) );
	}
	
	/**
	 * Removing entry i shifts every later piece down by one, so the bodies from i onward get their
	 * userData rewritten to match the new index; each removal costs linear time.
	 */
	private synchronized void RemovePiece(int i){
		m_world.destroyBody(m_pieces.get(i).body);
		m_pieces.remove(i);
		
		//index振り直し
		int j,plen;
		plen = m_pieces.size();
		for(j=i;j<=plen-1;j++){
			m_pieces.get(j).body.setUserData( new Integer(j) );
		}
	}
	
	private boolean hasClosedPiece(int i){
		return hasClosedPiece(i,-1,1);
	}
	
	/**
	 * Reports whether at least mincount enabled circles with image imgId (-1 means any) lie within
	 * the touch margin. Indices found are pushed on the cp stack, and the top is popped when a
	 * pass adds nothing. Every distance is measured from piece i's position, which is read once
	 * into tgtPt.
	 */
	private boolean hasClosedPiece(int i,int imgId,int mincount){
		//指定index&image idの近い駒が指定個数有るかを判定
		int j,oldcppos,intValue;
		float r,dx,dy,d;
		Vec2 pt;
		ArrayList<Integer> cp = new ArrayList<Integer>();
		Shape shape;
		PIECE p = m_pieces.get(i);
		int count = 0;
		
		if( (shape = p.body.getShapeList()) == null ) return false;
		float tgtR = p.radius;

		cp.add(Integer.valueOf(i));
		Vec2 tgtPt = p.body.getPosition();
		while( cp.size() > 0 ){
			oldcppos = cp.size();
			intValue =cp.get(cp.size()-1);
			for(j=0;j<= m_pieces.size()-1;j++){
				if( j != intValue && !m_pieces.get(j).disabled && (imgId == -1 || imgId == m_pieces.get(j).imgid) ){
					if( (shape = m_pieces.get(j).body.getShapeList()) == null ) continue;
					if( shape.getType() != ShapeType.CIRCLE_SHAPE ) continue;
					r = m_pieces.get(j).radius;
					pt = m_pieces.get(j).body.getPosition();
					dx	 = tgtPt.x - pt.x;
					dy	 = tgtPt.y - pt.y;
					d = (float)Math.sqrt(dx*dx + dy*dy);
					if( d <= (tgtR+r)*CLOSEMARGIN ){
						count++;
						cp.add(Integer.valueOf(j));
						if( count >= mincount ) return true;
					}
				}
			}
			if( oldcppos == cp.size() ){
				//新規近づいてきた玉が無ければ1つ前の状況へ(アルゴリズム的にこれで再チェックされない)
				cp.remove(cp.size()-1);
			}
		}
		return false;
	}
	
	/**
	 * Linear search that returns the first position holding findme, or -1 when it is absent or the
	 * array is empty.
	 */
	private int ArrayIndexOf(int[] src,int findme){
		int idx,i;
		idx = -1;
		for(i=0;i<src.length;i++){
			if(src[i] == findme){
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Explicit stack for the step-by-step flood fill in GetClosedPiecesEx; it holds at most 1000
	 * entries, and pieceStPos is its current depth.
	 */
	private int[] pieceSt = new int[1000];
	private int pieceStPos = 0;

	private int GetClosedPiecesEx(int index,ArrayList<Integer> list){
		return GetClosedPiecesEx(index,list,-1);
	}
	/**
	 * Does one step of the flood fill. It takes the piece on top of pieceSt, appends each enabled,
	 * unlisted circle of the same image within the margin to list, and pushes it; if nothing was
	 * added, it pops the top. Callers loop while pieceStPos > 0, and the list check makes sure
	 * each piece is pushed at most once. For a chain A-B-C, the stack goes [A], [A,B], [A,B,C],
	 * then pops back to empty, and list ends as A, B, C.
	 */
	private int GetClosedPiecesEx(int index,ArrayList<Integer> list,int imgId){
		int result = 0;
		int i,j,oldcppos;
		float r,dx,dy,d;
		Vec2 pt;
		Shape shape;
		PIECE p;

		if( this.pieceStPos > 0 ){
			i = pieceSt[this.pieceStPos-1];
			oldcppos = this.pieceStPos;
			p = m_pieces.get(i);
			if( (shape = p.body.getShapeList()) == null ) return 0;
			float tgtR = p.radius;

			Vec2 tgtPt = p.body.getPosition();
			for(j=0;j<= m_pieces.size()-1;j++){
				if( j != i  && !m_pieces.get(j).disabled && list.indexOf(Integer.valueOf(j)) == -1 && (imgId == -1 || imgId == m_pieces.get(j).imgid) ){
					if( (shape = m_pieces.get(j).body.getShapeList()) == null ) continue;
					if( shape.getType() != ShapeType.CIRCLE_SHAPE ) continue;
					r = m_pieces.get(j).radius;
					pt = m_pieces.get(j).body.getPosition();
					dx	 = tgtPt.x - pt.x;
					dy	 = tgtPt.y - pt.y;
					d	 = (float)Math.sqrt( dx*dx + dy*dy );
					if( d <= (tgtR+r)*CLOSEMARGIN ){
						result++;
						list.add(Integer.valueOf(j));
						pieceSt[this.pieceStPos] = j;
						this.pieceStPos++;
					}
				}
			}
			if( oldcppos == this.pieceStPos ) this.pieceStPos--;
		}
		return result;
	}
	
	private int RemoveClosedPieces(int i){
		return RemoveClosedPieces(i,-1);
	}
	
	/**
	 * Marks the group first and deletes it afterwards, so indices stay stable during the search.
	 * The while loop keeps checking position j because each removal shifts the next piece into j.
	 * The return value is the marked count: tapping A next to B marks B, then B's recursion marks
	 * A, giving 2. An isolated piece gives 0 and stays.
	 */
	private synchronized int RemoveClosedPieces(int i,int imgId){
		//近い駒を全部消す&返値(消える個数は加点対象)
		int j,result;
		result = _RemoveClosedPieces(i,imgId);
		for(j=0;j<=m_pieces.size()-1;j++){
			while( j < m_pieces.size() && m_pieces.get(j).disabled ){ RemovePiece(j); }  //消す
		}
		return result;
	}

	private int _RemoveClosedPieces(int i){
		return _RemoveClosedPieces(i,-1);
	}
	/**
	 * Depth-first recursion that marks each touching piece of the same image as disabled and adds
	 * the counts found below it. The disabled flag stops revisits, and the recursion depth can
	 * grow to the size of the group.
	 */
	private int _RemoveClosedPieces(int i,int imgId){
		int j;
		int result;
		result = 0;
		float r,dx,dy,d;
		Vec2 pt;
		Shape shape;
		PIECE p = m_pieces.get(i);
		if( (shape = p.body.getShapeList()) == null ) return 0;
		float tgtR = p.radius;
		Vec2 tgtPt = p.body.getPosition();
		for(j=0;j<=m_pieces.size()-1;j++){
			if( j != i  && !m_pieces.get(j).disabled && (imgId == -1 || imgId == m_pieces.get(j).imgid) ){
				if( (shape = m_pieces.get(j).body.getShapeList()) == null ) continue;
				if( shape.getType() != ShapeType.CIRCLE_SHAPE ) continue;
				r = m_pieces.get(j).radius;
				pt = m_pieces.get(j).body.getPosition();

				dx	 = tgtPt.x - pt.x;
				dy	 = tgtPt.y - pt.y;
				d	 = (float)Math.sqrt( dx*dx + dy*dy );
				if( d <= (tgtR+r)*CLOSEMARGIN ){
					//disabled
					m_pieces.get(j).disabled = true;
					result++;
					result += _RemoveClosedPieces(j,imgId);
				}
			}
		}
		return result;
	}
	
	private boolean m_shuffleMode	= false;
	
	/**
	 * With impulse, each piece gets a random sideways kick plus a vertical kick whose sign follows
	 * its x side. Without it, the swirl mode is switched on; calcObjectPos keeps applying it until
	 * StopShufflePieces runs on button release.
	 */
	private void ShufflePieces(boolean impulse){
		//駒シャッフル
		//インパルス→シャッフルモード
		if(impulse){
			//ふる
			int i,plen = m_pieces.size();
		  	Vec2 wc;		//重心座標
		  	Vec2 pos;
		  	Vec2 frc;
		  	for(i=0;i<plen;i++){
				wc = m_pieces.get(i).body.getWorldCenter();
				pos = m_pieces.get(i).body.getPosition();
				frc = new Vec2((float)(Math.random()*100*FIELD_WIDTH/16),(float)(pos.x/Math.abs(pos.x) * (Math.random()*100+100)*FIELD_HEIGHT/16));
				m_pieces.get(i).body.applyImpulse( frc ,new Vec2((float)(wc.x+0.2-0.4*Math.random()),(float)(wc.y+0.2-0.4*Math.random())) );
		  	}
		}else{
			m_shuffleMode = true;
		}
	}
	
	private void StopShufflePieces(){
		m_shuffleMode = false;
	}

	private float oldMouseScaleX = -100;
	private float oldMouseScaleY = -100;
	
	/**
	 * Updates the highlight group and the button hover flags. The touch is turned into world units
	 * as x = (px·REALRATIO - 256)/32 and y = -(py·REALRATIO - 512)/32, so logical (288, 480)
	 * becomes world (1, 1). Pieces are highlighted only while not paused, but button hover is
	 * tracked regardless.
	 */
	public void onMouseMove(MotionEvent event){
		int i;
		float eX,eY;
		if( m_creditWaiting || m_wndMenuVisible ) return;
		if( !_m_pause ){
			float	scaleX = (event.getX()*REALRATIO-TMSCR_X-m_ptOrigin.x)/m_zoom;
			float	scaleY = -(event.getY()*REALRATIO-TMSCR_Y-m_ptOrigin.y)/m_zoom;
			Vec2 v = new Vec2(scaleX,scaleY);
			boolean breakfor;
			int epos;
			XForm xf;
			Shape shape;
			breakfor = false;
			for(i=0;i< m_pieces.size();i++){
				xf = m_pieces.get(i).body.getXForm();
				shape = m_pieces.get(i).body.getShapeList();
				while(shape != null){
					if(shape.testPoint(xf, v)){
						epos = ArrayIndexOf(activePiecesAry,i);
						// The group is rebuilt by flood fill from the hit piece whenever that
						// piece is not among the first activePiecesLen entries of activePiecesAry.
						if(epos==-1||epos>=activePiecesLen){
							activeIndex = i;
							activePieces.clear();
							
							pieceSt[0] = activeIndex;
							pieceStPos = 1;
							
							activePieces.add(Integer.valueOf(activeIndex));
							while( pieceStPos > 0 ) GetClosedPiecesEx(activeIndex,activePieces,m_pieces.get(i).imgid);
						}
						breakfor = true;
						break;
					}
					shape = shape.getNext();
				}
				if( breakfor ) break;
			}
			oldMouseScaleX = scaleX;
			oldMouseScaleY = scaleY;
			// The loop ran to the end only when no piece was under the finger, so the highlight is
			// cleared.
			if(i >= m_pieces.size()){
				activeIndex = -1;
				activePieces.clear();
				activePiecesLen = 0;
				
				pieceStPos = 0;
			}
		}
		eX = event.getX()*REALRATIO;
		eY = event.getY()*REALRATIO;
		if( m_buttonReplay_X < eX && eX < m_buttonReplay_X+224 && m_buttonReplay_Y < eY && eY < m_buttonReplay_Y+64 ){
			m_buttonReplayMove = true;
		}else{
			m_buttonReplayMove = false;
		}
		// On the title, each button shows hover while the point is strictly inside its rectangle:
		// 224x64 for start and score, 128x24 for the menu.
		if( m_scene == eScene.title ){
			m_buttonBackMove	= false;
			m_buttonBackDown	= false;

			if( m_buttonStart_X < eX && eX < m_buttonStart_X+224 && m_buttonStart_Y < eY && eY < m_buttonStart_Y+64 ){
				m_buttonStartMove = true;
			}else{
				m_buttonStartMove = false;
			}

			if( m_buttonScore_X < eX && eX < m_buttonScore_X+224 && m_buttonScore_Y < eY && eY < m_buttonScore_Y+64 ){
				m_buttonScoreMove = true;
			}else{
				m_buttonScoreMove = false;
			}

			if( m_buttonMenu_X < eX && eX < m_buttonMenu_X+128 && m_buttonMenu_Y < eY && eY < m_buttonMenu_Y+24 ){
				m_buttonMenuMove = true;
			}else{
				m_buttonMenuMove = false;
			}
		}else if( m_scene == eScene.score ){
			m_buttonStartMove	= false;
			m_buttonBackMove	= false;

			m_buttonStartDown	= false;
			m_buttonBackDown	= false;

			if( m_buttonBack_X < eX && eX < m_buttonBack_X+224 && m_buttonBack_Y < eY && eY < m_buttonBack_Y+64 ){
				m_buttonBackMove = true;
			}else{
				m_buttonBackMove = false;
			}
		}else{
			  m_buttonScoreMove	= false;
			  m_buttonStartMove	= false;
			  m_buttonBackMove	= false;
			  m_buttonMenuMove	= false;

			  m_buttonScoreDown	= false;
			  m_buttonStartDown	= false;
			  m_buttonBackDown	= false;
			  m_buttonMenuDown	= false;
		}
	}
	
	/**
	 * Handles a press. Pieces can be taken only while not paused and before the replay button
	 * appears, so taps still score during the 180-update game-over delay. A press also sets the
	 * shuffle, own-image, replay, title, score and logo press flags for onMouseUp to act on.
	 */
	public void onMouseDown(MotionEvent event){
		
		int i;
		int imgid;
		float eX,eY;
		int rmCount;
		
		if( m_creditWaiting || m_wndMenuVisible || m_bgFirstLogoAni != 0) return;
		eX = event.getX()*REALRATIO;
		eY = event.getY()*REALRATIO;
		//ピース選択
		if( !_m_pause && !m_buttonReplayVisible ){
			float	scaleX = (event.getX()*REALRATIO-TMSCR_X-m_ptOrigin.x)/m_zoom;
			float	scaleY = -(event.getY()*REALRATIO-TMSCR_Y-m_ptOrigin.y)/m_zoom;
			Vec2 v = new Vec2(scaleX,scaleY);
			boolean breakfor;
			
			breakfor = false;
			for(i=0;i< m_pieces.size();i++){
				XForm xf = m_pieces.get(i).body.getXForm();
				Shape shape = m_pieces.get(i).body.getShapeList();
				while(shape != null){
					if(shape.testPoint(xf, v)){
						breakfor = true;
						break;
					}
					shape = shape.getNext();
				}
				if( breakfor ) break;
			}
			if(i < m_pieces.size() ){
				activeIndex = -1;
				imgid = m_pieces.get(i).imgid;

				// The image is read before the call because removal shifts m_pieces, which can put
				// another piece at index i.
				rmCount = RemoveClosedPieces(i,m_pieces.get(i).imgid);	//実際に消す
				if( rmCount > 0 ){
					int level = GetGameLevel();
					// The player's own image counts double. basemul = 2^(count/8 - 1) with integer
					// division, so 8 images give 1 and 4 or 5 images give 0.5. Small pieces then
					// take ×0.8, and each level applies its own factor.
					if( imgid == _m_myTmImgid ) rmCount *= 2;
					float basemul = (float)Math.pow(2, (m_tmList.length/8)-1 );
					if( PIECE_R < 32 ) basemul *= 0.8;	//小さい駒は倍率を下げる
					//レベル別倍率
					if( level == eGameLevel.lv_8L ) basemul *= 1.0f;
					if( level == eGameLevel.lv_8S ) basemul *= 1.0f;
					if( level == eGameLevel.lv_5L ) basemul *= 0.43;
					if( level == eGameLevel.lv_5S ) basemul *= 0.4;
					if( level == eGameLevel.lv_4L ) basemul *= 0.4;
					if( level == eGameLevel.lv_4S ) basemul *= 0.3;
					rmCount = (int)(rmCount * basemul);
					// For example, at lv_8L with 10 pieces of the own image, 20 × 1 = 20 falls in
					// the <24 band and gives +2000 score and 20 bonus seconds. At lv_5L, 10 pieces
					// give (int)(10 × 0.5 × 0.43) = 2, and max(2,1) adds just 2 points. A scaled
					// count of 0 still scores 1.
					if( rmCount < 5 ){
						_m_score += Math.max(rmCount, 1);
					}else{
						if(		rmCount < 9 )	{ _m_score += rmCount *   15;	m_swExtTime += 3; }
						else if(rmCount < 11 )	{ _m_score += rmCount *   30;	m_swExtTime += 6; }
						else if(rmCount < 15 )	{ _m_score += rmCount *   40;	m_swExtTime += 10; }
						else if(rmCount < 17 )	{ _m_score += rmCount *   50;	m_swExtTime += 13; }
						else if(rmCount < 18 )	{ _m_score += rmCount *   60;	m_swExtTime += 16; }
						else if(rmCount < 20 )	{ _m_score += rmCount *   70;	m_swExtTime += 20; }
						else if(rmCount < 24 )	{ _m_score += rmCount *  100;	m_swExtTime += 20; }
						else if(rmCount < 26 )	{ _m_score += rmCount *  150;	m_swExtTime += 30; }
						else if(rmCount < 28 )	{ _m_score += rmCount *  200;	m_swExtTime += 40; }
						else if(rmCount < 30 )	{ _m_score += rmCount *  400;	m_swExtTime += 50; }
						else if(rmCount < 40 )	{ _m_score += rmCount *  500;	m_swExtTime += 60; }
						else					{ _m_score += rmCount *  800;	m_swExtTime += 100; }
					}
					// Credits stop accruing after time runs out. Preset levels earn the scaled
					// count and custom settings earn 1 per removal.
					if(!m_gameover){
						if( level == eGameLevel.lv_8L || level == eGameLevel.lv_8S || level == eGameLevel.lv_5L || level == eGameLevel.lv_5S || level == eGameLevel.lv_4L || level == eGameLevel.lv_4S ){
							m_swExtCredit += rmCount;
						}else{
							m_swExtCredit += 1;
						}
					}
				}
			activePieces.clear();	
			activePiecesLen = 0;
			pieceStPos = 0;
			}
		}
		//mix
		if( !_m_pause && m_buttonShuffle_X < eX && eX < m_buttonShuffle_X+96
			&& m_buttonShuffle_Y < eY && eY < m_buttonShuffle_Y+96 ){
			ShufflePieces(false);
			m_buttonShuffleDown = true;
		}
		
		//tmgst
		if( (m_scene != eScene.main || (m_gameover && m_buttonReplayVisible) ) && m_boxTM_X < eX && eX < m_boxTM_X+96
			&& m_boxTM_Y < eY && eY < m_boxTM_Y+96 ){
			int vlist[] = eImageId.GetValues();
			int idx = ArrayIndexOf(vlist, _m_myTmImgid);
			if( idx == -1 ){ idx = 0; }
			else{ idx++; if( idx >= m_tmCountLimit ){ idx = 0; } }
			_m_myTmImgid = vlist[idx];
		}
		
		//replay
		if( m_buttonReplayVisible && m_buttonReplay_X < eX && eX < m_buttonReplay_X+224 && m_buttonReplay_Y < eY && eY < m_buttonReplay_Y+64 ){
			m_buttonReplayDown = true;
		}
		
		//score画面
		if( m_scene == eScene.score || m_fsscore_visible ){
			if( 0 < eX && eX < 512 && 0 < eY ){
			}
		}
		
		if( m_scene == eScene.title ){
			m_buttonBackMove	= false;
			m_buttonBackDown	= false;

			if( m_buttonStart_X < eX && eX < m_buttonStart_X+224 && m_buttonStart_Y < eY && eY < m_buttonStart_Y+64 ){
				m_buttonStartDown = true;
			}else{
				m_buttonStartDown = false;
			}
			if( m_buttonScore_X < eX && eX < m_buttonScore_X+224 && m_buttonScore_Y < eY && eY < m_buttonScore_Y+64 ){
				m_buttonScoreDown = true;
			}else{
				m_buttonScoreDown = false;
			}

			if( m_buttonMenu_X < eX && eX < m_buttonMenu_X + 128 && m_buttonMenu_Y < eY && eY < m_buttonMenu_Y + 24 ){
				m_buttonMenuDown = true;
			}else{
				m_buttonMenuDown = false;
			}
		}else if( m_scene == eScene.score ){
			  m_buttonStartMove	= false;
			  m_buttonBackMove	= false;

			  m_buttonStartDown	= false;
			  m_buttonBackDown	= false;
			  
			  if( m_buttonBack_X < eX && eX < m_buttonBack_X+224 && m_buttonBack_Y < eY && eY < m_buttonBack_Y+64 ){
				  m_buttonBackDown = true;
			  }else{
				  m_buttonBackDown = false;
			  }
		}else{
			  m_buttonScoreMove	= false;
			  m_buttonStartMove	= false;
			  m_buttonBackMove	= false;

			  m_buttonScoreDown	= false;
			  m_buttonStartDown	= false;
			  m_buttonBackDown	= false;
			  m_buttonMenuDown	= false;
		}
		// The strip at the top left of the title (256x64) is the logo area that onMouseUp opens in
		// a browser.
		if( m_scene == eScene.title && 0 < eX && eX < 256 && 8 < eY && eY < 72 ){
			m_buttonPresentsDown = true;
		}else{
			m_buttonPresentsDown = false;
		}
	}
	
	/**
	 * Acts on the release. The first release during the opening logo only ends the fade. While the
	 * menu is open, the release is handled by the menu; otherwise a button fires only if the
	 * release also lands inside it, and then every press and hover flag is cleared.
	 */
	public void onMouseUp(MotionEvent event){
		if( m_creditWaiting ) return;
		if( m_bgFirstLogoAni != 0 ){ m_bgFirstLogoAni = 0; return; }
		float eX = event.getX()*REALRATIO;
		float eY = event.getY()*REALRATIO;
		if( m_wndMenuVisible ){
			// The menu is drawn at twice the size of its hit layout, so offsets from its corner
			// are halved. A release 300 to the right of the corner maps to 150 and hits the use
			// button. Any release outside the 192x128 layout closes the menu.
			eX = m_wndMenu_X + (eX - m_wndMenu_X)/2;
			eY = m_wndMenu_Y + (eY - m_wndMenu_Y)/2;
			if( m_wndMenu_X < eX && eX < m_wndMenu_X+192 && m_wndMenu_Y < eY && eY < m_wndMenu_Y+128 ){
				if( m_wndMenu_X + 164 < eX && eX < m_wndMenu_X + 164 + 16 && m_wndMenu_Y + 13 < eY && eY < m_wndMenu_Y + 13 + 16 ){
					//バツ
					m_wndMenuVisible = false;
				}else if( m_wndMenu_X + 11 < eX && eX < m_wndMenu_X + 11 + 32 && m_wndMenu_Y + 96 < eY && eY < m_wndMenu_Y + 96 + 17 ){
					//左
					if( m_wndMenu_itemindex > 0 ) m_wndMenu_itemindex--;
					else m_wndMenu_itemindex = DataManager.ITEM_COUNT-1;
				}else if( m_wndMenu_X + 43 < eX && eX < m_wndMenu_X + 43 + 32 && m_wndMenu_Y + 96 < eY && eY < m_wndMenu_Y + 96 + 17 ){
					//右
					if( m_wndMenu_itemindex < DataManager.ITEM_COUNT-1 ) m_wndMenu_itemindex++;
					else m_wndMenu_itemindex = 0;
				}else if( m_wndMenu_X + 150 < eX && eX < m_wndMenu_X + 150 + 32 && m_wndMenu_Y + 96 < eY && eY < m_wndMenu_Y + 96 + 17 ){

					//クレジット消費
					int level = GetGameLevel();

					// Items require a preset level and enough credit. The price is deducted before
					// contacting the server. On failure it is refunded; on success the stats are
					// saved and the item applies. m_creditWaiting blocks all input until either
					// callback clears it, so m_wndMenu_itemindex cannot change while the request
					// is pending.
					if( level != -1 && sFlags.Credit >= DataManager.ITEM_PRICES[m_wndMenu_itemindex] ){

						m_creditWaiting = true;
						
						final Toast t = Toast.makeText(context,"通信中です。しばらくお待ちください...",Toast.LENGTH_LONG);
						UIhandler.post(new Runnable(){
							@Override
							public void run() {
								t.show();
							}
						});
						
						sFlags.Credit -= DataManager.ITEM_PRICES[m_wndMenu_itemindex];
						
						//通信→成功なら使用
						ranking.sendRanking(new IRankingCallback(){
							@Override
							public void onSuccess() {
								UIhandler.post(new Runnable(){
									@Override
									public void run() {
										t.cancel();
										sFlags.save();

										switch( m_wndMenu_itemindex ){
										// Items 0 to 2 start a fresh game and add 10, 20 or 30
										// seconds by pushing the countdown reference forward after
										// StartGame has reset it.
										case 0:
											m_wndMenuVisible = false;
											StartGame();
											m_swTimeLeft += 10000;
											break;
										case 1:
											m_wndMenuVisible = false;
											StartGame();
											m_swTimeLeft += 20000;
											break;
										case 2:
											m_wndMenuVisible = false;
											StartGame();
											m_swTimeLeft += 30000;
											break;
										// An unknown item is refunded and the ranking is sent
										// again so the server sees the restored credit.
										default:	//not exist
											Toast.makeText(context, "このバージョンではこのアイテムを使用できません。", Toast.LENGTH_LONG).show();
											sFlags.Credit += DataManager.ITEM_PRICES[m_wndMenu_itemindex];
											ranking.sendRanking();
											break;
										}
										m_creditWaiting = false;
									}
								});
							}
	
							@Override
							public void onFailed() {
								UIhandler.post(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(context, "サーバーと通信できないためアイテムを使用することが出来ません。", Toast.LENGTH_LONG).show();
										sFlags.Credit += DataManager.ITEM_PRICES[m_wndMenu_itemindex];
										m_creditWaiting = false;
									}
								});
							}
						});
						
					}

				}
			}else{
				m_wndMenuVisible = false;
			}
		}else{
		
			if( m_buttonShuffleDown ) StopShufflePieces();
			if( m_buttonReplayDown && m_buttonReplay_X < eX && eX < m_buttonReplay_X+224 && m_buttonReplay_Y < eY && eY < m_buttonReplay_Y+64 ){
				StartGame();
			}
		
			if( m_scene == eScene.title ){
				if( m_buttonStart_X < eX && eX < m_buttonStart_X+224 && m_buttonStart_Y < eY && eY < m_buttonStart_Y+64 ){
					//ゲームスタート
					StartGame();
				}
				if( m_buttonScore_X < eX && eX < m_buttonScore_X+224 && m_buttonScore_Y < eY && eY < m_buttonScore_Y+64 ){
					//スコア
					m_scene = eScene.score;
					m_scoreIndex = -1;
					m_requestDrawScore = true;
				}
				
				if( m_buttonMenu_X < eX && eX < m_buttonMenu_X+128 && m_buttonMenu_Y < eY && eY < m_buttonMenu_Y+24 ){
					//メニュー
					m_buttonMenuDown = false;
					m_wndMenu_X = 64;
					m_wndMenu_Y = 162;
					m_wndMenuVisible = true;
				}
			}else if( m_scene == eScene.score ){
				if( m_buttonBack_X < eX && eX < m_buttonBack_X+224 && m_buttonBack_Y < eY && eY < m_buttonBack_Y+64 ){
					//タイトルに戻る
					m_scene = eScene.title;
				}
			}
		
			m_buttonShuffleDown = false;
			m_buttonReplayDown = false;
			m_buttonScoreDown	= false;
			m_buttonStartDown	= false;
			m_buttonBackDown	= false;
			m_buttonMenuDown	= false;

			m_buttonScoreMove	= false;
			m_buttonStartMove	= false;
			m_buttonBackMove	= false;
			m_buttonMenuMove	= false;

			// A release on the logo area opens a fixed web address with an ACTION_VIEW intent.
			if( m_scene == eScene.title && 0 < eX && eX < 256 && 8 < eY && eY < 72 ){
				Uri uri = Uri.parse("http://studio.example/");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(i);	
			}
			m_buttonPresentsDown = false;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The whole frame is drawn under renderLockObj. During a purchase, a 70%-opaque
		// full-screen quad and centred text are drawn on top. The text is drawn twice, first in
		// black offset by 2 pixels as a shadow, then in white.
		synchronized(renderLockObj){
			Draw(gl);
			if(m_creditWaiting){
				String strbuf;
				int rectx,recty,rectw,recth;
				
				gl.glColor4f(1.0f,1.0f,1.0f,0.7f);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmMainBG.texIdx);
				gl.glLoadIdentity();
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0,dataMgr.imgTmMainBG.vb);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, dataMgr.imgTmMainBG.tb);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				
				strbuf = "Please Wait...";
				rectx = 0;
				recty = 176;
				rectw = 512;
				recth = recty + 32*2+16;
				recty += 2;
				rectx += 2;
				dataMgr.fntRMsgL.scaleX = 1.0f;
				dataMgr.fntRMsgL.scaleY = 1.0f;
				dataMgr.fntRMsgL.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0x00,0x00,0x00);	//中央,ボーダ
				recty -= 2;
				rectx -= 2;
				dataMgr.fntRMsgL.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0xFF,0xFF,0xFF);	//中央,ボーダ
				
				gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
			}
		}
	}
	
	/**
	 * Draws in back-to-front order: background cross-fade, ground, pieces, title logo and buttons,
	 * frame, pause banner, own-image box, shuffle and credit, credit area, final score, score
	 * table, replay button and menu. Later quads cover earlier ones.
	 */
	public synchronized void Draw(GL10 gl){
		
		int alpha;
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		//背景
		if( m_scene == eScene.main ){
			DrawBackground(gl, dataMgr.imgTmMainBG, 1, 0xFF);
			if( m_bgSwitchAni > 0 ) DrawBackground(gl, dataMgr.imgTmBG, 0, m_bgSwitchAni);
		}else{
			DrawBackground(gl, dataMgr.imgTmBG, 0, 0xFF);
			if( m_bgSwitchAni > 0 ) DrawBackground(gl, dataMgr.imgTmMainBG, 1, m_bgSwitchAni);
		}
		
		alpha = 0xFF;
		// After EndGame rebuilds a fallen ground, the ground fades in as the background fade runs
		// down, and the flag is dropped once the fade reaches 0.
		if( m_gameover_groundAni ){
			if( m_bgSwitchAni == 0 ){ 
				m_gameover_groundAni = false;
			}else{
				alpha = 0xFF - m_bgSwitchAni;
			}
		}
		float gdy = m_groundBody.getPosition().y;
		
		gl.glLoadIdentity();
		// The ground texture follows the body: at rest it is drawn at 396, and once game over
		// gives the ground mass, its falling y moves the quad down by 32 pixels per unit.
		gl.glTranslatef(0f,396f-m_zoom*gdy,0f);
		gl.glColor4f(1,1,1,alpha/255f);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_BOTTOM_VB);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_BOTTOM_TB);
		gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);

		DrawObject(gl);
		alpha = 0xFF;
		// Title logo opacity: during the opening it rises as m_bgFirstLogoAni falls. Entering the
		// title, it is (128 - fade)·2 clamped at 0, so it appears only once the fade drops below
		// 128 (40 gives 176). Leaving for a game, it is (fade - 128)·2, so 200 gives 144 and it is
		// gone below 128.
		if(m_bgFirstLogoAni>0){
			alpha = (0xFF-m_bgFirstLogoAni);
		}else if(m_scene!=eScene.main&&m_bgSwitchAni>0){	//画面切り替え時 タイトル
			alpha = (((0x100-m_bgSwitchAni-0x80)*2)>0?(0x100-m_bgSwitchAni-0x80)*2:0);
		}else if( (m_bgSwitchAni-0x80)*2>0 ){ //画面切り替え時 ゲーム
			alpha = (m_bgSwitchAni-0x80)*2;
		}
		if( m_scene==eScene.title || (m_bgSwitchAni-0x80)*2>0 ){
			gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmTitle.texIdx);
			gl.glColor4f(1,1,1,alpha/255f);
            gl.glLoadIdentity();
            gl.glTranslatef(0,8,0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.TITLE_LOGO_VB);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.TITLE_LOGO_TB);
			gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			if( m_bgFirstLogoAni == 0 ){
				
				gl.glLoadIdentity();
				gl.glTranslatef(m_buttonStart_X, m_buttonStart_Y, 0);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0,DataManager.TITLE_BTNSTART_VB);
				if( m_buttonStartMove || m_buttonStartDown ){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.TITLE_BTNSTART_A_TB);
				}else{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.TITLE_BTNSTART_TB);
				}
				gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
				
				gl.glLoadIdentity();
				gl.glTranslatef(m_buttonScore_X, m_buttonScore_Y, 0);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0,DataManager.TITLE_BTNSCORE_VB);
				if( m_buttonScoreMove || m_buttonScoreDown){
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.TITLE_BTNSCORE_A_TB);
				}else{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.TITLE_BTNSCORE_TB);
				}
				gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
			}
		}else{
            if( m_scene == eScene.score ){
            	gl.glLoadIdentity();
        		gl.glTranslatef(m_buttonBack_X, m_buttonBack_Y, 0);
        		gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
        		gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, DataManager.TITLE_BTNBACK_VB );

        		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        		gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmTitle.texIdx);
        		if( m_buttonBackMove || m_buttonBackDown ){
        			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.TITLE_BTNBACK_A_TB);
        		}else{
        			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.TITLE_BTNBACK_TB);
        		}
        		gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
            }
		}
		
		DrawStatic(gl);
		BWNeedRedraw = false;
		gl.glColor4f(1,1,1,1);
		// ----------ポーズ中------------
		if( (getM_pause() && m_scene == eScene.main && !m_gameover ) || _m_pause){
			String strbuf;
			int rectx,recty,rectw,recth;
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmMainBG.texIdx);
			gl.glLoadIdentity();
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0,dataMgr.imgTmMainBG.vb);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, dataMgr.imgTmMainBG.tb);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			strbuf = "@ PAUSE @";
			rectx = 0;
			recty = 4;
			rectw = 512;
			recth = 80 - recty;
			recty += 2;
			rectx += 2;
			dataMgr.fntRMsgL.scaleX = 1.0f;
			dataMgr.fntRMsgL.scaleY = 1.0f;
			dataMgr.fntRMsgL.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0x00,0x00,0x00);	//中央,ボーダ
			recty -= 2;
			rectx -= 2;
			dataMgr.fntRMsgL.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0xFF,0xFF,0xFF);	//中央,ボーダ
			
		}

		//////////////マイタマ
		gl.glLoadIdentity();
		gl.glTranslatef(m_boxTM_X, m_boxTM_Y, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_BOX_VB);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_BOX_TB);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		// The own image is centred in the 96-pixel box at 0.8 scale.
		gl.glTranslatef(48,48,0);
		gl.glScalef(0.8f, 0.8f, 1);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTm[_m_myTmImgid].texIdx);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, dataMgr.imgTm[_m_myTmImgid].vb);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, dataMgr.imgTm[_m_myTmImgid].tb);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		String strBuf;

		// The shuffle button and the credit counter fade with the background switch: they fade in
		// while a game starts and fade out on the way back to the title.
		if( m_scene==eScene.main || m_bgSwitchAni>0){
			//枠
			if( m_scene==eScene.title ){
				if(m_bgSwitchAni>0)	alpha = m_bgSwitchAni;	//タイトル	
			}else{
				alpha = (0xFF-m_bgSwitchAni);	 //ゲーム
			}
			
			gl.glLoadIdentity();
			gl.glColor4f(1,1,1,alpha/255f);
			gl.glTranslatef(m_buttonShuffle_X, m_buttonShuffle_Y, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_SHUFFLE_VB);
			//mix
			if( m_buttonShuffleDown ){
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_SHUFFLE_D_TB);
			}else{
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_SHUFFLE_TB);
			}
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			// クレジット表示
			if( !m_gameover ){
				if(m_bgSwitchAni==0){
					//クレジットゲーム画面
					gl.glLoadIdentity();
					gl.glColor4f(1,1,1,alpha/255f);
					gl.glTranslatef(2, 2, 0);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
					gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_CREDIT_VB);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_CREDIT_TB);
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
					
					dataMgr.fntRMsg.scaleX = 0.75f;
					dataMgr.fntRMsg.scaleY = 0.75f;
					dataMgr.fntRMsg.baseX = 0x100;
					if(m_gameover){
						strBuf = "x" + m_swExtCreditTmp;
						dataMgr.fntRMsg.drawString(gl,strBuf, -1,28,2,0,0,0,alpha,0xFF,0xFF,0xFF);
					}else{
						strBuf = "x" + m_swCredit;
						dataMgr.fntRMsg.drawString(gl,strBuf, -1,28,2,0,0,0, alpha , 0xFF,0xFF,0xFF);
					}
					dataMgr.fntRMsg.baseX = 0x000;
				}
			}else{
				//ゲームオーバー時の獲得クレジット表示
				strBuf = "" + (sFlags.Credit-m_swExtCreditTmp) + "+" + m_swExtCreditTmp + "=" + sFlags.Credit;
				// Rough width of the "old+earned=total" line: characters × letterWidth × 0.75,
				// plus 24 for the icon and a 2-pixel gap; this is used to centre the line on 512.
				int strw = (int)(strBuf.length()*dataMgr.fntRMsg.letterWidth*0.75 + 24 + 2);
				gl.glLoadIdentity();
				gl.glColor4f(1,1,1,alpha/255f);
				gl.glTranslatef((512-strw)/2, 60, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_CREDIT_VB);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_CREDIT_TB);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				
				dataMgr.fntRMsg.scaleX = 0.75f;
				dataMgr.fntRMsg.scaleY = 0.75f;
				dataMgr.fntRMsg.baseX = 0x100;
				dataMgr.fntRMsg.drawString(gl,strBuf, -1,(512-strw)/2+24+2,60,0,0,0, alpha ,0xFF,0xFF,0xFF);
				dataMgr.fntRMsg.baseX = 0x000;
			}
		}
		//クレジット欄とメニューボタン
		if( (m_scene != eScene.main && m_bgSwitchAni <= 0) || (m_scene == eScene.title && !m_gameover) ){
		    int dstX=126;
		    int dstY = 512+30;

			gl.glLoadIdentity();
			gl.glColor4f(1,1,1,1);
			gl.glTranslatef(dstX, dstY, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_CREDITAREA_VB);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_CREDITAREA_TB);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			int red = 255;
			if( m_wndMenuVisible ){
				red = 0;
			}else if( m_buttonMenuMove ){
				red = 255;
			}

			m_buttonMenu_X = 257;
			m_buttonMenu_Y = dstY;

			//マウスプッシュボタン
			gl.glLoadIdentity();
			gl.glTranslatef(m_buttonMenu_X, m_buttonMenu_Y, 0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_ITEM_VB);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_ITEM_TB);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			//buttonmenu
			gl.glColor4f(red/255f,1,1,1);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			dataMgr.fntRMsg.scaleX = 0.75f;
			dataMgr.fntRMsg.scaleY = 0.75f;
			dataMgr.fntRMsg.drawString(gl,Integer.toString(sFlags.Credit), -1,158,dstY,84,0,FontRenderer.DT_RIGHT,0xFF,0xFF,0xFF,0xFF);
		}
		
		if( m_fsscore_visible ){
			//ゲーム終了時のスコア
			String strbuf;
			int rectx,recty,rectw,recth;
			
			strbuf = "SCORE: " + _m_score + "{|";
			rectx = 0;
			recty = 4;
			rectw = 512;
			recth = 80 - recty;
			recty += 2;
			rectx += 2;
			dataMgr.fntRMsgL.scaleX = 0.8f;
			dataMgr.fntRMsgL.scaleY = 0.8f;
			dataMgr.fntRMsgL.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0x00,0x00,0x00);	//中央,ボーダ
			recty -= 2;
			rectx -= 2;
			dataMgr.fntRMsgL.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0xFF,0xFF,0xFF);	//中央,ボーダ
		}
	
		//スコア画面の場合
		if( m_requestDrawScore ) SetScoreViewData(gl);
		if( (m_scene == eScene.score || m_fsscore_visible) && (m_scene != eScene.main || m_buttonReplayVisible) ){
			int level = GetGameLevel();
			int[] score = sFlags.GetScore(level);
			if( score != null && level != -1 ){
				gl.glLoadIdentity();
				gl.glColor4f(1,1,1,1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmStrBuf.texIdx);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, dataMgr.imgTmStrBuf.vb);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, dataMgr.imgTmStrBuf.tb);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			}
		}
		
		//ゲーム終了時のリプレイボタン
		if( m_buttonReplayVisible ){

			gl.glLoadIdentity();
			if( m_buttonReplayDown ){
				gl.glColor4f(208/255f, 255/255f*1f, 0/255f*0f, alpha/255f);
			}else if( m_buttonReplayMove ){
				gl.glColor4f(255/255f*1f, 255/255f*1f, 0/255f*0f, alpha/255f);
			}else{
				gl.glColor4f(255/255f*1f, 255/255f*1f, 255/255f*1f, 1f);
			}
			gl.glTranslatef(m_buttonReplay_X, m_buttonReplay_Y, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_BTNREPLAY_VB);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_BTNREPLAY_TB);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}

		if( m_wndMenuVisible ){
			gl.glLoadIdentity();
			gl.glColor4f(255/255f, 255/255f, 255/255f, 1f);
			gl.glTranslatef(m_wndMenu_X, m_wndMenu_Y, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmMenu.texIdx);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.MENU_WINDOW_VB);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.MENU_WINDOW_TB);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

			//item画面
			gl.glLoadIdentity();
			gl.glTranslatef(m_wndMenu_X + 32, m_wndMenu_Y + 64, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmMenu.texIdx);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.MENU_WINDOW_ITEM_VB);

			// Selects the item picture by rewriting the shared texture buffer. Columns 192 to 352
			// and a 64-pixel row per item are divided by the sprite size, so item 2 reads rows 128
			// to 192.
			DataManager.MENU_WINDOW_ITEM_TB.put(0,  192f           / (float)dataMgr.imgTmMenu.polywidth   );
			DataManager.MENU_WINDOW_ITEM_TB.put(1,  (0+(m_wndMenu_itemindex*64)) / (float)dataMgr.imgTmMenu.polyheight );

			DataManager.MENU_WINDOW_ITEM_TB.put(2,  352f         / (float)dataMgr.imgTmMenu.polywidth   );
			DataManager.MENU_WINDOW_ITEM_TB.put(3,  (0+(m_wndMenu_itemindex*64)) / (float)dataMgr.imgTmMenu.polyheight );

			DataManager.MENU_WINDOW_ITEM_TB.put(4,  192f           / (float)dataMgr.imgTmMenu.polywidth   );
			DataManager.MENU_WINDOW_ITEM_TB.put(5,  (0+(m_wndMenu_itemindex*64)+64) / (float)dataMgr.imgTmMenu.polyheight );

			DataManager.MENU_WINDOW_ITEM_TB.put(6,  352f         / (float)dataMgr.imgTmMenu.polywidth   );
			DataManager.MENU_WINDOW_ITEM_TB.put(7,  (0+(m_wndMenu_itemindex*64)+64) / (float)dataMgr.imgTmMenu.polyheight );

			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.MENU_WINDOW_ITEM_TB);
			
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

			int level = GetGameLevel();
			
			// When the item cannot be used, a backing quad is drawn and then the use button at
			// half alpha, which shows it as disabled.
			if( level == -1 || sFlags.Credit < DataManager.ITEM_PRICES[m_wndMenu_itemindex] ){
				gl.glLoadIdentity();
				//使用ボタンを無効表示にする
				gl.glTranslatef(m_wndMenu_X + 300, m_wndMenu_Y + 192, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.MENU_WINDOW_BTNUSE_VB);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_WALL_TB);

				gl.glColor4f(1,1,1,1);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

				gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmMenu.texIdx);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.MENU_WINDOW_BTNUSE_TB);

				gl.glColor4f(1,1,1,0.5f);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

			}
		}

		gl.glColor4f(1,1,1,1);
	}
	
	/**
	 * A fully opaque layer is drawn with blending off and blending is switched back on afterwards;
	 * a partial alpha is applied through the current colour. An alpha of 0 skips the layer and its
	 * clouds.
	 */
	public void DrawBackground(GL10 gl,SRanPolySprite img,int scene,int alpha){
		if( alpha == 0 ) return;
		int i;
		Vec2 vdst = new Vec2();

		if( alpha == 0xFF ){
			gl.glDisable(GL10.GL_BLEND);
		}else{
			gl.glColor4f(1,1,1,alpha/255f);	
		}
		gl.glLoadIdentity();
		gl.glVertexPointer( 2, GL10.GL_FLOAT, 0,  img.vb);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, img.texIdx);
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0,  img.tb);
		gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		if( alpha == 0xFF ){
			gl.glEnable(GL10.GL_BLEND);
		}

		//雲
		if( settings.BackCloud ){
			gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
			for(i=0;i<m_titleClouds.length;i++){
				vdst.y = (int)m_titleClouds[i].y;
				// The main background shows the clouds mirrored horizontally (512 - width - x),
				// only in the top half (y < 128), and at 2/3 opacity; the title shows them as they
				// are.
				if(scene == 1){
					if( vdst.y < 256/2 ){
						vdst.x = 512 - DataManager.CLOUD_MAIN_W[m_titleClouds[i].imgid] - m_titleClouds[i].x;
						gl.glLoadIdentity();
						gl.glTranslatef(vdst.x, vdst.y, 0);
						gl.glColor4f(1,1,1,(alpha/255f)*2/3);
						
						gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, DataManager.CLOUD_MAIN_VB[m_titleClouds[i].imgid] );
						gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, DataManager.CLOUD_MAIN_TB[m_titleClouds[i].imgid] );
						gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
					}
				}else{
					vdst.x = m_titleClouds[i].x;
					gl.glLoadIdentity();
					gl.glTranslatef(vdst.x, vdst.y, 0);
					gl.glColor4f(1,1,1,alpha/255f);
					gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, DataManager.CLOUD_TITLE_VB[m_titleClouds[i].imgid] );
					gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, DataManager.CLOUD_TITLE_TB[m_titleClouds[i].imgid] );
					gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
				}
			}
		}
	}
	
	/**
	 * Draws the fixed frame and the bottom text. In a game it shows the score and the countdown;
	 * elsewhere it shows the level's best score, or "CUSTOM GAME LEVEL" when GetScore gives null.
	 */
	public void DrawStatic(GL10 gl){
		String strbuf;
		int dsty;
		int bottommgn;
		int rectx,recty,rectw,recth;

		//固定部分
		gl.glColor4f(1,1,1,1);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmGND.texIdx);
		
		gl.glLoadIdentity();
		gl.glTranslatef(0,511f,0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_WALL_VB);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_WALL_TB);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		gl.glLoadIdentity();
		dsty = 572;
		gl.glTranslatef(0,dsty,0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_B_BOTTOM_VB);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, DataManager.GND_B_BOTTOM_TB);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		//画面下の余白を黒で塗る
		dsty += 8;
		gl.glTranslatef(0,8,0);
		bottommgn = (int)(REALHEIGHT * REALRATIO);

		gl.glColor4f(0,0,0,1);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmMainBG.texIdx);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, dataMgr.imgTmMainBG.vb);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, dataMgr.imgTmMainBG.tb);
		while( dsty <= bottommgn ){
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			dsty += 512;
			gl.glTranslatef(0, 512, 0);
		}
		
		m_drawstatic_firstdraw = false;
		
		if( m_scene == eScene.main ){
			dataMgr.fntRMsg.scaleX = 0.8f;
			dataMgr.fntRMsg.scaleY = 0.8f;
			strbuf = "SCORE: " + getM_score();
			
			rectx = 126;
			recty = 512;
			rectw = 260;
			recth = 32;
			recty += 2;
			rectx += 2;
			dataMgr.fntRMsg.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0x00,0x00,0x00);	//中央,ボーダ
			recty -= 2;
			rectx -= 2;
			dataMgr.fntRMsg.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0xFF,0xFF,0xFF);	//中央,ボーダ
			
			/////////時間////////////
			recty += 30;
			
			float timeleft = m_GAME_DEFTIMELEFT-(SystemClock.elapsedRealtime() - m_swTimeLeft)/1000f;
			// While paused, the countdown is computed at the moment of pausing, so the shown value
			// stays frozen.
			if( _m_pause ) timeleft = m_GAME_DEFTIMELEFT - ((m_pauseTime - m_swTimeLeft)/1000f);
			int textColor = 0xFFFFFFFF;
	
			// With no time limit, the countdown reference is reset every frame and pending bonus
			// time is dropped, so the clock never runs down.
			if( m_disableTimeLimit ){
				strbuf = "NO TIME LIMIT";
				m_swTimeLeft = SystemClock.elapsedRealtime();
				m_swExtTime = 0;
			}else{
				if( timeleft < 0f ){
					timeleft = 0f;
					textColor = 0xFFFF0000;
				}else if( timeleft < 5f ){
					// Below 5 seconds the text alternates between red and yellow;
					// m_drawstatic_c5Hz runs from 0 to 5, so the colour changes once every 6
					// frames.
					if( m_drawstatic_c5Hz == 0 ) m_drawstatic_timelight = !m_drawstatic_timelight;
					if( m_drawstatic_timelight ){
						textColor = 0xFFFF0000;
					}else{
						textColor = 0xFFFFFF00;
					}
				}
				else if( timeleft < 10f ){
					textColor = 0xFFFFFF00;
				}
				strbuf = String.format("TIME LEFT:%.1f sec", timeleft);
			}
			recty += 2;
			rectx += 2;
			dataMgr.fntRMsg.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0x00,0x00,0x00);	//中央,ボーダ
			recty -= 2;
			rectx -= 2;
			// textColor is in ARGB form and is split into its alpha, red, green and blue bytes in
			// the order the two shadow calls above pass them.
			dataMgr.fntRMsg.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,(textColor>>24)&0xFF,(textColor>>16)&0xFF,(textColor>>8)&0xFF,(textColor>>0)&0xFF);	//中央,ボーダ
			
			m_drawstatic_c5Hz++;
			if( m_drawstatic_c5Hz >= 6 ) m_drawstatic_c5Hz = 0;
					
		}else{
			int level = GetGameLevel();
			int[] score = sFlags.GetScore(level);
			dataMgr.fntRMsg.scaleX = 0.8f;
			dataMgr.fntRMsg.scaleY = 0.8f;

			if( score != null ){
				strbuf = "HIGH SCORE: " + score[0];
			}else{
				strbuf = "CUSTOM GAME LEVEL";
			}
			rectx = 126;
			recty = 512;
			rectw = 260;
			recth = 32;
			recty += 2;
			rectx += 2;
			dataMgr.fntRMsg.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0x00,0x00,0x00);	//中央,ボーダ
			recty -= 2;
			rectx -= 2;
			dataMgr.fntRMsg.drawString(gl,strbuf,-1,rectx,recty,rectw,recth,257,0xFF,0xFF,0xFF,0xFF);	//中央,ボーダ
			recty += 30;
		}
		
		if(_m_pause && m_scene == eScene.main ){
		}
	}
	/**
	 * Renders one page of the score table into a 512x512 bitmap with Canvas and uploads it as the
	 * imgTmStrBuf texture. Row i sits at y = i·20 + 112, and row -1 is the header. Page n covers
	 * indices n·15 to n·15+14. Empty entries show dashes. For custom settings the request is
	 * cleared without drawing anything.
	 */
	private void SetScoreViewData(GL10 gl){
		int level = GetGameLevel();
		int[] score = sFlags.GetScore(level);
		String[] score_name = sFlags.GetScoreName(level);
		String[] score_date = sFlags.GetScoreDate(level);
		if( score == null || level == -1 ){
			m_requestDrawScore = false;
			return;
		}
		
		int i,idx,idxShift;
		int scoreLen;
		
		idxShift = m_scoreViewPage * SCREENSCORELEN;
		scoreLen = score.length - idxShift;
		if( scoreLen > SCREENSCORELEN ) scoreLen = SCREENSCORELEN;
	
		//画面表示
		int rectx,recty;
	
		Paint paint = new Paint();
		paint.setTextSize(16);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int colorTemp;
		for(i = -1;i<scoreLen;i++){
			idx = i + idxShift;
			colorTemp = Color.WHITE;
			if(idx == m_scoreIndex)	colorTemp = Color.YELLOW;	//highlight
			if(idx == idxShift-1)	colorTemp = Color.WHITE;	//explain
			paint.setColor(colorTemp);
			
			rectx = 16;
			recty = i * 20 + 112;
			
			//順位(見出し行は無し)
			if( idx != idxShift -1 ) canvas.drawText((idx+1) + "位",rectx,recty+16,paint);
			rectx = 64-16+8;
			
			if(     idx == idxShift -1)	canvas.drawText("PLAYER NAME",rectx,recty+16,paint);
			else if( score[idx] == 0 || score_name[idx] == null )
										canvas.drawText("------------------------",rectx,recty+16,paint);
			else 					canvas.drawText(score_name[idx],rectx,recty+16,paint);
			rectx = 246-8+16;
			
			if(     idx == idxShift -1)	canvas.drawText("SCORE",rectx,recty+16,paint);
			else if( score[idx] == 0 )	canvas.drawText("------------" + "点",rectx,recty+16,paint);
			else 					canvas.drawText(score[idx] + "点",rectx,recty+16,paint);
			rectx = 382-8+32;
			
			if(     idx == idxShift -1)	canvas.drawText("DATE"       ,rectx,recty+16,paint);
			else if( score[idx] == 0 || score_date[idx] == null )
										canvas.drawText("----/--/--",rectx,recty+16,paint);
			else 					canvas.drawText(score_date[idx],rectx,recty+16,paint);
		}
		
		dataMgr.imgTmStrBuf.makeTexture(gl, bitmap, 0, 0);
		// The bitmap is recycled right after the upload, so each rebuild makes a new one.
		bitmap.recycle();
		m_requestDrawScore = false;
	}

	/**
	 * Walks the world's bodies and draws only those with userData, meaning pieces, since ground
	 * and walls have none. World positions map to screen as origin + pos·zoom with y flipped. The
	 * angle is converted from radians to degrees and negated because of that flip. Highlighted
	 * pieces get their glow sprite under the normal sprite.
	 */
	public void DrawObject(GL10 gl){
		int idx;
		
		Shape shape;
		int imgid;
		boolean disabled;
		boolean isActive;

		Vec2 vPos;
		int objIndex;

		for (Body body = m_world.getBodyList(); body != null; body = body.getNext()) {
			if( body.getUserData() != null ){
				vPos = body.getPosition();
				objIndex = (Integer)(body.getUserData());
				isActive = false;
				if( objIndex != -1 ){
					disabled = m_pieces.get(objIndex).disabled;
					if( disabled ) return;
					idx = ArrayIndexOf(activePiecesAry, objIndex);
					isActive = (activePiecesLen>0&&idx!=-1&&idx<activePiecesLen)||(activePiecesLen==0&&activePieces.indexOf(Integer.valueOf(objIndex))!=-1);
				}

				if( objIndex != -1 && m_pieces.get(objIndex).imgid < dataMgr.imgTm.length){
					shape = body.getShapeList();
					imgid = m_pieces.get(objIndex).imgid;
					if( shape != null ){
						if( shape.getType() == ShapeType.CIRCLE_SHAPE ){
							gl.glLoadIdentity();
							gl.glTranslatef(m_ptOrigin.x+vPos.x*m_zoom, m_ptOrigin.y-vPos.y*m_zoom, 0f);
							gl.glRotatef(-180f*body.getAngle()/3.1415f, 0, 0, 1f);
							gl.glScalef((float)PIECE_R/32, (float)PIECE_R/32, 1f);
							if( isActive ){
								
								gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTmActive[imgid].texIdx);
								gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, dataMgr.imgTmActive[imgid].vb);
								gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, dataMgr.imgTmActive[imgid].tb );
								gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
								
							}
							gl.glBindTexture(GL10.GL_TEXTURE_2D, dataMgr.imgTm[imgid].texIdx);
							gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, dataMgr.imgTm[imgid].vb);
							gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, dataMgr.imgTm[imgid].tb );
							gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4);
						}
					}
				}
			}
		}
	}

	/**
	 * Advances one step. It steps physics at 1/60 s with one iteration, then runs the fades and
	 * clouds, spawns pieces, and sums forces into ftmp before applying them once per piece. It
	 * then handles game over, the replay delay, the score push and the payout of bonus time and
	 * credits, and fades the music after game over. Nothing runs while paused.
	 */
	public synchronized void calcObjectPos(){
		int i,j;
		int plen;
		///////////// ポーズ中は物理演算・時間処理を止める
		if( !_m_pause ){
			m_world.step(1/60f, 1);
	
			if( m_bgSwitchAni > 0 ){ m_bgSwitchAni-= 2; if( m_bgSwitchAni < 0 ) m_bgSwitchAni = 0; }
			if( m_bgFirstLogoAni > 0 ) m_bgFirstLogoAni--;
			if( settings.BackCloud ){
				for(i=0;i<m_titleClouds.length;i++){
					m_titleClouds[i].x += m_titleClouds[i].speed;
					if( m_titleClouds[i].x > 256*2 ) m_titleClouds[i].Move(i,m_titleClouds.length,false);
				}
			}
			// The spawn counter goes 2, 4, 6, 8 and resets at ≥7, so with radius 32 a piece spawns
			// every 4th update. With the smaller radius it goes 4, 8 and spawns every 2nd update.
			if( PIECE_R < 32 ){
				m_calc_c6Hz += 4;
			}else{
				m_calc_c6Hz += 2;
			}
			if( m_calc_c6Hz >= 7 ) m_calc_c6Hz = 0;

			if( m_calc_c6Hz == 0 && m_scene == eScene.main && !m_gameover && !_m_pause ){
				// Spawning stops at 16·16/4 - 16 = 48 pieces. The x position is (random·16 -
				// 8)·0.8, so it lies in (-6.4, 6.4) before truncation, and y is (int)19.2 = 19.
				if( m_pieces.size() < FIELD_WIDTH*FIELD_WIDTH/4 - 16 )
					CreatePiece((int)((Math.random()*FIELD_WIDTH - FIELD_WIDTH/2)*0.8), (int)(FIELD_HEIGHT*1.2));		//駒を増やす
			}
	
			plen = m_pieces.size();
			for(i=0;i<plen;i++){
				// Every piece starts from the same base force, sensorVector, which is set from
				// outside this class.
				ftmp[i].x = sensorVector.x;
				ftmp[i].y = sensorVector.y;
			}
	
			// The swirl replaces the base force with a rotation around (0, 8): fx = -(y - 8)·k and
			// fy = x·k, where k is random in [20, 40) at the default field height.
			if( m_shuffleMode ){
			  	Vec2 pos;
				for(i=0;i<plen;i++){
					pos = m_pieces.get(i).body.getPosition();
					ftmp[i].x = -(float) ( (pos.y-FIELD_HEIGHT/2)*(20+20*Math.random())*16/FIELD_HEIGHT );
					ftmp[i].y =  (float) ( pos.x * (20+20*Math.random())*16/FIELD_HEIGHT );
				}
			}
	
			// Each Ranma–Akane pair attracts with a force of 30/d² times the displacement, so its
			// size is 30/d, and the two pieces get equal and opposite forces. At a distance of 2
			// along x, mul is 7.5 and the force is 15.
			for(i=0;i<plen;i++){
				//画像0の駒と画像1の駒は引き合う
				if( m_pieces.get(i).imgid == eImageId.Ranma ){
					for(j=0;j<plen;j++){
						if( m_pieces.get(j).imgid == eImageId.Akane ){
							Vec2 ptsrc = m_pieces.get(i).body.getPosition();
							Vec2 pttgt = m_pieces.get(j).body.getPosition();
							float dx = pttgt.x - ptsrc.x;
							float dy = pttgt.y - ptsrc.y;
							float d2 = dx*dx + dy*dy;
							float mul = 30/d2;
							float fx = dx*mul;
							float fy = dy*mul;
							ftmp[i].x += fx;
							ftmp[i].y += fy;
							ftmp[j].x += -fx;
							ftmp[j].y += -fy;
						}
					}
				}
			}
	
			for(i=0;i<plen;i++){
				m_pieces.get(i).body.applyForce( ftmp[i] , m_pieces.get(i).body.getWorldCenter() );
			}
			if( m_scene == eScene.main && !m_disableTimeLimit ){
				double timeleft = m_GAME_DEFTIMELEFT-(SystemClock.elapsedRealtime()-m_swTimeLeft)/1000.0;
				// When time runs out, the ground gets mass and falls with the pieces on it. The
				// run's credits are banked, capped at 9999999, and the pending counters are
				// cleared.
				if( timeleft <= 0 && !m_gameover ){
					m_groundBody.setMassFromShapes();
					m_gameover = true;
					m_fsscore_visible = true;
					m_buttonReplay_X = 512/2-224/2;
					m_swExtTime = 0;
					m_swExtCreditTmp = m_swCredit + m_swExtCredit;
					sFlags.Credit += m_swCredit + m_swExtCredit;
					if( sFlags.Credit > 9999999 ) sFlags.Credit = 9999999;
					m_swExtCredit = 0;
					m_swCredit = 0;
					
					BWNeedRedraw = true;
				}
				else if( m_gameover ){ 
					if( !m_buttonReplayVisible ){
						m_calc_replayBtnCounter++;
						// After 180 updates (3 seconds at 60 per second), the replay button
						// appears and the score is pushed. PushScore returns the rank index, or -1
						// when the score did not place.
						if(m_calc_replayBtnCounter>180){
							m_buttonReplayVisible = true;
							m_calc_replayBtnCounter = 0;
							int level = GetGameLevel();
							
							m_scoreIndex = sFlags.PushScore(level,getM_score(),settings.LastUserName,dateFormat.format(new Date()));
							
							if( m_scoreIndex != -1 ){
								int[] score = sFlags.GetScore(level);
								String[] score_name = sFlags.GetScoreName(level);
							
								if( score != null && level != -1 ){
									// With no stored name, the entry is first filled with the
									// default name. A dialog then asks for a name, which is cut to
									// 25 characters; it updates the entry and the stored name,
									// saves both, and redraws the table.
									if( settings.LastUserName.equals(SettingManager.DEFAULTUSERNAME) || settings.LastUserName.length() == 0 ){
										score_name[m_scoreIndex] = SettingManager.DEFAULTUSERNAME;
										UIhandler.post(new Runnable(){
											@Override
											public void run() {
												final EditText editView=new EditText(context);
												editView.setInputType(EditorInfo.TYPE_CLASS_TEXT);
												new AlertDialog.Builder(context)
													.setIcon(android.R.drawable.ic_dialog_info)
													.setTitle("個人ランキングにランクインしました")
													.setMessage("個人ランキングにランクインしました。\nあなたの名前（ハンドルネーム）を入力してください。")
													.setView(editView)
													.setPositiveButton("OK",
															new DialogInterface.OnClickListener(){
														public void onClick(DialogInterface dialog, int whichButton){
															int level = GetGameLevel();
															String[] score_name = sFlags.GetScoreName(level);
															String namebuf = editView.getText().toString();
															if( namebuf.length() > 0 ){
																score_name[m_scoreIndex] = namebuf.substring(0,Math.min(25,namebuf.length()));
																settings.LastUserName = namebuf.substring(0,Math.min(25, namebuf.length()));
															}else{
																score_name[m_scoreIndex] = SettingManager.DEFAULTUSERNAME;
															}
															sFlags.save();
															settings.save();
															m_requestDrawScore = true;
														}
													} )
													.setNegativeButton("キャンセル",
															new DialogInterface.OnClickListener(){
														public void onClick(DialogInterface dialog, int whichButton){
														}
													} )
													.show();
											}
										});
									}else{
										String namebuf = settings.LastUserName;
										settings.LastUserName = namebuf.substring(0,Math.min(25, namebuf.length()));
									}
								}
								// Opens the page holding the new rank, so rank index 17 shows page
								// 1.
								m_scoreViewPage = m_scoreIndex / SCREENSCORELEN;
							}else{
								m_scoreViewPage = 0;
							}
							
							// Only preset levels save the stats, and the ranking is synced only
							// when a member id is set.
							if( level != -1 ){
								if( ranking.m_memberId > 0 ){
									ranking.sendRanking();
									ranking.recieveRanking();
								}
								sFlags.save();
							}
							m_swExtTime = 0;
							
							m_requestDrawScore = true;
						}
					}
				}
				else if( (timeleft > 0 && m_swExtTime > 0) || (timeleft > 0 && m_swExtCredit > 0) ){
					//追加時間・クレジットの加算
					m_calc_c30Hz++;
					if( m_calc_c30Hz >= 2 ) m_calc_c30Hz = 0;
					if( m_calc_c30Hz == 0 ){
						if( m_swExtTime > 0 ){
							// Once time left reaches the 60-second ceiling, each pending second
							// becomes score instead. With 8 images, a backlog of at least 20 gives
							// +1600 per second and at least 10 gives +320. A smaller backlog is
							// still counted down but adds nothing.
							if( timeleft >= m_GAME_EXTTIME_MAX ){
								//加点
								if( m_swExtTime >= 160/_m_tmCount ) _m_score += 25*_m_tmCount*_m_tmCount;
								else if( m_swExtTime >= 80/_m_tmCount ) _m_score += 5*_m_tmCount*_m_tmCount;
								m_swExtTime--;
							}else{
								//残り時間増加
								m_swTimeLeft += 1000;
								m_swExtTime--;
							}
						}
						if(m_swExtCredit > 0 ){
							m_swCredit++;
							m_swExtCredit--;
						}
					}
				}
			}
	
			if( !m_disableTimeLimit ){
				//ゲームオーバー時のBGMフェードアウト
				if( m_gameover && m_bgmGameVolume > 0 ){
					// The volume drops by one every 60/max(volume/3, 1) updates. At 100 that is
					// every update, at 30 every 6th, and below 6 every 60th, so the fade slows
					// near silence.
					m_cMidiHz++;
					if( m_cMidiHz >= 60/Math.max(m_bgmGameVolume/3,1) ) m_cMidiHz = 0;
					if( m_cMidiHz == 0 ){
						m_bgmGameVolume--;
						if( m_bgmGameVolume < 0 ) m_bgmGameVolume = 0;
						SetMidiVolume();
					}
				}
			}
		}
	}
	
	private int m_calc_c30Hz = 0;
	private int m_calc_c6Hz = 0;
	/**
	 * Per-piece force scratch, indexed like m_pieces and refilled on every step, so no vectors are
	 * created per step.
	 */
	private Vec2[] ftmp = new Vec2[512];
	/**
	 * Base force added to every piece on each step; public so it can be written from outside this
	 * class.
	 */
	public Vec2 sensorVector = new Vec2();
	private int m_cMidiHz = 0;
	
	//ゲーム画面だけ再描画が必要かどうか
	private boolean BWNeedRedraw = false;
	private int m_drawstatic_c5Hz = 0;
	private boolean m_drawstatic_timelight = false;
	private boolean m_drawstatic_firstdraw = true;
	/**
	 * Starts true so the first frame builds the score texture; set again whenever the table
	 * content changes.
	 */
	private boolean m_requestDrawScore = true;
}
