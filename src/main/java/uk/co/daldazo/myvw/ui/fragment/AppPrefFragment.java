/*
 * Builds a settings screen from pref_app_settings. It lets the user pick the API host and shows
 * the installed app version. Choosing a host updates the list summary and writes the value into
 * FeedConfig.authority.
 */
package uk.co.daldazo.myvw.ui.fragment;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.config.FeedConfig;
import uk.co.daldazo.myvw.util.Log;

public class AppPrefFragment extends PreferenceFragment {

	public static final String APP_ENVIRONMENT = "pref_app_environments";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//load settings from xml resource
		addPreferencesFromResource(R.xml.pref_app_settings);
		setHasOptionsMenu(true);
		//get a reference to the preference
		ListPreference appEnvironmentPref = (ListPreference) findPreference(APP_ENVIRONMENT);
		
		// An empty entry means the stored value matches no list item, so the value defaults to the
		// "api.authority" host from AppConfig.
		if (TextUtils.isEmpty(appEnvironmentPref.getEntry())) {
			String prodApiHostName = AppConfig.getInstance().getProperty("api.authority");
			appEnvironmentPref.setValue(prodApiHostName);
			appEnvironmentPref.setSummary(prodApiHostName);
		} else {
			//otherwise, set the summary to the current value
			int prefIndex = appEnvironmentPref.findIndexOfValue(appEnvironmentPref.getValue());
			appEnvironmentPref.setSummary(appEnvironmentPref.getEntryValues()[prefIndex].toString());
		}
		
		// Change the summary to reflect the new value.
		appEnvironmentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.d("API environment changed! "+ newValue);
				preference.setSummary(newValue.toString());
				FeedConfig.authority = newValue.toString();
				// Returning true lets the list preference store the new value.
				return true;
			}
		});
		
		// Any failure while reading package info is logged and the rest of the screen still works.
		try {
			Preference pref = findPreference("pref_app_version");
			// Disabled so the row is display only.
			pref.setEnabled(false);
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// For example versionName "2.1" and versionCode 45 give the summary "2.1-45".
			pref.setSummary((pInfo.versionName+"-"+pInfo.versionCode).toUpperCase());
		} catch (Exception e) {
			Log.e(e.getMessage());
		}
	}
}
