/*
 * Ends the game through the app's exitGame when the dialog button it is attached to is clicked; it
 * does not dismiss the dialog itself.
 */
package app.game.core.common.support;

import android.content.DialogInterface;

import jp.co.evneren.game.gcpuzzle.GCPuzzle;

/**
 * The exit dialog's OK: the game ends.
 */
public class ExitConfirmListener
implements DialogInterface.OnClickListener
{
  public final GCPuzzle app;

  public ExitConfirmListener(GCPuzzle app) {
    this.app = app;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    app.exitGame();
  }

}
