/*
 * Draws a terminal session's backing bitmap onto a SurfaceView and turns the user's keys, taps,
 * drags and pinches into calls on TEApplication. Key events are translated through three static
 * lookup tables, filled by the constructor for the active configuration type, and then sent with
 * TEApplication.onKey. Touch handling keeps a pan offset (translateX/Y) and, when fixed dimensions
 * are off, a pinch zoom factor; doDraw applies both when it blits TEApplication.backingStore. A
 * finished pinch or a surface size change posts a resize through TEApplication.post, which later
 * updates canvasWidth/canvasHeight and resets the pan. A tap is held for 400 ms so that a second
 * tap can cancel it; otherwise it becomes a mouse press in backing-store coordinates.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;

import java.util.HashMap;

public class CenTEView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private CenTPXConfiguration mConfig;

    private ScaleGestureDetector mScaleDetector;
    /**
     * mScaleFactor is the zoom of the pinch in progress, relative to the size at the gesture's
     * start; mScaleFactorX/Y scale the canvas when fixed dimensions are on, and they also map taps
     * and resizes back to backing-store coordinates.
     */
    public float mScaleFactor = 1.f, mScaleFactorX = 1.f, mScaleFactorY = 1.f;
    private final float maximumScaleFactor = 2.0f;
    /**
     * Touch state: DOWN sets TOUCH, movement past the threshold turns it into DRAG, and UP returns
     * it to NONE.
     */
    private static int NONE = 0, DRAG = 1, TOUCH = 2;
    private int mode = NONE;
    private float startX = 0, startY = 0, translateX = 0, translateY = 0;
    private final float minimumTouchThreshold = 12.0f; // minimum finger movement for a dragging event
    /**
     * lastTapTime is the time of the last tap that scheduled a single-tap action; startT is the
     * time of the current gesture's ACTION_DOWN.
     */
    private long lastTapTime, startT = 0;
    /**
     * Upper bound for mScaleFactor during a pinch; starts at 2 and is recomputed in onScaleEnd so
     * that the total zoom stays within twice the surface width.
     */
    public float maximumScale = maximumScaleFactor;
    /**
     * Static, so setCursorColor changes the cursor colour for every instance of this view.
     */
    private static int cursorColor = Color.YELLOW;
    /**
     * The key tables are static and shared by all instances; each constructor clears and refills
     * them, so the configuration of the most recently built view decides them.
     */
    private static HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> shiftKeyMap = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> ctrlKeyMap = new HashMap<Integer, Integer>();
    /**
     * Modifier state lives across events: a modifier's DOWN sets it and the UP of either side
     * clears it.
     */
    private boolean ctrlPressed = false;
    private boolean shiftPressed = false;
    private float startTranslateX;
    private float startTranslateY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set from the surface size in surfaceChanged; these act as the lower bound for the zoomed
     * canvas size and as the reference for pan clamping.
     */
    public int minimumWidth;
    public int minimumHeight;
    /**
     * Size of the zoomed canvas in pixels, written by the posted resize and by onScaleEnd.
     */
    public int canvasWidth;
    public int canvasHeight;
    /**
     * A non-null singleTapHandler means a single tap is waiting to fire; the next tap within 400
     * ms cancels it.
     */
    private Runnable singleTapRunnable = null;
    private Handler singleTapHandler = null;

    public CenTEView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        setFocusableInTouchMode(true);
        mConfig = CenConfigModel.GetActiveTPXConfiguration();
        keyMap.clear();
        shiftKeyMap.clear();
        ctrlKeyMap.clear();
        // Only one branch fills the tables. If no configuration type matches, they stay empty and
        // every key goes through getUnicodeChar.
        if (mConfig.isUnixConfiguration()) {
            keyMap.put(KeyEvent.KEYCODE_ENTER, (int) '\r');
            keyMap.put(KeyEvent.KEYCODE_DEL, (int) '\b');
            keyMap.put(KeyEvent.KEYCODE_ESCAPE, 0x1b);
            keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 0xf700);
            keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 0xf701);
            keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0xf703);
            keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 0xf702);
            keyMap.put(KeyEvent.KEYCODE_PAGE_DOWN, 0xf127);
            keyMap.put(KeyEvent.KEYCODE_PAGE_UP, 0xf128);
            keyMap.put(KeyEvent.KEYCODE_MOVE_HOME, 0xf729);
            keyMap.put(KeyEvent.KEYCODE_MOVE_END, 0xf72b);
            keyMap.put(KeyEvent.KEYCODE_INSERT, 0x12fc);
            keyMap.put(KeyEvent.KEYCODE_FORWARD_DEL, 0x12fd);
            keyMap.put(KeyEvent.KEYCODE_F1, 0xf704);
            keyMap.put(KeyEvent.KEYCODE_F2, 0xf705);
            keyMap.put(KeyEvent.KEYCODE_F3, 0xf706);
            keyMap.put(KeyEvent.KEYCODE_F4, 0xf707);
            keyMap.put(KeyEvent.KEYCODE_F5, 0xf708);
            keyMap.put(KeyEvent.KEYCODE_F6, 0xf709);
            keyMap.put(KeyEvent.KEYCODE_F7, 0xf70a);
            keyMap.put(KeyEvent.KEYCODE_F8, 0xf70b);
            keyMap.put(KeyEvent.KEYCODE_F9, 0xf70c);
            keyMap.put(KeyEvent.KEYCODE_F10, 0xf70d);
            keyMap.put(KeyEvent.KEYCODE_F11, 0xf70e);
            keyMap.put(KeyEvent.KEYCODE_F12, 0xf70f);

            // Shift and Ctrl variants exist only for the function keys, so other keys ignore these
            // modifiers at the table stage.
            shiftKeyMap.put(KeyEvent.KEYCODE_F1, 329);
            shiftKeyMap.put(KeyEvent.KEYCODE_F2, 330);
            shiftKeyMap.put(KeyEvent.KEYCODE_F3, 331);
            shiftKeyMap.put(KeyEvent.KEYCODE_F4, 332);
            shiftKeyMap.put(KeyEvent.KEYCODE_F5, 333);
            shiftKeyMap.put(KeyEvent.KEYCODE_F6, 334);
            shiftKeyMap.put(KeyEvent.KEYCODE_F7, 335);
            shiftKeyMap.put(KeyEvent.KEYCODE_F8, 336);
            shiftKeyMap.put(KeyEvent.KEYCODE_F9, 337);
            shiftKeyMap.put(KeyEvent.KEYCODE_F10, 338);
            shiftKeyMap.put(KeyEvent.KEYCODE_F11, 339);
            shiftKeyMap.put(KeyEvent.KEYCODE_F12, 340);

            ctrlKeyMap.put(KeyEvent.KEYCODE_F1, 349);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F2, 350);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F3, 351);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F4, 352);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F5, 353);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F6, 354);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F7, 355);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F8, 356);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F9, 356);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F10, 360);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F11, 361);
            ctrlKeyMap.put(KeyEvent.KEYCODE_F12, 362);
        } else if (mConfig.isIBM3270Configuration()) {
            keyMap.put(KeyEvent.KEYCODE_ENTER, (int) '\r');
            keyMap.put(KeyEvent.KEYCODE_DEL, (int) '\b');
            keyMap.put(KeyEvent.KEYCODE_ESCAPE, 0x1b);
            keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 276);
            keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 277);
            keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 278);
            keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 279);
            keyMap.put(KeyEvent.KEYCODE_INSERT, 300);
            keyMap.put(KeyEvent.KEYCODE_FORWARD_DEL, 301);
            keyMap.put(KeyEvent.KEYCODE_MOVE_HOME, 280);
            keyMap.put(KeyEvent.KEYCODE_F1, 1120);
            keyMap.put(KeyEvent.KEYCODE_F2, 1121);
            keyMap.put(KeyEvent.KEYCODE_F3, 1122);
            keyMap.put(KeyEvent.KEYCODE_F4, 1123);
            keyMap.put(KeyEvent.KEYCODE_F5, 1124);
            keyMap.put(KeyEvent.KEYCODE_F6, 1125);
            keyMap.put(KeyEvent.KEYCODE_F7, 1126);
            keyMap.put(KeyEvent.KEYCODE_F8, 1127);
            keyMap.put(KeyEvent.KEYCODE_F9, 1128);
            keyMap.put(KeyEvent.KEYCODE_F10, 1129);
            keyMap.put(KeyEvent.KEYCODE_F11, 1130);
            keyMap.put(KeyEvent.KEYCODE_F12, 1131);

            // This branch fills no ctrl table, so Ctrl with a function key falls through to the
            // shift or base table.
            shiftKeyMap.put(KeyEvent.KEYCODE_F1, 1132);
            shiftKeyMap.put(KeyEvent.KEYCODE_F2, 1133);
            shiftKeyMap.put(KeyEvent.KEYCODE_F3, 1134);
            shiftKeyMap.put(KeyEvent.KEYCODE_F4, 1135);
            shiftKeyMap.put(KeyEvent.KEYCODE_F5, 1136);
            shiftKeyMap.put(KeyEvent.KEYCODE_F6, 1137);
            shiftKeyMap.put(KeyEvent.KEYCODE_F7, 1138);
            shiftKeyMap.put(KeyEvent.KEYCODE_F8, 1139);
            shiftKeyMap.put(KeyEvent.KEYCODE_F9, 1140);
            shiftKeyMap.put(KeyEvent.KEYCODE_F10, 1141);
            shiftKeyMap.put(KeyEvent.KEYCODE_F11, 1142);
            shiftKeyMap.put(KeyEvent.KEYCODE_F12, 1143);
        } else if (mConfig.isIBM5250Configuration()) {
            keyMap.put(KeyEvent.KEYCODE_ENTER, (int) '\r');
            keyMap.put(KeyEvent.KEYCODE_DEL, (int) '\b');
            keyMap.put(KeyEvent.KEYCODE_ESCAPE, 0x1b);
            keyMap.put(KeyEvent.KEYCODE_FORWARD_DEL, 0xf12d);
            keyMap.put(KeyEvent.KEYCODE_MOVE_HOME, 0xf118);
            keyMap.put(KeyEvent.KEYCODE_INSERT, 0xf12c);
            keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 0xf114);
            keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 0xf115);
            keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0xf116);
            keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 0xf117);
            keyMap.put(KeyEvent.KEYCODE_F1, 0xf704);
            keyMap.put(KeyEvent.KEYCODE_F2, 0xf705);
            keyMap.put(KeyEvent.KEYCODE_F3, 0xf706);
            keyMap.put(KeyEvent.KEYCODE_F4, 0xf707);
            keyMap.put(KeyEvent.KEYCODE_F5, 0xf708);
            keyMap.put(KeyEvent.KEYCODE_F6, 0xf709);
            keyMap.put(KeyEvent.KEYCODE_F7, 0xf70a);
            keyMap.put(KeyEvent.KEYCODE_F8, 0xf70b);
            keyMap.put(KeyEvent.KEYCODE_F9, 0xf70c);
            keyMap.put(KeyEvent.KEYCODE_F10, 0xf70d);
            keyMap.put(KeyEvent.KEYCODE_F11, 0xf70e);
            keyMap.put(KeyEvent.KEYCODE_F12, 0xf70f);

            // Shifted function keys for this configuration; as in the branch above, the ctrl table
            // stays empty here.
            shiftKeyMap.put(KeyEvent.KEYCODE_F1, 62572);
            shiftKeyMap.put(KeyEvent.KEYCODE_F2, 62573);
            shiftKeyMap.put(KeyEvent.KEYCODE_F3, 62574);
            shiftKeyMap.put(KeyEvent.KEYCODE_F4, 62575);
            shiftKeyMap.put(KeyEvent.KEYCODE_F5, 62576);
            shiftKeyMap.put(KeyEvent.KEYCODE_F6, 62577);
            shiftKeyMap.put(KeyEvent.KEYCODE_F7, 62578);
            shiftKeyMap.put(KeyEvent.KEYCODE_F8, 62579);
            shiftKeyMap.put(KeyEvent.KEYCODE_F9, 62580);
            shiftKeyMap.put(KeyEvent.KEYCODE_F10, 62581);
            shiftKeyMap.put(KeyEvent.KEYCODE_F11, 62582);
            shiftKeyMap.put(KeyEvent.KEYCODE_F12, 62583);
        }
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean done = false;
                // Only DOWN and UP are handled; any other action returns false and the event is
                // left to the framework.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // ignore ctrl/shift keys press, just save the state
                    if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                        ctrlPressed = true;
                        done = true;
                    } else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                        shiftPressed = true;
                        done = true;
                    } else {
                        int key = 0;
                        // Lookup order is ctrl table, then shift table, then base table, then the
                        // key's Unicode character. For example, with Shift held, F1 in the 3270
                        // branch resolves to 1132 instead of 1120.
                        if (ctrlPressed && ctrlKeyMap.containsKey(keyCode)) {
                            key = ctrlKeyMap.get(keyCode);
                        } else if (shiftPressed && shiftKeyMap.containsKey(keyCode)) {
                            key = shiftKeyMap.get(keyCode);
                        } else {
                            if (keyMap.containsKey(keyCode)) {
                                key = keyMap.get(keyCode);
                            } else {
                                key = event.getUnicodeChar();
                                if (ctrlPressed) {
                                    // map ctrl + '@'..'_' (either case) to the control character
                                    char cp = event.getDisplayLabel();
                                    // Clearing bit 0x20 folds lower case onto upper case, and
                                    // clearing 0x60 keeps the low five bits. Example: 'c' (0x63)
                                    // folds to 0x43, which lies in '@'..'_', so key becomes 0x03.
                                    // Ctrl+'@' yields 0 and is not sent.
                                    if ((cp & ~0x20) >= '@' && (cp & ~0x20) <= '_') {
                                        key = cp & ~0x60;
                                    }
                                }
                            }
                        }
                        // The event counts as consumed (done = true) even when no code is sent, so
                        // unmapped keys do not reach other handlers.
                        if (key != 0)
                            TEApplication.onKey(key, true);
                        done = true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                        ctrlPressed = false;
                    } else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                        shiftPressed = false;
                    }
                }
                // UP events return false, including modifier releases, so the framework still sees
                // them.
                return done;
            }
        });
        if (mConfig.getFixedDimensionsEnabled() == false) {
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The surface size becomes the minimum canvas size used by pan clamping and by the zoom
        // limits.
        minimumHeight = height;
        minimumWidth  = width;
        resizeBackingStore(this, width, height, true); // also trigger redraw();
    }

    public void resizeBackingStore(final int width, final int height, final boolean forceRedraw) {
        resizeBackingStore(this, width, height, forceRedraw);
    }

    /**
     * Work runs later through TEApplication.post. canvasWidth/canvasHeight and the pan offset
     * change only when the runnable runs, not when this returns.
     */
    public void resizeBackingStore(final CenTEView view, final int width, final int height, final boolean forceRedraw) {
        TEApplication.post(new Runnable() {
            @Override
            public void run() {
                TEApplication.onResize(view, width, height, forceRedraw);
                // Example: height 800 with mScaleFactorY 1.0 gives canvasHeight 800. The pan
                // resets to the top-left corner after each resize.
                canvasHeight = (int) (height * mScaleFactorY);
                canvasWidth  = (int) (width  * mScaleFactorX);
                translateX = 0;
                translateY = 0;
            }
        });
    }

    public void mousePress(final float x, final float y) {
        TEApplication.post(new Runnable() {
            @Override
            public void run() {
                // The coordinates are truncated to int before TEApplication receives them.
                TEApplication.onMousePress(0, (int) x, (int) y);
            }
        });

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // On surface loss, the resize is posted with a null view, zero size and no forced redraw.
        resizeBackingStore(null, 0, 0, false);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // TYPE_NULL tells the soft keyboard to send raw key events instead of composed text, so
        // keystrokes reach the OnKeyListener set in the constructor.
        BaseInputConnection inputConnection = new BaseInputConnection(this, false);
        outAttrs.actionLabel = null;
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = 0;
        return inputConnection;
    }


    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets a soft keyboard attach to this view.
        return true;
    }

    public void doDraw(boolean drawCursor) {
        // lockCanvas returns null while no surface is available, and the draw is then skipped.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            // The translation is applied before the scale, so the pan offset is in screen pixels
            // while the bitmap and cursor are scaled.
            canvas.translate(translateX, translateY);
            if (mConfig.getFixedDimensionsEnabled() == true) {
                canvas.scale(mScaleFactorX, mScaleFactorY);
            } else {
                canvas.scale(mScaleFactor, mScaleFactor);
            }
            canvas.drawColor(Color.BLACK);
            if (TEApplication.backingStore != null) {
                canvas.drawBitmap(TEApplication.backingStore, 0, 0, null);
            }
            // draw blinking cursor
            if (drawCursor) {
                Paint p = new Paint();
                p.setColor(cursorColor);
                // The cursor rectangle is in backing-store coordinates, so it scales and pans with
                // the bitmap.
                canvas.drawRect(new Rect(TEApplication.cursorX, TEApplication.cursorY, TEApplication.cursorX + TEApplication.cursorWidth, TEApplication.cursorY + TEApplication.cursorHeight), p);
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Clamps the pan to the range [-(canvasWidth - minimumWidth) - fudge, fudge] on each axis.
     * Example: canvasWidth 1600, minimumWidth 1000, fudge 20 gives [-620, 20], so 50 becomes 20
     * and -700 becomes -620. The lower bound is applied last, so it wins when canvasWidth is
     * smaller than minimumWidth.
     */
    private void validateTranslation(final int fudgeX, final int fudgeY) {
        int lowestTranslateX = ( - (this.canvasWidth - this.minimumWidth));
        int lowestTranslateY = ( - (this.canvasHeight - this.minimumHeight));
        // if view is small(< minimumWidth) make the top left corner always on the top, no blank space 
        // please note. for small size display(<minimumWidth, minimumHeight) minimumWidth, minimumHeight are actually the size for the backingStore
        translateX = translateX > fudgeX ? fudgeX : translateX;
        translateY = translateY > fudgeY ? fudgeY : translateY;
        // if canvas view is larger than minimum view we don't allow bottom right corner go beyond right bottom corner
        lowestTranslateX -= fudgeX;
        lowestTranslateY -= fudgeY;
        translateX = translateX < lowestTranslateX ? lowestTranslateX : translateX;
        translateY = translateY < lowestTranslateY ? lowestTranslateY : translateY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = TOUCH;
                startX = ev.getX();
                startY = ev.getY();
                startTranslateX = translateX;
                startTranslateY = translateY;
                startT = ev.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE: {
                // Offsets are measured from the ACTION_DOWN point, not from the previous move, so
                // the pan follows the finger without accumulating error.
                float offsetX = ev.getX() - startX;
                float offsetY = ev.getY() - startY;
                // Only horizontal movement beyond 12 px starts a drag. Once mode is DRAG, every
                // move updates the pan.
                if (mode != DRAG && Math.abs(offsetX) <= minimumTouchThreshold) {
                    break;
                }
                mode = DRAG;
                this.translateX = startTranslateX + offsetX;
                this.translateY = startTranslateY + offsetY;
                // A 20 px slack lets the content be pulled slightly past its edges while dragging;
                // ACTION_UP clamps again with no slack.
                validateTranslation(20, 20);
                TEDebug.trace(262144, "onTouchEvent: ACTION_MOVE translate %.1f %.1f\n", this.translateX, this.translateY);
                doDraw(false);
            }
            break;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG) {
                    this.validateTranslation(0, 0);
                    TEDebug.trace(262144, "onTouchEvent: ACTION_UP translate %.1f %.1f\n", this.translateX, this.translateY);
                    doDraw(false);
                } else if (mode == TOUCH) {
                    TEDebug.trace(262144, "onTouchEvent: ACTION_UP touch at %.1f %.1f\n", startX, startY);
                    // A tap within 400 ms of a pending single tap cancels that tap, so a double
                    // tap sends no mouse press.
                    if (singleTapHandler != null && ((ev.getEventTime() - lastTapTime) <= 400)) {
                        // double click received, so cancel post delay action
                        singleTapHandler.removeCallbacks(singleTapRunnable);
                        singleTapHandler = null;
                        // we actually don't do anything on double click, so we don't have corresponding code for double click
                    } else { // or start single click
                        lastTapTime = ev.getEventTime();
                        // The delayed action runs on the main looper and reads translateX/startX
                        // when it fires, not when it was scheduled.
                        singleTapHandler = new Handler(Looper.getMainLooper());
                        singleTapRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Converts the screen point to backing-store coordinates. Example:
                                // translateX -200, startX 100 and mScaleFactorX 1.0 give x = 300.
                                float x = (Math.abs(translateX) + startX) / mScaleFactorX;
                                float y = (Math.abs(translateY) + startY) / mScaleFactorY;
                                mousePress(x, y);
                                singleTapHandler = null;
                            }
                        };
                        singleTapHandler.postDelayed(singleTapRunnable, 400);
                    }
                }
                mode = NONE;
                // a short touch is not passed on to the scale detector
                if ((ev.getEventTime() - startT) <= 400) {
                    return handled;
                }
                break;
            default:
                break;
        }
        if (mConfig.getFixedDimensionsEnabled() == false) {
            mScaleDetector.onTouchEvent(ev);
        }
        return true;
    }

    public void setCursorColor(int color) {
        cursorColor = color;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the last event, so multiplying gives the zoom
            // since onScaleBegin. The result is clamped to [0.1, maximumScale].
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, maximumScale));
            TEDebug.trace(262144, "onScale factor is %.02f\n", mScaleFactor);
            doDraw(false);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startTranslateX = translateX;
            startTranslateY = translateY;
            // Starting each gesture at 1.0 makes mScaleFactor relative to the current canvas size,
            // which earlier gestures have already grown.
            mScaleFactor = 1.0f;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The int fields are multiplied by a float and truncated. Example: 1000 * 1.5 gives
            // 1500, then each side is raised to at least the surface size.
            canvasHeight *= mScaleFactor;
            canvasWidth *= mScaleFactor;
            canvasHeight = canvasHeight < minimumHeight ? minimumHeight : canvasHeight;
            canvasWidth  = canvasWidth  < minimumWidth  ? minimumWidth  : canvasWidth;
            // Example: minimumWidth 1000 and canvasWidth 1500 give maximumScale of about 1.33, so
            // the next pinch can grow the canvas only to 2000.
            maximumScale = minimumWidth * 2.0f / canvasWidth;
            // The pan is scaled by the same factor so the visible region stays about the same,
            // then it is clamped to the new canvas size.
            translateX *= mScaleFactor;
            translateY *= mScaleFactor;
            validateTranslation(0, 0);
            TEDebug.trace(262144, "onScaleEnd: maximumScale is now %1.2f\n", maximumScale);
            TEDebug.trace(262144, "onScaleEnd: minimum width/height is %d/%d\n", minimumWidth, minimumHeight);
            TEDebug.trace(262144, "onScaleEnd: canvas  width/height is now %d/%d\n", canvasWidth, canvasHeight);
            // The backing store is resized to the zoomed size, and the factor is reset to 1 so
            // that doDraw stops scaling on top of it; the posted resize also clears the pan.
            resizeBackingStore(canvasWidth, canvasHeight, true);
            mScaleFactor = 1.0f;
        }
    }
}
