/*
 * Stand-in for the Google Play licensing library's ServerManagedPolicy. It holds no state: the
 * refusing LicenseChecker stand-in never consults it.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
    public ServerManagedPolicy(Context context, Obfuscator obfuscator)
    {
    }
}
