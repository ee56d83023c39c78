/*
 * Builds the global settings screen from the preferences XML and wires each entry to its action.
 * Most entries launch another screen, such as About, SSH keys, debug, export or legal. Entries
 * whose device feature is missing are removed from the general_prefs category. The configuration
 * lock checkbox runs password dialogs and reverts its own checked state when they fail, and it
 * enables the lock-delay list once the password is stored. The reprovision entry starts LCS for a
 * result, and onActivityResult then either reloads the configuration list or reports failure. A
 * DataWedge export entry is added in code only when the scanner type is Motorola.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.Layout.Activities.About;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationExport;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.DebugSettings;
import com.dalnemex.tinyterm.Layout.Activities.GlobalSettings;
import com.dalnemex.tinyterm.Layout.Activities.LCS;
import com.dalnemex.tinyterm.Layout.Activities.LegalActivity;
import com.dalnemex.tinyterm.Layout.Activities.ManageKeys;
import com.dalnemex.tinyterm.Layout.CenPasswordDialog;
import com.dalnemex.tinyterm.Scanner.CenScannerType;
import com.dalnemex.tinyterm.Scanner.CenVendorScannerSupport;

import java.util.EnumSet;
import java.util.Locale;

public class GlobalPreferencesFragment extends PreferenceFragment {

	/**
	 * Passed to the password dialog as its minimum length and quoted in the too-short message.
	 */
	private static final int minimumPasswordLength = 8;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Add preferences from 'preferences.xml'
		addPreferencesFromResource(R.xml.preferences);

		// Every handler calls findPreference on keys that the XML inflation above creates, so
		// these calls must come after it.
		setAboutPreferenceHandler();
		setManageKeysPreferenceHandler();
		setConfigurationLockPreferenceHandler();
		setConfigurationLockDelayPreferenceHandler();
		setDebugPreferenceHandler();
		setReprovisionLCSPreferenceHandler();
		addExportDataWedgePreference();
		setExportConfigurationPreferenceHandler();
		setLegalPagePreferenceHandler();
	}

	/**
	 * The request code is not checked, and LCS is the only activity this fragment starts for a
	 * result. A result code of 0 takes the reload branch; any other code shows the failure toast.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		//Check if Intent returned successful.
		if(resultCode == 0)
		{
			Intent intent = new Intent(getActivity(), com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.class);
			// CLEAR_TOP removes the activities above an existing ConfigurationList in the task so
			// that it comes to the top, and the extra asks it to reload.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("ReloadConfigurationList",true);
			startActivity(intent);
			// The list is also reloaded directly, in addition to the extra passed to the intent.
			ConfigurationList.reload(getActivity());
		}
		else
		{
			Toast.makeText(getActivity(), "Reprovision Failed",Toast.LENGTH_LONG).show();
		}
	}

	/**************************************************************************************************************
	 *  Preferences Buttons
	 **************************************************************************************************************/

	private void setAboutPreferenceHandler() {
		final Preference aboutPref = findPreference("about");
		//Set a click listener on the About preference to launch a new activity.
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(getActivity(), About.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	private void setManageKeysPreferenceHandler()
	{
		final Preference sshKeys = findPreference("ssh_keys");
		//Set a click listener on the SSH Keys preference to launch a new activity.
		sshKeys.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ManageKeys.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				// This handler returns false, unlike the other click handlers, so the preference's
				// default click handling also runs.
				return false;
			}
		});
	}

	private void setExportConfigurationPreferenceHandler()
	{
		final Preference button = findPreference("export_configuration");
		//Listener to launch ConfigurationExport activity.
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ConfigurationExport.class);
				startActivity(intent);
				return true;
			}
		});
	}

	/**************************************************************************************************************
	 * Configuration Lock Password Functions
	 **************************************************************************************************************/

	private void setConfigurationLockPreferenceHandler()
	{
		// When the config lock feature is unsupported, this checkbox is removed and gets no
		// listener.
		final CheckBoxPreference configLockPref=(CheckBoxPreference)findPreference("com.dalnemex.configurationLock");

		//Hide Configuration Lock Checkbox if unsupported by user's device
		if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_CONFIG_LOCK)) {
			final PreferenceCategory generalPrefs = (PreferenceCategory) findPreference("general_prefs");
			generalPrefs.removePreference(configLockPref);
		}
		else {
			configLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The change listener runs before the new value is stored, so isChecked()
					// still shows the old state. Checked here means the user is turning the lock
					// off.
					final CheckBoxPreference configLockPref=(CheckBoxPreference)preference;
					if(configLockPref.isChecked())
						 disableConfigurationLock(configLockPref);
					else
						enableConfigurationLock(configLockPref);

					// Accepting the change stores the new state at once. The dialog callbacks
					// later undo it with setChecked if the password step fails or is canceled.
					return true;
				}
			});
		}
	}

	/**
	 * On success, stores the password and enables the delay list. On a mismatch, a storage failure
	 * or a dialog failure, it unchecks the box again.
	 */
	private void enableConfigurationLock(final CheckBoxPreference configLockPref)
	{
		final CenPasswordDialog passDialog = new CenPasswordDialog(getActivity());
		passDialog.setMinLength(minimumPasswordLength);
		passDialog.openPasswordDialog(new CenPasswordDialog.ConfirmDialogResultHandler()
		{
			@Override
			public void onResult(String password1, String password2) {
				// Validate passwords before applying
				if (password1 != null && password2 != null && !password1.isEmpty() && password1.equals(password2)) {
					// The password is stored only when both entries are non-null, non-empty and
					// equal. For example, "abcdefgh" entered twice is accepted, while "abcdefgh"
					// and "abcdefgx" trigger the mismatch toast.
					if (GlobalSettings.setConfigLockPrefPasswordPref(getActivity(), password1)) {
						Toast.makeText(getActivity(), "Configuration Locked", Toast.LENGTH_SHORT).show();
						// The delay list becomes usable only after a lock password has been
						// stored.
						final Preference configLockDelay = findPreference("com.dalnemex.configLockDelay");
						configLockDelay.setEnabled(true);
					} else {
						Toast.makeText(getActivity(), "Error: Failed to enable configuration lock.", Toast.LENGTH_LONG).show();
						configLockPref.setChecked(false);
					}

				} else {
					Toast.makeText(getActivity(), "Error: Passwords did not match.", Toast.LENGTH_LONG).show();
					configLockPref.setChecked(false);
				}
			}
			@Override
			public void onFailed(CenPasswordDialog.Reason reason) {
				// A reason other than the two named ones shows no toast, but the box is still
				// unchecked below.
				if (reason == CenPasswordDialog.Reason.PASSWORD_TOO_SHORT) {
					String err = String.format(Locale.US, "Password must contain a minimum of %d characters.", minimumPasswordLength);
					Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
				}
				else if (reason == CenPasswordDialog.Reason.CANCELED) {
					Toast.makeText(getActivity(), "Canceled enabling configuration lock.", Toast.LENGTH_SHORT).show();
				}

				configLockPref.setChecked(false);
			}
		});
	}

	/**
	 * The entered password goes to delConfigLockPrefPasswordPref, and only a true result keeps the
	 * lock off. On a false result or a cancel, the box is checked again.
	 */
	private void disableConfigurationLock(final CheckBoxPreference configLockPref)
	{
		CenPasswordDialog dialog = new CenPasswordDialog(getActivity());
		dialog.openPasswordDialog(new CenPasswordDialog.PasswordDialogResultHandler() {
			@Override
			public void onResult(String password) {
				if (GlobalSettings.delConfigLockPrefPasswordPref(getActivity(), password)) {
					Toast.makeText(getActivity(), "Configuration Unlocked", Toast.LENGTH_SHORT).show();

					final Preference configLockDelay = findPreference("com.dalnemex.configLockDelay");
					// With the lock removed, the delay list is disabled again, matching its
					// initial state in setConfigurationLockDelayPreferenceHandler.
					configLockDelay.setEnabled(false);
				} else {
					configLockPref.setChecked(true);
					Toast.makeText(getActivity(), "Error: Failed to disable configuration lock.", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onCancel()
			{
				Toast.makeText(getActivity(), "Canceled disabling configuration lock.", Toast.LENGTH_SHORT).show();
				configLockPref.setChecked(true);
			}
		});
	}

	private void setConfigurationLockDelayPreferenceHandler()
	{
		// Same feature check as the lock checkbox, so both entries are either removed together or
		// kept together.
		final ListPreference requirePassword=(ListPreference)findPreference("com.dalnemex.configLockDelay");

		//Hide Configuration Lock Delay list if unsupported by user's device
		if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_CONFIG_LOCK)) {
			final PreferenceCategory generalPrefs = (PreferenceCategory) findPreference("general_prefs");
			generalPrefs.removePreference(requirePassword);
		}
		else {
			final CheckBoxPreference configLockPref=(CheckBoxPreference)findPreference("com.dalnemex.configurationLock");
			// The initial enabled state follows the lock checkbox. The enable and disable dialogs
			// toggle it from then on.
			requirePassword.setEnabled(configLockPref.isChecked());

			requirePassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// ListPreference values are strings, so the chosen entry value is parsed as a
					// long. A value that is not numeric would throw NumberFormatException.
					final long offset=Long.parseLong(((String)newValue));
					GlobalSettings.updateAuthorizationExpiration(getActivity(), offset);
					return true;
				}
			});
		}
	}

	/**************************************************************************************************************
	 * Debug
	 **************************************************************************************************************/

	private void setDebugPreferenceHandler()
	{
		final Preference pref = findPreference("debug");
		//Call DebugSettings activity if debug option is clicked
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), DebugSettings.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				return true;
			}
		});
	}

	/**************************************************************************************************************
	 * Reprovision
	 **************************************************************************************************************/

	private void setReprovisionLCSPreferenceHandler()
	{
		// Removed when the remote-config feature is unsupported; otherwise it starts LCS for a
		// result.
		final Preference preferenceButton=findPreference("reprovision_lcs");

		//Hide Reprovision Preference Button if unsupported by user's device
		if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_REMOTE_CONFIG)) {
			final PreferenceCategory generalPrefs = (PreferenceCategory) findPreference("general_prefs");
			generalPrefs.removePreference(preferenceButton);
		}
		else {
			preferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent=new Intent(getActivity(),LCS.class);
					// Request code 0, with the outcome handled in onActivityResult.
					startActivityForResult(intent,0);
					return true;
				}
			});
		}
	}

	/**************************************************************************************************************
	 * Scanner
	 **************************************************************************************************************/

	private void addExportDataWedgePreference()
	{
		//This preference button only shows up if the user's device is a Motorola device that supports DataWedge
		if(CenVendorScannerSupport.DetectScannerType()== CenScannerType.Motorola)
		{
			// The entry is created in code rather than in the XML, and it is appended to the end
			// of general_prefs.
			final PreferenceCategory category = (PreferenceCategory) findPreference("general_prefs");
			Preference button = new Preference(getActivity());
			button.setTitle(R.string.export_datawedge);
			button.setSummary(R.string.export_datawedge_summary);
			button.setEnabled(true);
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final PromptDialog prompt = PromptDialogFactory.create(getActivity());
					// Shows a title, a message and both buttons, with custom labels for the two
					// buttons.
					final EnumSet<PromptDialog.Flags> flags = EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_TITLE, PromptDialog.Flags.DIALOG_SHOW_MESSAGE, PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON, PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);
					prompt.setFlags(flags);
					prompt.setTitle("Warning");
					prompt.setMessage(getResources().getString(R.string.export_datawedge_message));
					prompt.setPromptPositiveButtonText("I understand");
					prompt.setPromptNegativeButtonText("Nevermind");
					prompt.setEventHandler(new PromptDialog.EventHandler() {
						@Override
						public void onUserAction(PromptDialog.PromptDialogResult result) {
							// Only the positive button exports. The toast is shown once the export
							// call returns.
							if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
								CenVendorScannerSupport.exportDataWedgeConfiguration(getActivity());

								String resultMessage=getResources().getString(R.string.export_datawedge_result);
								Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_SHORT).show();
							}
						}

						// The back button takes no action here.
						@Override
						public void onBackButton(PromptDialog dialog) {
						}
					});
					prompt.open();
					return true;
				}
			});

			category.addPreference(button);
		}
	}

	private void setLegalPagePreferenceHandler()
	{
		// Opens the legal screen with the same slide transition that the other entries use.
		final Preference pref = findPreference("legal");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent intent = new Intent(getActivity(), LegalActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				return true;
			}
		});
	}
}
