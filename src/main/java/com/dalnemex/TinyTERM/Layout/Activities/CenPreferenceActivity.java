/*
 * Base class for settings screens built on the deprecated PreferenceActivity, hence the suppressed
 * warning. Unlike the other base classes, it applies the orientation preference once, on create.
 * On each resume it repeats only the license expiry check.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalnemex.tinyterm.CenOrientationType;
import com.dalnemex.tinyterm.CrashReportManager;

/**
 * Adds common features to all preference activities, such as
 *  * setting screen orientation according to user preference
 */
@SuppressWarnings("deprecation")
public class CenPreferenceActivity extends PreferenceActivity
{

    /////////////////////////////////////
    // MARK: - Lifecycle
    /////////////////////////////////////
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        CrashReportManager.handleCrashlog(this);
        
        // Because this runs only on create, a rotation change made while this screen stays open
        // applies the next time it is created.
        CenOrientationType otype = CenActivityAssistant.getScreenOrientationPreference(this);
        CenActivityAssistant.setActivityOrientationToPreference(this, otype);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        CenActivityAssistant.restartIfExpired(this);
    }
}
