/*
 * Stand-in for the Google Play licensing library's LicenseChecker. Google Play's licensing
 * service cannot be reached here, so every check is refused with Policy.NOT_LICENSED.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(LicenseCheckerCallback callback)
    {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy()
    {
    }
}
