/*
 * Robolectric tests that start the puzzle from the menu's free-play button and drive it through
 * its phases. start() waits for play, arrange() replaces the built board with a chosen one, and
 * drag() sends a touch gesture and waits for the board to settle. Games run timer threads, so
 * every game is stopped after each test. The tests cover captures, undo, clearing and the stored
 * best, time-up, pausing, the back key and a search showing that built levels can be cleared.
 */
package jp.co.evneren.game.gcpuzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.game.core.common.support.GameHandler;

public class PuzzleTest extends AppTest {

  /**
   * Every started game is kept here so its timer can be stopped after the test, whether it passed
   * or failed.
   */
  private final List<GCPuzzle> games = new ArrayList<>();

  @After
  public void stopGames() {
    for (GCPuzzle app : games) {
      // Clearing running and cancelling the timer stop each game's threads from going on into the
      // next test.
      app.running = false;
      app.timer.cancel();
    }
  }

  /** Free play from the menu; waits until play starts unless the level select is up. */
  private ActivityController<GCPuzzle> start() throws Exception {
    MainActivity menu = menu().get();
    menu.findViewById(R.id.free_play_btn).performClick();
    ActivityController<GCPuzzle> game = follow(menu);
    GCPuzzle app = game.get();
    games.add(app);
    // With a stored best, the level select opens and play does not start on its own, so there is
    // no wait.
    if (app.bestLevel == 0) until(() -> app.phase == 3);
    return game;
  }

  /** Lays out a board of its own: pairs of cell and colour (0 blue, 1 red, 2 yellow). */
  private static void arrange(GCPuzzle app, int... cellColours) {
    // The board is reset as buildLevel does. placeTile then adds tiles in order, so arrange(app,
    // 12, 0, 13, 1) puts blue tile 0 at cell 12 and red tile 1 at cell 13.
    Arrays.fill(app.cellOccupant, -1);
    for (int i = 0; i < app.cellCount; i++) app.tileViews[i].setVisibility(View.INVISIBLE);
    app.tileCount = 0;
    for (int i = 0; i < cellColours.length; i += 2) app.placeTile(cellColours[i], cellColours[i + 1]);
    settle(app);
  }

  /** Waits until the tiles stand at their cells and the game takes input again. */
  private static void settle(GCPuzzle app) {
    // A visible tile has settled when its view's left edge equals its cell's x. The game must also
    // be taking input, with no tile in the drag image.
    until(() -> {
      for (int t = 0; t < app.tileCount; t++) {
        if (app.tileViews[t].getVisibility() == View.VISIBLE
            && app.tileViews[t].getLeft() != app.cellX[app.tileCell[t]]) return false;
      }
      return app.inputEnabled && (Integer) app.dragImage.getTag() == -1;
    });
  }

  /** Drags a tile by whole cells and lets it go. */
  private static void drag(GCPuzzle app, int tile, int dx, int dy) {
    View view = app.tileViews[tile];
    // The touch starts 5 pixels inside the tile and moves by whole cells, so dx 1 with 100-pixel
    // cells ends at x 105 in the view.
    float x = 5, y = 5, toX = x + dx * app.cellSize, toY = y + dy * app.cellSize;
    // The event times 0, 10 and 20 make one ordered press, move and release.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    settle(app);
  }

  @Test
  public void levelZeroStartsAtOnceWithItsTiles() throws Exception {
    GCPuzzle app = start().get();
    settle(app);
    assertEquals(View.GONE, app.findViewById(R.id.lsel_layout).getVisibility());
    assertEquals(0, app.currentLevel);
    // Level 0 builds five tiles, and for each one the occupancy, the cell and the view position
    // must all agree.
    assertEquals(5, app.tileCount);
    for (int t = 0; t < 5; t++) {
      assertEquals(View.VISIBLE, app.tileViews[t].getVisibility());
      assertEquals(t, app.cellOccupant[app.tileCell[t]]);
      assertEquals(app.cellX[app.tileCell[t]], app.tileViews[t].getLeft());
      assertEquals(app.cellY[app.tileCell[t]], app.tileViews[t].getTop());
    }
  }

  @Test
  public void tileCapturesOnlyANeighbourOfTheNextColour() throws Exception {
    GCPuzzle app = start().get();
    // Blue tile 0 at cell 12 has yellow to its left at 11, red to its right at 13, an empty cell
    // above at 7 and a second red below at 17.
    arrange(app, 12, 0, 13, 1, 11, 2, 17, 1);
    drag(app, 0, -1, 0); // blue onto yellow
    drag(app, 0, 0, -1); // blue onto an empty cell
    // Neither yellow nor an empty cell can be taken, so the tile goes back to 12, the yellow stays
    // and no undo entry is made.
    assertEquals(12, app.tileCell[0]);
    assertEquals(View.VISIBLE, app.tileViews[2].getVisibility());
    assertTrue(app.undoCells.isEmpty());
    drag(app, 0, 1, 0); // blue onto red
    assertEquals(13, app.tileCell[0]);
    assertEquals(View.INVISIBLE, app.tileViews[1].getVisibility());
    // Blue tile 0 captured red tile 1, packed as 0 << 8 | 1.
    assertEquals(Arrays.asList(0 << 8 | 1), app.undoCells);
    assertEquals(app.cellX[13], app.tileViews[0].getLeft());
  }

  @Test
  public void undoBringsBackTheCapturedTile() throws Exception {
    GCPuzzle app = start().get();
    // Dragging up makes blue at 12 capture red at 7. Undo must bring back red at 7 and return
    // blue, by cell and by pixel top, to 12.
    arrange(app, 12, 0, 7, 1, 11, 2);
    drag(app, 0, 0, -1);
    app.findViewById(R.id.undo_btn).performClick();
    settle(app);
    assertEquals(View.VISIBLE, app.tileViews[1].getVisibility());
    assertEquals(1, app.cellOccupant[7]);
    assertEquals(12, app.tileCell[0]);
    assertEquals(app.cellY[12], app.tileViews[0].getTop());
    assertTrue(app.undoCells.isEmpty());
  }

  @Test
  public void clearingStoresTheBestAndTheNextGameOffersIt() throws Exception {
    GCPuzzle app = start().get();
    // Two tiles and one capture clear the level, so the game goes on to level 1 with five tiles
    // after storing a best of 1.
    arrange(app, 12, 0, 13, 1);
    drag(app, 0, 1, 0);
    until(() -> app.phase == 3 && app.currentLevel == 1);
    assertEquals(1, GCPuzzle.loadBestLevel(app));
    assertEquals(5, app.tileCount);

    GCPuzzle next = start().get();
    // The next game opens on the level select, whose continue button names level 2, the display
    // number of currentLevel 1.
    assertEquals(View.VISIBLE, next.findViewById(R.id.lsel_layout).getVisibility());
    Button resume = (Button) next.findViewById(R.id.start_continue);
    assertEquals(next.getString(R.string.lv_con_msg, "2"), resume.getText().toString());
    resume.performClick();
    until(() -> next.phase == 3);
    assertEquals(1, next.currentLevel);

    GCPuzzle first = start().get();
    // start_lvl1 starts at level index 0 even though a best is stored.
    first.findViewById(R.id.start_lvl1).performClick();
    until(() -> first.phase == 3);
    assertEquals(0, first.currentLevel);
  }

  @Test
  public void timeUpOpensTheRankingOrRefusesEntry() throws Exception {
    GCPuzzle app = start().get();
    // Moving the start back by the whole limit leaves no time, so the next play step shows time-up
    // and moves to phase 5.
    app.startTimeMillis -= app.timeLimit * 1000L;
    until(app::isFinishing);
    assertEquals(RankView.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    GCPuzzle cheat = start().get();
    // With cheatState 8, time-up shows a dialog instead of starting the ranking, and its positive
    // button ends the game.
    GCPuzzle.cheatState = 8;
    cheat.startTimeMillis -= cheat.timeLimit * 1000L;
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertNull(shadowOf(cheat).getNextStartedActivity());
    assertFalse(cheat.isFinishing());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(16);
    assertTrue(cheat.isFinishing());
  }

  /** The menu key, pressed and let go on the game's window, as a user presses it. */
  private static void menuKey(GCPuzzle app) {
    // Press and release both go to the window's decor view, as a real key arrives.
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      app.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_MENU));
    }
    idle(16);
  }

  @Test
  public void menuKeyPausesTheClockUntilTapped() throws Exception {
    ActivityController<GCPuzzle> game = start();
    GCPuzzle app = game.get();
    // This runs twice, so that the second pause is checked to work as the first.
    for (int opening = 0; opening < 2; opening++) {
      menuKey(app);
      assertTrue(app.levelSelOpen);
      assertEquals(View.VISIBLE, app.findViewById(R.id.msg_pause).getVisibility());
      // The time left is noted, then 20 seconds are taken off the start while paused. After the
      // tap, the shown time must match the noted value, so paused time does not count.
      int left = app.timeLimit - app.elapsedSeconds;
      app.startTimeMillis -= 20000;
      idle(100);
      app.closeOptionsMenu();
      app.findViewById(R.id.lsel_layout).performClick();
      until(() -> !app.timeLeftText.getText().toString().isEmpty());
      idle(100);
      assertEquals(String.valueOf(left), app.timeLeftText.getText().toString());
    }

    // leaving the app pauses too; the panel's Exit item ends the game
    game.pause().resume();
    assertTrue(app.levelSelOpen);
    menuKey(app);
    // The Exit item is picked from the open options panel, and it must finish the game.
    assertTrue(app.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_exit, 0));
    assertTrue(app.isFinishing());
  }

  @Test
  public void backAsksDuringPlayAndExitsAtOnceBefore() throws Exception {
    GCPuzzle app = start().get();
    // During play, back asks first: the negative button only closes the dialog, and the positive
    // one finishes the game.
    app.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(16);
    assertFalse(dialog.isShowing());
    assertFalse(app.isFinishing());
    app.onBackPressed();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(16);
    assertTrue(app.isFinishing());

    // With a stored best the game opens on the level select, where back finishes at once without a
    // dialog.
    pref("best_level", 1);
    pref(GCPuzzle.BEST_SIGN, GCPuzzle.hashLevel(1));
    GCPuzzle select = start().get();
    select.onBackPressed();
    assertTrue(select.isFinishing());
  }

  /**
   * Depth-first search over captures on a 5x5 board, where a tile captures an orthogonal neighbour
   * of colour (own + 1) % 3. seen holds each board already tried, as text, so that no board is
   * searched twice. It returns true once one tile is left.
   */
  private static boolean solvable(int[] cells, int[] colours, int left, Set<String> seen) {
    if (left == 1) return true;
    if (!seen.add(Arrays.toString(cells))) return false;
    for (int c = 0; c < 25; c++) {
      int tile = cells[c];
      if (tile < 0) continue;
      // Left and right are -1 at the row edges, so cell 5 does not wrap to cell 4; up and down may
      // fall outside 0 to 24 and are dropped by the check below.
      for (int n : new int[] {c % 5 > 0 ? c - 1 : -1, c % 5 < 4 ? c + 1 : -1, c - 5, c + 5}) {
        if (n < 0 || n > 24 || cells[n] < 0 || colours[cells[n]] != (colours[tile] + 1) % 3) continue;
        int captured = cells[n];
        cells[n] = tile;
        cells[c] = -1;
        if (solvable(cells, colours, left - 1, seen)) return true;
        // A failed branch is undone, so cells is unchanged for the next move tried.
        cells[c] = tile;
        cells[n] = captured;
      }
    }
    return false;
  }

  @Test
  public void builtLevelsCanBeClearedForEachKind() throws Exception {
    GCPuzzle app = start().get();
    for (int level = 15; level < 18; level++) { // {k, 10} for k = 0, 1, 2
      app.selectedLevel = level;
      ((GameHandler) app.messageHandler).buildLevel();
      assertEquals(10, app.tileCount);
      // The occupancy is cloned because solvable changes its array in place.
      assertTrue(solvable(app.cellOccupant.clone(), app.tileColors, 10, new HashSet<>()));
    }
  }
}
