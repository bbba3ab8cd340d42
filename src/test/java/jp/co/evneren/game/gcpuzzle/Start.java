package jp.co.evneren.game.gcpuzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start in its host: the launcher intent opens the menu, which runs a few seconds;
 * -Dclick=ID presses that button and follows the screen it opens; -Drank_server=URL points the
 * ranking at a server (by default the stand-in on https://localhost:8443/). The screen is written to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

  @Test
  public void start() throws Exception {
    pref("rank_server", System.getProperty("rank_server", "https://localhost:8443/"));
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("jp.co.evneren.game.gcpuzzle");
    Activity screen = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    idle(3000);
    String click = System.getProperty("click");
    if (click != null) {
      // getIdentifier gives 0 for an unknown ID, which matches no view, so performClick then
      // throws a NullPointerException.
      screen.findViewById(screen.getResources().getIdentifier(click, "id", screen.getPackageName())).performClick();
      // Only a click that started an activity changes which screen is written out.
      if (shadowOf(screen).peekNextStartedActivity() != null) screen = follow(screen).get();
      // The real sleeps give work on other threads about 2 s (100 × 20 ms) to finish.
      for (int i = 0; i < 100; i++) {
        Thread.sleep(20);
        idle(32);
      }
    }
    View root = screen.getWindow().getDecorView();
    // createBitmap throws when the decor view has no size yet, so the screen must be laid out by
    // now.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // FileOutputStream creates no folders, so target must already exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen of " + screen.getClass().getSimpleName() + " in target/screen.png");
  }
}
