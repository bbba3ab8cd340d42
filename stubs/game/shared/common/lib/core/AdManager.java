/*
 * Stand-in for the ad banner: follows the activity's lifecycle and shows no ad.
 */
package game.shared.common.lib.core;

import android.app.Activity;

public class AdManager {

  public final Activity activity;

  public AdManager(Activity activity) {
    this.activity = activity;
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }
}
