/*
 * Checks the player-name setting in AppSettings: the name made on first visit, how a changed name
 * is cleaned before it is stored and shown, and what the name field accepts.
 */
package jp.co.evneren.game.gcpuzzle;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

  /**
   * Reads the stored value from the default shared preferences, so the test checks what was saved
   * and not only the summary.
   */
  private static String username(AppSettings settings) {
    return PreferenceManager.getDefaultSharedPreferences(settings).getString("username", null);
  }

  @Test
  public void firstVisitNamesThePlayerAndSavingCleansTheName() {
    menu();
    AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
    String name = username(settings);
    // The generated name must be 1 to 12 ASCII letters, and it is also the failure message.
    assertTrue(name, name.matches("[A-Za-z]{1,12}"));
    assertEquals("( " + name + " ) " + settings.getString(R.string.username_summary_default),
        settings.usernamePref.getSummary().toString());

    // Calls the listener directly, as a typed value would, so that '=' and the first quote come
    // out as spaces and nothing is left after c.
    settings.changeListener.onPreferenceChange(settings.usernamePref, "a=b \"c\"");
    assertEquals("a b  c", username(settings));
    assertEquals("( a b  c )", settings.usernamePref.getSummary().toString());
    MainActivity menu = menu().get();
    assertEquals(" ", ((TextView) menu.findViewById(R.id.name_setting)).getText().toString());

    // a name that cleans to nothing changes nothing
    settings.changeListener.onPreferenceChange(settings.usernamePref, " ,'= ");
    assertEquals("a b  c", username(settings));
    assertEquals("( a b  c )", settings.usernamePref.getSummary().toString());
  }

  @Test
  public void nameFieldRefusesOtherCharactersAndLength() {
    AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
    EditText field = settings.usernamePref.getEditText();
    field.setText("Ab 1.!?:_");
    assertEquals("Ab 1.!?:_", field.getText().toString());
    field.setText("ab#");
    // One refused character drops the whole text, so the field is empty rather than "ab".
    assertEquals("", field.getText().toString());
    field.setText("abcdefghijklmnopqrstu");
    assertEquals("abcdefghijklmnopqr", field.getText().toString());
  }
}
