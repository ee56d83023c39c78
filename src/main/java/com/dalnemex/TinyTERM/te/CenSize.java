package com.dalnemex.tinyterm.te;

/**
 * A width and height (TEApplication.getTeWindowSize gives them in character cells).
 */
public class CenSize
{
    public float width;
    public float height;

    public CenSize(float width, float height)
    {
        this.width = width;
        this.height = height;
    }
}
