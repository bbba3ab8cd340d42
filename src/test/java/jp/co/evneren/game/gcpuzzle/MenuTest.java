/*
 * Robolectric tests of the menu activity. Each builds the menu with menu(), which also idles two
 * seconds of frames, and sets any preferences beforehand. The tests click buttons or options items
 * and check the activity each one starts, including the large-screen variants. They also check the
 * personal-record popup with its signature check, the market intent when no app handles it,
 * finishing through Exit or back, and the sounds setting.
 */
package jp.co.evneren.game.gcpuzzle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import app.ui.common.PersonalRankView;
import app.ui.common.SoundManager;

public class MenuTest extends AppTest {

  @Test
  public void startFadesSplashAndTicksTurnAndScroll() {
    MainActivity menu = menu().get();
    assertEquals(View.GONE, menu.splashLayout.getVisibility());
    int angle = menu.angleLeft;
    int scrollY = menu.findViewById(R.id.scrl_bg).getScrollY();
    idle(200);
    assertNotEquals(angle, menu.angleLeft);
    assertNotEquals(scrollY, menu.findViewById(R.id.scrl_bg).getScrollY());
  }

  /**
   * A positive id clicks that view, and a negative id clicks the options item with that id; for
   * example, -R.id.menu_settings clicks the settings item.
   */
  private static String started(MainActivity menu, int id) {
    if (id > 0) menu.findViewById(id).performClick();
    else shadowOf(menu).clickMenuItem(-id);
    // getNextStartedActivity takes the intent off the queue, so each call sees only what the
    // latest click started.
    return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void buttonsOpenTheirScreens() {
    MainActivity menu = menu().get();
    assertEquals(GCPuzzle.class.getName(), started(menu, R.id.free_play_btn));
    assertEquals(RankView.class.getName(), started(menu, R.id.ranking_button));
    assertEquals(AppSettings.class.getName(), started(menu, R.id.settings_btn));
    assertEquals(AppSettings.class.getName(), started(menu, -R.id.menu_settings));
  }

  @Test
  @Config(qualifiers = "xlarge")
  public void largeScreenOpensLargeScreens() {
    MainActivity menu = menu().get();
    assertEquals(GCPuzzle_l.class.getName(), started(menu, R.id.free_play_btn));
    assertEquals(RankView_l.class.getName(), started(menu, R.id.ranking_button));
    assertEquals(AppSettings_l.class.getName(), started(menu, R.id.settings_btn));
    assertEquals(AppSettings_l.class.getName(), started(menu, -R.id.menu_settings));
  }

  /**
   * The shadow SoundPool reports a sound as loaded only when told to, so each positive resource id
   * is marked loaded before wasResourcePlayed can see plays.
   */
  private static ShadowSoundPool loadedSounds() {
    ShadowSoundPool pool = shadowOf(SoundManager.soundPool);
    for (int resId : SoundManager.soundResIds) {
      if (resId > 0) pool.notifyResourceLoaded(resId, true);
    }
    return pool;
  }

  @Test
  public void personalRecordShowsCheckedBestAndCloses() {
    // The best level counts only with a matching signature, so both are stored before the menu is
    // built.
    pref("best_level", 3);
    pref(GCPuzzle.BEST_SIGN, GCPuzzle.hashLevel(3));
    MainActivity menu = menu().get();
    ShadowSoundPool pool = loadedSounds();
    menu.findViewById(R.id.personal_btn).performClick();
    PersonalRankView popup = PersonalRankView.current;
    assertSame(menu.findViewById(R.id.main_frame), popup.getParent());
    assertEquals("3", ((TextView) popup.findViewById(R.id.h_level)).getText().toString());
    // The menu's popup hides its second button.
    assertEquals(View.GONE, popup.findViewById(R.id._btn2_0).getVisibility());
    popup.findViewById(R.id._btn1_0).performClick();
    assertNull(popup.getParent());
    assertTrue(pool.wasResourcePlayed(R.raw.se_msg_close));
    popup.findViewById(R.id._btn1_0).performClick(); // a second tap after dismissal
    assertNull(popup.getParent());

    // a wrong signature shows 0; the back key closes the popup and stays in the app
    pref(GCPuzzle.BEST_SIGN, GCPuzzle.hashLevel(4));
    menu.findViewById(R.id.personal_btn).performClick();
    popup = PersonalRankView.current;
    assertEquals("0", ((TextView) popup.findViewById(R.id.h_level)).getText().toString());
    menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertNull(popup.getParent());
    // With the popup open, the back key closes the popup instead of finishing the menu.
    assertFalse(menu.isFinishing());
  }

  @Test
  public void ourAppsOpensMarketAndGoesOnWithoutOne() {
    MainActivity menu = menu().get();
    shadowOf(menu).clickMenuItem(R.id.menu_our_apps);
    Intent intent = shadowOf(menu).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse(menu.getString(R.string.market_uri)), intent.getData());
    // checkActivities(true) makes startActivity fail when nothing resolves the intent, as on a
    // device without a market app, and the menu must keep running after the second click.
    shadowOf(menu.getApplication()).checkActivities(true);
    shadowOf(menu).clickMenuItem(R.id.menu_our_apps);
    assertFalse(menu.isFinishing());
  }

  @Test
  public void exitItemAndBackKeyFinish() {
    MainActivity menu = menu().get();
    shadowOf(menu).clickMenuItem(R.id.menu_exit);
    assertTrue(menu.isFinishing());
    // A new menu is built, because the first one is already finishing.
    menu = menu().get();
    menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(menu.isFinishing());
  }

  @Test
  public void soundsSettingSilencesButtons() {
    // The sounds preference is set before the menu is built, and a new menu is built after each
    // change.
    pref("sounds", false);
    MainActivity menu = menu().get();
    ShadowSoundPool pool = loadedSounds();
    menu.findViewById(R.id.ranking_button).performClick();
    assertFalse(pool.wasResourcePlayed(R.raw.se_button));
    pref("sounds", true);
    menu = menu().get();
    pool = loadedSounds();
    menu.findViewById(R.id.ranking_button).performClick();
    assertTrue(pool.wasResourcePlayed(R.raw.se_button));
  }
}
