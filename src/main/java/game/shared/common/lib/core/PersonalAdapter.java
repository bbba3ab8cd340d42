package game.shared.common.lib.core;

import app.ui.common.PersonalRankView;
import app.ui.common.SoundManager;

import jp.co.evneren.game.gcpuzzle.MainActivity;

/**
 * The menu's personal-record popup. The menu opens it with its close button only.
 */
public class PersonalAdapter
implements PersonalRankView.Callback
{
  public final MainActivity mainActivity;

  public PersonalAdapter(MainActivity mainActivity) {
    this.mainActivity = mainActivity;
  }

  // The menu's popup has no next or retry button.
  @Override
  public void onNext() {
  }

  /**
   * Empty, like onNext, because the menu's popup shows no retry button.
   */
  @Override
  public void onRetry() {
  }

  @Override
  public void onClose() {
    // close sound (se_msg_close)
    SoundManager.appContext = mainActivity;
    // Only the close sound plays here; the popup is not removed by this method.
    SoundManager.playSound(5);
  }

}
