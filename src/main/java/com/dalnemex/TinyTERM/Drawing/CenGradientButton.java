/*
 * Paints a rounded rectangle of a fixed size filled with a vertical two-color gradient, with a
 * centered text label over a faint offset drop shadow. Text and gradient colors can be changed
 * between draws, and reset returns the text color to the current default.
 */
package com.dalnemex.tinyterm.Drawing;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

public class CenGradientButton
{
    private Paint backgroundStyle;
    private Paint foregroundStyle;
    private Path drawPath;

    private int buttonHeight;
    private int buttonWidth;
    private String label;

    private int defaultTextColor = 0xFF555555;
    private int textColor = defaultTextColor;

    public CenGradientButton(String text, float textSize, int w, int h, int colorOne, int colorTwo){
        buttonWidth = w;
        buttonHeight = h;
        label = text;

        backgroundStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from colorOne at the top edge to colorTwo at the bottom along the
        // vertical center line, and CLAMP holds the end colors outside that span.
        backgroundStyle.setShader(new LinearGradient(w/2, 0, w/2, h, colorOne, colorTwo, Shader.TileMode.CLAMP));
        foregroundStyle.setTextSize(textSize);
        foregroundStyle.setTextAlign(Paint.Align.CENTER);

        drawPath = new Path();
        RectF r = new RectF();
        r.left = 0;
        r.top = 0;
        r.right = w;
        r.bottom = h;
        drawPath.addRoundRect(r, 10, 10, Path.Direction.CCW);
    }

    public void draw(Canvas canvas){
        Paint.FontMetrics fontInfo = foregroundStyle.getFontMetrics();
        float xCoord = buttonWidth/2.0f;
        // The baseline sits below the vertical middle by the font's bottom extent; for a height of
        // 40 and a bottom of 5 it is at 25.
        float yCoord = ( buttonHeight / 2.0f ) + fontInfo.bottom;

        foregroundStyle.setColor(textColor);

        // The shadow paint copies size, alignment and color from the text paint, then takes a
        // translucent black, and it is drawn one pixel right and down before the label so the
        // label covers it.
        Paint shadowStyle = new Paint(foregroundStyle);
        shadowStyle.setColor(0x33000000);

        canvas.drawPath(drawPath, backgroundStyle);
        canvas.drawText(label, xCoord+1, yCoord+1, shadowStyle);
        canvas.drawText(label, xCoord, yCoord, foregroundStyle);
    }

    public void setTextColor(int value){
        textColor = value;
    }

    /**
     * The current text color is replaced as well, so the new default shows on the next draw
     * without a reset.
     */
    public void setDefaultTextColor(int value){
        defaultTextColor = value;
        textColor = defaultTextColor;
    }

    public void setGradientColors(int start, int end){
        backgroundStyle.setShader(new LinearGradient(buttonWidth/2, 0, buttonWidth/2, buttonHeight, start, end, Shader.TileMode.CLAMP));
    }

    public void reset(){
        textColor = defaultTextColor;
    }
}
