/*
 * Dialog button handler that clears the RankView's worker and finishes it, whichever button was
 * pressed.
 */
package app.ui.common;

import android.content.DialogInterface;

import jp.co.evneren.game.gcpuzzle.RankView;

public class RankDialogClickListener
implements DialogInterface.OnClickListener
{
  public final RankView rankView;

  public RankDialogClickListener(RankView rankView) {
    this.rankView = rankView;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    rankView.worker = null;
    rankView.finish();
  }

}
