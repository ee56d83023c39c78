/*
 * Holds every layout of one keyboard as stacked child RelativeLayouts filled with key views, and
 * shows one at a time by switching their visibility. loadKeyboard finds the keyboard model whose
 * name matches the keyboard file, builds one invisible layout per named key grid and records each
 * by name. Nothing is shown until displayKeyboard or displayDefaultKeyboard picks a layout. The
 * key views read back the active layout name and call displayKeyboard to switch layouts. onDraw
 * paints a vertical gradient behind the keys, rebuilt after each size change.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.te.CenKeyModel;
import com.dalnemex.tinyterm.te.CenKeyboardModel;
import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DalneMexKeyboard extends RelativeLayout {
    /**
     * Maps a layout name to its container view; filled by loadKeyboard and emptied by unload.
     */
    private Map<String, RelativeLayout> keyboardLayouts = new HashMap<>();
    private String keyboardFile;
    private String activeKeyboardName;
    private String defaultKeyboardName;
    private int sizeX;
    private int sizeY;
    private Paint backgroundStyle = null;

    public DalneMexKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A view group skips onDraw unless drawing is enabled; onDraw paints the background.
        setWillNotDraw(false);

        obtainAttributeValues(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The paint is built lazily so its gradient spans the current size; onSizeChanged clears
        // it to force a rebuild.
        if(backgroundStyle == null) {
            backgroundStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundStyle.setShader(new LinearGradient(sizeX / 2, 0, sizeX / 2, sizeY, 0xFFAAAAAA, 0xFF555555, Shader.TileMode.CLAMP));
        }

        canvas.drawRect(0, 0, sizeX, sizeY, backgroundStyle);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.sizeX = w;
        this.sizeY = h;

        backgroundStyle = null;
    }

    public void setEventHandler(EventHandler eventHandler) {
        // The handler is static on DalneMexKey, so every keyboard instance shares it and the last
        // one set wins.
        DalneMexKey.onKeyEventHandler = eventHandler;
    }

    /**
     * Hides the current layout, shows the named one and records it as active. An unknown name is
     * traced and leaves the current layout shown; naming the layout already shown changes nothing.
     */
    public void displayKeyboard(String keyboardName) {

        if(keyboardLayouts == null)
        {
            TEDebug.trace(8192, "[DalneMexKeyboard]: Error displaying keyboard, no keyboard layouts loaded.\n");
        } else {
            RelativeLayout layoutToDisplay = keyboardLayouts.get(keyboardName);
            if(layoutToDisplay == null) {
                TEDebug.trace(8192, "[DalneMexKeyboard]: Error displaying keyboard, keyboard [%s] not found.\n", keyboardName);
            }

            // On the first display activeKeyboardName is null, no layout is found and only the new
            // layout is made visible.
            RelativeLayout currentlyDisplayed = keyboardLayouts.get(activeKeyboardName);
            if (layoutToDisplay != null && layoutToDisplay != currentlyDisplayed) {
                if(currentlyDisplayed != null) {
                    currentlyDisplayed.setVisibility(INVISIBLE);
                }

                layoutToDisplay.setVisibility(VISIBLE);

                activeKeyboardName = keyboardName;
            }
        }
    }

    public void displayDefaultKeyboard() {
        displayKeyboard(defaultKeyboardName);
    }

    public String getDefaultKeyboardName() { return defaultKeyboardName; }

    public String getActiveKeyboardName() { return activeKeyboardName; }

    public boolean isLoaded() { return keyboardLayouts.size() > 0; }

    public void loadKeyboard(String keyboardFile, int width, int height) {
        // The file name also serves as the default layout name, so displayDefaultKeyboard only
        // shows something if the model has a layout under that name.
        defaultKeyboardName = keyboardFile;

        this.keyboardFile = keyboardFile;

        loadKeyboard(width, height);
    }

    public void loadKeyboard(int keyboardWidth, int keyboardHeight) {
        // Loads at most once; unload must run before a different keyboard can be loaded. If no
        // model matches, nothing is added and a later call tries again.
        if(!isLoaded()) {

            CenKeyboardModel[] keyboardModels = TEApplication.loadKeyboards();

            CenKeyboardModel keyboardModel = null;

            // The loop has no break, so if several models share the name the last one wins.
            for (CenKeyboardModel kbd : keyboardModels) {
                if (kbd.getKeyboardName().equals(keyboardFile)) {
                    keyboardModel = kbd;
                }
            }

            if (keyboardModel != null) {
                keyboardModel.loadKeyboardLayouts(keyboardWidth, keyboardHeight);

                Map<String, CenKeyModel[][]> keyboardMap = keyboardModel.getKeyboardMap();

                Set<String> keyboardNames = keyboardMap.keySet();

                if(keyboardNames.isEmpty()) {
                    TEDebug.trace(8192, "[DalneMexKeyboard]: Error loading keyboard, no keyboard layouts " +
                            "found in [%s].", keyboardFile);
                }

                for (String keyboardName : keyboardNames) {

                    CenKeyModel[][] keyboardLayout = keyboardMap.get(keyboardName);

                    RelativeLayout keyboard = new RelativeLayout(getContext());
                    // Every layout gets the full keyboard size and starts invisible, each one
                    // stacked over the others.
                    keyboard.setLayoutParams(new LayoutParams(keyboardWidth, keyboardHeight));
                    keyboard.setVisibility(INVISIBLE);

                    populateKeyboardLayout(keyboard, keyboardLayout);

                    addView(keyboard);

                    this.keyboardLayouts.put(keyboardName, keyboard);
                }
            }
        }
    }

    /**
     * Builds one key view per model cell. Keys are placed by translating them to their model
     * position rather than by layout rules, so each one starts at the container's top-left corner.
     */
    private void populateKeyboardLayout(RelativeLayout keyboard, CenKeyModel[][] model) {
        DalneMexKey shiftKey = null;
        for(int i = 0; i < model.length; i++) {
            for(int j = 0; j < model[i].length; j++) {
                CenKeyModel keyModel = model[i][j];
                DalneMexKey keyView = new CenDecoratedSoftKey(getContext(), keyModel, this);

                keyView.setLayoutParams(new LayoutParams(keyModel.getWidth(), keyModel.getHeight()));
                keyView.setTranslationX(keyModel.getPosX());
                keyView.setTranslationY(keyModel.getPosY());

                // Link the Shift keys of a layout so that pressing one redraws the other
                if (keyModel.getKeyLabel().equals("Shift"))
                {
                    // The first Shift key is kept, and each later one is linked both ways with it;
                    // with three Shift keys, the first ends up linked to the third.
                    if(shiftKey == null) {
                        shiftKey = keyView;
                    } else {
                        shiftKey.getKeyModel().setDuplicateKey(keyView);
                        keyModel.setDuplicateKey(shiftKey);
                    }
                }

                if(keyModel.getBlank()) {
                    // Blank cells still get a view, but it is kept invisible.
                    keyView.setVisibility(INVISIBLE);
                }

                keyboard.addView(keyView);
            }
        }
    }

    /**
     * Also clears keyboardFile, so only loadKeyboard(String, int, int) can load a keyboard again.
     */
    public void unload() {
        keyboardLayouts.clear();
        removeAllViews();

        activeKeyboardName = null;
        defaultKeyboardName = null;
        keyboardFile = null;
    }

    private void obtainAttributeValues(Context context, AttributeSet attrs)
    {
        // Reads the keyboard file and the default layout name from the view's XML attributes;
        // recycle in finally releases the array even if a read throws.
        TypedArray attributeValues = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DalneMexKeyboard, 0, 0);

        try {
            keyboardFile = attributeValues.getString(R.styleable.DalneMexKeyboard_keyboardFile);
            defaultKeyboardName = attributeValues.getString(R.styleable.DalneMexKeyboard_keyboardName);
        } finally {
            attributeValues.recycle();
        }
    }

    /**
     * Callback shared by all keys through DalneMexKey: onSoftKey gets one character code per call,
     * and onHideKey signals a hide-key press.
     */
    public interface EventHandler {
        public void onSoftKey(int key);
        public void onHideKey();
    }
}
