/*
 * Draws a soft key as a CenButton built from its key model's label, font size, width and height,
 * and picks the button's pressed look from the keyboard state shared by all keys.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.graphics.Canvas;

import com.dalnemex.tinyterm.Drawing.CenButton;
import com.dalnemex.tinyterm.Drawing.CenButtonPressedState;
import com.dalnemex.tinyterm.te.CenKeyModel;

public class CenDecoratedSoftKey extends DalneMexKey {

    private CenButton button;

    public CenDecoratedSoftKey(Context context, CenKeyModel keyModel, DalneMexKeyboard keyboard) {
        super(context, keyModel, keyboard);

        button = new CenButton(keyModel.getKeyLabel(), keyModel.getFontSize(), keyModel.getWidth(), keyModel.getHeight());
        button.setRestricted(keyModel.getRestricted());
    }

    protected CenDecoratedSoftKey(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Checks run in order, so an active caps key looks hard-pressed even in ALT mode. The
        // second and third checks match a key only when its shift id names the layout now shown.
        // When no check matches, no pressed state is set here.
        if(keyModel.isCapsKey() && capsEnabled) {
            button.setPressedState(CenButtonPressedState.PRESSED_HARD);
        } else if (keyModel.getShiftId().equals(keyboard.getActiveKeyboardName()) && keyboardMode == KeyboardMode.ALT) {
            button.setPressedState(CenButtonPressedState.PRESSED_SOFT);
        } else if (keyPressed ||
                (keyModel.getShiftId().equals(keyboard.getActiveKeyboardName()) && keyboardMode == KeyboardMode.ALT_LOCK)) {
            button.setPressedState(CenButtonPressedState.PRESSED_HARD);
        }

        button.draw(canvas);
    }
}
