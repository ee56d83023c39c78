package com.dalnemex.tinyterm;

/**
 * Sounds packaged as raw resources.
 */
public enum CenSoundEffect
{
    BEEP,
    BUZZ
}
