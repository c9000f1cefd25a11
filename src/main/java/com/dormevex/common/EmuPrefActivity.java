package com.dormevex.common;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dormevex.johngba.R;

/**
 * The settings screen. Its widgets write the default SharedPreferences under the keys that
 * EmuPreferences reads; a list preference stores its value as a string. The key map entry starts
 * KeymapActivity through the intent given in the XML.
 */
public class EmuPrefActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_preferences);
		addPreferencesFromResource(R.xml.preferences);
	}
}
