/*
 * Draws a rounded button over a slightly taller translucent white rounded shape, and hands the
 * face and label to a CenGradientButton whose colors are chosen on each draw from the restricted
 * flag and the pressed state. A pressed state set by setPressedState lasts for one draw only.
 * After that draw it returns to NOT_PRESSED and the inner button's default text color is restored,
 * so callers must set it again before each frame that should look pressed.
 */
package com.dalnemex.tinyterm.Drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class CenButton
{
    private Paint shadowStyle;
    private CenGradientButton button;
    private Path shadowPath;
    private CenButtonPressedState pressedState = CenButtonPressedState.NOT_PRESSED;
    private boolean restricted = false;

    public CenButton(String text, float textSize, int w, int h) {
        // The face is 4 pixels shorter than the shadow shape, so a 4-pixel strip of the shadow
        // shows beneath it; for h = 48 the face is 44 high.
        button = new CenGradientButton(text, textSize, w, h-4, Color.WHITE, 0xFFDDDDDD);

        shadowStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowStyle.setColor(0x88FFFFFF);

        RectF shadowBounds = new RectF();
        shadowBounds.left = 0;
        shadowBounds.top = 0;
        shadowBounds.right = w;
        shadowBounds.bottom = h;

        shadowPath = new Path();
        shadowPath.addRoundRect(shadowBounds, 10, 10, Path.Direction.CCW);
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(shadowPath, shadowStyle);

        // Restricted drawing neither uses nor clears the pressed state, so a press set while
        // restricted shows on the first draw after the restriction is lifted.
        if (restricted){
            button.setTextColor(0xFFDDDDDD);
            button.setGradientColors(Color.WHITE, 0xFFDDDDDD);
            button.draw(canvas);
        }
        else {
            if(pressedState == CenButtonPressedState.NOT_PRESSED){
                button.setTextColor(Color.BLACK);
                button.setGradientColors(Color.WHITE, 0xFFDDDDDD);
                button.draw(canvas);
            }
            else if(pressedState == CenButtonPressedState.PRESSED_SOFT){
                button.setTextColor(Color.BLUE);
                button.setGradientColors(Color.WHITE, 0x44444444);
                button.draw(canvas);
            }
            else if(pressedState == CenButtonPressedState.PRESSED_HARD){
                button.setTextColor(Color.BLUE);
                button.setGradientColors(0x88888888, 0xFF555555);
                button.draw(canvas);
            }

            pressedState = CenButtonPressedState.NOT_PRESSED;

            button.reset();
        }
    }

    public void setPressedState(CenButtonPressedState state){
        pressedState = state;
    }
    public void setDefaultTextColor(int value){
        button.setDefaultTextColor(value);
    }
    public void setRestricted(boolean newValue){
        restricted = newValue;
    }
}
