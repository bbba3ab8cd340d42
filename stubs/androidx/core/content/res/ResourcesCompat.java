/*
 * Stand-in for androidx.core's ResourcesCompat (androidx is not served here): only the member the
 * app calls, handing on to the platform's Resources.
 */
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

  private ResourcesCompat() {
  }

  public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
    // Always the two-argument call, unlike androidx, which uses getDrawable(id) below API 21.
    return res.getDrawable(id, theme);
  }
}
