/*
 * Shows the debug preference screen, building its entries from the debug XML resource when the
 * fragment is created.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dalnemex.libtt.R;

public class DebugSettingsFragment extends PreferenceFragment {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Add preferences from 'debug.xml'
		addPreferencesFromResource(R.xml.debug);
	}
}
