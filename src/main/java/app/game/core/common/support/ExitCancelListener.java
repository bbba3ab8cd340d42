package app.game.core.common.support;

import android.content.DialogInterface;

import jp.co.evneren.game.gcpuzzle.GCPuzzle;

/**
 * The exit dialog's Cancel: the dialog closes and the game goes on.
 */
public class ExitCancelListener
implements DialogInterface.OnClickListener
{
  public final GCPuzzle app;

  public ExitCancelListener(GCPuzzle app) {
    this.app = app;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only the dialog closes. The app field is kept, but this click does not use it.
    dialog.dismiss();
  }

}
