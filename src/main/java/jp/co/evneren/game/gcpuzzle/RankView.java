/*
 * Shows the online score ranking. On creation it builds a fixed list of ranking rows, shows a
 * spinner and starts a worker thread that posts the player's name, best level, check value and id
 * to the ranking server. The worker tries an HttpsURLConnection request first, falls back to the
 * Apache HTTP client, splits the comma-separated reply, and lets applyRankData fill the chart
 * arrays before sending a success or error message to the handler. The handler runs on the main
 * thread and turns those arrays into row text, colours and backgrounds, then frames the player's
 * row with an animation. The phase field selects which request run performs, and clearing worker
 * in onPause makes the handler drop any later result.
 */
package jp.co.evneren.game.gcpuzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.ui.common.RankDialogClickListener;
import app.ui.common.ScrollToRankRunnable;
import app.ui.common.SoundManager;

import game.shared.common.lib.core.AdManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs itself on a worker thread, so the run method below does the network work while the handler
 * field does all view updates.
 */
public class RankView extends Activity implements Runnable {
    /**
     * Number of charts held in the arrays below; only index 0 is ever displayed, because
     * currentIndex is always reset to 0.
     */
    private static final int RANK_CHART_NUM = 1;
    /**
     * Rows in the top list; the same value is sent to the server as "rcnt" and sizes the score and
     * name arrays.
     */
    private static final int RANK_CHART_CNT = 30;
    /**
     * Rows shown after the separator for a player ranked below the top list.
     */
    private static final int CHASE_CHART_CNT = 3;

    /**
     * Message codes passed from run to the handler through sendEmptyMessage.
     */
    private static final int MSG_RANKGET_SUCCESS = 0;
    private static final int MSG_RANKGET_ERROR = -1;
    /**
     * Values of phase that select the branch run takes; RANK_PROC_FIXUSERID is set by
     * applyRankData before it starts its second thread.
     */
    private static final int RANK_PROC_GETLIST = 0;
    private static final int RANK_PROC_FIXUSERID = 1;

    public String username = "";
    public int bestLevel = 0;
    /**
     * Value read from the preference named by GCPuzzle.BEST_SIGN and sent unchanged as the "chck"
     * parameter.
     */
    public String bestSign = "";
    /**
     * 1 while the "lid_fix" preference is still false, otherwise 0; it is sent as the "entry"
     * parameter.
     */
    public int entryFlag = 0;
    /**
     * Starts as the locally stored id, then is overwritten by the first field of the server reply
     * in applyRankData.
     */
    public int userId = 0;
    // Base address of the ranking server, from the "rank_server" preference
    public String serverBase;

    /**
     * Reply text split on commas, kept from the last successful read so applyRankData can parse
     * it.
     */
    public String[] responseParts;

    /**
     * Set to null by onPause and by the cancel listener; the handler checks it to tell whether the
     * activity is still in the foreground.
     */
    public Thread worker;
    /**
     * Starts at 0 (RANK_PROC_GETLIST); run increments it on entry and applyRankData may set it to
     * RANK_PROC_FIXUSERID.
     */
    public int phase;

    // Dialog
    public ProgressDialog progress;

    public AdManager adManager;

    /**
     * Chart index used by the handler; always 0 here because RANK_CHART_NUM is 1.
     */
    public int currentIndex = 0;
    public final String[] titles = new String[RANK_CHART_NUM];
    public final int[][] scores = new int[RANK_CHART_NUM][RANK_CHART_CNT];
    public final String[][] names = new String[RANK_CHART_NUM][RANK_CHART_CNT];
    /**
     * Per chart, the player's rank as text, taken from the field after the last chart block; "0"
     * when that field is not a number.
     */
    public final String[] topCounts = new String[RANK_CHART_NUM];
    /**
     * Per chart, how many of the three chase slots the server filled.
     */
    public final int[] extraCounts = new int[RANK_CHART_NUM];
    public final int[][] extraScores = new int[RANK_CHART_NUM][CHASE_CHART_CNT];
    public final String[][] extraNames = new String[RANK_CHART_NUM][CHASE_CHART_CNT];

    /**
     * True only when the first (HttpsURLConnection) attempt succeeded; the Apache fallback does
     * not update it.
     */
    public boolean loadedFromDb = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs on the UI thread and may touch views.
     */
    public final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Progress Dialog
            if ((progress != null) && progress.isShowing()){
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; the spinner is dismissed before the pause check so it disappears even
                // if the result is dropped.
                try {
                    progress.dismiss();
                } catch (IllegalArgumentException e) {
                    // IGNORE
                }
            }
            // Activity paused
            if (worker == null)
                return;
            // On success, rebuilds every row from the arrays filled by applyRankData; the rank
            // frame is detached first and re-attached to at most one row.
            if (msg.what == MSG_RANKGET_SUCCESS){
                currentIndex = 0;
                // Resources
                final Resources res = getResources();
                final Drawable rankCellDrw1 = ResourcesCompat.getDrawable(res, R.drawable.rank_cell_1, null);
                final Drawable rankCellDrw2 = ResourcesCompat.getDrawable(res, R.drawable.rank_cell_2, null);
                final Drawable rankCellDrw3 = ResourcesCompat.getDrawable(res, R.drawable.rank_cell_3, null);
                final Drawable rankCellDrw4 = ResourcesCompat.getDrawable(res, R.drawable.rank_cell_10, null);
                final Drawable rankCellDrw5 = ResourcesCompat.getDrawable(res, R.drawable.rank_cell_0, null);
                final Drawable rankCellDrw6 = ResourcesCompat.getDrawable(res, R.drawable.rank_cell_0, null);
                final Drawable rankBarDrw1 = ResourcesCompat.getDrawable(res, R.drawable.rank_bar_1, null);
                final Drawable rankBarDrw2 = ResourcesCompat.getDrawable(res, R.drawable.rank_bar_2, null);
                final Drawable rankBarDrw3 = ResourcesCompat.getDrawable(res, R.drawable.rank_bar_3, null);
                final int rankColor0 = res.getColor(R.color.text_white);
                final int rankColor1 = res.getColor(R.color.text_rank_mid);
                final int rankColor2 = res.getColor(R.color.text_rank_low);
                final int rankColor3 = res.getColor(R.color.text_yellow);
                // rank carries across rows so tied scores can share a number; rankScore starts at
                // -1 so the first row never counts as a tie.
                int rank = 0;   // CURRENT RANK
                int rankScore = -1; // SCORE OF CURRENT RANK
                Drawable rankCellDrw, rankBarDrw;
                int rankColor, levelColor;
                // Remove Frame(RankScoreList)
                rankFrame.clearAnimation();
                // A view can have only one parent, and addView throws if rankFrame is still
                // attached to a row from an earlier pass, so it is removed first.
                if (rankFrame.getParent() != null){
                    ((ViewGroup) rankFrame.getParent()).removeView(rankFrame);
                }
                // myRank is 1-based, so row myRank - 1 gets the frame; a value of 0 (from a
                // non-numeric field) never matches any row.
                myRank = Integer.parseInt(topCounts[currentIndex]);
                // Ties keep the earlier rank, and the next distinct score jumps to its row number:
                // scores 900, 800, 800, 700 give ranks 1, 2, 2, 4.
                for (int finalRank = 0; finalRank < RANK_CHART_CNT; finalRank++) {
                    final int score = scores[currentIndex][finalRank];
                    // CHECK RANK - equal scores share a rank
                    if ((score == rankScore) && (score > 0)) {
                        // DO NOTHING
                    } else {
                        rank = finalRank + 1; // CURRENT RANK
                        rankScore = score;
                    }
                    // TEXT
                    rankViews[finalRank].setText(String.valueOf(rank));
                    // DRAW BACKGROUND
                    if (rank > 20) {
                        // Rank 21 and below
                        rankCellDrw = rankCellDrw6;
                        // Tiers are chosen by the shared rank, not by the row index, so a row tied
                        // with rank 3 keeps the top-3 cell and bar even though it sits further
                        // down the list.
                        rankBarDrw = null;
                        rankColor = rankColor2;
                        levelColor = rankColor2;
                        cellLayouts[finalRank].setBackground(rankCellDrw);
                        barViews[finalRank].setBackground(rankBarDrw);
                        barViews[finalRank].setVisibility(View.GONE);
                    } else if (rank > 10) {
                        // Rank 11 to 20
                        rankCellDrw = rankCellDrw5;
                        rankBarDrw = null;
                        rankColor = rankColor1;
                        levelColor = rankColor1;
                        cellLayouts[finalRank].setBackground(rankCellDrw);
                        barViews[finalRank].setBackground(rankBarDrw);
                        barViews[finalRank].setVisibility(View.GONE);
                    } else if (rank > 3) {
                        // Rank 4 to 10
                        rankCellDrw = rankCellDrw4;
                        rankBarDrw = null;
                        rankColor = rankColor0;
                        levelColor = rankColor3;
                        cellLayouts[finalRank].setBackground(rankCellDrw);
                        barViews[finalRank].setBackground(rankBarDrw);
                        barViews[finalRank].setVisibility(View.GONE);
                    } else {
                        // Top 3
                        if (rank > 2) {
                            // Ranks 3, 2 and 1 each get their own cell background and bottom bar,
                            // and the bar is the only part made visible in this tier.
                            rankCellDrw = rankCellDrw3;
                            rankBarDrw = rankBarDrw3;
                        } else if (rank > 1) {
                            rankCellDrw = rankCellDrw2;
                            rankBarDrw = rankBarDrw2;
                        } else {
                            rankCellDrw = rankCellDrw1;
                            rankBarDrw = rankBarDrw1;
                        }
                        rankColor = rankColor0;
                        levelColor = rankColor3;
                        cellLayouts[finalRank].setBackground(rankCellDrw);
                        barViews[finalRank].setBackground(rankBarDrw);
                        barViews[finalRank].setVisibility(View.VISIBLE);
                    }
                    // COLOR SETTING
                    rankViews[finalRank].setTextColor(rankColor);
                    // The level text uses the yellow colour in the top ten but matches the rank
                    // colour below it.
                    levelViews[finalRank].setTextColor(levelColor);
                    nameViews[finalRank].setTextColor(rankColor);
                    // REFRESH VIEW
                    if (score > 0) {
                        // SCORE
                        levelViews[finalRank].setText(score + "");
                        nameViews[finalRank].setText(names[currentIndex][finalRank]);
                        // CELL VISIBILITY
                        cellLayouts[finalRank].setVisibility(View.VISIBLE);
                        // Attaches the frame only when the player's own rank falls within the top
                        // list; every other row removes it, which has no effect if the frame is
                        // elsewhere.
                        if (finalRank == myRank -1) {
                            // Add Frame(RankScorelist)
                            cellLayouts[finalRank].addView(rankFrame);
                            rankFrame.startAnimation(frameAnimation);
                        } else {
                            cellLayouts[finalRank].removeView(rankFrame);
                        }
                    } else {
                        // SCORE
                        levelViews[finalRank].setText("---");
                        // Empty slots are hidden completely, including the bar a top-3 tier may
                        // have just made visible.
                        nameViews[finalRank].setText("");
                        // CELL VISIBILITY
                        barViews[finalRank].setVisibility(View.GONE);
                        cellLayouts[finalRank].setVisibility(View.GONE);
                    }
                }
                // CHASE RANK
                int chaseRank; // RANK BEFORE THE CURRENT CHASE ENTRY
                // Row RANK_CHART_CNT (index 30) is the separator; ":" appears only when myRank is
                // above 33, meaning a gap lies between rank 30 and the first chase row.
                if (myRank > RANK_CHART_CNT + CHASE_CHART_CNT) {
                    rankViews[RANK_CHART_CNT].setTextColor(rankColor2);
                    levelViews[RANK_CHART_CNT].setTextColor(rankColor2);
                    nameViews[RANK_CHART_CNT].setTextColor(rankColor2);
                    // TEXT
                    rankViews[RANK_CHART_CNT].setText(":");
                    levelViews[RANK_CHART_CNT].setText(":");
                    nameViews[RANK_CHART_CNT].setText(":");

                    // DRAW BACKGROUND
                    cellLayouts[RANK_CHART_CNT].setBackground(null);
                    cellLayouts[RANK_CHART_CNT].setVisibility(View.VISIBLE);
                } else {
                    // TEXT
                    rankViews[RANK_CHART_CNT].setText("");
                    levelViews[RANK_CHART_CNT].setText("");
                    nameViews[RANK_CHART_CNT].setText("");

                    // DRAW BACKGROUND
                    cellLayouts[RANK_CHART_CNT].setVisibility(View.GONE);
                }
                // The separator row never shows a bar.
                barViews[RANK_CHART_CNT].setVisibility(View.GONE);

                // The chase rows end at the player: with myRank 50 and three entries, chaseRank is
                // 47 and the loop numbers the rows 48, 49 and 50.
                int numOfChaseRank = extraCounts[currentIndex];
                chaseRank = myRank - numOfChaseRank;
                // rank is reset only when the chase rows start past the top list; rankScore = -1
                // stops the first chase entry from tying with the last top-list score.
                if (chaseRank > RANK_CHART_CNT) {
                    rank = chaseRank;
                    rankScore = -1;
                }
                for (int i = 0; i < CHASE_CHART_CNT; i++) {
                    // Chase rows use indices 31 to 33, just after the separator row.
                    int finalRank = (RANK_CHART_CNT + 1) + i;

                    barViews[finalRank].setVisibility(View.GONE);

                    int score = extraScores[currentIndex][i];
                    // Rows are filled only for a player outside the top list. With myRank 32 and
                    // three entries, chaseRank starts at 29, so the first slot is hidden and the
                    // next two show ranks 31 and 32.
                    if ((myRank > RANK_CHART_CNT) && (score > 0) && (chaseRank >= RANK_CHART_CNT)) {
                        // CHECK RANK - equal scores share a rank
                        if ((score == rankScore) && (score > 0)) {
                            // DO NOTHING
                        } else {
                            rank = chaseRank + 1;     // CURRENT RANK(CHASE RANK)
                            rankScore = score;
                        }
                        // TEXT
                        rankViews[finalRank].setText(String.valueOf(rank));
                        levelViews[finalRank].setText(score + "");
                        nameViews[finalRank].setText(extraNames[currentIndex][i]);

                        rankViews[finalRank].setTextColor(rankColor2);
                        levelViews[finalRank].setTextColor(rankColor2);
                        nameViews[finalRank].setTextColor(rankColor2);

                        // DRAW BACKGROUND
                        cellLayouts[finalRank].setVisibility(View.VISIBLE);
                        // The last filled chase slot is the player's own entry, so the frame goes
                        // there.
                        if (i == numOfChaseRank - 1) {
                            // Add Frame(RankScorelist)
                            cellLayouts[finalRank].addView(rankFrame);
                            rankFrame.startAnimation(frameAnimation);
                        }
                    } else {
                        // TEXT
                        levelViews[finalRank].setText("");
                        nameViews[finalRank].setText("");
                        // DRAW BACKGROUND
                        cellLayouts[finalRank].setVisibility(View.GONE);
                    }
                    // chaseRank advances even for hidden slots, so later slots keep their rank
                    // numbers.
                    chaseRank++;
                }
                // Total Rank
                totalRankView.setText(titles[currentIndex]);
                // Scroll chart
                cellHeight = (int) getResources().getDimension(R.dimen.rank_cell_height);
                // The frame has a parent only if some row received it; cellHeight is set just
                // above, before the runnable is posted to run on a later turn of the message loop.
                if (rankFrame.getParent() != null){
                    // Scroll bar
                    scrollView.post(
                            new ScrollToRankRunnable(RankView.this));
                } else {
                    // Without a framed row, the list returns to the top.
                    scrollView.scrollTo(0, 0);
                }
            } else if (msg.what == MSG_RANKGET_ERROR){
                // Error
                SoundManager.appContext = RankView.this;
                // SoundManager reads appContext, so it is set to this activity before the sound is
                // played.
                SoundManager.playSound(7);
                // The dialog cannot be cancelled, so the user must press OK, which is handled by
                // RankDialogClickListener.
                new AlertDialog.Builder(RankView.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.label_connect_error)
                        .setPositiveButton(android.R.string.ok, new RankDialogClickListener(RankView.this))
                        .setCancelable(false)
                        .show();
            }
        }
    };

    // Frame marking the player's row
    public LinearLayout rankFrame;
    public Animation frameAnimation;
    public TextView totalRankView;
    // Ranking chart
    private static final int RANK_SCORELIST_NUM = RANK_CHART_CNT + CHASE_CHART_CNT + 1;
    public ScrollView scrollView;

    // ranking cell
    public final FrameLayout[] cellLayouts = new FrameLayout[RANK_SCORELIST_NUM];
    /**
     * Arrays of RANK_SCORELIST_NUM (34) rows: top-list rows 0 to 29, the separator at 30 and chase
     * rows 31 to 33, each split into cell, rank, level, name and bar views.
     */
    public final TextView[] rankViews = new TextView[RANK_SCORELIST_NUM];
    public final TextView[] levelViews = new TextView[RANK_SCORELIST_NUM];
    public final TextView[] nameViews = new TextView[RANK_SCORELIST_NUM];
    public final ImageView[] barViews = new ImageView[RANK_SCORELIST_NUM];

    /**
     * Player's rank parsed from topCounts in the handler; it chooses the framed row and whether
     * the separator and chase rows appear.
     */
    public int myRank = 0;

    /**
     * Row height in pixels from R.dimen.rank_cell_height, set just before the scroll runnable is
     * posted.
     */
    public int cellHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.rank);
        // Initial setting, this first time
        if (!AppSettings.prefInitialized) {
            // Runs only while AppSettings.prefInitialized is false; it stores a generated name and
            // sets both the static flag and the "pref_init" preference.
            AppSettings.putStringPref(this, "username", AppSettings.generateRandomName());
            AppSettings.prefInitialized = Boolean.TRUE;
            AppSettings.putBooleanPref(this, "pref_init", true);
        }
        // Retrieve value
        serverBase = AppSettings.getStringPref(this, "rank_server", "https://www.evneren.co.jp/game/gcpuzzle/");
        // Read straight from the default SharedPreferences, unlike the other values, which go
        // through AppSettings.
        username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "NO NAME");
        bestLevel = AppSettings.getIntPref(this, "best_level", 0);
        bestSign = AppSettings.getStringPref(this, GCPuzzle.BEST_SIGN, "0235");
        // -1 marks that no local id has been stored yet.
        int uid = AppSettings.getIntPref(this, "lid", -1);
        if (uid == -1) {
            // The mask keeps the low 30 bits of the clock, so the id is non-negative and can never
            // equal the -1 marker.
            uid = (int) (System.currentTimeMillis() & 0x3FFFFFFF);
            AppSettings.putIntPref(this, "lid", uid);
        }
        userId = uid;
        // An id the server has not yet confirmed is sent with entry=1.
        if (!AppSettings.getBooleanPref(this, "lid_fix", false)) {
            entryFlag = 1;
        }
        // Prepare volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ranking list
        scrollView = (ScrollView) findViewById(R.id.rank_scroll);
        final LinearLayout scrl_layout = (LinearLayout) findViewById(R.id.scrl_layout);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Builds all 34 rows up front; the handler later only changes their text, colours,
        // backgrounds and visibility.
        for (int i = 0; i < RANK_SCORELIST_NUM; i++){
            LinearLayout rankLayout = (LinearLayout) inflater.inflate(R.layout.rank_list_layout, null);
            // Ranking cell background
            cellLayouts[i] = (FrameLayout) rankLayout.findViewById(R.id.rank_1_layout);
            cellLayouts[i].setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.rank_cell_0, null));
            barViews[i] = (ImageView) rankLayout.findViewById(R.id.bottom_bar_1);
            barViews[i].setVisibility(View.GONE);
            rankViews[i] = (TextView) rankLayout.findViewById(R.id.txt_rank_0);
            levelViews[i] = (TextView) rankLayout.findViewById(R.id.txt_level_0);
            nameViews[i] = (TextView) rankLayout.findViewById(R.id.txt_uname_0);

            // Placeholder content shown until the first successful reply arrives.
            rankViews[i].setText(String.valueOf(i + 1));
            levelViews[i].setText("---");
            nameViews[i].setText("");
            scrl_layout.addView(rankLayout);
        }
        // Total Rank
        totalRankView = (TextView) findViewById(R.id.txt_total_rank);
        // Frame marking the player's row
        rankFrame = (LinearLayout) inflater.inflate(R.layout.rank_list_frame, null);
        // Frame animation
        frameAnimation = AnimationUtils.loadAnimation(this, R.anim.rank_frame);

        // Ad banner
        adManager = new AdManager(this);
        // SHOW PROGRESS
        progress = new ProgressDialog(this);
        // A spinner with no cancel option covers the list while the worker is busy; the handler
        // dismisses it when a result arrives.
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage("Connecting...");
        progress.setCancelable(false);
        progress.show();
        // Cancel event
        progress.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog){
                // Dismiss this dialog
                dialog.dismiss();
                // Thread cancel
                if (worker != null){
                    // Waits for the worker to finish before the activity closes.
                    try{
                        worker.join();
                    } catch (InterruptedException e){
                        // Ignore
                    }
                    worker = null;
                }
                worker = null;
                finish();
            }
        });
        // LOAD DATA
        worker = new Thread(this);
        // Started last so that every field run and the handler read (user data, views, rankFrame)
        // is already set.
        worker.start();
    }

    // ////////////////////////////////////////////////////////////
    // Destroy Event
    // ////////////////////////////////////////////////////////////
    @Override
    public void onDestroy(){
        // Releases the ad banner before the activity is torn down.
        adManager.destroy();
        super.onDestroy();
    }

    // ////////////////////////////////////////////////////////////
    // Pause Event
    // ////////////////////////////////////////////////////////////
    @Override
    public void onPause(){
        // Clearing worker makes the handler ignore results that arrive while the activity is not
        // visible.
        worker = null;
        adManager.pause();
        super.onPause();
    }

    // ////////////////////////////////////////////////////////////
    // Stop Event
    // ////////////////////////////////////////////////////////////
    @Override
    public void onStop(){
        super.onStop();
    }

    // ////////////////////////////////////////////////////////////
    // Resume Event
    // ////////////////////////////////////////////////////////////
    @Override
    public void onResume(){
        // Resumes the ad banner that onPause paused.
        adManager.resume();
        super.onResume();
    }

    @Override
    public void run(){
        // Branches on phase as read at entry; the first thread sees RANK_PROC_GETLIST, and the
        // thread started by applyRankData sees RANK_PROC_FIXUSERID.
        switch (phase){
        case RANK_PROC_GETLIST:
            {
                // Moves phase past the list fetch, so any later run of this object will not fetch
                // the list again.
                phase++;
                boolean result;
                {
                    // PREPARE
                    Uri.Builder uriBuilder = new Uri.Builder();
                    // Uri.Builder is used only to form-encode the parameters; getEncodedQuery
                    // yields the name=value&... text that becomes the POST body.
                    uriBuilder.appendQueryParameter("uname", username);
                    uriBuilder.appendQueryParameter("best", String.valueOf(bestLevel));
                    uriBuilder.appendQueryParameter("chck", bestSign);
                    uriBuilder.appendQueryParameter("u_id", String.valueOf(userId));
                    uriBuilder.appendQueryParameter("rcnt", String.valueOf(RANK_CHART_CNT));
                    uriBuilder.appendQueryParameter("entry", String.valueOf(entryFlag));
                    // The same six parameters are sent again by the Apache fallback below.
                    String query = uriBuilder.build().getEncodedQuery();
                    // POST
                    result = false;
                    {
                        HttpsURLConnection client = null;
                        URL url;
                        OutputStreamWriter writer;
                        InputStreamReader reader = null;
                        BufferedReader in = null;
                        try {
                            // A random number from 0 to 9999 after "?" makes each request URL
                            // differ.
                            int rand = (int) (10000 * Math.random());
                            url = new URL(
                                    serverBase + "db_view.php?" +
                                            rand);
                            client = (HttpsURLConnection) url
                                    .openConnection();
                            client.setDoOutput(true);
                            client.setRequestMethod("POST");
                            // With redirects off, a redirect reply is not HTTP_OK and the request
                            // counts as failed.
                            client.setInstanceFollowRedirects(false);
                            client.setRequestProperty("Host", "evneren.co.jp");
                            client.setRequestProperty(
                                    "Accept",
                                    "text/html,application/xhtml+xml,application/xml;"
                                            + "q=0.9,image/webp,*/*;q=0.8");
                            client.setRequestProperty("Accept-Encoding",
                                    "gzip, deflate");
                            client.setRequestProperty("Accept-Language",
                                    "ja,en-US;q=0.7,en;q=0.3");
                            client.setRequestProperty("Cache-Control", "max-age=0");
                            client.setRequestProperty("Connection", "keep-alive");
                            client.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");
                            // The length is taken from the encoded query text, which is the same
                            // text written to the body.
                            client.setRequestProperty("Content-Length",
                                    String.valueOf(query.length()));
                            // Connect and read each time out after 3 seconds; a timeout throws and
                            // is handled by the catch below.
                            client.setConnectTimeout(3 * 1000);
                            client.setReadTimeout(3 * 1000);
                            writer = new OutputStreamWriter(client
                                    .getOutputStream());
                            writer.write(query);
                            writer.close();
                            // Start
                            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // A gzip reply is unwrapped before it is decoded as UTF-8.
                                if ("gzip".equals(client.getContentEncoding())) {
                                    InputStream gzip = new GZIPInputStream(
                                            client.getInputStream());
                                    reader = new InputStreamReader(gzip, "UTF-8");
                                } else {
                                    reader = new InputStreamReader(client
                                            .getInputStream(), "UTF-8");
                                }
                                in = new BufferedReader(reader);

                                String line;
                                StringBuilder sb = new StringBuilder();
                                // readLine drops line breaks, so a multi-line reply is joined with
                                // nothing between the lines before it is split on commas.
                                while ((line = in.readLine()) != null) {
                                    sb.append(line);
                                }
                                // Example reply for one chart: "57,Total,2,900,A,800,B,1,500,C,35"
                                // is the id, then the title, 2 entries, 1 chase entry and the
                                // player's rank 35.
                                responseParts = sb.toString().split(",");
                                // CHECK
                                Integer.parseInt(responseParts[0]);
                                // Called from the worker thread; it fills the arrays that the
                                // handler reads after the message is sent.
                                result = applyRankData(responseParts);
                                if (result) {
                                    try {
                                        in.close();
                                        client.disconnect();
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                } else {
                                    in.close();
                                    client.disconnect();
                                }
                            } else {
                                // ERROR
                                client.disconnect();
                            }
                        } catch (Exception e) {
                            // Other Errors
                            try {
                                if (in != null) {
                                    in.close();
                                }
                                if (client != null) {
                                    client.disconnect();
                                }
                            } catch (Exception e2) {
                                // Ignore
                            }
                        }
                    }
                    // Records only this first attempt; result is then reused as the fallback's
                    // starting state.
                    loadedFromDb = result;
                    if (!result) {
                        // Fall back to the Apache HTTP client
                        {
                            // The same request is sent through the Apache client when the first
                            // attempt failed for any reason, including a non-numeric first field
                            // or rejected data.
                            HttpClient client = new DefaultHttpClient();
                            // POST開始
                            int rand = (int) (10000 * Math.random());
                            HttpPost post = new HttpPost(
                                    serverBase + "db_view.php?" +
                                            rand);
                            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(
                                    1);
                            params.add(new BasicNameValuePair("uname", username));
                            params.add(new BasicNameValuePair("best", String
                                    .valueOf(bestLevel)));
                            params.add(new BasicNameValuePair("chck", bestSign));
                            params.add(new BasicNameValuePair("u_id", String
                                    .valueOf(userId)));
                            params.add(new BasicNameValuePair("rcnt", String
                                    .valueOf(RANK_CHART_CNT)));
                            params.add(new BasicNameValuePair("entry", String
                                    .valueOf(entryFlag)));
                            try {
                                post.setEntity(new UrlEncodedFormEntity(params));
                                HttpResponse httpResponse = client.execute(post);

                                ByteArrayOutputStream out;
                                out = new ByteArrayOutputStream();
                                // The body is read before the status check; out.toString() decodes
                                // it with the platform default charset.
                                httpResponse.getEntity().writeTo(out);
                                // PARSE
                                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                    // Parsing is the same as in the first attempt.
                                    responseParts = out.toString().split(",");
                                    // CHECK
                                    Integer.parseInt(responseParts[0]);
                                    result = applyRankData(responseParts);
                                } else {
                                    // ERROR
                                }
                            } catch (NumberFormatException e) {
                                // ERROR
                            } catch (IOException e) {
                                // ERROR
                            } catch (OutOfMemoryError e) {
                                // ERROR
                            }
                        }
                    }
                }
                // Runs only for the list fetch; the id-confirmation branch sends no message.
                handler.sendEmptyMessage(result ? MSG_RANKGET_SUCCESS : MSG_RANKGET_ERROR);
            }
            break;
        // Entered by the thread that applyRankData starts after it stores a new server id; it
        // posts only the id.
        case RANK_PROC_FIXUSERID:
            {
                // Prepare
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.appendQueryParameter("u_id", String.valueOf(userId));
                // The body is just "u_id=<id>", encoded the same way as the list request.
                String query = uriBuilder.build().getEncodedQuery();
                // POST
                {
                    URL url;
                    HttpsURLConnection httpClient = null;
                    OutputStreamWriter writer;
                    boolean mark;
                    {
                        try {
                            // No random suffix here, unlike the list request.
                            url = new URL(serverBase + "db_fixid.php");
                            httpClient = (HttpsURLConnection) url
                                    .openConnection();
                            httpClient.setDoOutput(true);
                            httpClient.setRequestMethod("POST");
                            httpClient.setInstanceFollowRedirects(false);
                            httpClient.setRequestProperty("Host", "evneren.co.jp");
                            httpClient.setRequestProperty(
                                    "Accept",
                                    "text/html,application/xhtml+xml,application/xml;"
                                            + "q=0.9,image/webp,*/*;q=0.8");
                            httpClient.setRequestProperty("Accept-Encoding",
                                    "gzip, deflate");
                            httpClient.setRequestProperty("Accept-Language",
                                    "ja,en-US;q=0.7,en;q=0.3");
                            httpClient.setRequestProperty("Cache-Control", "max-age=0");
                            httpClient.setRequestProperty("Connection", "keep-alive");
                            httpClient.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");
                            httpClient.setRequestProperty("Content-Length",
                                    String.valueOf(query.length()));
                            httpClient.setConnectTimeout(3 * 1000);
                            httpClient.setReadTimeout(3 * 1000);
                            writer = new OutputStreamWriter(httpClient
                                    .getOutputStream());
                            writer.write(query);
                            writer.close();
                            // Start
                            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // Only HTTP 200 counts as success; the response body is never
                                // read.
                                mark = true;
                            } else {
                                // ERROR
                                mark = false;
                            }
                        } catch (Exception e) {
                            mark = false;
                        } finally {
                            // The finally block disconnects on both success and failure.
                            if (httpClient != null) {
                                try {
                                    httpClient.disconnect();
                                } catch (Exception e) {
                                    // IGNORE
                                }
                            }
                        }
                    }
                    // On failure, the same id is posted once through the Apache client; its status
                    // is read but not used, and no retry follows.
                    if (!mark) {
                        // Fall back to the Apache HTTP client
                        HttpClient client = new DefaultHttpClient();
                        // POST開始
                        HttpPost post = new HttpPost(
                                serverBase + "db_fixid.php");
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(
                                1);
                        params.add(new BasicNameValuePair("u_id", String
                                .valueOf(userId)));
                        try {
                            post.setEntity(new UrlEncodedFormEntity(params));
                            HttpResponse httpResponse = client.execute(post);

                            ByteArrayOutputStream out;
                            out = new ByteArrayOutputStream();
                            httpResponse.getEntity().writeTo(out);
                            // The status value is discarded, so this call has no effect on control
                            // flow.
                            httpResponse.getStatusLine().getStatusCode();
                        } catch (Exception e) {
                            // ERROR
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Parses the split reply into the chart arrays and returns false on any missing or malformed
     * length field, which makes run try the fallback or report an error. Layout: the id; then for
     * each chart a title, an entry count N, N score/name pairs, a chase count M and M score/name
     * pairs; then one player-rank field for each chart.
     */
    public final boolean applyRankData(String[] dataParts) {
        int currentCount;
        try {
            // split never returns an empty array, so this check never fails in practice; a blank
            // reply still fails at the parseInt below.
            if (dataParts.length < 1) {
                return false;
            }
            // A positive id from the server replaces the locally made one. It is stored once and
            // marked with "lid_fix", and then a second thread is started to confirm it. Setting
            // phase before starting that thread makes run() take the RANK_PROC_FIXUSERID branch.
            this.userId = Integer.parseInt(dataParts[0]);
            if (this.userId > 0 && !AppSettings.getBooleanPref(this, "lid_fix", false)) {
                AppSettings.putIntPref(this, "lid", this.userId);
                AppSettings.putBooleanPref(this, "lid_fix", true);
                phase = RANK_PROC_FIXUSERID;
                new Thread(this).start();
            }
            // The first chart block starts at index 1, right after the id.
            currentCount = 1;
        } catch (Exception e) {
            return false;
        }
        // Each pass reads one chart block and leaves currentCount at the first index after it.
        for (int index = 0; index < RANK_CHART_NUM; index++) {
            int offset = currentCount;
            // The block needs at least a title and an entry count: for offset 1, a length of 3 or
            // more.
            if (dataParts.length < offset + 1 + 1) {
                return false;
            }
            this.titles[index] = dataParts[offset];
            int entryCount = 0;
            try {
                entryCount = Integer.parseInt(dataParts[offset + 1]);
            } catch (NumberFormatException e2) {
                return false;
            } catch (ArrayIndexOutOfBoundsException e3) {
                return false;
            }
            // cursor is the index of the first score; in the example reply it is 3, and a length
            // of 2 * 2 + 3 = 7 is required.
            int cursor = offset + 1 + 1;
            if (dataParts.length < entryCount * 2 + cursor) {
                return false;
            }
            // At most 30 pairs are stored; unused slots get score 0 and an empty name, which the
            // handler shows as hidden rows. A score that is not a number becomes 0, which also
            // hides the row.
            for (int slot = 0; slot < RANK_CHART_CNT; slot++) {
                if (entryCount > slot) {
                    try {
                        this.scores[index][slot] = Integer.parseInt(dataParts[cursor + slot * 2 + 0]);
                    } catch (NumberFormatException e4) {
                        this.scores[index][slot] = 0;
                    }
                    this.names[index][slot] = dataParts[cursor + slot * 2 + 1];
                } else {
                    this.scores[index][slot] = 0;
                    this.names[index][slot] = "";
                }
            }
            this.extraCounts[index] = 0;
            // cursor skips every reported pair, even beyond 30, plus the chase count field; in the
            // example, 3 + 4 + 1 = 8, and the chase count is read from index 7.
            cursor = cursor + entryCount * 2 + 1;
            try {
                // A non-numeric or missing chase count rejects the whole reply.
                this.extraCounts[index] = Integer.parseInt(dataParts[cursor - 1]);
            } catch (NumberFormatException e4) {
                return false;
            } catch (ArrayIndexOutOfBoundsException e5) {
                return false;
            }
            // In the example, one chase pair needs a length of 8 + 2 = 10.
            if (dataParts.length < cursor + this.extraCounts[index] * 2) {
                return false;
            }
            // At most three chase pairs are stored; any extra ones are skipped.
            for (int slot = 0; slot < CHASE_CHART_CNT; slot++) {
                if (this.extraCounts[index] > slot) {
                    try {
                        this.extraScores[index][slot] = Integer.parseInt(dataParts[cursor + slot * 2 + 0]);
                    } catch (NumberFormatException e7) {
                        this.extraScores[index][slot] = 0;
                    }
                    this.extraNames[index][slot] = dataParts[cursor + slot * 2 + 1];
                } else {
                    this.extraScores[index][slot] = 0;
                    this.extraNames[index][slot] = "";
                }
            }
            // In the example, the next field is at 8 + 1 * 2 = 10, which holds the player's rank
            // "35".
            currentCount = cursor + this.extraCounts[index] * 2;
        }
        // One rank field must follow the blocks; the example's 11 fields satisfy 10 + 1.
        if (dataParts.length < currentCount + 1) {
            return false;
        }
        for (int index = 0; index < RANK_CHART_NUM; index++) {
            try {
                this.topCounts[index] = dataParts[currentCount++];
                // The parse only validates the field; a non-numeric value is replaced by "0", so
                // the handler frames no row.
                Integer.parseInt(this.topCounts[index]);
            } catch (NumberFormatException e10) {
                this.topCounts[index] = "0";
            }
        }
        // Reaching here means every field was read; the id-confirmation thread may already be
        // running.
        return true;
    }
}
