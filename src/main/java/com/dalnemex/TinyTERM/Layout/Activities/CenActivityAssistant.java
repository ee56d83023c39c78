/*
 * Static helpers shared by the activity base classes. restartIfExpired asks LCSUtil whether the
 * license server must be contacted and, if so, brings the initial activity back to the top.
 * getScreenOrientationPreference turns the stored string preference into a CenOrientationType by
 * position. setActivityOrientationToPreference maps that type to an Android requested orientation,
 * and callers read the preference before applying it.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.CenOrientationType;
import com.dalnemex.tinyterm.LCSUtil;

public class CenActivityAssistant
{
    ///////////////////////////////
    // Static methods
    ///////////////////////////////
    
    public static void restartIfExpired(Activity context)
    {
        if (LCSUtil.shouldContactLicenseServer(context))
        {
            // restart the initial activity, which handles contacting the license server
            Intent i = new Intent(context, TinyTERM.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing instance of the
            // target, so the back stack is cut back rather than growing.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }
    
    public static void setActivityOrientationToPreference(Activity context, CenOrientationType otype)
    {
        switch (otype)
        {
            case PORTRAIT_TOP:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case PORTRAIT_BOTTOM:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            // LANDSCAPE_RIGHT maps to reverse landscape and LANDSCAPE_LEFT to plain landscape;
            // swapping them would turn the screen 180 degrees.
            case LANDSCAPE_RIGHT:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            case LANDSCAPE_LEFT:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            default:
                // Any constant not listed above releases the lock and lets the system choose the
                // orientation.
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    
    public static CenOrientationType getScreenOrientationPreference(Activity context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is stored as a string and defaults to "0" when unset.
        String otypeStr = preferences.getString("com.dalnemex.rotationLock", "0");
        int index = Integer.parseInt(otypeStr);
        // The number is the constant's declaration position: "0" gives the first constant.
        // Non-numeric text throws NumberFormatException, and an index past the last constant
        // throws ArrayIndexOutOfBoundsException. Reordering the enum therefore changes what stored
        // values mean.
        return CenOrientationType.values()[index];
    }


}
