/*
 * Runs a 5×5 tile puzzle in which tiles of three colours sit on board cells and are dragged along
 * one axis at a time. On release, a tile lands on a neighbouring cell only when that neighbour
 * holds the next colour in the cycle 0→1→2→0; the tile already there is hidden and an undo entry
 * is pushed. All game state lives in parallel arrays, indexed either by tile (tileCell, tileX/Y,
 * homeX/Y, tileColors) or by cell (cellOccupant, cellX/Y), and the touch handlers, undo and
 * placeTile must keep them consistent. onResume starts a 33 ms frame timer, a GameHandler and a
 * loop thread that posts message 99 each time tickPending is set back to false. onPause stops the
 * thread and the timer, then opens the pause overlay. onCreate scans running processes for
 * blacklisted names, loads a signature-checked best level and builds the tile, shadow and message
 * views.
 */
package jp.co.evneren.game.gcpuzzle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.core.common.support.ExitCancelListener;
import app.game.core.common.support.ExitConfirmListener;
import app.game.core.common.support.FrameTimerTask;
import app.game.core.common.support.GameHandler;
import app.game.core.common.support.NoEntryListener;
import app.ui.common.SoundManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;

/**
 * Implements AnimationListener so that the four message animations loaded in onCreate decrement
 * animRunning when they end; onDismiss is an empty dialog callback.
 */
public class GCPuzzle extends Activity
	    implements Animation.AnimationListener, DialogInterface.OnDismissListener {
	/** チート検知の状態 (8: 不正プロセスを検知) */
	public static int cheatState;

	/** アクティビティの状態/フェイズ */
	public int phase = 0;
	/** 経過時間保存 */
	public int elapsedSeconds;
	/** ポーズから再開したときに経過時間を復元するための開始時刻 */
	public long startTimeMillis;

	/** ステージプレイループ */
	public Timer timer;
	/** メインループからの通知を受け取るハンドラ */
	public Handler messageHandler;
	/** メインループのスレッド */
	public Thread loopThread;

	/**
	 * Cells are numbered row-major as row * CELL_NUM + column, so cell 7 is column 2 of row 1;
	 * column = cell % 5 and row = cell / 5 throughout.
	 */
	public static final int CELL_NUM = 5;
	/** セルの数 */
	public int cellCount = 0;
	/** 配置済みのタイルの数 */
	public int tileCount = 0;
	public int spareSize = 4;

	/** タイルを格納する LinearLayout */
	public LinearLayout objectLayout;
	/** タイルビュー配列 */
	public ImageView[] tileViews;
	/** タイルのシャドウビュー配列 */
	public ImageView[] shadowViews;
	/** ボードのセルビュー配列 */
	public ImageView[] bgViews;
	/** ドラッグ中のタイルを表示する ImageView */
	public ImageView dragImage;

	/** タイルの色番号 (tileDrawables の添字) */
	public final int[] tileColors = new int[25];

	/** セル開始位置ｘ座標 */
	public int[] cellX;
	/** セル開始位置ｙ座標 */
	public int[] cellY;
	/** タイルの幅 */
	public int tileWidth = 0;
	/** タイルの高さ */
	public int tileHeight = 0;
	public int boardWidth;
	public int boardHeight;

	/** セルに配置されているタイルID(空きセルは-1) */
	public int[] cellOccupant;
	/** タイルが配置されているセルID */
	public final int[] tileCell = new int[25];
	/** タイルの位置ｘ座標 */
	public final int[] tileX = new int[25];
	/** タイルの位置ｙ座標 */
	public final int[] tileY = new int[25];
	/** タイルがドラッグ中か判定する配列 */
	public final boolean[] tileHeld = new boolean[25];
	/** タイルの位置が変化していないことを示す配列 */
	public final boolean[] tileActive = new boolean[25];
	/** タイルのドラッグ軸 (0: 未定 / 1: 水平 / -1: 垂直) */
	public final int[] dragAxis = new int[25];
	/** 直前のタイルのセル（アンドゥに使用） */
	public final int[] prevCell = new int[25];
	/** タイルの移動先セルの座標ｘ */
	public final int[] homeX = new int[25];
	/** タイルの移動先セルの座標ｙ */
	public final int[] homeY = new int[25];

	/** ドラッグを開始したときのタッチ座標ｘ */
	public float touchDownX = 0.0f;
	/** ドラッグを開始したときのタッチ座標ｙ */
	public float touchDownY = 0.0f;
	/** ドラッグ開始時のタイルの親ビュー内の位置ｘ */
	public int dragOffsetX = 0;
	/** ドラッグ開始時のタイルの親ビュー内の位置ｙ */
	public int dragOffsetY = 0;
	/** セルのサイズ（移動先セルの判定に使用） */
	public int cellSize;

	/** アンドゥ用: 移動したタイルと消えたタイルのインデックス (移動タイル << 8 | 消えたタイル) */
	public List<Integer> undoCells;
	/** アンドゥ用: 移動前のセル */
	public List<Integer> undoFromCells;

	/** フルスクリーンマスク */
	public ImageView fullMask;
	/** マスク背景 */
	public Drawable maskBackground;
	/** メッセージ表示レイアウト */
	public LinearLayout msgLayout;
	/** ミニメッセージ表示レイアウト */
	public LinearLayout msgTextLayout;
	/** ビッグメッセージ表示レイアウト */
	public LinearLayout msgBigLayout;
	/** ビッグメッセージ表示テキストレイアウト */
	public LinearLayout msgBigTextLayout;
	/** UIメッセージ表示レイアウト */
	public LinearLayout startMsgLayout;
	public String infoText;

	/** アンドゥボタン */
	public Button undoButton;
	/** レベル表示 */
	public TextView levelText;
	/** ベストレベル表示 */
	public TextView bestLevelText;
	/** 制限残り時間表示 */
	public TextView timeLeftText;
	/** ミニメッセージ表示 */
	public TextView msgText;
	/** ビッグメッセージ表示 */
	public TextView msgBigText;
	/** レベル選択(ポーズ)レイアウトが開いているか */
	public boolean levelSelOpen = false;

	/** フェードアウトアニメーション(メッセージ表示用) */
	public Animation fadeOutAnim;
	/** 拡大フェードインアニメーション(メッセージ表示用) */
	public Animation scaledFadeInAnim;
	/** 拡大フェードアウトアニメーション(メッセージ表示用) */
	public Animation scaledFadeOutAnim;
	/** ジャッジ表示アニメーション */
	public Animation judgeClearAnim;
	/** フレームのフェードアウトアニメーション */
	public Animation frameFadeOutAnim;

	/** アニメーション可動カウント */
	public int animRunning = 0;

	/** フレームのレイアウト */
	public FrameLayout mainFrame;
	/** エフェクトアニメーションを表示するEffectViewのインスタンス */
	public final EffectView[] effectViews = new EffectView[2];

	/** サウンドヘルパー */
	public SoundManager soundHelper;

	/** ゲーム状態が動作を受け付けているか判定 */
	public boolean inputEnabled = false;

	/** タイルが動いたか判定するフラグ */
	public boolean moved = false;
	/** タイルが移動したことを示すフラグ(アンドゥでクリア) */
	public boolean dirty = false;
	/** Activityが終了状態であることを表すフラグ */
	public boolean exitRequested = false;
	/** メインループを続けるためのフラグ */
	public volatile boolean running = false;
	/** メインループが通知を待っている間 true */
	public volatile boolean tickPending = false;
	public boolean isError = false;

	/** 現在のレベル */
	public int currentLevel = 0;
	/** ベストレベル */
	public int bestLevel = 0;
	/** ランダム変数シード */
	public int seed = 123454321;
	/** 選択されたレベル (levelTable の範囲内) */
	public int selectedLevel = 0;
	/** アンドゥの回数などを数えるカウンタ */
	public int moveCount = 0;
	public int points = 0;
	public int bonusPoints = 0;
	public int timeLimit = 0;

	public int stateCounter = 0;
	public int waitCounter = 0;
	public int effectCounter = 0;
	public int messageCounter = 0;
	public int selectedTile = -1;

	/** ボードのセル背景ID */
	public final int[] bgIds = {
		R.id.bg_00, R.id.bg_01, R.id.bg_02, R.id.bg_03, R.id.bg_04,
		R.id.bg_05, R.id.bg_06, R.id.bg_07, R.id.bg_08, R.id.bg_09,
		R.id.bg_10, R.id.bg_11, R.id.bg_12, R.id.bg_13, R.id.bg_14,
		R.id.bg_15, R.id.bg_16, R.id.bg_17, R.id.bg_18, R.id.bg_19,
		R.id.bg_20, R.id.bg_21, R.id.bg_22, R.id.bg_23, R.id.bg_24
	};

	/** レベルごとの設定テーブル */
	public final int[][] levelTable = {
		{0, 5}, {1, 5}, {2, 5}, {0, 6}, {1, 6}, {2, 6}, {0, 7}, {1, 7}, {2, 7}, {0, 8}, {1, 8},
		{2, 8}, {0, 9}, {1, 9}, {2, 9}, {0, 10}, {1, 10}, {2, 10}, {0, 11}, {1, 11}, {2, 11}, {0, 12}, {1, 12},
		{2, 12}, {0, 13}, {1, 13}, {2, 13}, {0, 14}, {1, 14}, {2, 14}, {0, 15}, {1, 15}, {2, 15}, {2, 16}, {2, 17},
		{2, 18}, {2, 19}, {2, 20}, {2, 21}, {2, 22}, {2, 23}, {2, 24}
	};

	public final int[] stepCounts = {4, 2, 1, 1, 1, 1};

	/** タイルの色ごとの画像 */
	public final int[] tileDrawables = {
		R.drawable.obj_blue, R.drawable.obj_red, R.drawable.obj_yellow
	};

	/** 隣接セルへのオフセット (x, y) */
	public final int[][] neighborOffsets = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

	/** ドラッグ終了済みフラグ(タッチ開始で false、指を離すと true) */
	public boolean dragging = false;

	/** メインロジックループスレッド */
	public final Runnable loopRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs until running is false; each pass is one handshake with whichever code clears
			// tickPending.
			while (true) {
				if (!running) {
					return;
				}
				// フラグが下ろされるまで待つ
				tickPending = true;
				// Testing running here as well lets the thread stop mid-wait, so the join in
				// onPause returns within about 10 ms.
				while (tickPending && running) {
					try {
						Thread.sleep(10L);
					} catch (Exception e) {
					}
				}
				// Skipped once running has dropped, so no message 99 is posted after onPause
				// begins.
				if (running) {
					messageHandler.sendEmptyMessage(99);
				}
			}
		}
	};

	/** ポーズレイアウトをタップしてゲームを再開する */
	public View.OnClickListener levelSelCloseListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// コールバックを解除
			view.setOnClickListener(null);
			// The listener is cleared and the view made unclickable so that the overlay cannot
			// resume the game twice.
			levelSelOpen = false;
			view.setClickable(false);
			view.clearAnimation();
			view.setVisibility(View.GONE);

			// 経過時間から開始時刻を復元
			startTimeMillis = System.currentTimeMillis() - (elapsedSeconds * 1000);

			// playSound is static, so appContext is pointed at this activity first; showPauseMenu
			// and onBackPressed follow the same order.
			SoundManager.appContext = GCPuzzle.this;
			SoundManager.playSound(6);
		}
	};

	/** レベル選択メインボタン */
	public View.OnClickListener startLevel1Listener =
				new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Leaves currentLevel, seed and selectedLevel at their field defaults of 0 and
			// 123454321, so the game starts from the first level.
			SoundManager.playSound(1); // ボタンクリック効果音
			// 続行ボタンをフェードアウト
			Animation animUp = AnimationUtils.loadAnimation(
					GCPuzzle.this, R.anim.scaled_fade_out);
			findViewById(R.id.start_continue).startAnimation(animUp);
			findViewById(R.id.start_continue).setClickable(false);
			findViewById(R.id.start_continue).setOnClickListener(null);
			// レベル１をスタート
			Animation animDown = AnimationUtils.loadAnimation(
					GCPuzzle.this, R.anim.btn_move_d);
			view.startAnimation(animDown);
			view.setClickable(false);
			view.setOnClickListener(null);
			// 背景フェードアウト
			animDown = AnimationUtils.loadAnimation(
					GCPuzzle.this, R.anim.level_sel_bg_fade_out);
			findViewById(R.id.lsel_bg).startAnimation(animDown);
			// レベル選択レイアウトをフェードアウト、終了する
			animUp = AnimationUtils.loadAnimation(
					GCPuzzle.this, R.anim.level_sel_fade_out);
			findViewById(R.id.lsel_layout).startAnimation(animUp);
			// levelSelAnimListener hides the selection layout once this fade ends.
			animUp.setAnimationListener(levelSelAnimListener);
		}
	};

	/** ベストレベルからレベル選択を開始 */
	public View.OnClickListener continueListener =
				new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SoundManager.playSound(1); // ボタンクリック効果音
			// For example, with a bestLevel of 50, currentLevel becomes 50, the seed becomes
			// 123454271 and selectedLevel is clamped to 41.
			currentLevel = bestLevel;
			// 通常と異なる seed を使う
			seed = 123454321 - bestLevel;
			selectedLevel = bestLevel;
			// 選択レベルをテーブルの範囲に収める
			if (selectedLevel > levelTable.length - 1)
				selectedLevel = levelTable.length - 1;

			// レベル１ボタンをフェードアウト
			Animation animUp = AnimationUtils.loadAnimation(
					GCPuzzle.this, R.anim.scaled_fade_out);
			findViewById(R.id.start_lvl1).startAnimation(animUp);
			findViewById(R.id.start_lvl1).setClickable(false);
			findViewById(R.id.start_lvl1).setOnClickListener(null);
			// ベストレベルをスタート
			Animation animDown = AnimationUtils.loadAnimation(
					GCPuzzle.this, R.anim.btn_move_u);
			view.startAnimation(animDown);
			view.setClickable(false);
			view.setOnClickListener(null);
			// 背景フェードアウト
			animDown = AnimationUtils.loadAnimation(
					GCPuzzle.this, R.anim.level_sel_bg_fade_out);
			findViewById(R.id.lsel_bg).startAnimation(animDown);
			// レベル選択レイアウトをフェードアウト、終了する
			animUp = AnimationUtils.loadAnimation(
					GCPuzzle.this, R.anim.level_sel_fade_out);
			findViewById(R.id.lsel_layout).startAnimation(animUp);
			animUp.setAnimationListener(levelSelAnimListener);
		}
	};

	// レベル選択アニメーションのアニメーションリスナー
	public Animation.AnimationListener levelSelAnimListener =
				new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation anim) {
		}
		@Override
		public void onAnimationRepeat(Animation anim) {
		}
		@Override
		public void onAnimationEnd(Animation anim) {
			// Runs at the end of either start button's fade. It hides the selection layout and
			// clears the leftover animations on both buttons and on the background.
			LinearLayout layout =
					(LinearLayout)findViewById(R.id.lsel_layout);
			layout.clearAnimation();
			layout.setVisibility(View.GONE);
			findViewById(R.id.start_lvl1).clearAnimation();
			findViewById(R.id.start_continue).clearAnimation();
			layout = (LinearLayout)findViewById(R.id.lsel_bg);
			layout.clearAnimation();
		}
	};

	/** Rank Viewを表示する */
	public static void openRankScreen(GCPuzzle app) {
		// チート検知のブロック
		if (cheatState == 8) return;
		// Launches the large-screen rank activity when MainActivity reports an extra-large screen,
		// and the regular one otherwise.
		if (MainActivity.isXlargeScreen(app)) {
			// 大画面用 RankView_l.class を起動
			Intent intent = new Intent(app, RankView_l.class);
			app.startActivity(intent);
		} else {
			// RankView.class を起動
			Intent intent = new Intent(app, RankView.class);
			app.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ルート化パッケージの確認 (結果は使われない)
		String[] rootPackages = { "com.noshufou.android.su",
				"c0m.noshufou.android.su", "root.android.su" };
		for (String rootPackage : rootPackages) {
			PackageManager pm = getPackageManager();
			boolean installed = false;
			try {
				pm.getApplicationInfo(rootPackage, 0);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (installed) {
				break;
			}
		}

		// 実行中のプロセスを走査し、不正プロセスを走らせていないか検知
		String[] strBlackList = { "com.cih.", ".gamecih",
				".game_cih", "aqua.gg", "aqua.qq", "aqua.bulldog",
				".sai.stuff", ".android.ggjb", ".android.xxx",
				".gameguardian", ".gamekiller", ".gameki11er",
				"cn.mc1.sq", "cn.mc.sq", "Nyki.DaX", "nyki.dax",
				"hax.atk" };
		// Compares every running process name against each blacklist fragment by substring match.
		// The labelled break ends both loops at the first hit, so cheatState becomes 8 on any
		// match and 0 otherwise.
		ActivityManager am =
				(ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList =
				am.getRunningAppProcesses();
		int detected = 0;
		search:
		for (String blackItem : strBlackList) {
			for (int i = 0; i < procList.size(); i++) {
				String procName = procList.get(i).processName;
				if (procName.contains(blackItem)) {
					detected = 8;
					break search;
				}
			}
		}
		cheatState = detected;

		// ベストレベルをロード
		bestLevel = loadBestLevel(this);

		// コンテンツをセット
		setContentView(R.layout.gcpuzzle);

		// メインフレームを取得
		mainFrame = (FrameLayout)findViewById(R.id.main_frame);

		// セルの数
		cellCount = CELL_NUM * CELL_NUM;

		// Every array holds one slot per cell, because a board of 25 cells holds at most 25 tiles.
		tileViews = new ImageView[cellCount];
		bgViews = new ImageView[cellCount];
		cellX = new int[cellCount];
		cellY = new int[cellCount];
		// ボードのセルを取得
		for (int i = 0; i < cellCount; i++) {
			bgViews[i] = (ImageView)findViewById(bgIds[i]);
			bgViews[i].setTag(-1);
		}

		// タイール用ＵＩ
		objectLayout = (LinearLayout)findViewById(R.id.obj_layout);
		// The layout's obj_0 view is reused as the drag overlay, and its layout params are copied
		// into every generated tile view.
		dragImage = (ImageView)findViewById(R.id.obj_0);
		LinearLayout.LayoutParams tileParams =
				(LinearLayout.LayoutParams)dragImage.getLayoutParams();

		// タイールビューを生成
		objectLayout.removeAllViews();
		for (int i = 0; i < cellCount; i++) {
			tileViews[i] = new ImageView(this);
			tileViews[i].setLayoutParams(tileParams);
			// The tag carries the tile index that tileTouchListener reads back.
			tileViews[i].setTag(i);
			tileViews[i].setOnTouchListener(tileTouchListener);
			tileViews[i].setVisibility(ImageView.INVISIBLE);
			// This initial i % 3 background is a placeholder that placeTile replaces with the
			// tile's real colour.
			tileViews[i].setBackgroundResource(tileDrawables[i % 3]);
			// Inserting at index 0 prepends each tile, so dragImage, appended afterwards, is the
			// last child and draws over every tile.
			objectLayout.addView(tileViews[i], 0);
		}
		dragImage.setVisibility(ImageView.INVISIBLE);
		objectLayout.addView(dragImage);
		dragImage.setTag(-1);

		// シャドウビューを取得
		LinearLayout shadLayout;
		shadLayout = (LinearLayout)findViewById(R.id.shad_layout);
		shadowViews = new ImageView[cellCount];
		for (int i = 0; i < cellCount; i++) {
			// Shadow 0 comes from the layout, and its params are reused for the 24 shadows created
			// here.
			if (i == 0) {
				// ０番目はレイアウト上のシャドウビューを使う
				shadowViews[i] = (ImageView)findViewById(R.id.shad_0);
				tileParams = (LinearLayout.LayoutParams)
						shadowViews[i].getLayoutParams();
			} else {
				shadowViews[i] = new ImageView(this);
				shadowViews[i].setLayoutParams(tileParams);
				shadLayout.addView(shadowViews[i], 0);
			}
			shadowViews[i].setVisibility(ImageView.INVISIBLE);
			shadowViews[i].setBackgroundResource(R.drawable.obj_shadow);
		}

		// UI をまとめて取得
		levelText = (TextView)findViewById(R.id.txt_level);
		bestLevelText = (TextView)findViewById(R.id.best_level_txt);
		timeLeftText = (TextView)findViewById(R.id.time_left);
		timeLeftText.setText("");
		msgTextLayout = (LinearLayout)findViewById(R.id.msg_text_layout);
		msgText = (TextView)findViewById(R.id.msg_text);
		msgText.setText("");
		msgLayout = (LinearLayout)findViewById(R.id.msg_layout);
		msgLayout.setVisibility(View.VISIBLE);
		msgBigLayout = (LinearLayout)findViewById(R.id.msg_big_layout);
		msgBigTextLayout = (LinearLayout)findViewById(R.id.msg_big_text_layout);
		msgBigText = (TextView)findViewById(R.id.msg_big_text);
		msgBigText.setText("");
		startMsgLayout = (LinearLayout)findViewById(R.id.start_msg_layout);
		startMsgLayout.setVisibility(View.GONE);

		// フルスクリーンマスクを表示し、背景を退避
		fullMask = (ImageView)findViewById(R.id.full_mask);
		fullMask.setVisibility(View.VISIBLE);
		// The mask's background is saved in maskBackground and then removed from the view, so the
		// mask starts out showing nothing.
		maskBackground = fullMask.getBackground();
		fullMask.setBackgroundDrawable(null);

		// 各メッセージビューをクリア
		msgLayout.removeAllViews();

		// エフェクトビューを取得
		effectViews[0] = (EffectView)findViewById(R.id.effect_view_0);
		effectViews[1] = (EffectView)findViewById(R.id.effect_view_1);

		// ボタン処理を登録
		undoButton = (Button)findViewById(R.id.undo_btn);
		undoButton.setOnClickListener(undoClickListener);
		Resources resources = getResources();
		int nextLevel;
		// Caps the label at 9999999. For example, a bestLevel of 12 shows 13, while any bestLevel
		// of 9999999 or above shows 9999999.
		if (bestLevel + 1 > 9999999) nextLevel = 9999999;
		else nextLevel = bestLevel + 1;
		final String message = resources.getString(R.string.lv_con_msg, String.valueOf(nextLevel));
		((Button)findViewById(R.id.start_continue)).setText( message );

		// The level selection screen appears only when a verified best level above 0 exists;
		// otherwise play starts directly at level 0.
		if (bestLevel > 0) {
			// 背景フェードイン
			Animation anim = AnimationUtils.loadAnimation(
					this, R.anim.level_sel_bg_fade_in);
			findViewById(R.id.lsel_bg).startAnimation(anim);
			findViewById(R.id.start_lvl1).setOnClickListener(startLevel1Listener);
			findViewById(R.id.start_continue).setOnClickListener(continueListener);
		} else {
			// レベルセレクトは必要ない
			findViewById(R.id.lsel_layout).setVisibility(LinearLayout.GONE);
			currentLevel = 0;
			seed = 123454321 - 0;
			selectedLevel = 0;
		}
		// ポーズメッセージを非表示
		findViewById(R.id.msg_pause).setVisibility(View.GONE);
		findViewById(R.id.msg_continue).setVisibility(View.GONE);

		// レベルテキストを更新
		updateLevelLabels();

		// アニメーションを読みこむ
		fadeOutAnim = AnimationUtils.loadAnimation(
				this, R.anim.fade_out);
		// Only these four animations register this activity, so frameFadeOutAnim ending does not
		// change animRunning.
		fadeOutAnim.setAnimationListener(this);
		scaledFadeInAnim = AnimationUtils.loadAnimation(
				this, R.anim.scaled_fade_in);
		scaledFadeInAnim.setAnimationListener(this);
		scaledFadeOutAnim = AnimationUtils.loadAnimation(
				this, R.anim.scaled_fade_out);
		scaledFadeOutAnim.setAnimationListener(this);
		judgeClearAnim = AnimationUtils.loadAnimation(
				this, R.anim.judge_clear_01);
		judgeClearAnim.setAnimationListener(this);
		frameFadeOutAnim = AnimationUtils.loadAnimation(
				this, R.anim.gcp_frame_fade_out);

		// サウンドヘルパーを生成
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundHelper = new SoundManager(this);
	}

	/** アンドゥを発行させるコールバック */
	public View.OnClickListener undoClickListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Undo is refused while input is locked, while a drag is in progress and while the
			// pause overlay is open.
			if (!inputEnabled) return;
			if (!dragging) return;
			if (levelSelOpen) return;
			// リスト終端要素の取得
			int last = undoCells.size() - 1;
			// An empty list gives last = −1, so the tap does nothing.
			if (last >= 0) {
				int undoCell = undoCells.get(last);
				int prevCell = undoFromCells.get(last);
				// リストから削除
				undoCells.remove(last);
				undoFromCells.remove(last);
				// タイルインデックスを取得
				int from = undoCell & 0xff;
				int to = (undoCell >> 8) & 0xff;
				// 効果音
				SoundManager.playSound(1);
				// 消えたオブジェクトを復帰させる
				tileViews[from].setVisibility(View.VISIBLE);
				shadowViews[from].setVisibility(View.VISIBLE);
				// セル配置を元に戻す
				homeX[to] = cellX[prevCell];
				homeY[to] = cellY[prevCell];
				cellOccupant[tileCell[to]] = from;
				cellOccupant[prevCell] = to;
				tileCell[to] = prevCell;
				GCPuzzle.this.prevCell[to] = prevCell;
				// ドラッグイメージを現在のタイル位置に表示
				dragImage.clearAnimation();
				// The overlay shows the moved tile at its last pixel position, and the tag locks
				// touches to that tile until another tile's tag replaces it.
				dragImage.setBackground(tileViews[to].getBackground());
				dragImage.layout(tileX[to], tileY[to],
						tileX[to] + tileWidth,
						tileY[to] + tileHeight);
				dragImage.setVisibility(ImageView.VISIBLE);
				dragImage.setTag(to);
				// アンドゥボタンの処理
				updateUndoButton(false);
				// カウンタを更新
				moveCount++;
				dirty = false;
			}
		}
	};

	/** ステージタイルへのタッチ処理 */
	public View.OnTouchListener tileTouchListener =
			new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent e) {
			// Raw screen coordinates are used so that moving the view during a drag does not shift
			// the reference frame.
			if (!inputEnabled) return false;
			float eventX = e.getRawX();
			float eventY = e.getRawY();
			// tag に設定したタイルのカウンタを取得
			int counter = (Integer)view.getTag();
			int current = (Integer)dragImage.getTag();
			// 別のタイルを操作中なら弾く
			if (current > -1 && current != counter) {
				return false;
			}
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// ACTION_DOWN で座標を取得
				dragging = false;
				tileHeld[counter] = true;
				touchDownX = eventX;
				touchDownY = eventY;
				// タイルの位置を取得
				tileX[counter] = cellX[tileCell[counter]];
				tileY[counter] = cellY[tileCell[counter]];
				tileActive[counter] = true;
				// タイルの移動軸を初期化
				dragAxis[counter] = 0;
				// タイル位置を更新
				view.layout(tileX[counter],
						tileY[counter],
						tileX[counter] + tileWidth,
						tileY[counter] + tileHeight);
				shadowViews[counter].layout(tileX[counter],
						tileY[counter],
						tileX[counter] + tileWidth,
						tileY[counter] + tileHeight);
				// ビューの配置を取得
				Rect frame = new Rect();
				Point offset = new Point();
				View content = (View)view.getParent();
				// getGlobalVisibleRect with an offset yields the parent's global origin;
				// subtracting it from the tile's global rect gives the tile's position inside the
				// parent, and later positions are computed as that position plus the finger's
				// travel.
				content.getGlobalVisibleRect(frame, offset);
				// 選択領域を取得
				view.getGlobalVisibleRect(frame);
				// オフセットを設定
				dragOffsetX = frame.left - offset.x;
				dragOffsetY = frame.top - offset.y;
				// ドラッグイメージにタイルと同じ位置を割り当て
				dragImage.clearAnimation();
				dragImage.setBackground(view.getBackground());
				dragImage.layout(tileX[counter],
						tileY[counter],
						tileX[counter] + tileWidth,
						tileY[counter] + tileHeight);
				dragImage.setVisibility(ImageView.VISIBLE);
				dragImage.setTag(counter);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// ACTION_MOVE でタイルを移動する
				float offsetX = touchDownX - eventX;
				float offsetY = touchDownY - eventY;
				float absX = Math.abs(offsetX);
				float absY = Math.abs(offsetY);
				// ドラッグ軸を決める
				if (absX > absY) {
					if (dragAxis[counter] == 0)
						dragAxis[counter] = 1;
					else if (absX / absY > 1.5f) {
						dragAxis[counter] = 1;
						absY = 0;
					}
					else if (dragAxis[counter] == -1)
						absX = 0;
				} else {
					if (dragAxis[counter] == 0)
						dragAxis[counter] = -1;
					else if (absY / absX > 1.5f) {
						dragAxis[counter] = -1;
						absX = 0;
					}
					else if (dragAxis[counter] == 1)
						absY = 0;
				}
				// 非ドラッグ軸の移動を切り捨てる
				if (absX > absY) offsetY = 0;
				else offsetX = 0;
				int moveX = (int)(dragOffsetX - offsetX);
				int moveY = (int)(dragOffsetY - offsetY);

				// 隣のセルが埋まっていればそこまで動かせる
				int fromCell = tileCell[counter];
				int cellI = fromCell % CELL_NUM;
				int cellJ = fromCell / CELL_NUM;
				int limitMinX = cellX[fromCell];
				int limitMaxX = cellX[fromCell];
				int limitMinY = cellY[fromCell];
				int limitMaxY = cellY[fromCell];
				if (cellI > 0 && cellOccupant[fromCell - 1] != -1) {
					limitMinX = cellX[fromCell - 1];
				}
				if (cellI < CELL_NUM - 1 && cellOccupant[fromCell + 1] != -1) {
					limitMaxX = cellX[fromCell + 1];
				}
				if (cellJ > 0 && cellOccupant[fromCell - CELL_NUM] != -1) {
					limitMinY = cellY[fromCell - CELL_NUM];
				}
				if (cellJ < CELL_NUM - 1 && cellOccupant[fromCell + CELL_NUM] != -1) {
					limitMaxY = cellY[fromCell + CELL_NUM];
				}
				if (moveX < limitMinX) moveX = limitMinX;
				else if (moveX > limitMaxX) moveX = limitMaxX;
				if (moveY < limitMinY) moveY = limitMinY;
				else if (moveY > limitMaxY) moveY = limitMaxY;

				// Stores the new position and marks the tile as moving whenever the position
				// changed.
				setTileData(counter, moveX, moveY);
				view.layout(moveX, moveY, tileWidth + moveX, tileHeight + moveY);
				shadowViews[counter].layout(moveX, moveY,
						tileWidth + moveX, tileHeight + moveY);
				dragImage.layout(moveX, moveY, tileWidth + moveX, tileHeight + moveY);
				break;
			}
			// Final placement is computed from the release point rather than from the last move
			// event.
			case MotionEvent.ACTION_UP:
				// タイルのホールドを解除
				tileHeld[counter] = false;
				// 指が離れたところからタイルを移動させる
				moveTile(counter, eventX, eventY);
				// Marks the drag as finished so the undo button works again.
				dragging = true;
				break;
			// Any other action, such as ACTION_CANCEL, is not consumed and leaves the tile's state
			// as it is.
			default:
				return false;
			}
			return true;
		}
	};

	/** 指を離した位置でタイルを移動先のセルに置く */
	public final void moveTile(int counter, float eventX, float eventY) {
		float offsetX = touchDownX - eventX;
		float offsetY = touchDownY - eventY;
		// ドラッグ方向
		float absX = Math.abs(offsetX);
		float absY = Math.abs(offsetY);
		if (absX > absY) {
			if (dragAxis[counter] == 0)
				dragAxis[counter] = 1;
			else if (absX / absY > 1.5f) {
				dragAxis[counter] = 1;
				absY = 0;
			}
			else if (dragAxis[counter] == -1)
				absX = 0;
		} else {
			if (dragAxis[counter] == 0)
				dragAxis[counter] = -1;
			else if (absY / absX > 1.5f) {
				dragAxis[counter] = -1;
				absX = 0;
			}
			else if (dragAxis[counter] == 1)
				absY = 0;
		}
		// 非ドラッグ軸の移動を切り捨てる
		if (absX > absY) offsetY = 0;
		else offsetX = 0;
		int moveX = (int)(dragOffsetX - offsetX);
		int moveY = (int)(dragOffsetY - offsetY);

		// リミッターを加える
		int fromCell = tileCell[counter];
		int cellI, cellJ;
		cellI = fromCell % CELL_NUM;
		cellJ = fromCell / CELL_NUM;
		// 隣のタイルが次の色のときだけそこまで動かせる
		int nextColor = (tileColors[counter] + 1) % 3;
		int limitMinX = cellX[fromCell];
		int limitMaxX = cellX[fromCell];
		int limitMinY = cellY[fromCell];
		int limitMaxY = cellY[fromCell];
		if (cellI > 0 && cellOccupant[fromCell - 1] != -1) {
			if (tileColors[cellOccupant[fromCell - 1]] == nextColor) {
				limitMinX = cellX[fromCell - 1];
			}
		}
		if (cellI < CELL_NUM - 1 && cellOccupant[fromCell + 1] != -1) {
			if (tileColors[cellOccupant[fromCell + 1]] == nextColor) {
				limitMaxX = cellX[fromCell + 1];
			}
		}
		if (cellJ > 0 && cellOccupant[fromCell - CELL_NUM] != -1) {
			if (tileColors[cellOccupant[fromCell - CELL_NUM]] == nextColor) {
				limitMinY = cellY[fromCell - CELL_NUM];
			}
		}
		if (cellJ < CELL_NUM - 1 && cellOccupant[fromCell + CELL_NUM] != -1) {
			if (tileColors[cellOccupant[fromCell + CELL_NUM]] == nextColor) {
				limitMaxY = cellY[fromCell + CELL_NUM];
			}
		}
		if (moveX < limitMinX) moveX = limitMinX;
		else if (moveX > limitMaxX) moveX = limitMaxX;
		if (moveY < limitMinY) moveY = limitMinY;
		else if (moveY > limitMaxY) moveY = limitMaxY;

		// Integer division rounds to the nearest multiple of cellSize. For example, with cellSize
		// 100 and moveX 160, (160 + 50) / 100 = 2; the later +0.5 and cast leave this whole number
		// unchanged.
		double toCellX = (float)((moveX + (cellSize >> 1)) / cellSize);
		double toCellY = (float)((moveY + (cellSize >> 1)) / cellSize);
		int toCell = (int)(toCellY + 0.5) * CELL_NUM + (int)(toCellX + 0.5);
		// A release that rounds back to the starting cell changes nothing and leaves input
		// enabled.
		if (toCell == fromCell) {
			// セルに動きもない場合
			return;
		}

		moved = true;
		// アクションが起きたのでタッチイベントを一時的に止める
		inputEnabled = false;

		dirty = true;

		// 移動先にあったタイル
		int colliding = cellOccupant[toCell];

		// セルデータを更新
		cellOccupant[tileCell[counter]] = -1;
		cellOccupant[toCell] = counter;
		prevCell[counter] = tileCell[counter];
		tileCell[counter] = toCell;
		homeX[counter] = cellX[toCell];
		homeY[counter] = cellY[toCell];

		// 衝突したオブジェクトを無効にする
		if (colliding > -1) {
			// タイルを無効
			tileViews[colliding].setVisibility(View.INVISIBLE);
			shadowViews[colliding].setVisibility(View.INVISIBLE);
			// アンドゥを記録
			int lastCell = prevCell[counter];
			// Undo is recorded only for moves that removed a tile.
			undoCells.add(counter << 8 | colliding);
			undoFromCells.add(lastCell);
			updateUndoButton(false);
		}
	}

	/** ポーズメニューを開く */
	public final void showPauseMenu() {
		// Does nothing after exit has been requested, while the overlay is already open, or
		// outside phase 3.
		if (exitRequested) return;
		if (levelSelOpen) return;
		if (phase != 3) return;
		SoundManager.appContext = this;
		SoundManager.playSound(1);
		levelSelOpen = true; // 選択レイアウト表示状態に
		// Freezes the elapsed time in whole seconds; levelSelCloseListener turns it back into a
		// start time on resume.
		elapsedSeconds = (int)
				((System.currentTimeMillis() - startTimeMillis) / 1000);

		LinearLayout layout = (LinearLayout)
				findViewById(R.id.lsel_layout);
		layout.setVisibility(View.VISIBLE);
		layout.setClickable(true);
		// レベル選択用の表示を隠す
		findViewById(R.id.start_lvl_msg).setVisibility(View.GONE);
		findViewById(R.id.start_lvl1).setVisibility(View.GONE);
		findViewById(R.id.start_continue).setVisibility(View.GONE);
		// メッセージ表示
		findViewById(R.id.msg_pause).setVisibility(View.VISIBLE);
		findViewById(R.id.msg_continue).setVisibility(View.VISIBLE);

		// layoutにsetOnClickListener
		layout.setOnClickListener(levelSelCloseListener);
	}

	/** 「戻る」ボタン処理 */
	@Override
	public void onBackPressed() {
		// Phases 1 to 6 ask for confirmation with dialog 0; any other phase exits at once.
		if (phase > 0 && phase < 7) {
			// 終了の確認ダイアログを呼び出す
			SoundManager.appContext = this;
			SoundManager.playSound(7);
			this.showDialog(0);
		} else {
			exitGame();
		}
	}

	/** ダイアログを生成 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder
				(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.alert_exit_warning)
				.setPositiveButton(android.R.string.ok,
						new ExitConfirmListener(this))
				.setNegativeButton(android.R.string.cancel,
						new ExitCancelListener(this))
				.show();
			break;
		case 2:
			// 不正エントリ
			dialog = new AlertDialog.Builder
				(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.label_no_entry)
				.setMessage(R.string.msg_no_entry)
				.setPositiveButton(android.R.string.ok,
						new NoEntryListener(this))
				.setCancelable(false)
				.show();
			break;
		default:
			break;
		}
		return dialog;
	}

	/** For OnDismissListener */
	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	/** アクティビティを開始 */
	@Override
	public void onResume() {
		super.onResume();
		// タイマーオブジェクトを開始
		FrameTimerTask timerTask = new FrameTimerTask(this);
		timer = new Timer();
		// Fires FrameTimerTask immediately and then 33 ms after each previous run ends, since
		// schedule uses fixed delay.
		timer.schedule(timerTask, 0, 33);
		// A new handler is created on every resume, and the loop thread created below posts to
		// whichever handler this field holds.
		messageHandler = new GameHandler(this);
		SoundManager.init(this);
		findViewById(R.id.main_bg).setBackgroundColor(
				this.getResources().getColor(R.color.game_bg_color));
		msgBigLayout.setBackgroundResource(R.drawable.mode_box_corners);
		// ループの開始
		running = true;
		// A new loop thread is started on each resume. The one from before has ended, since
		// onPause waits for it after setting running to false.
		loopThread = new Thread(loopRunnable);
		loopThread.start();
		// サウンドヘルパーを再開
		if (soundHelper != null) {
			soundHelper.resume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/** 保存されたベストレベルを署名で検証して返す (不一致なら0) */
	public static int loadBestLevel(Context context) {
		// Returns the stored best level only when its MD5 signature matches the stored one; a
		// missing or mismatched signature yields 0.
		int storedPublicBest = AppSettings.getIntPref(
				context, "best_level", 0);
		String storedPublicSign =
				AppSettings.getStringPref(context, BEST_SIGN, "0235");
		if (hashLevel(storedPublicBest).equals(storedPublicSign))
			return storedPublicBest;
		else
			return 0;
	}

	/** ベストレベル署名 */
	public static final String BEST_SIGN = "best_rnd";

	/** ベストレベルの署名(MD5)を求める */
	public static String hashLevel(int bestLevel) {
		// For example, bestLevel 1 gives (1 + 309) × 14 = 4340, which is 10f4 in hex, so the
		// digested text is A1A810f4.
		String mask = "A1A8" +
				Integer.toHexString((bestLevel + 309) * 14);
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			md.update(mask.getBytes("UTF-8"));
			return toHex(md.digest());
		} catch (UnsupportedEncodingException ex) {
		} catch (NoSuchAlgorithmException ex) {
		} catch (NullPointerException e) {
		}
		// Returned when hashing fails.
		return "0235";
	}

	/** ハッシュを16進表示する util */
	public static String toHex(byte[] b) {
		// Produces two lowercase hex characters per byte, so a 16-byte MD5 digest becomes 32
		// characters; %02x writes a negative byte as its unsigned value.
		int j = b.length * 2;
		StringBuilder builder = new StringBuilder(j);
		for (int i = 0; i < b.length; i++) {
			builder.append(String.format("%02x", b[i]));
		}
		return builder.toString().toLowerCase();
	}

	public final void exitGame() {
		// Set before finish so that the showPauseMenu call in the following onPause returns
		// without opening the overlay.
		exitRequested = true;
		finish();
	}

	/** 隣接する空きセルをランダムに探す。見つからなければ -1 */
	public final int findFreeNeighbor(int tile) {
		int cellI = tileCell[tile] % CELL_NUM;
		int cellJ = tileCell[tile] / CELL_NUM;
		// 方向テーブルの2要素を入れ替えてシャッフルする
		int first = (int)(Math.random() * 4.0);
		int second = ((int)(Math.random() * 3.0) + first) % 4;
		int[] swap = neighborOffsets[first];
		neighborOffsets[first] = neighborOffsets[second];
		neighborOffsets[second] = swap;
		int dir = (int)(Math.random() * 4.0);
		// Starting from a random direction, the four directions are tried cyclically; the first
		// in-bounds empty cell is returned, and −1 if none exists.
		for (int step = 0; step < 4; step++) {
			int x = neighborOffsets[dir][0] + cellI;
			int y = neighborOffsets[dir][1] + cellJ;
			dir = (dir + 1) % 4;
			if (x >= 0 && x < CELL_NUM && y >= 0 && y < CELL_NUM) {
				int cell = y * CELL_NUM + x;
				if (cellOccupant[cell] == -1) {
					return cell;
				}
			}
		}
		return -1;
	}

	/** レベルとベストレベルの表示を更新する */
	public final void updateLevelLabels() {
		levelText.setText(String.valueOf(currentLevel));
		// While the current level exceeds the saved best, the best label shows the current level.
		if (currentLevel > bestLevel) {
			bestLevelText.setText(String.valueOf(currentLevel));
		} else {
			bestLevelText.setText(String.valueOf(bestLevel));
		}
	}

	/** 次のタイルを指定セルに指定色で配置する */
	public final void placeTile(int cell, int color) {
		// The next free tile index is tileCount. Callers must pass an empty cell and keep
		// tileCount below 25, since the 25-slot arrays are not bounds-checked here.
		int tile = tileCount;
		tileCell[tile] = cell;
		prevCell[tile] = cell;
		tileColors[tile] = color;
		cellOccupant[cell] = tile;
		homeX[tile] = cellX[cell];
		homeY[tile] = cellY[cell];
		tileX[tile] = homeX[tile];
		tileY[tile] = homeY[tile];
		tileActive[tile] = true;
		dragAxis[tile] = 0;
		tileHeld[tile] = false;
		tileViews[tile].clearAnimation();
		shadowViews[tile].clearAnimation();
		tileViews[tile].setBackgroundResource(tileDrawables[color]);
		tileViews[tile].setVisibility(View.VISIBLE);
		shadowViews[tile].setVisibility(View.VISIBLE);
		tileCount++;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Every menu key press opens the pause overlay, subject to showPauseMenu's own guards.
		showPauseMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			if (MainActivity.isXlargeScreen(this)) {
				// 大画面用 AppSettings_l を起動
				Intent intent = new Intent(this, AppSettings_l.class);
				startActivity(intent);
			} else {
				// AppSettings を起動
				Intent intent = new Intent(this, AppSettings.class);
				startActivity(intent);
			}
			return true;
		case R.id.menu_exit:
			exitGame();
			return true;
		}
		return false;
	}

	/** アクティビティを中断 */
	@Override
	public void onPause() {
		super.onPause();
		// ループの終了
		running = false;
		try {
			loopThread.join();
		} catch (InterruptedException e) {
		}
		// タイマーオブジェクトを解放
		timer.cancel();
		timer.purge();
		// サウンドヘルパーを一時停止
		if (soundHelper != null) {
			soundHelper.pause();
		}
		// ポーズメニューを開く
		showPauseMenu();
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		animRunning = animRunning > 0 ? animRunning - 1 : 0;
	}

	/** タイルの位置を設定し、位置が変わっていなければ true を返す */
	public final boolean setTileData(int counter,
			int x, int y) {
		// 位置が変わっていない場合
		if (tileX[counter] == x && tileY[counter] == y) {
			tileActive[counter] = true;
			return true;
		} else {
			tileActive[counter] = false;
			tileX[counter] = x;
			tileY[counter] = y;
		}
		return false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/** アクティビティを破棄 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// サウンドヘルパーを解放
		if (soundHelper != null) {
			soundHelper.release();
		}
	}

	/** アンドゥボタンの操作性を設定する */
	public final void updateUndoButton(boolean clicked) {
		// Passing true forces the disabled colour. Only the text colour changes; the undo listener
		// still applies its own guards.
		if (undoCells.size() > 0 && !clicked) {
			undoButton.setTextColor(getResources().getColor(
					R.color.undo_text_enable));
		} else {
			undoButton.setTextColor(getResources().getColor(
					R.color.undo_text_disable));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A marker boolean is stored before calling super, so the saved Bundle always holds at
		// least one entry.
		outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
		super.onSaveInstanceState(outState);
	}
}
