package jp.co.evneren.game.gcpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowChoreographer;

import app.ui.common.PersonalRankView;
import app.ui.common.SoundManager;

/** Shared start-up for the tests: the app's static state is fresh, and frames run step by step. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

  /**
   * Robolectric, with the Apache HTTP client whole from httpclient: android-all keeps a few of its
   * classes (conn.ssl, scheme, params) that do not fit the rest, as the legacy library does on a device.
   */
  public static class Runner extends RobolectricTestRunner {
    public Runner(Class<?> testClass) throws InitializationError {
      super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
      return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
          .doNotAcquirePackage("org.apache.http.").build();
    }
  }

  @Before
  public void freshState() {
    // The menu's clock chains animations without end: frames then only come as time is idled.
    ShadowChoreographer.setPaused(true);
    // Static fields outlive each activity, so they are reset here; otherwise sounds, the popup or
    // cheatState would carry over from an earlier test.
    AppSettings.prefInitialized = false;
    PersonalRankView.current = null;
    SoundManager.soundPool = null;
    SoundManager.soundIds = null;
    SoundManager.soundStates = null;
    GCPuzzle.cheatState = 0;
  }

  public static void pref(String key, Object value) {
    android.content.SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    // Any value that is not an Integer or Boolean is cast to String. commit writes at once, so the
    // next activity reads it.
    if (value instanceof Integer) editor.putInt(key, (Integer) value);
    else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
    else editor.putString(key, (String) value);
    editor.commit();
  }

  /** Lets the main looper run for about ms milliseconds of its clock, frame by frame. */
  public static void idle(int ms) {
    // Only whole 16 ms frames run: idle(20) runs one frame and idle(10) runs none.
    for (int i = 0; i < ms / 16; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  /** Runs frames, with real time for the app's own threads, until the condition holds. */
  public static void until(BooleanSupplier condition) {
    // Up to 3000 rounds, each sleeping 5 ms for the app's threads and advancing 16 ms of looper
    // time, before the condition is declared failed.
    for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
    if (!condition.getAsBoolean()) throw new AssertionError("condition never held");
  }

  public static ActivityController<MainActivity> menu() {
    ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
    // Two seconds of frames lets the splash fade out before tests use the menu.
    idle(2000);
    return menu;
  }

  /** Starts the activity that the given one started last, as Android would. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> ActivityController<T> follow(Activity from) throws Exception {
    // This consumes the started intent, so a second call sees the one before it, or null.
    Intent intent = shadowOf(from).getNextStartedActivity();
    Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }
}
