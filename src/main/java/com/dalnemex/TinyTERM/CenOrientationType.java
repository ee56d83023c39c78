package com.dalnemex.tinyterm;

/**
 * Screen orientation lock. The "com.dalnemex.rotationLock" preference stores the ordinal as a
 * string, so the order is fixed: "0" leaves rotation free.
 */
public enum CenOrientationType
{
    UNLOCKED,
    PORTRAIT_TOP,
    PORTRAIT_BOTTOM,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT
}
