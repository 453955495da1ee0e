/*
 * Shows the settings screen whose values ImageFragment reads by key each time it processes.
 */
package uk.org.ralsario.vibrancehdr;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings, from R.xml.preferences. Back leaves it through MainActivity.close().
 */
public class MyPreferenceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
