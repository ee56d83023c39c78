/*
 * Handles touches on one soft key and turns them into key codes, strings, caps toggles or layout
 * switches sent to the shared event handler and the keyboard. Mode, caps, the saved layout, the
 * shift timestamp and whether a key is held are static, so all keys on all layouts drive one state
 * machine. A shift key moves DEFAULT to ALT, a quick second press locks it as ALT_LOCK, and
 * pressing a key while another is held turns ALT into ALT_LONG. A press runs the action once and
 * starts a repeat timer for keys with a code; release or cancel stops it.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.dalnemex.tinyterm.CenTimer;
import com.dalnemex.tinyterm.te.CenKeyModel;

public class DalneMexKey extends View {

    protected enum KeyboardMode {
        DEFAULT,
        ALT,
        ALT_LOCK,
        ALT_LONG
    }

    /**
     * One timer for all keys, so any key's release or cancel stops it.
     */
    private static CenTimer keyTimer = new CenTimer();

    /**
     * Name of the layout shown before entering ALT; resetKeyboard returns to it.
     */
    protected static String restoreKeyboard;
    protected final CenKeyModel keyModel;
    protected final DalneMexKeyboard keyboard;

    protected static KeyboardMode keyboardMode = KeyboardMode.DEFAULT;

    protected static boolean capsEnabled = false, waitingForEvent = false;
    /**
     * Time of the shift press that entered ALT, used to detect a second press within 500 ms.
     */
    protected static long timestamp = 0;
    protected static boolean keyIsDown = false;

    public static DalneMexKeyboard.EventHandler onKeyEventHandler = null;

    protected boolean keyPressed = false;

    protected DalneMexKey(Context context) {
        super(context);
        keyModel = null;
        keyboard = null;
    }

    public DalneMexKey(Context context, CenKeyModel keyModel, DalneMexKeyboard keyboard) {
        super(context);

        this.keyModel = keyModel;
        this.keyboard = keyboard;
    }

    public CenKeyModel getKeyModel() { return keyModel; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // keyIsDown is still true from a key held by another finger, so ALT_LONG skips the
            // one-shot reset after a key. The layout is then reset on the release of a key whose
            // shift id matches the active layout.
            if(keyboardMode == KeyboardMode.ALT && keyIsDown) {
                keyboardMode = KeyboardMode.ALT_LONG;
            }

            // Repeat the key while it is held down
            if (keyModel.getKeyValue() != 0) {
                keyTimer.scheduleWithInterval(500, 100, new Runnable() {
                    @Override
                    public void run() {
                        handleKeyAction();
                    }
                });
            }

            handleKeyAction();
            keyIsDown = true;

            keyPressed = true;
            invalidate();

            // Also redraws the linked Shift key of the same layout, so both show the pressed look.
            if (keyModel.getDuplicateKey() != null) {
                keyModel.getDuplicateKey().invalidate();
            }

            return true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {

            if (keyboardMode == KeyboardMode.ALT_LONG && keyModel.getShiftId().equals(keyboard.getActiveKeyboardName())) {
                resetKeyboard();
            }

            keyTimer.stop();
            keyIsDown = false;

            keyPressed = false;
            invalidate();

            return true;
        }

        return super.onTouchEvent(event);
    }

    private void handleKeyAction() {
        if(keyModel.getRestricted()) {
            return;
        } else if (keyModel.isHideKey()) {
            if (!waitingForEvent) {
                // The flag drops further hide presses until the posted callback has run and
                // cleared it.
                waitingForEvent = true;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (onKeyEventHandler != null) {
                            onKeyEventHandler.onHideKey();
                        }

                        waitingForEvent = false;
                    }
                }, 0);
            }
            return;
        }

        int keyCode = keyModel.getKeyValue();

        if(keyCode != 0) {
            if (onKeyEventHandler != null) {
                if (capsEnabled && keyCode >= 'a' && keyCode <= 'z') {
                    // Example: with caps on, 'q' (113) is sent as 113 - 97 + 65 = 81, which is
                    // 'Q'.
                    onKeyEventHandler.onSoftKey(keyCode - 'a' + 'A');
                } else if (capsEnabled && keyboardMode == KeyboardMode.ALT_LONG && keyCode >= 'A' && keyCode <= 'Z') {
                    // In ALT_LONG with caps on, uppercase codes from the alternate layout are sent
                    // as lowercase, reversing the caps effect.
                    onKeyEventHandler.onSoftKey(keyCode - 'A' + 'a');
                } else {
                    onKeyEventHandler.onSoftKey(keyCode);
                }
            }

            // In ALT the alternate layout is one-shot: after a single key the saved layout
            // returns.
            if (keyboardMode == KeyboardMode.ALT) {
                resetKeyboard();
            }
        } else if (!keyModel.isCapsKey() && !keyModel.getKeyString().isEmpty() && keyModel.getShiftTo().isEmpty()) {
            // Reached only for a key with no code that is not caps, has a string and has no shift
            // target; each character is sent as its own soft key.
            String keyString = keyModel.getKeyString();

            for(int i = 0; onKeyEventHandler != null && i < keyString.length(); i++) {
                onKeyEventHandler.onSoftKey(keyString.charAt(i));
            }
        } else {
            // Only caps and shift keys reach here; caps toggles and then still runs the mode logic
            // below with its own shift target.
            if(keyModel.isCapsKey()) {
                capsEnabled = !capsEnabled;
            }

            if(keyboardMode == KeyboardMode.DEFAULT) {
                // A key with LOCK status switches layout but stays in DEFAULT, so restoreKeyboard
                // is not updated and the switch lasts until another shift key changes it.
                if (keyModel.getShiftLock() != CenKeyModel.ShiftLockStatus.LOCK) {
                    keyboardMode = KeyboardMode.ALT;
                    restoreKeyboard = keyboard.getActiveKeyboardName();
                    timestamp = System.currentTimeMillis();
                }

                keyboard.displayKeyboard(keyModel.getShiftTo());
            } else if( keyboardMode == KeyboardMode.ALT) {
                // A second press on the same shift key within 500 ms locks the alternate keyboard
                if (keyboard.getActiveKeyboardName().equals(keyModel.getShiftId()) && System.currentTimeMillis() - timestamp < 500) {
                    keyboardMode = KeyboardMode.ALT_LOCK;
                } else if(!keyboard.getActiveKeyboardName().equals(keyModel.getShiftId())) {
                    // A shift key whose id differs from the active layout switches again while
                    // staying in ALT; restoreKeyboard keeps the layout from before ALT.
                    keyboard.displayKeyboard(keyModel.getShiftTo());
                } else {
                    // The same key pressed again after 500 ms or more returns to the saved layout.
                    resetKeyboard();
                }
            } else if (keyboardMode == KeyboardMode.ALT_LOCK) {
                if (keyboard.getActiveKeyboardName().equals(keyModel.getShiftId())) {
                    resetKeyboard();
                }
            }
        }
    }

    private void resetKeyboard() {
        keyboard.displayKeyboard(restoreKeyboard);
        keyboardMode = KeyboardMode.DEFAULT;
    }
}
