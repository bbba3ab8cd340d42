/*
 * Stand-in for an outside SDK's entry class that the menu calls when leaving the app. a() answers
 * a d_2 whose check passes; b() shows nothing.
 */
package c.b.b.a.f;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import c.b.b.a.g.e.d_2;

public class a_2 {

  public static Object a(Activity activity) {
    return new d_2();
  }

  public static void b(Activity activity, Intent intent, int requestCode, Bundle options) {
  }
}
