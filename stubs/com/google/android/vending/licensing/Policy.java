/*
 * Stand-in for the Google Play licensing library's Policy (the library is not served by any
 * registry). Only the reason codes that the application reads.
 */
package com.google.android.vending.licensing;

public interface Policy
{
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
