package com.dalnemex.tinyterm.te;

/**
 * A width and height in pixels.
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
