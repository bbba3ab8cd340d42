/*
 * Robolectric tests of the ranking screen against a local RankServer over HTTPS. Each test starts
 * the server on a free port and points the rank_server preference at it. The server's standard
 * output is captured, and the tests read it as a request log. seed() posts other players as the
 * game does, me() stores the local player, and open() taps Ranking and waits for the reply. The
 * tests check ranks and styling, the separator, server ids, the saved name, signature checks, a
 * down server and reply parsing.
 */
package jp.co.evneren.game.gcpuzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import rankserver.RankServer;

public class RankTest extends AppTest {

  private HttpsServer server;
  private String base;
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  /**
   * The real System.out is kept so that stopServer can restore it.
   */
  private final PrintStream out = System.out;

  @Before
  public void startServer() throws Exception {
    // Autoflush puts each printed line into log at once, since the tests read it while the server
    // is still running.
    System.setOut(new PrintStream(log, true));
    // Port 0 lets the system choose a free port, which is then read back from the server's
    // address.
    server = RankServer.start(0, "target/rank-server.p12");
    base = "https://localhost:" + server.getAddress().getPort() + "/";
    pref("rank_server", base);
  }

  @After
  public void stopServer() {
    server.stop(0);
    System.setOut(out);
  }

  /** Records another player at the server, as the game sends it. */
  private void seed(String name, int best) throws Exception {
    // The request is posted in the game's format, with chck set to hashLevel of best so that the
    // entry counts.
    HttpsURLConnection c = (HttpsURLConnection) new URL(base + "db_view.php").openConnection();
    c.setDoOutput(true);
    c.getOutputStream().write(("uname=" + name + "&best=" + best + "&chck=" + GCPuzzle.hashLevel(best)
        + "&u_id=0&rcnt=30&entry=1").getBytes());
    assertEquals(200, c.getResponseCode());
  }

  private static void me(int best, String sign) {
    pref("pref_init", true);
    pref("username", "Me");
    pref("best_level", best);
    pref(GCPuzzle.BEST_SIGN, sign);
  }

  /** The Ranking button of the menu, until the reply is shown. */
  private static RankView open() throws Exception {
    return open(menu().get());
  }

  private static RankView open(MainActivity menu) throws Exception {
    menu.findViewById(R.id.ranking_button).performClick();
    RankView view = AppTest.<RankView>follow(menu).get();
    // The reply has been handled once the progress dialog is no longer showing.
    until(() -> !view.progress.isShowing());
    return view;
  }

  private static String text(View view) {
    return ((android.widget.TextView) view).getText().toString();
  }

  private static int resId(Drawable drawable) {
    // getCreatedFromResId tells which drawable resource a background was made from.
    return shadowOf(drawable).getCreatedFromResId();
  }

  @Test
  public void chartRanksPlayersAndMarksOwnRow() throws Exception {
    seed("Top", 100);
    seed("Two", 90);
    seed("Tie", 90);
    for (int best = 80; best > 40; best -= 2) seed("P" + best, best);
    seed("Mia", 71);
    me(71, GCPuzzle.hashLevel(71));
    RankView view = open();
    // Equal levels share a rank and the next rank skips, so 100, 90, 90, 80 are ranked 1, 2, 2, 4.
    String[] ranks = {"1", "2", "2", "4", "5"};
    String[] levels = {"100", "90", "90", "80", "78"};
    for (int row = 0; row < 5; row++) {
      assertEquals(ranks[row], text(view.rankViews[row]));
      assertEquals(levels[row], text(view.levelViews[row]));
    }
    // Rank 1 gets rank_cell_1, and the third row's bar uses rank_bar_2, while the fourth row, rank
    // 4, shows no bar and rank_cell_10.
    assertEquals(R.drawable.rank_cell_1, resId(view.cellLayouts[0].getBackground()));
    assertEquals(R.drawable.rank_bar_2, resId(view.barViews[2].getBackground()));
    assertEquals(View.VISIBLE, view.barViews[2].getVisibility());
    assertEquals(View.GONE, view.barViews[3].getVisibility());
    assertEquals(R.drawable.rank_cell_10, resId(view.cellLayouts[3].getBackground()));
    int[] colours = {R.color.text_white, R.color.text_rank_mid, R.color.text_rank_low};
    int[] rows = {9, 10, 20}; // ranks 9 (Mia), 11 and 21
    for (int i = 0; i < 3; i++) {
      assertEquals(view.getColor(colours[i]), view.rankViews[rows[i]].getCurrentTextColor());
    }
    assertEquals(view.getColor(R.color.text_yellow), view.levelViews[9].getCurrentTextColor());
    assertEquals("71", text(view.levelViews[8]));
    // The player, at level 71, is placed at row 8 just before Mia at the same level, and rankFrame
    // moves into that row.
    assertEquals("Me", text(view.nameViews[8]));
    assertSame(view.cellLayouts[8], view.rankFrame.getParent());
    // There are 25 players in all: Top, Two, Tie, twenty P players, Mia and the player.
    assertEquals("25", text(view.totalRankView));
    until(() -> { // as a draw pass would, the scroller moves the view
      // computeScroll is called by hand, because the test runs no draw pass.
      view.scrollView.computeScroll();
      return view.scrollView.getScrollY() == view.cellHeight * (9 - 5);
    });
  }

  @Test
  public void belowTopRowsShowsSeparatorAndChaseRows() throws Exception {
    // The players at 100 down to 65 take ranks 1 to 36, so the player at 10 ranks 37, below the
    // top rows.
    for (int best = 100; best > 64; best--) seed("P" + best, best);
    me(10, GCPuzzle.hashLevel(10));
    RankView view = open();
    // Row 30 becomes a ":" separator, and rows 31 to 33 show ranks 35 to 37: the two players just
    // above, then the player.
    assertEquals(View.VISIBLE, view.cellLayouts[30].getVisibility());
    assertEquals(":", text(view.rankViews[30]));
    String[] ranks = {"35", "36", "37"};
    String[] levels = {"66", "65", "10"};
    for (int i = 0; i < 3; i++) {
      assertEquals(View.VISIBLE, view.cellLayouts[31 + i].getVisibility());
      assertEquals(ranks[i], text(view.rankViews[31 + i]));
      assertEquals(levels[i], text(view.levelViews[31 + i]));
    }
    assertSame(view.cellLayouts[33], view.rankFrame.getParent());
  }

  @Test
  public void firstContactTakesServerIdAndConfirmsIt() throws Exception {
    seed("One", 5);
    // With no stored id, the first request sends a made-up name and takes id 2 from the server,
    // which is then confirmed through db_fixid.php. A later request sends u_id=2 with entry=0.
    RankView view = open();
    String name = PreferenceManager.getDefaultSharedPreferences(view).getString("username", "");
    assertTrue(name, name.matches("[A-Za-z]+"));
    assertTrue(log.toString(), log.toString().contains("uname=" + name));
    assertEquals(2, AppSettings.getIntPref(view, "lid", 0));
    assertTrue(AppSettings.getBooleanPref(view, "lid_fix", false));
    until(() -> log.toString().contains("db_fixid.php {u_id=2}"));

    log.reset();
    open();
    assertTrue(log.toString(), log.toString().contains("entry=0"));
    assertTrue(log.toString(), log.toString().contains("u_id=2"));
  }

  @Test
  public void nameSavedInSettingsIsSentAndKept() throws Exception {
    MainActivity menu = menu().get();
    menu.findViewById(R.id.settings_btn).performClick();
    AppSettings settings = AppTest.<AppSettings>follow(menu).get();
    // The change listener is called directly, as the settings screen would call it, and back then
    // closes settings.
    settings.changeListener.onPreferenceChange(settings.usernamePref, "Bob");
    settings.onBackPressed();
    RankView view = open(menu);
    assertTrue(log.toString(), log.toString().contains("uname=Bob"));
    assertEquals("Bob", PreferenceManager.getDefaultSharedPreferences(view).getString("username", ""));
  }

  @Test
  public void wrongCheckValueIsNotRanked() throws Exception {
    seed("One", 5);
    // A signature for 49 does not match a best of 50, so the player is left unranked: myRank is 0,
    // no row is marked, and only the seeded player counts.
    me(50, GCPuzzle.hashLevel(49));
    RankView view = open();
    assertEquals(0, view.myRank);
    assertNull(view.rankFrame.getParent());
    assertEquals("1", text(view.totalRankView));
  }

  @Test
  public void serverDownShowsErrorAndOkCloses() throws Exception {
    // With the server stopped, the request fails, and OK on the error dialog finishes the ranking
    // screen.
    server.stop(0);
    RankView view = open();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(16);
    assertTrue(view.isFinishing());
  }

  @Test
  public void repliesAreCheckedWhenParsed() throws Exception {
    pref("lid_fix", true);
    RankView view = open();
    // In this reply a count of 2 gives two pairs, (900, A) and (800, B). A count of 1 then gives
    // one pair, 700 with C, and 45 goes into topCounts.
    assertTrue(view.applyRankData("12,Total,2,900,A,800,B,1,700,C,45".split(",")));
    assertEquals("Total", view.titles[0]);
    assertEquals(800, view.scores[0][1]);
    assertEquals("B", view.names[0][1]);
    assertEquals(700, view.extraScores[0][0]);
    assertEquals("45", view.topCounts[0]);
    // Each of these is rejected: a reply cut short after the title, a count that is not a number,
    // a second pair cut short, and a reply with nothing after its two zero counts.
    assertFalse(view.applyRankData("12,Total".split(",")));
    assertFalse(view.applyRankData("12,Total,x".split(",")));
    assertFalse(view.applyRankData("12,Total,2,900,A".split(",")));
    assertFalse(view.applyRankData("12,Total,0,0".split(",")));
    assertTrue(view.applyRankData("12,Total,0,0,zz".split(",")));
    assertEquals("0", view.topCounts[0]);
  }
}
