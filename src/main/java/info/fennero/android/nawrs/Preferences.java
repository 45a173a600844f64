package info.fennero.android.nawrs;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import info.fennero.R;

/**
 * The settings the app reads from the default SharedPreferences: title (some_key), status text
 * (currentStatus), font size (FontSize), history deletion on exit (DeleteHistory) and the four
 * colours of the bars (stored as ints, as MainActivity and SDiscovery read them).
 */
public class Preferences extends PreferenceActivity {

	private static final String[] COLOR_KEYS = {"tollb_arcolorxcgg", "taplyot_arcolorcvtr", "tollb_timexd", "tollb_textty"};

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		for (final String key : COLOR_KEYS) {
			// Not persistent: the choice is stored as an int colour under the key, not as text.
			ListPreference colour = (ListPreference) findPreference(key);
			if (prefs.contains(key)) {
				colour.setValue(String.format("#%08X", prefs.getInt(key, 0)));
			}
			colour.setSummary(colour.getEntry());
			colour.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					prefs.edit().putInt(key, Color.parseColor((String) newValue)).apply();
					ListPreference list = (ListPreference) preference;
					list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
					return true;
				}
			});
		}
	}
}
