package jp.co.evneren.game.gcpuzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import c.b.b.a.f.a_2;
import c.b.b.a.g.e.d_2;

import app.ui.common.PersonalRankView;
import app.ui.common.SoundManager;

import game.shared.common.lib.core.AdManager;
import game.shared.common.lib.core.PersonalAdapter;

public class MainActivity
    extends Activity implements
        Animation.AnimationListener
    {
  public static final int initialSlot = 0;

  // sound manager
  public SoundManager soundManager;

  /**
   * Created in onCreate; every later lifecycle method null-checks it before use.
   */
  public AdManager adManager;

  // Animation variables
  public int objectOffsetX, objectOffsetY;
  /**
   * Zero means the obj_2 reference view has not been measured yet, and positionRotatingViews
   * measures it lazily.
   */
  public int objectSize = 0;
  /**
   * Current rotation angles in degrees, kept in 0..359 and set to 180 degrees apart when the view
   * is first measured.
   */
  public int angleLeft = 0, angleRight = 0;
  /**
   * Both are loaded from the same timing resource and exist only so that each end fires
   * onAnimationEnd; fade-in and fade-out take turns.
   */
  public Animation copyTextFadeIn, copyTextFadeOut;

  // スプラッシュ画面
  public LinearLayout splashLayout;

  /**
   * Hides the splash once its fade-out ends, as started by the first onResume after creation.
   */
  public Animation.AnimationListener splashFadeListener =
      new Animation.AnimationListener() {
          /*
           * (非 Javadoc)
           * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
           */
          @Override
          public void onAnimationEnd(Animation animation) {
              // Clearing the animation and clickability before GONE matches what onResume does
              // when the splash is skipped.
              splashLayout.clearAnimation();
              splashLayout.setClickable(false);
              splashLayout.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
    };

  /*
   * (非 Javadoc)
   * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
      // Only the back key is handled; every other key, and every key release, goes to the default
      // dispatch.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
          final int keyCode = event.getKeyCode();
          switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
              // ポップアップが開いている場合はまずそれを閉じる。
              LinearLayout ldlg = PersonalRankView.current;
              boolean hasPopdlg = false;
              if (ldlg != null) {
                  // A panel that is no longer on screen is a stale reference, so it is dropped and
                  // the back key goes on to the exit path.
                  if (!ldlg.isShown()) {
                      PersonalRankView.current = null;
                  } else {
                      // The panel is detached only while PersonalRankView.showing is true, but a
                      // visible panel consumes the back key either way.
                      if (PersonalRankView.showing) {
                          if (ldlg.getParent() != null) {
                              ((ViewGroup)ldlg.getParent()).removeView(ldlg);
                          }
                          PersonalRankView.current = null;
                      }
                      hasPopdlg = true;
                  }
              }
              if (hasPopdlg) {
                  return true;
              }
              // ゲーム終了（メニューを戻る）
              d_2 rewardInfo = (d_2) a_2.a(this);
              // The activity hands off to startMainIntent and finishes only when d_2.a() returns
              // true.
              if (rewardInfo.a()) {
                  startMainIntent();
                  finish();
              }
              // The key is consumed even when nothing is done, so back never reaches the default
              // handler here.
              return true;
          default:
              break;
          }

      } else if (event.getAction() == KeyEvent.ACTION_UP) {
          int actionKeyCode = event.getKeyCode();
          switch (actionKeyCode) {
          case KeyEvent.KEYCODE_BACK:
              break;
          default:
              break;
          }
      }
      return super.dispatchKeyEvent(event);
  }

  public int animationPhase = -1;

  // scrolling variables
  public float scrollOffset = 0;

  /**
   * Position self rotating buttons.
   */
  public final void positionRotatingViews() {
      // On the first successful call it measures obj_2 relative to its parent and caches the size
      // and offset; later calls only advance the angles.
      if (objectSize == 0) {
          Rect frmRect = new Rect();
          Point frmOrg = new Point();

          // Get if offset of locat coordinate
          final ImageView baseView = (ImageView)findViewById(R.id.obj_2);
          final View frmView = (View)baseView.getParent();
          // The parent's global origin is read first, so that obj_2's global rect minus that
          // origin gives obj_2's offset inside the parent.
          frmView.getGlobalVisibleRect(frmRect, frmOrg);
          baseView.getGlobalVisibleRect(frmRect);
          // current displaying image size
          objectSize = baseView.getWidth();
          // Offset of ths left edge
          objectOffsetX = frmRect.left - frmOrg.x;
          objectOffsetY = frmRect.top - frmOrg.y;

          // Starting half a turn apart keeps the two objects on opposite sides of the circle.
          angleLeft = 0;
          angleRight = 180;
      }

      // Given object size (0 -- not ready)
      final int sz = objectSize;
      // If obj_2 had no width yet, for example before layout, nothing moves, and objectSize stays
      // 0 so the next call measures again.
      if (sz == 0) {
          return;
      }

      //
      // Rotating object
      angleLeft = (angleLeft + 6) % 360;
      // Each call advances both angles by 6 degrees, so 60 calls, one per animation end, make a
      // full turn.
      angleRight = (angleRight + 6) % 360;

      // Left X coordinate of the left/right object.
      final int leftAxisX = (int)(sz * Math.cos(Math.toRadians(180-angleLeft)))
                                  + objectOffsetX;
      // The horizontal axis swings by sz around the offset: with sz=100 and offsetX=0, an angle of
      // 90 gives cos 90 = 0 and x 0, 180 gives 100, and 0 gives -100.
      final int rightAxisX = (int)(sz * Math.cos(Math.toRadians(180-angleRight)))
                                   + objectOffsetX;

      // x/y coefficient of the edge point of this object.
      final double leftYCoeff = Math.sin(Math.toRadians(angleLeft));
      // The sine acts as depth: with sz=100 at 90 degrees the view grows by 12.5 px on every side,
      // and at 270 it shrinks by 12.5 px, which makes it look farther away.
      final double leftXCoeff = sz/8.0f * leftYCoeff;
      final double rightYCoeff = Math.sin(Math.toRadians(angleRight));
      final double rightXCoeff = sz/8.0f * rightYCoeff;

      // Location of 1st left button
      View v1 = findViewById(R.id.obj_1);
      // The front and reverse views of each object get identical bounds; only their visibility
      // differs.
      v1.layout(
            (int)(leftAxisX - leftXCoeff),
            (int)(objectOffsetY - leftXCoeff),
            (int)(leftAxisX + sz + leftXCoeff),
            objectOffsetY + (int)(sz + leftXCoeff));

      // Location of 1st left button (reverse side)
      View v1z = findViewById(R.id.obj_1z);
      v1z.layout(
            (int)(leftAxisX - leftXCoeff),
            (int)(objectOffsetY - leftXCoeff),
            (int)(leftAxisX + sz + leftXCoeff),
            objectOffsetY + (int)(sz + leftXCoeff));

      // Location of 1st right button
      View v3 = findViewById(R.id.obj_3);
      v3.layout(
            (int)(rightAxisX - rightXCoeff),
            (int)(objectOffsetY - rightXCoeff),
            (int)(rightAxisX + sz + rightXCoeff),
            objectOffsetY + (int)(sz + rightXCoeff));

      // Location of 1st right button (reverse side)
      View v3z = findViewById(R.id.obj_3z);
      v3z.layout(
            (int)(rightAxisX - rightXCoeff),
            (int)(objectOffsetY - rightXCoeff),
            (int)(rightAxisX + sz + rightXCoeff),
            objectOffsetY + (int)(sz + rightXCoeff));

      // Display normal buttons -- check if reverse is displaying
      findViewById(R.id.obj_1).setVisibility(
          (leftYCoeff < 0) ? View.INVISIBLE : View.VISIBLE);
      // A negative sine means the far half of the turn, so the reverse view replaces the front one
      // and exactly one view of each pair is visible.
      findViewById(R.id.obj_1z).setVisibility(
          (leftYCoeff < 0) ? View.VISIBLE : View.INVISIBLE);
      findViewById(R.id.obj_3).setVisibility(
          (rightYCoeff < 0) ? View.INVISIBLE : View.VISIBLE);
      findViewById(R.id.obj_3z).setVisibility(
          (rightYCoeff < 0) ? View.VISIBLE : View.INVISIBLE);
  }

  public static boolean isXlargeScreen(Context context) {
      // The result depends on which screen_size string resource value is chosen for the current
      // device configuration.
      String screenSize = context.getResources().getString(R.string.screen_size);
      return screenSize.equals("xlarge");
  }

  /*
   * (非 Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Force landscape on xlarge screens
      if (isXlargeScreen(this)) {
          // Requested before setContentView so the layout is inflated for landscape.
          this.setRequestedOrientation(
                  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
      setContentView(R.layout.main);

      // read preference
      PreferenceManager.setDefaultValues(this, R.xml.settings, true);
      // Default values from R.xml.settings are applied before the "pref_init" flag is read into
      // AppSettings.
      AppSettings.prefInitialized = AppSettings.getBooleanPref(this, "pref_init", false);

      // 音量キーで音楽ストリームを調整
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // 入力メッセージ削除
      if (AppSettings.getBooleanPref(this,
                        "name_edit", false)) {
          final TextView dummyEditText =
              (TextView)findViewById(R.id.name_setting);
          // Only when the "name_edit" preference is true is the name field's text replaced with a
          // single space.
          dummyEditText.setText(" ");
      }

      // Image display
      splashLayout = (LinearLayout)findViewById(R.id.splash_layout);

      // play button
      findViewById(R.id.free_play_btn).setOnClickListener(freePlayClickListener);
      findViewById(R.id.ranking_button).setOnClickListener(rankingClickListener);
      findViewById(R.id.personal_btn).setOnClickListener(personalClickListener);
      findViewById(R.id.settings_btn).setOnClickListener(settingsClickListener);
      // Position of buttons
      positionRotatingViews();

      // Dummy animations timing the copyright message and the rotation
      copyTextFadeIn = AnimationUtils.loadAnimation(this, R.anim.dummy_anim_count);
      copyTextFadeOut = AnimationUtils.loadAnimation(this, R.anim.dummy_anim_count);
      // The activity listens to both animations, so their ends drive onAnimationEnd;
      // positionRotatingViews above usually gets no width this early and only measures later.
      copyTextFadeIn.setAnimationListener(this);
      copyTextFadeOut.setAnimationListener(this);

      // Created last, after the content view exists.
      adManager = new AdManager(this);
  }

  @Override
  public void onDestroy() {
      super.onDestroy();

    //
    // Release sound module
    try {
        // Releases the shared static pool so that a later instance can build a new one; null
        // pointer failures during teardown are ignored.
        if (SoundManager.soundPool != null) {
            int ix = 0;
            while (ix < SoundManager.soundIds.length) {
                // Entries with bit 0x8000 set are not unloaded, but every entry is still reset to
                // -1.
                if ((SoundManager.soundIds[ix] & 0x8000) == 0) {
                    try {
                        SoundManager.soundPool.unload(SoundManager.soundIds[ix]);
                    } catch(NullPointerException ex) {
                    }
                }
                SoundManager.soundIds[ix] = -1;
                ix++;
            }
            SoundManager.soundPool.release();
            SoundManager.soundPool = null;
        }
    } catch (NullPointerException ex) {
    }

    // Clearing this makes the next onResume of a new instance treat itself as a first start and
    // replay the splash.
    soundManager = null;

    if (adManager != null) {
        adManager.destroy();
    }
  }

  /*
   * (非 Javadoc)
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_top, menu);
      return true;
  }

  /*
   * (非 Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  @SuppressLint("NonConstantResourceId")
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menu_settings:
          // Same screen-size choice as settingsClickListener.
          startActivity(isXlargeScreen(this) ?
                        new Intent(this, AppSettings_l.class) :
                        new Intent(this, AppSettings.class));
          return true;
      case R.id.menu_our_apps:
          Uri uri = Uri.parse(getResources().getString(R.string.market_uri));
          Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
          // If no app can open the market URI, the item does nothing but is still reported as
          // handled.
          try {
              startActivity(intent);
          } catch (ActivityNotFoundException ex) {
          }
          return true;
      case android.R.id.home:
      case R.id.menu_exit:
          // ゲーム終了（メニューを戻る）
          d_2 rewardInfo = (d_2) a_2.a(this);
          // Unlike the back key, these items always finish the activity, whether or not d_2.a() is
          // true.
          if (rewardInfo.a()) {
              startMainIntent();
          }
          finish();
          return true;
      }
      // Returning false lets other handlers process unknown items.
      return false;
  }

  // Hands this package's MAIN intent to a_2.
  public final void startMainIntent() {
      // Builds a MAIN intent limited to this package and passes it with 0 and null to a_2.b; any
      // exception is swallowed.
      try {
          a_2.b(this,
            new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .setPackage(getPackageName())
            , 0, null);
      } catch (Exception ex) {
      }
  }

  /*
   * (非 Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause() {
      if (adManager != null) {
          adManager.pause();
      }
      super.onPause();

      // Dismiss List selection dialog
      LinearLayout ldlg = PersonalRankView.current;
      // On pause the panel is detached whatever the showing flag says, so no panel outlives the
      // screen.
      if (ldlg != null) {
          if (ldlg.getParent() != null) {
              ((ViewGroup)ldlg.getParent()).removeView(ldlg);
          }
          PersonalRankView.current = null;
      }
  }

  /*
   * (非 Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume() {
      super.onResume();

      // A null soundManager marks the first resume after creation, the only case that plays the
      // splash fade.
      if (soundManager == null) {
          soundManager = new SoundManager(this);
          splashLayout.setVisibility(View.VISIBLE);
          final Animation fadeOut =
              AnimationUtils.loadAnimation(this, R.anim.splash_fade_out);
          fadeOut.setAnimationListener(splashFadeListener);
          splashLayout.startAnimation(fadeOut);
      } else {
          // On later resumes any leftover splash is hidden at once instead of animating again.
          if (splashLayout.getVisibility() != View.GONE) {
              splashLayout.clearAnimation();
              splashLayout.setClickable(false);
              splashLayout.setVisibility(View.GONE);
          }
      }

      // Start Animation -- copyright message
      animationPhase = 0;
      // Resetting the phase to 0 restarts the animation loop, including after free play stopped it
      // with -1.
      findViewById(R.id.cpy_text).startAnimation(copyTextFadeIn);

      if (adManager != null) {
          adManager.resume();
      }

      // Runs on every resume, after the ads resume.
      SoundManager.init(this);
  }

  /*
   * (非 Javadoc)
   * @see android.app.Activity#onStart()
   */
  @Override
  public void onStart() {
      super.onStart();
  }

  /*
   * (非 Javadoc)
   * @see android.app.Activity#onStop()
   */
  @Override
  public void onStop() {
      super.onStop();
    }

  /*
   * (非 Javadoc)
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
      // Work-around for a platform bug.
      outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
      super.onSaveInstanceState(outState);
  }

  /*
   * (非 Javadoc)
   * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
   */
  @Override
  public void onAnimationEnd(Animation animation) {
      // A negative phase ends the loop, because no new animation is started.
      if (animationPhase >= 0) {
          // button animation
          positionRotatingViews();

          // Background scrolling
          float scrollLine =
              findViewById(R.id.base_block).getHeight();
          final int scrollCount = 60;
          // Moves up by one sixtieth of base_block's height per step: with a height of 600, offset
          // 0 becomes -10 and then wraps to 590.
          scrollOffset = scrollOffset - scrollLine/scrollCount;
          // Wrapping by one full block height keeps the scroll position within 0 and the height,
          // so the background loops without a jump.
          if (scrollOffset < 0) {
              scrollOffset += scrollLine;
          }
          final ScrollView baseFrm = (ScrollView)findViewById(R.id.scrl_bg);
          baseFrm.scrollTo(0, (int)scrollOffset);

          // Display copy right message appropriately.
          animationPhase += 1;
          // Adding 1 and masking with 1 makes the phase alternate 0, 1, 0, choosing fade-in or
          // fade-out next.
          animationPhase &= 1;
          if (animationPhase == 0) {
              findViewById(R.id.cpy_text).startAnimation(copyTextFadeIn);
          } else {
              findViewById(R.id.cpy_text).startAnimation(copyTextFadeOut);
          }
      } else {
          // startup wait
      }
  }

  /*
   * (非 Javadoc)
   * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
   */
  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  /*
   * (非 Javadoc)
   * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
   */
  @Override
  public void onAnimationStart(Animation animation) {
    }

  /**
   * Settings
   */
  public View.OnClickListener settingsClickListener =
    new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
             Intent intent;
             // The only main button that plays no click sound.
             if (isXlargeScreen(MainActivity.this)) {
                 intent = new Intent(MainActivity.this, AppSettings_l.class);
             } else {
                 intent = new Intent(MainActivity.this, AppSettings.class);
             }
             startActivity(intent);
        }
    };

  /**
   * 記録リスト
   */
  public View.OnClickListener rankingClickListener =
    new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // click sound
            SoundManager.appContext = MainActivity.this;
            // SoundManager.appContext is set before playSound(1) so the sound is played with this
            // activity as context.
            SoundManager.playSound(1);
            Intent intent = isXlargeScreen(MainActivity.this) ?
                              new Intent(MainActivity.this, RankView_l.class) :
                              new Intent(MainActivity.this, RankView.class);
            startActivity(intent);
        }
    };

  /**
   * Personal data
   */
  public View.OnClickListener personalClickListener =
    new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // click sound
            SoundManager.appContext = MainActivity.this;
            SoundManager.playSound(1);

            // Personal data display
            final MainActivity me = MainActivity.this;
            // Shown in main_frame. The back key and onPause close it through PersonalRankView.current.
            PersonalRankView d =
              new PersonalRankView(me,
                    R.string.label_dialog_personl, 0,
                    false,
                    new PersonalAdapter(me));

            // dialog conttent
            d.show((ViewGroup)findViewById(R.id.main_frame), true);
        }
    };

  /**
   * フリープレイ
   */
  public View.OnClickListener freePlayClickListener =
    new View.OnClickListener() {
      @Override
        public void onClick(final View v) {
            // click sound
            SoundManager.appContext = MainActivity.this;
            SoundManager.playSound(1);

            // Remove copyright message
            findViewById(R.id.cpy_text).clearAnimation();
            animationPhase = -1;

            // free play
            Intent intent = isXlargeScreen(MainActivity.this) ?
                              new Intent(MainActivity.this, GCPuzzle_l.class) :
                              new Intent(MainActivity.this, GCPuzzle.class);
            // SINGLE_TOP reuses a puzzle activity that is already on top of the task instead of
            // stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    };
}
