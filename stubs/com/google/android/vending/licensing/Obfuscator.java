/*
 * Stand-in for the Google Play licensing library's Obfuscator: the type a policy is given.
 */
package com.google.android.vending.licensing;

public interface Obfuscator
{
}
