/*
 * Fragment-capable base activity with the same behaviour as CenActivity: it handles the crash log
 * on create, and on each resume it runs the license expiry check and then the stored orientation
 * lock. Subclasses can decline the lock for particular orientation values by overriding
 * isLockableInOrientation.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalnemex.tinyterm.CenOrientationType;
import com.dalnemex.tinyterm.CrashReportManager;

public class CenFragmentActivity extends FragmentActivity
{
    /////////////////////////////////////
    // MARK: - Lifecycle
    /////////////////////////////////////
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        CrashReportManager.handleCrashlog(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        CenActivityAssistant.restartIfExpired(this);
        
        CenOrientationType otype = CenActivityAssistant.getScreenOrientationPreference(this);
        // When a subclass returns false, the requested orientation is left as it was, not reset to
        // unspecified.
        if (isLockableInOrientation(otype))
        {
            CenActivityAssistant.setActivityOrientationToPreference(this, otype);
        }
    }

    
    /////////////////////////////////////
    // MARK: - Overridable methods
    /////////////////////////////////////

    /*
     * Derived classes may override this to skip orientation locking
     * for the given orientation preference.
     */
    protected boolean isLockableInOrientation(CenOrientationType otype)
    {
        // By default every orientation value is locked.
        return true;
    }

}
