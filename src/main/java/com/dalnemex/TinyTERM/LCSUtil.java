/*
 * Reads the app's default shared preferences to switch feature flags, record whether the
 * application expires, and decide whether the license server must be contacted. Times are stored
 * as whole minutes since the epoch. The license checks apply only while the remote configuration
 * feature is set.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.te.TEApplication;

import java.util.Date;

public class LCSUtil {

    /**
     * A key "com.dalnemex.feature.NAME" sets or clears the CenFeature constant named exactly NAME,
     * case-sensitive. Features with no such key are left unchanged.
     */
    public static void configureFeaturesFromPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        for (String pkey : sharedPreferences.getAll().keySet()) {
            String prefix = "com.dalnemex.feature.";
            if (pkey.startsWith(prefix)) {
                String featureName = pkey.substring(prefix.length());
                try {
                    // Enum.valueOf throws IllegalArgumentException for a name that matches no
                    // constant, and the catch below absorbs it.
                    CenFeature feature = Enum.valueOf(CenFeature.class, featureName);

                    if (sharedPreferences.getBoolean(pkey, false))
                        CenFeatureSet.set(feature);
                    else
                        CenFeatureSet.unset(feature);
                } catch (IllegalArgumentException e) {
                    // Unknown feature names are ignored
                }
            }
        }
    }

    public static void setApplicationExpiresFromPreference(Context context) {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Any nonzero expiration marks the application as expiring, whether or not that time has
        // passed; zero or a missing key means no expiration.
        int expiration = sprefs.getInt("com.dalnemex.cenDemoExpiration", 0);
        TEApplication.setApplicaitonExpires((expiration != 0));
    }

    public static boolean shouldContactLicenseServer(Context context) {
        boolean result = false;

        if (CenFeatureSet.check(CenFeature.CEN_FEATURE_REMOTE_CONFIG)) {
            SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);

            // The stored minutes are widened to long before the multiplication below, because the
            // milliseconds overflow an int: 28,000,000 minutes times 60000 is 1,680,000,000,000,
            // far above 2,147,483,647.
            long expirationTime = sprefs.getInt("com.dalnemex.cenDemoExpiration", 0);

            boolean remoteConfigRequired = sprefs.getBoolean(
                    "com.dalnemex.remoteConfigRequired", false);

            // Completion is judged only by whether the key is present; its stored value is never
            // read.
            boolean licensingIncomplete = !sprefs.contains(
                    "com.dalnemex.licensingComplete");

            boolean expired;

            if (expirationTime == 0) {
                expired = false;
            } else {
                Date currentDate       = new Date();
                Date expirationDate = new Date(expirationTime * 60000);

                // Expiry takes effect at the stored minute itself, not only after it.
                expired = (currentDate.getTime() >= expirationDate.getTime()) ? true : false;
            }

            // A required remote configuration counts only while licensing is incomplete. Expiry or
            // a due reprovision each force contact on their own.
            result = ((remoteConfigRequired && licensingIncomplete) ||
                    expired ||
                    reprovisionIsRequired(context));
        }

        return result;
    }

    public static boolean reprovisionIsRequired(Context context) {
        boolean reprovisionRequired = false;

        if (CenFeatureSet.check(CenFeature.CEN_FEATURE_REMOTE_CONFIG)) {
            SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);

            int nextRemoteConfigCheck = sprefs.getInt(
                    "com.dalnemex.remoteConfigNextCheckDate", 0);

            if (nextRemoteConfigCheck != 0) {
                // Minutes since the epoch fit in an int, so the cast only drops the partial
                // minute. The comparison is strict: a check due at minute 100 is required from
                // minute 101 onward.
                int currentTimeInMinutes = (int)(new Date().getTime() / 60000);

                if (currentTimeInMinutes > nextRemoteConfigCheck)
                    reprovisionRequired = true;
            }
        }

        return reprovisionRequired;
    }
}
