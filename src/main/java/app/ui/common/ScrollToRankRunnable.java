/*
 * Runnable that smooth-scrolls a RankView's list so the row at myRank lands near the middle of the
 * visible area.
 */
package app.ui.common;

import android.widget.ScrollView;

import jp.co.evneren.game.gcpuzzle.RankView;

public class ScrollToRankRunnable
implements Runnable
{
  public final RankView rankView;

  public ScrollToRankRunnable(RankView rankView) {
    this.rankView = rankView;
  }

  @Override
  public void run() {
    int visibleRowCount = rankView.scrollView.getHeight()/rankView.cellHeight;
    visibleRowCount++;
    // The division is on ints before ceil, so a 1000-pixel view with 100-pixel cells gives 11 rows
    // and a target of 5, and rank 12 scrolls to 700.
    int target = (int)Math.ceil(visibleRowCount / 2);
    ScrollView scrollView = rankView.scrollView;
    scrollView.smoothScrollTo(0, rankView.cellHeight*(rankView.myRank-target));
  }

}
