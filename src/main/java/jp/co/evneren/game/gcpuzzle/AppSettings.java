/*
 * Shows the settings screen and offers static helpers that read and write the default
 * SharedPreferences. On creation it loads the settings XML and limits the username field to 18
 * characters from a small ASCII set. When no username is stored, it generates a random
 * syllable-based name and records pref_init. Username edits are cleaned by checkUserName and saved
 * by the change listener itself, which also sets name_edit so the summary drops its default-name
 * note.
 */
package jp.co.evneren.game.gcpuzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class AppSettings
extends PreferenceActivity 
{

	/**
	 * Starts true and is set true again whenever a name is generated.
	 */
	public static Boolean firstLaunch = true;
	/** Whether the preferences were initialised ("pref_init"), read by the menu and the ranking. */
	public static Boolean prefInitialized = false;

	public EditTextPreference usernamePref;
	public InputFilter[] filters = new InputFilter[2];
	/**
	 * Entry 0 is empty, so a syllable can be a bare vowel ending.
	 */
	public static final String[] consonants = new String[]{
		"", "K","C","S","T","N","H","F","M","Y","R","L","W","G","Z","J","D","B","V","P"
	};
	/**
	 * Runs parallel to consonants (20 entries each); each list names the vowelRows rows that may
	 * follow that consonant.
	 */
	public static final int[][] vowelGroups = new int[][]{
		{0},{0,1},{0,1},{0,1,2},{0,2},
		{0,1},{0,2},{0},{0,1},{0},{0,1},
		{0,1},{0,2},{0,1,2},{0,1,2},{0},
		{0},{0,1},{0},{0,1},
	};		
	public static final String[][] vowelRows = new String[][]{
		{"a","i","u","e","o"},
		{"ya","yi","yu","ye","yo"},
		{"ha","hi","hu","he","ho"},
	};
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		
		addPreferencesFromResource(R.xml.settings);

		usernamePref = (EditTextPreference)findPreference("username");
		usernamePref.setOnPreferenceChangeListener(changeListener);
		
		final EditText editText = usernamePref.getEditText();
		filters[0] = new NameInputFilter();
		// The filters run in array order, so the character check comes before the 18-character
		// cap.
		filters[1] = new InputFilter.LengthFilter(18);
		editText.setFilters(filters);
		
		Context appContext = getBaseContext();
		// An empty stored name means nothing has been set up yet, so a generated name is saved in
		// its place.
		if (usernamePref.getText().length() == 0) {
			String username = generateRandomName();
			usernamePref.setText(username);
			firstLaunch = true;
			putBooleanPref(appContext, "pref_init", true);
			prefInitialized = true;
		}

		// name_edit stays false until the user has saved a name, and until then the summary adds
		// the default-name note.
		boolean isDefault = !getBooleanPref(getBaseContext(), "name_edit", false);
		if (isDefault) {
			String summary = "( " + usernamePref.getText()+" ) " + res.getString(R.string.username_summary_default);
			usernamePref.setSummary(summary);
		} else {
			String summary = "( " + usernamePref.getText()+" )";
			usernamePref.setSummary(summary);
		}
  }

  public Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			if (newValue != null) {
				String value = newValue.toString();
				value = checkUserName(value);
				if (value.length() > 0) {
					usernamePref.setText(value);
					preference.setSummary("( "+value+" )");
					putBooleanPref(preference.getContext(), "name_edit", true);
				}
			}
			// Returning false stops the preference from saving the raw input; the cleaned value
			// has already been stored through setText, and an input that cleans to nothing leaves
			// the name unchanged.
			return false;
		}
	};

	/**
	 * Replaces commas, quotes, '=' and backslashes with spaces and then trims, so "a,b " becomes
	 * "a b".
	 */
	private String checkUserName(String value)
	{
		String tmp = value;
		tmp = tmp.replace(",", " ");
		tmp = tmp.replace("'", " ");
		tmp = tmp.replace("\"", " ");
		tmp = tmp.replace("=", " ");
		tmp = tmp.replace("\\", " ");
		tmp = tmp.trim();
		if (tmp.length() == 0)
			return "";
		return tmp;
	}

	public static boolean getBooleanPref(Context appContext, String key, boolean _default)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);		
		return pref.getBoolean(key, _default);
	}
	public static int getIntPref(Context appContext, String key, int _default)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);		
		return pref.getInt(key, _default);
	}
	public static String getStringPref(Context appContext, String key, String _default)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);		
		return pref.getString(key, _default);
	}

	/**
	 * Builds four syllables, each a consonant followed by an ending from a row that consonant
	 * allows; for example "K" with row 1 can give "Kyo". Names run from 4 to 12 characters.
	 */
	public static String generateRandomName()
	{
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < 4; i++) {
			int pickChar = (int)(consonants.length * Math.random());
			sb.append(consonants[pickChar]);

			int rowGroup = vowelGroups[pickChar][(int)(vowelGroups[pickChar].length * Math.random())];
			int pickCharSub = (int)(vowelRows[rowGroup].length * Math.random());
			sb.append(vowelRows[rowGroup][pickCharSub]);
		}
		return sb.toString();
	}
	
	/**
	 * commit writes synchronously; an OutOfMemoryError is swallowed, so the value is simply not
	 * stored.
	 */
	public static void putBooleanPref(Context appContext, String key, boolean value) 
  {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
			Editor editor = pref.edit();
			editor.putBoolean(key, value);
			editor.commit();
		} catch (OutOfMemoryError e) {
		}
	}
	public static void putIntPref(Context appContext, String key, int value) 
  {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
			Editor editor = pref.edit();
			editor.putInt(key, value);
			editor.commit();
		} catch (OutOfMemoryError e) {
		}
	}
	public static void putStringPref(Context appContext, String key, String value) 
  {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
			Editor editor = pref.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (OutOfMemoryError e) {
		}
  }
  
	/**
	 * Keeps an inserted chunk only when every character is a letter, digit, underscore, space or
	 * one of . ! ? :; any other chunk is dropped whole. A deletion passes an empty src, which
	 * returns "", so deleting still works.
	 */
	public static class NameInputFilter implements InputFilter
	{
		@Override
		public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) 
		{
			String tmp = src.toString();
			if (tmp.matches("^[a-zA-Z_0-9.!?:\\x20]+$"))
				return src;
			return "";
		}
	}
}
