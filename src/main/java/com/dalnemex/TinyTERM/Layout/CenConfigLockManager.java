/*
 * Decides whether the caller may get past the configuration lock, and signals only success,
 * through AuthResultHandler.onAuthenticated; failure or cancel produces no callback. authenticate
 * checks three things in turn: the feature flag, a boolean lock preference, and a stored
 * expiration time in the default shared preferences. Only when all three require it does
 * promptUser open a CenPasswordDialog and check the entered password through GlobalSettings.
 */
package com.dalnemex.tinyterm.Layout;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.Layout.Activities.GlobalSettings;

import java.util.Date;

/**
 * Encapsulates the logic used to authorize the user with respect to the CenFeature.CEN_FEATURE_CONFIG_LOCK.
 * 
 */
public class CenConfigLockManager {
	
	/**
	 * A null handler makes the whole call a no-op, because the outcome could be reported nowhere.
	 */
	public static void authenticate(final FragmentActivity context, final AuthResultHandler handler) {
 		if(handler != null) {
 			if(!CenFeatureSet.check(CenFeature.CEN_FEATURE_CONFIG_LOCK)) {
 				handler.onAuthenticated();
 			} else {
 				/*If locking is not enabled then authorize*/
 				if (!getConfigurationLocked(context)) {
 					handler.onAuthenticated();
 				} else { /*locking is enabled so check time*/
 					// The default of 0 means no stored time, so any current clock value exceeds it
 					// and the user is prompted. With an expiration of 5000 and a current time of
 					// 4000, access is granted without a prompt.
 					long authorizationExpiration = getAuthorizationExpiration(context);

 					/* If authorization not expired, authorize (the user has recently given correct password) */
 					if (new Date().getTime() <= authorizationExpiration) {
 						handler.onAuthenticated();
 					} else {
 						promptUser(context, handler);
 					}
 				}
 			}
 		}
 	}
	
	private static void promptUser(final FragmentActivity context, final AuthResultHandler handler) {
		CenPasswordDialog prompt = new CenPasswordDialog(context);
		prompt.openPasswordDialog(new CenPasswordDialog.PasswordDialogResultHandler() {

			@Override
			public void onResult(String password) {
				// On a match the expiration is updated before onAuthenticated, so a later
				// authenticate call can pass on the time check.
				if (GlobalSettings.getMatchesConfigLockPrefPasswordPref(
						context, password)) {
					GlobalSettings.updateAuthorizationExpiration(context);
					handler.onAuthenticated();
				} else {
					// A wrong password only shows a toast, so a caller waiting for the handler
					// hears nothing.
					Toast.makeText(context, "Authentication Failed",
							Toast.LENGTH_LONG).show();
				}
			}

			// Cancelling also leaves the handler uncalled.
			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * A missing preference reads as false, which counts as unlocked.
	 */
	private static boolean getConfigurationLocked(FragmentActivity context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("com.dalnemex.configurationLock",
						false);
	}
	
	private static long getAuthorizationExpiration(FragmentActivity context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getLong("com.dalnemex.authorizationExpiration",
						0);
	}

	
	public interface AuthResultHandler {
		public abstract void onAuthenticated();
	}
}
