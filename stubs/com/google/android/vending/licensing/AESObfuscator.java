/*
 * Stand-in for the Google Play licensing library's AESObfuscator. It keeps nothing: the refusing
 * LicenseChecker stand-in never stores a response.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
