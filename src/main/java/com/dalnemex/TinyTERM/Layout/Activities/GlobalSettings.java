/*
 * Shows the app-wide settings screen and provides static helpers that read and write the default
 * SharedPreferences under the keys declared here. The activity's whole content is
 * GlobalPreferencesFragment, and the up button closes it with a slide animation. The
 * configuration-lock helpers never store the password itself: they store and compare a SHA-256 hex
 * digest made by CenDigestUtil. All writes go through setSharedPreference or delSharedPreference,
 * which commit synchronously and return whether the commit succeeded.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenDigestUtil;
import com.dalnemex.tinyterm.Layout.Fragments.GlobalPreferencesFragment;
import com.dalnemex.tinyterm.te.TEDebug;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class GlobalSettings extends CenPreferenceActivity {
    //--------------------------------------------------------------------------------------------
    // Static Constants
    public static final String kPref_GeneralPreferences = "general_prefs";

    public static final String kPref_DefaultPrefsInit = "com.dalnemex.defaultPreferencesInitialized";

    public static final String kPref_ErrorReportingUrl = "com.dalnemex.errorReportingUrl";

    public static final String kPref_ConfigurationLock = "com.dalnemex.configurationLock";
    public static final boolean kPref_ConfigurationLock_DefaultValue = false;

    /**
     * Holds the SHA-256 hex digest written by setConfigLockPrefPasswordPref, not the plain
     * password. The readers below fall back to the empty default when the key is absent.
     */
    public static final String kPref_ConfigurationLockPassword = "com.dalnemex.configLockPasswordSHA256";
    public static final String kPref_ConfigurationLockPassword_DefaultValue = "";
    /**
     * Stored as a string; updateAuthorizationExpiration parses it with Long.parseLong into the
     * milliseconds added to the current time.
     */
    public static final String kPref_ConfigurationLockDelay = "com.dalnemex.configLockDelay";
    
    public static final String kPref_AutoConnect = "com.dalnemex.autoConnectFilename";
    public static final String kPref_AutoConnect_DefaultValue = "";

    public static final String kPref_OrientationType = "com.dalnemex.rotationLock";
    public static final String kPref_OrientationType_DefaultValue = "0";

    public static final String kPref_RequirePassword_DefaultValue = "0";

    /**
     * Holds a long: the wall-clock expiration time in epoch milliseconds written by
     * updateAuthorizationExpiration.
     */
    public static final String kPref_AuthorizationExpiration = "com.dalnemex.authorizationExpiration";
    public static final String kPref_DemoExpiration = "com.dalnemex.cenDemoExpiration";
    public static final String kPref_AccountCode = "com.dalnemex.cenAccountCode";
    public static final String kPref_LicensingComplete = "com.dalnemex.licensingComplete";
    
    public static final String kPref_RemoteConfigUrl = "com.dalnemex.remoteConfigUrl";
    public static final String kPref_RemoteConfigRequired = "com.dalnemex.remoteConfigRequired";
    public static final String kPref_LastRemoteConfigCheck = "com.dalnemex.remoteConfigLastCheckDate";
    public static final String kPref_RemoteConfigCheckInterval = "com.dalnemex.remoteConfigCheckInterval";
    public static final String kPref_NextRemoteConfigCheck = "com.dalnemex.remoteConfigNextCheckDate";

    /**
     * The set holds six keys. It is built as an anonymous HashSet subclass whose instance
     * initializer adds them.
     */
    public static final Set<String> kPersistablePreferences = new HashSet<String>() {{
        add(kPref_OrientationType);
        add(kPref_ConfigurationLock);
        add(kPref_ConfigurationLockPassword);
        add(kPref_ConfigurationLockDelay);
        add(kPref_AutoConnect);
        add(kPref_AccountCode);
    }};
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new GlobalPreferencesFragment()).commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action-bar up arrow, enabled in onCreate, closes the screen with a left-to-right
            // slide. Any other item goes to the base class, and its answer is returned.
            case android.R.id.home:
                this.finish();
                this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }

    public static boolean setConfigLockPrefPasswordPref(Context context, String password) {
        boolean result = false;
        try {
            // The password is hashed before it is stored, so the match and delete helpers hash the
            // candidate with the same call and second argument. If SHA-256 is unavailable, the
            // exception is logged, nothing is written and false is returned.
            String sha256 = CenDigestUtil.getSHA256DigestHexStringForMessageString(password, true);
            result = setSharedPreference(context, kPref_ConfigurationLockPassword, sha256);
        } catch (NoSuchAlgorithmException e) {
            TEDebug.logException(e);
        }
        
        return result;
    }
    
    public static boolean getMatchesConfigLockPrefPasswordPref(Context context, String password) {
        boolean result = false;
        try {
            String givenPassHash = CenDigestUtil.getSHA256DigestHexStringForMessageString(password, true);
            // When no password was ever set, the stored value falls back to the empty default, and
            // that is what the given password's digest is compared against.
            String globalPassHash = PreferenceManager.getDefaultSharedPreferences(context).getString(kPref_ConfigurationLockPassword, "");
            result = globalPassHash.equals(givenPassHash);
        } catch (NoSuchAlgorithmException e) {
            TEDebug.logException(e);
        }

        return result;
    }
    
    public static boolean delConfigLockPrefPasswordPref(Context context, String password) {
        boolean result = false;
        try {
            String globalPassHash = PreferenceManager.getDefaultSharedPreferences(context).getString(kPref_ConfigurationLockPassword, "");
            String givenPassHash = CenDigestUtil.getSHA256DigestHexStringForMessageString(password, true);
            // The key is removed only when the given password matches the stored digest. A wrong
            // password returns false and leaves the lock in place.
            if (globalPassHash.equals(givenPassHash)) {
                result = delSharedPreference(context, kPref_ConfigurationLockPassword);
            }
        } catch (NoSuchAlgorithmException e) {
            TEDebug.logException(e);
        }

        return result;
    }

    public static boolean updateAuthorizationExpiration(Context context) {
        // The delay is stored as text. For example, "300000" becomes 300000 ms, and an absent key
        // counts as 0, making the expiration the current time. A non-numeric value makes parseLong
        // throw NumberFormatException, which is not caught here.
        long delay = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString(kPref_ConfigurationLockDelay, "0"));
        return updateAuthorizationExpiration(context, delay);
    }
    
    public static boolean updateAuthorizationExpiration(Context context, long milliseconds) {
        long now = new Date().getTime();
        // Example: now = 1,000,000 ms and milliseconds = 60,000 stores 1,060,000. A negative
        // argument gives an expiration already in the past.
        long expiration = now + milliseconds;
        return setSharedPreference(context, kPref_AuthorizationExpiration, expiration);
    }

    public static boolean setSharedPreference(Context context, String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously and reports success, unlike apply(), which lets every
        // helper return its result directly.
        return editor.commit();
    }

    public static boolean setSharedPreference(Context context, String key, long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean delSharedPreference(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        return editor.commit();
    }
}
