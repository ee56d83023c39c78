package com.dalnemex.tinyterm.te;

/**
 * The screen orientation a keyboard layout is meant for.
 */
public enum CenKeyboardOrientation
{
    PORTRAIT,
    LANDSCAPE,
    BOTH
}
