package app.game.core.common.support;

import java.util.TimerTask;

import jp.co.evneren.game.gcpuzzle.EffectView;
import jp.co.evneren.game.gcpuzzle.GCPuzzle;

/**
 * The frame clock (timer thread): releases the main loop for one frame and steps the effect views.
 */
public class FrameTimerTask
extends TimerTask
{
  public final GCPuzzle app;

  public FrameTimerTask(GCPuzzle app) {
    this.app = app;
  }

  @Override
  public void run() {
    // This runs on the timer thread. Clearing tickPending lets the main loop take its next frame.
    app.tickPending = false;
    for (EffectView effectView : app.effectViews) {
      effectView.step();
    }
  }

}
