/*
 * Splits its own area between a terminal emulation container on top and the soft keyboard below,
 * sizing both in onMeasure and placing them in onLayout. onMeasure picks the keyboard height:
 * either a value given through setKeyboardHeight, or one derived from the view width and a
 * width-to-height ratio chosen by orientation and device class. It stores that height and the
 * remaining emulation height in fields that onLayout then reads, so a layout pass relies on a
 * prior measure pass. A hidden keyboard gets zero height and the emulation fills the whole view.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;

public class CenCustomEmulationView extends ViewGroup {

    /**
     * Values from the latest onMeasure, reused by onLayout to place the children.
     */
    private int width, height, keyboardHeight, emulationHeight;

    /**
     * Keyboard width divided by keyboard height for each device class and orientation; a larger
     * ratio gives a shorter keyboard.
     */
    private static final float TABLET_PORTRAIT_ASPECT_RATIO = 2.7f, HANDSET_PORTRAIT_ASPECT_RATIO = 1.758f,
            TABLET_LANDSCAPE_ASPECT_RATIO = 2.8f, HANDSET_LANDSCAPE_ASPECT_RATIO = 3.758f;

    /**
     * Zero means no explicit height was set, so onMeasure derives one from the aspect ratios.
     */
    private int keyboardLayoutHeight = 0;

    public CenCustomEmulationView(Context context) {
        super(context);
    }

    public CenCustomEmulationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardHeight(int keyboardHeight) {
        keyboardLayoutHeight = keyboardHeight;
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
        final RelativeLayout emulation = (RelativeLayout)findViewById(R.id.emulation_container);
        final DalneMexKeyboard keyboard = (DalneMexKeyboard)findViewById(R.id.dalneMexKeyboard);

        emulation.layout(0, 0, width, emulationHeight);
        // The keyboard takes everything from the bottom of the emulation down to the bottom of
        // this view.
        keyboard.layout(0, emulationHeight, width, b - t);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final RelativeLayout emulation = (RelativeLayout)findViewById(R.id.emulation_container);
        final DalneMexKeyboard keyboard = (DalneMexKeyboard)findViewById(R.id.dalneMexKeyboard);

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Without an explicit keyboard height, derive it from the device's keyboard aspect ratio
        if(keyboard.getVisibility() == VISIBLE) {
            // Example: a 1080 by 1920 handset in portrait has ratio 0.5625, below 1, so 1.758 is
            // used and the keyboard gets (int)(1080 / 1.758) = 614 pixels, leaving 1306 for the
            // emulation.
            if (keyboardLayoutHeight == 0)
                keyboardHeight = (int)(width / getKeyboardAspectRatio((float) width / height));
            else
                keyboardHeight = keyboardLayoutHeight;
        } else {
            keyboardHeight = 0;
        }

        // Clamped at zero so a keyboard taller than the view never yields a negative emulation
        // height in the measure spec.
        emulationHeight = Math.max(0, height - keyboardHeight);

        emulation.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(emulationHeight, MeasureSpec.EXACTLY));
        keyboard.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(keyboardHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    private static float getKeyboardAspectRatio(float aspectRatio) {
        // Portrait means the view is narrower than it is tall; a square view counts as landscape.
        boolean isPortrait = aspectRatio < 1.0f;
        boolean isTablet = CenApplication.isTablet();

        return ((isPortrait && isTablet)
                ? TABLET_PORTRAIT_ASPECT_RATIO :
                ((!isPortrait && isTablet) ?
                        TABLET_LANDSCAPE_ASPECT_RATIO :
                        ((isPortrait && !isTablet) ?
                                HANDSET_PORTRAIT_ASPECT_RATIO : HANDSET_LANDSCAPE_ASPECT_RATIO)));
    }
}
