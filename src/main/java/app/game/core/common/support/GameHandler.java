/*
 * Runs a tile-capture puzzle's phase machine on the main looper: each message whose what is 99
 * runs one step, chosen by app.phase. Phase 0 measures the board once it has a width. Phase 1
 * builds a level by reversing captures from one random tile. Phase 2 waits for the level banner,
 * then starts the clock. Phase 3 lays out tiles and checks for a clear or time-up. Phases 4 and 5
 * move on to the next level or end the game. Phases 2, 4 and 5 wait for app.animRunning to reach
 * zero, and all state is held on the shared GCPuzzle instance.
 */
package app.game.core.common.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import app.ui.common.SoundManager;

import jp.co.evneren.game.gcpuzzle.AppSettings;
import jp.co.evneren.game.gcpuzzle.EffectView;
import jp.co.evneren.game.gcpuzzle.GCPuzzle;
import jp.co.evneren.game.gcpuzzle.R;

/**
 * The game loop (main thread): one step of the phase machine for each message 99.
 * Phases: 0 starting, 1 level build, 2 level message, 3 playing, 4 cleared, 5 time up, 7 over.
 */
public class GameHandler
extends Handler
{
  /** Flash colour of each tile colour (blue, red, yellow) */
  public static final int[] FLASH_COLORS = {0xFF2060E0, 0xFFE02020, 0xFFF0D020};

  public final GCPuzzle app;

  public GameHandler(GCPuzzle app) {
    // Binding to the main looper runs handleMessage on the UI thread, so each step may touch views
    // directly.
    super(Looper.getMainLooper());
    this.app = app;
  }

  @Override
  public void handleMessage(Message msg) {
    // Other message codes are ignored, and once exitRequested is set no step runs, so an ending
    // game neither rebuilds a level nor opens the ranking again.
    if (msg.what != 99 || app.exitRequested) return;
    switch (app.phase) {
    case 0:
      startGame();
      break;
    case 1:
      buildLevel();
      break;
    case 2:
      // showMessage raises animRunning, so the banner stays up until that count drops back to
      // zero.
      if (app.animRunning == 0) {
        hideMessage();
        // The clock starts only here, so the time the banner is up does not count against
        // timeLimit.
        app.startTimeMillis = System.currentTimeMillis();
        app.inputEnabled = true;
        app.dragging = true;
        app.phase = 3;
      }
      break;
    case 3:
      play();
      break;
    case 4:
      if (app.animRunning == 0) nextLevel();
      break;
    case 5:
      if (app.animRunning == 0) {
        // Phase 7 has no case and falls to default, so this branch runs once however many messages
        // follow.
        app.phase = 7;
        if (GCPuzzle.cheatState == 8) {
          app.showDialog(2);
        } else {
          GCPuzzle.openRankScreen(app);
          app.exitGame();
        }
      }
      break;
    default:
      break;
    }
  }

  /** Phase 0: once the level select is gone and the board has its size, the cells are measured. */
  public final void startGame() {
    // Both checks return without changing phase, so the next message tries again once the level
    // select is GONE and objectLayout has a width.
    if (app.findViewById(R.id.lsel_layout).getVisibility() != View.GONE) return;
    if (app.objectLayout.getWidth() == 0) return;
    // Integer division: with a board width of 503 and a CELL_NUM of 5, cellSize is 100 and 3
    // pixels are left unused.
    app.cellSize = app.objectLayout.getWidth() / GCPuzzle.CELL_NUM;
    app.tileWidth = app.tileHeight = app.cellSize;
    for (int i = 0; i < app.cellCount; i++) {
      // Cells are row-major. With five cells per row, cell 7 sits in column 2 and row 1, at (2 *
      // cellSize, cellSize).
      app.cellX[i] = (i % GCPuzzle.CELL_NUM) * app.cellSize;
      app.cellY[i] = (i / GCPuzzle.CELL_NUM) * app.cellSize;
    }
    // Occupancy and the undo lists are made once here, and buildLevel clears them for each level.
    app.cellOccupant = new int[app.cellCount];
    app.undoCells = new ArrayList<Integer>();
    app.undoFromCells = new ArrayList<Integer>();
    for (EffectView effectView : app.effectViews) {
      effectView.initialized = true;
    }
    app.phase = 1;
  }

  /** Phase 1: builds the level backwards from one tile, so that it can always be cleared. */
  public final void buildLevel() {
    // -1 marks an empty cell, as the loop below also writes when a tile leaves one. All tile and
    // shadow views are hidden so that tiles from the last level do not show.
    Arrays.fill(app.cellOccupant, -1);
    app.tileCount = 0;
    for (int i = 0; i < app.cellCount; i++) {
      app.tileViews[i].setVisibility(View.INVISIBLE);
      app.shadowViews[i].setVisibility(View.INVISIBLE);
    }
    app.undoCells.clear();
    app.undoFromCells.clear();
    app.updateUndoButton(false);
    app.effectCounter = 0;

    // k indexes stepCounts, which caps how many steps one tile walks before another tile is
    // picked, and n is the number of tiles to reach.
    int k = app.levelTable[app.selectedLevel][0];
    int n = app.levelTable[app.selectedLevel][1];
    // The board depends only on app.seed, so a given seed always builds the same board; nextLevel
    // derives the seed from the level number.
    Random random = new Random(app.seed);
    app.placeTile(random.nextInt(app.cellCount), random.nextInt(3));
    int tile = 0;
    int steps = 0;
    while (app.tileCount < n) {
      int to = app.findFreeNeighbor(tile);
      // A tile with no free neighbour, or one that has taken stepCounts[k] steps, hands over to a
      // random placed tile with steps reset. The loop ends only when tileCount reaches n.
      if (to == -1 || steps >= app.stepCounts[k]) {
        tile = random.nextInt(app.tileCount);
        steps = 0;
        continue;
      }
      // The tile steps back to a free neighbour, and the tile it captures going forwards
      // takes its old cell.
      int from = app.tileCell[tile];
      app.cellOccupant[from] = -1;
      app.cellOccupant[to] = tile;
      app.tileCell[tile] = to;
      app.prevCell[tile] = to;
      app.homeX[tile] = app.cellX[to];
      app.homeY[tile] = app.cellY[to];
      // The new tile takes the colour the mover captures. A blue mover (0) leaves red (1) in its
      // old cell; played forwards, blue moves back onto that cell and captures the red.
      app.placeTile(from, (app.tileColors[tile] + 1) % 3);
      steps++;
    }
    // Time limit: 10 seconds, plus 5 seconds for each tile
    app.timeLimit = 10 + n * 5;

    // The level is shown as currentLevel + 1, so level 0 reads as 1, and phase 2 waits for this
    // banner's animation.
    showMessage(app.getString(R.string.msg_level, app.currentLevel + 1), app.scaledFadeInAnim);
    // SoundManager takes its context from this static field, so it is set before any sound plays.
    SoundManager.appContext = app;
    SoundManager.playSound(8);
    app.updateLevelLabels();
    app.phase = 2;
  }

  /** Phase 3: lays out the tiles, counts the time and ends the level. */
  public final void play() {
    // While levelSelOpen is set, this step does nothing, and the time text is not updated.
    if (app.levelSelOpen) return;
    for (int t = 0; t < app.tileCount; t++) {
      // Held tiles follow the finger and captured tiles are hidden, so only the others are snapped
      // to their home spot, with their shadows.
      if (app.tileHeld[t] || app.tileViews[t].getVisibility() != View.VISIBLE) continue;
      app.setTileData(t, app.homeX[t], app.homeY[t]);
      app.tileViews[t].layout(app.homeX[t], app.homeY[t],
          app.homeX[t] + app.tileWidth, app.homeY[t] + app.tileHeight);
      app.shadowViews[t].layout(app.homeX[t], app.homeY[t],
          app.homeX[t] + app.tileWidth, app.homeY[t] + app.tileHeight);
    }
    // The tag of dragImage holds the held tile's index, or -1. Once that tile is let go, the drag
    // image is hidden and input is enabled again.
    int held = (Integer) app.dragImage.getTag();
    if (held > -1 && !app.tileHeld[held]) {
      app.dragImage.setVisibility(View.INVISIBLE);
      app.dragImage.setTag(-1);
      app.inputEnabled = true;
    }

    if (app.moved) {
      app.moved = false;
      app.effectCounter++;
      // buildLevel resets effectCounter, so the first capture of each level plays a different
      // sound from the later ones.
      SoundManager.playSound(app.effectCounter == 1 ? 10 : 9);
      // Each undo entry packs mover << 8 | captured tile, so >> 8 gives the mover. For example, 0
      // << 8 | 1 gives tile 0.
      int mover = app.undoCells.get(app.undoCells.size() - 1) >> 8;
      for (EffectView effectView : app.effectViews) {
        effectView.set_disp_col(FLASH_COLORS[app.tileColors[mover]]);
        effectView.fadeStep = 0;
      }
    }

    // This is whole seconds since play began. With timeLimit 35 (five tiles) and 31.4 s played,
    // played is 31 and left is 4; left never drops below 0.
    int played = (int) ((System.currentTimeMillis() - app.startTimeMillis) / 1000);
    int left = Math.max(app.timeLimit - played, 0);
    app.timeLeftText.setText(String.valueOf(left));
    // The warning sound plays once per new second, and only while left is between 1 and 5.
    if (played != app.elapsedSeconds && left > 0 && left <= 5) {
      SoundManager.playSound(2);
    }
    app.elapsedSeconds = played;

    // Each capture hides one tile and adds one undo entry, so this difference is the number of
    // tiles still on the board, and one tile left is a clear. The clear is tested before time-up,
    // so a clear in the last second wins.
    if (app.tileCount - app.undoCells.size() == 1) {
      app.inputEnabled = false;
      SoundManager.playSound(11);
      showMessage(app.getString(R.string.msg_clear), app.judgeClearAnim);
      app.phase = 4;
    } else if (left == 0) {
      app.inputEnabled = false;
      SoundManager.playSound(3);
      showMessage(app.getString(R.string.msg_time_up), app.scaledFadeInAnim);
      app.phase = 5;
    }
  }

  /** Phase 4: the next level, storing a new best level with its signature. */
  public final void nextLevel() {
    hideMessage();
    app.currentLevel++;
    if (app.currentLevel > app.bestLevel) {
      app.bestLevel = app.currentLevel;
      AppSettings.putIntPref(app, "best_level", app.bestLevel);
      // The best level is stored with hashLevel's signature under BEST_SIGN; the menu test shows
      // that a best with a wrong signature reads back as 0.
      AppSettings.putStringPref(app, GCPuzzle.BEST_SIGN, GCPuzzle.hashLevel(app.bestLevel));
    }
    app.updateLevelLabels();
    // Levels past the end of the table reuse its last row, while currentLevel keeps counting, so
    // later boards differ only through the seed.
    app.selectedLevel = Math.min(app.currentLevel, app.levelTable.length - 1);
    // With currentLevel 3 the seed is 123454318, so each level number always builds the same
    // board.
    app.seed = 123454321 - app.currentLevel;
    app.phase = 1;
  }

  public final void showMessage(String text, Animation anim) {
    app.msgBigText.setText(text);
    app.msgBigLayout.setVisibility(View.VISIBLE);
    // Each banner adds one to animRunning, which phases 2, 4 and 5 wait to see back at zero.
    app.animRunning++;
    app.msgBigText.startAnimation(anim);
  }

  public final void hideMessage() {
    app.msgBigText.clearAnimation();
    app.msgBigLayout.setVisibility(View.GONE);
  }

}
