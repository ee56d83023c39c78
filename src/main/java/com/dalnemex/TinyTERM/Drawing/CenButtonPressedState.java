package com.dalnemex.tinyterm.Drawing;

/**
 * How a soft key was pressed: held by touch (soft) or sent by the key itself (hard).
 */
public enum CenButtonPressedState
{
    NOT_PRESSED,
    PRESSED_SOFT,
    PRESSED_HARD
}
