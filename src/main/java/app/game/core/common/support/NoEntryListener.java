package app.game.core.common.support;

import android.content.DialogInterface;

import jp.co.evneren.game.gcpuzzle.GCPuzzle;

/**
 * The "no entry" dialog's OK: the game ends.
 */
public class NoEntryListener
implements DialogInterface.OnClickListener
{
  public final GCPuzzle app;

  public NoEntryListener(GCPuzzle app) {
    this.app = app;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    app.exitGame();
  }

}
