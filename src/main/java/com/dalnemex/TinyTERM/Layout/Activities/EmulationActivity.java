/*
 * Runs the terminal emulator screen, wiring the active configuration to the emulator view, a
 * barcode scanner, sounds and two kinds of soft keyboard. onCreate builds the layout and registers
 * layout listeners, and onResume connects the configuration named in the launch intent. That
 * connection registers a callback that marks the list item connected or not connected and, on
 * disconnect, may send the task to the background or schedule a reconnect. Keyboard handling
 * switches between the platform input method and a custom keyboard view, sized from the display
 * width and toggled by a double tap on the terminal area. The static flags connected,
 * canAttemptAutoReconnect and shouldDisplayKeyboard are shared by every instance of this activity.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.CenSoundEffect;
import com.dalnemex.tinyterm.CenSoundManager;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.CenTimer;
import com.dalnemex.tinyterm.Layout.KeyboardActionProvider;
import com.dalnemex.tinyterm.Layout.Views.CenCustomEmulationView;
import com.dalnemex.tinyterm.Layout.Views.DalneMexKeyboard;
import com.dalnemex.tinyterm.Layout.Views.CenTEView;
import com.dalnemex.tinyterm.Scanner.CenScannerManager;
import com.dalnemex.tinyterm.Scanner.CenScannerUtil;
import com.dalnemex.tinyterm.te.CenKeyboardModel;
import com.dalnemex.tinyterm.te.CenSize;
import com.dalnemex.tinyterm.te.TEApplication;

/**
 * Beeps for emulator alerts, receives soft-key presses from the custom keyboard view, and receives
 * keyboard choices from the action-bar provider through loadKeyboard.
 */
@SuppressLint("NewApi")
public class EmulationActivity extends CenFragmentActivity implements TEApplication.AlertDelegate, DalneMexKeyboard.EventHandler, KeyboardActionProvider.KeyboardActionDelegate
{
    /**
     * Event time of the previous ACTION_UP inside the terminal bounds; null means no first tap is
     * pending.
     */
    private Long mLastTapTime = null;
    /**
     * Set true in the connection callback's onConnect and false in onDisconnect; it gates the
     * double-tap keyboard toggle and the Unix resize on layout.
     */
    private static boolean connected = false;
    private CenScannerManager mScannerManager;
    /**
     * True only between onResume and onPause, so automatic reconnects are attempted only while
     * this screen is in the foreground.
     */
    private static boolean canAttemptAutoReconnect = false;
    /**
     * Gate read by showKeyboardView and showInputMethod; while false, neither of them shows
     * anything.
     */
    private static boolean shouldDisplayKeyboard = true;
    /**
     * Non-null once an auto-hide has been scheduled; onTouchEvent hides the action bar on touch
     * only when this is null.
     */
    private CenTimer mActionBarTimer = null;
    private CenTPXConfiguration mActiveConfig;
    /**
     * Cached screen-space hit rectangle of the terminal view, built lazily in onTouchEvent and
     * cleared after a layout change or a keyboard toggle so it is measured again.
     */
    private Rect mTEScreenBounds = null;
    /**
     * Keyboard name, where "System" selects the platform input method; isSystemKeyboard fills it
     * from the configuration when it is still null.
     */
    private String mActiveKeyboard;
    // When set, the user opened the keyboard, and the keyboard will remain open until explicitly closed
    private boolean mUserDisplayKeyboard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read once and kept for the life of the activity; some other methods read the active
        // configuration again instead of using this field.
        mActiveConfig = CenConfigModel.GetActiveTPXConfiguration();

        // Window features must be requested before setContentView, so the overlay request comes
        // before the layout is inflated in this branch.
        if (mActiveConfig.getHideAddressBar())
        {
            // Overlay the action bar on top of the content
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            setContentView(R.layout.activity_emulation);
            // Hides the bar and reveals the config-list button if the bar is showing; otherwise it
            // shows the bar and schedules it to hide again.
            toggleActionBar();
        }
        else
        {
            setContentView(R.layout.activity_emulation);
        }

        // Reset because the static flag may still be false from an earlier instance's keyboard
        // toggle.
        shouldDisplayKeyboard = true;
        initializeEmulator();
        mScannerManager = initializeScanner();

        initializeCanvasSizeManager();

        // ADJUST_RESIZE makes the window shrink when the input method opens, which is the height
        // difference that isInputMethodVisible measures.
        if (!mActiveConfig.getKbdInitShow())
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The same slide animations in reverse are used when leaving for the configuration list in
        // showConfigurationList.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        TEApplication.unhalt();

        // Paired with the reset in onPause, so handleUserDisconnect reconnects only while the
        // activity is resumed.
        canAttemptAutoReconnect = true;
        CenScannerUtil.onResume(this, mScannerManager);
        TEApplication.setAlertDelegate(this);

        CenSoundManager.init(this);
        CenSoundManager.loadSounds();

        // Set the cursor color
        int cursorColorIndex = mActiveConfig.getEmulatorColor(CenTPXConfiguration.Color.CURSOR) - 1;
        CenTEView teView = (CenTEView) findViewById(R.id.cenTEView1);
        teView.setCursorColor(ColorPicker.colorPalette[cursorColorIndex]);

        // Runs on every resume, but it returns early unless the intent asks for a connection and
        // the item is not already connected.
        connectEmulator();
    }

    public void onPause()
    {
        super.onPause();

        // Clears the dialog context and alert delegate that onResume set, so the emulator stops
        // calling into the paused activity.
        canAttemptAutoReconnect = false;
        TEApplication.setDialogContext(null);
        CenScannerUtil.onPause(mScannerManager);
        TEApplication.setAlertDelegate(null);
        hideInputMethod();
    }

    public void onDestroy()
    {
        super.onDestroy();
        // Releases the sounds loaded in onResume.
        CenSoundManager.cleanup();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Inflating the layout again replaces every view, so focus, the cached terminal bounds,
        // the config-list button and the canvas scaling listener all have to be restored below.
        setContentView(R.layout.activity_emulation);

        CenTEView teView = (CenTEView) findViewById(R.id.cenTEView1);
        teView.requestFocus();

        mTEScreenBounds = null;

        if (CenConfigModel.GetActiveTPXConfiguration().getHideAddressBar())
        {
            findViewById(R.id.show_config_list_button).setVisibility(View.VISIBLE);
        }

        // Rebuilds the menu so the keyboard item's visibility matches the new hardware keyboard
        // state.
        invalidateOptionsMenu();

        // Reapply the canvas scaling for the recreated layout
        initializeCanvasSizeManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.close();
        getMenuInflater().inflate(R.menu.emulation, menu);

        MenuItem item = menu.findItem(R.id.keyboard_settings);

        // The keyboard chooser is offered only when no hardware keyboard is present; its action
        // provider calls back into loadKeyboard on this activity.
        if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS)
        {
            KeyboardActionProvider actionProvider = (KeyboardActionProvider) item.getActionProvider();
            actionProvider.setKeyboardActionDelegate(this);
        }
        else
        {
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        final int itemId = item.getItemId();

        if (itemId == R.id.action_configuration_list)
        {
            showConfigurationList(null);
        }
        else if (itemId == R.id.keyboard_settings)
        {
            // Cancels a pending auto-hide, so the bar stays up while the keyboard chooser is open.
            if (mActionBarTimer != null)
            {
                mActionBarTimer.stop();
                mActionBarTimer = null;
            }
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = true;

        // In overlay mode, a touch while the bar is showing and no timer is set hides the bar and
        // is consumed without tap detection.
        if (mActiveConfig.getHideAddressBar() && getActionBar().isShowing() && mActionBarTimer == null)
        {
            toggleActionBar();
        }
        else
        {
            int touchX = (int) event.getX();
            int touchY = (int) event.getY();

            // The hit rect is relative to the parent, so it is shifted by the container's
            // on-screen origin to compare with the touch position.
            if (mTEScreenBounds == null)
            {
                View teView = findViewById(R.id.cenTEView1);
                View container = findViewById(R.id.cenTELayoutView);
                int[] origin = new int[2];

                container.getLocationOnScreen(origin);

                mTEScreenBounds = new Rect();
                teView.getHitRect(mTEScreenBounds);
                mTEScreenBounds.offset(origin[0], origin[1]);
            }

            // Double tap means two ACTION_UPs within 400 ms: a first tap at 1000 and a second at
            // 1350 gives 350 and toggles the keyboard, while a second tap at 1500 gives 500 and
            // becomes the new first tap.
            if (event.getAction() == MotionEvent.ACTION_UP && mTEScreenBounds.contains(touchX, touchY))
            {
                if (mLastTapTime == null)
                {
                    mLastTapTime = event.getEventTime();
                }
                else
                {
                    long upTime = event.getEventTime();
                    long interval = upTime - mLastTapTime;

                    if (interval <= 400)
                    {
                        mLastTapTime = null;
                        toggleInputMethodVisibility();
                        // Cleared because showing or hiding a keyboard can resize the terminal
                        // view.
                        mTEScreenBounds = null;
                        return handled;
                    }
                    else
                    {
                        mLastTapTime = upTime;
                    }
                }
            }

            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /* DalneMexKeyboard::delegate */
    @Override
    public void onSoftKey(int key)
    {
        // Key code 0 is dropped; every other code goes to the emulator with false as its second
        // argument.
        if (key != 0)
        {
            TEApplication.onKey(key, false);
        }
    }

    @Override
    public void onHideKey()
    {
        toggleInputMethodVisibility();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The scanner sees each key first; only keys it does not consume reach the default
        // handling.
        return CenScannerUtil.onKeyDown(mScannerManager, keyCode, event) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return CenScannerUtil.onKeyUp(mScannerManager, keyCode, event) ? true : super.onKeyUp(keyCode, event);
    }

    private CenScannerManager initializeScanner()
    {
        // On a successful decode, the data is wrapped in the current configuration's pre- and
        // post-scan text, so pre text P, data 123 and post text S send P123S to the emulator;
        // failed decodes are ignored.
        return CenScannerUtil.initializeScannerManager(
            this,
            new CenScannerManager.EventHandler(){
            @Override
            public void decodeSuccess(CenScannerManager.CenDecodeResult decodeResult){
                String barcodeData =CenConfigModel.GetActiveTPXConfiguration().getPreScanText();
                barcodeData += decodeResult.decodeData;
                barcodeData += CenConfigModel.GetActiveTPXConfiguration().getPostScanText();
                TEApplication.onBarcodeData(barcodeData);
            }
            @Override
            public void decodeFailure(){}
        });
    }

    @Override
    public void loadKeyboard(String keyboard, boolean forceOpenKeyboard)
    {
        // Chosen by the keyboard action provider, or reloaded by toggleInputMethodVisibility with
        // forceOpenKeyboard false.
        mActiveKeyboard = keyboard;

        if (forceOpenKeyboard)
        {
            mUserDisplayKeyboard = true;
        }

        // The keyboard opens if the configuration shows it at start or the user has opened it;
        // forceOpenKeyboard makes the user flag sticky.
        final boolean displayKeyboard =  mActiveConfig.getKbdInitShow() || mUserDisplayKeyboard ? true : false;

        if (forceOpenKeyboard)
        {
            shouldDisplayKeyboard = true;
        }

        // The window's soft-input state follows the choice: visible for the platform input method
        // and hidden for the custom view.
        if (keyboard.equals("System"))
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        else
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        final DalneMexKeyboard cenKeyboard = (DalneMexKeyboard) findViewById(R.id.dalneMexKeyboard);
        // Unloading first means initializeKeyboard's isLoaded check fails, so the new keyboard is
        // loaded at the current size.
        cenKeyboard.unload();

        if (keyboard.equals("System"))
        {
            // Returning here also skips the action bar toggle at the end.
            if (!displayKeyboard) return;
            switchToInputMethod();
        }
        else
        {
            CenCustomEmulationView keyboardContainer = (CenCustomEmulationView) findViewById(R.id.cenTELayoutView);
            CenKeyboardModel keyboardModel = TEApplication.getKeyboardByName(keyboard);
            Display display = getWindowManager().getDefaultDisplay();

            Point point = new Point();

            display.getSize(point);

            // Dynamically set the height of the softkeyboard
            int baseKeyHeight = 0;

            // Height is the model's keyboard height times the display width times a factor for
            // orientation and device class. For height 100 on a 720-wide phone in portrait:
            // 100*720*0.0032 = 230.4, truncated to 230. On a 1920-wide tablet in landscape:
            // 100*1920*0.001 = 192. The four branches cover all combinations, so the initial 0 is
            // always replaced.
            if(isPortrait() && !CenApplication.isTablet())
            {
                baseKeyHeight = (int) (keyboardModel.getKeyboardHeight() * point.x * 0.0032f);
            }

            else if(!isPortrait() && !CenApplication.isTablet())
            {
                baseKeyHeight = (int) (keyboardModel.getKeyboardHeight() * point.x * 0.0018f);
            }

            else if(isPortrait() && CenApplication.isTablet())
            {
                baseKeyHeight = (int) (keyboardModel.getKeyboardHeight() * point.x * 0.001333f);
            }

            else if (!isPortrait() && CenApplication.isTablet())
            {
                baseKeyHeight = (int) (keyboardModel.getKeyboardHeight() * point.x * 0.001000f);
            }

            keyboardContainer.setKeyboardHeight(baseKeyHeight);

            if (!displayKeyboard) return;
            // The custom keyboard needs its measured size, so loading waits for the next layout
            // pass after the view is shown and the input method is hidden.
            switchToKeyboardView();
            initializeKeyboardOnGlobalLayout(keyboard);
        }

        // Reached only when a keyboard was displayed; flips the overlay action bar at that point.
        if (mActiveConfig.getHideAddressBar())
        {
            toggleActionBar();
        }
    }

    /**
     * The listener stays registered through layout passes while the input method is still visible;
     * on the first pass without it, it loads the keyboard and removes itself. API 15 uses the
     * older removal method name.
     */
    private void initializeKeyboardOnGlobalLayout(final String keyboardName)
    {
        final View container = findViewById(R.id.emulation_container);
        final ViewTreeObserver vto = container.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                if (!isInputMethodVisible())
                {
                    initializeKeyboard(keyboardName);
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    {
                        vto.removeGlobalOnLayoutListener(this);
                    }
                    else
                    {
                        vto.removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    private void initializeKeyboard(String keyboard)
    {
        // A hardware keyboard or the "System" choice uses the input method; otherwise the custom
        // view loads only if it is visible and not yet loaded, so repeated layout callbacks do not
        // reload it.
        boolean hasExternalKeyboard = getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
        boolean useInputMethod = keyboard.equals("System");

        if (hasExternalKeyboard || useInputMethod)
        {
            switchToInputMethod();
        }
        else
        {
            DalneMexKeyboard cenKeyboard = (DalneMexKeyboard) findViewById(R.id.dalneMexKeyboard);

            if (cenKeyboard.getVisibility() == View.VISIBLE && !cenKeyboard.isLoaded())
            {
                int width = cenKeyboard.getMeasuredWidth();
                int height = cenKeyboard.getMeasuredHeight();
                cenKeyboard.setEventHandler(this);
                cenKeyboard.loadKeyboard(keyboard, width, height);
                cenKeyboard.displayKeyboard(keyboard);
            }
        }
    }

    private void toggleInputMethodVisibility()
    {
        // Toggling does nothing until the connection callback has reported a connection.
        if (connected)
        {
            if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS)
            {
                // Hardware keyboard attached
                switchToInputMethod();
            }
            else
            {
                // Set this flag before loadKeyboard so the keyboard view honours it
                shouldDisplayKeyboard = !isKeyboardVisible();

                // Only the first toggle without a user-opened keyboard reloads the active
                // keyboard; after the flag is set, later toggles only flip visibility.
                if (!mUserDisplayKeyboard)
                {
                    loadKeyboard(mActiveKeyboard, false);
                }

                mUserDisplayKeyboard = true;

                // The platform input method is toggled directly; the custom view is hidden, or
                // shown and then loaded once layout has measured it.
                if (isSystemKeyboard())
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                }
                else if (isKeyboardVisible())
                {
                    hideKeyboardView();
                }
                else
                {
                    showKeyboardView();
                    initializeKeyboardOnGlobalLayout(mActiveKeyboard);
                }
            }
        }
    }

    private boolean isSystemKeyboard()
    {
        // Caches the fallback in mActiveKeyboard, so later calls keep this name until loadKeyboard
        // changes it.
        if (mActiveKeyboard == null)
        {
            // No keyboard loaded yet, fall back to the one configured for the current configuration
            mActiveKeyboard = mActiveConfig.getKeyboard(getResources().getConfiguration());
        }

        return mActiveKeyboard.equals("System");
    }

    private boolean isKeyboardVisible()
    {
        // A platform input method is detected by window size, and the custom keyboard by its
        // view's visibility.
        return isSystemKeyboard() ? isInputMethodVisible() : findViewById(R.id.dalneMexKeyboard).getVisibility() == View.VISIBLE;
    }

    /**
     * Treats the input method as open when the root view is at least 200 px taller than the
     * visible frame: root 1920 with visible height 1100 gives 820, which counts as open, while a
     * 75 px status bar gap does not.
     */
    private boolean isInputMethodVisible()
    {
        View container = findViewById(R.id.emulation_container);
        Rect r = new Rect();

        container.getWindowVisibleDisplayFrame(r);

        int height = r.bottom - r.top;
        int delta = container.getRootView().getHeight() - height;

        return delta >= 200;
    }

    /**
     * Each switch method shows one keyboard kind and hides the other, so the two are never
     * requested at the same time.
     */
    private void switchToKeyboardView()
    {
        showKeyboardView();
        hideInputMethod();
    }

    private void switchToInputMethod()
    {
        hideKeyboardView();
        showInputMethod();
    }

    private void hideKeyboardView()
    {
        findViewById(R.id.dalneMexKeyboard).setVisibility(View.GONE);
    }

    private void showKeyboardView()
    {
        if (shouldDisplayKeyboard)
        {
            findViewById(R.id.dalneMexKeyboard).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the focused view's window token, or a new View when nothing has focus, and returns the
     * input manager's result.
     */
    private boolean hideInputMethod()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();

        if (view == null)
        {
            view = new View(this);
        }

        return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showInputMethod()
    {
        // Gives the terminal view focus first so the input method is tied to it, then forces the
        // soft input open.
        if (shouldDisplayKeyboard)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = findViewById(R.id.cenTEView1);

            view.requestFocus();
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * This listener is never removed: on each layout pass of a Unix configuration while connected,
     * it picks rows and columns for the current orientation and keyboard state and posts the
     * resize to the emulator.
     */
    private void initializeEmulator()
    {
        final View container = findViewById(R.id.emulation_container);
        final ViewTreeObserver vto = container.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
                if (activeConfig.isUnixConfiguration() && connected)
                {
                    final EmulatorOriSize eos = getEmulatorSize(activeConfig);
                    TEApplication.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            TEApplication.setEmulatorSize(eos.rows, eos.cols, true);
                        }
                    });
                }
            }
        });
    }

    private void connectEmulator()
    {
        // Set on every resume and cleared in onPause.
        TEApplication.setDialogContext(this);

        getActionBar().setTitle(mActiveConfig.getConfigTitle());

        // Both extras must be present; a missing index defaults to -1 and ends the method.
        boolean connect = getIntent().getBooleanExtra("ConnectToActiveConfig", false);
        final int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);

        if (!connect || modelId == -1) { return; }

        ConfigurationList.ConfigItemModel configModel = ConfigurationList.getConfigItem(modelId);

        if (configModel == null) { return; }

        // An item that is already connected is left alone; otherwise the callback is registered
        // before Connect so that it receives the result.
        if (configModel.getStatus() != ConfigurationList.ConfigItemStatus.CONNECTED)
        {
            TEApplication.setConnectionCallback(new TEApplication.ConnectionCallback()
            {
                @Override
                public void onConnect(boolean shouldSaveConfig)
                {
                    if (modelId != -1)
                    {
                        ConfigurationList.ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
                        if (model != null)
                        {
                            // The static flag lets the double-tap toggle and the Unix resize
                            // listener start working.
                            EmulationActivity.connected = true;
                            model.setStatus(ConfigurationList.ConfigItemStatus.CONNECTED);

                            if (shouldSaveConfig)
                            {
                                mActiveConfig.Save(EmulationActivity.this);
                            }

                            // With the custom keyboard in use, any platform input method still
                            // open is hidden.
                            if (!isSystemKeyboard())
                            {
                                hideInputMethod();
                            }
                        }
                    }
                }

                @Override
                public void onDisconnect(boolean autoReconnect)
                {
                    // Status and reconnect handling run first; the connected flag is cleared
                    // afterwards.
                    handleUserDisconnect(autoReconnect, modelId);
                    EmulationActivity.connected = false;
                }
            });

            mActiveConfig.Connect(this);
        }
    }

    private void handleUserDisconnect(boolean autoReconnect, int disconnectConfigId)
    {
        // Marks the item not connected, then either closes on disconnect or reconnects. Closing
        // needs the feature, the configuration setting and the emulator's request all to be true.
        // Reconnecting needs the disconnect to ask for it, the activity to be resumed, and the
        // feature and setting to be enabled.
        ConfigurationList.ConfigItemModel closingModel = ConfigurationList.getConfigItem(disconnectConfigId);

        if (closingModel == null)
        {
            return;
        }

        CenTPXConfiguration config = closingModel.getConfiguration();
        closingModel.setStatus(ConfigurationList.ConfigItemStatus.NOT_CONNECTED);

        if (CenFeatureSet.check(CenFeature.CEN_FEATURE_CLOSE_DISCONNECT) && config.getCloseOnDisconnect() && TEApplication.shouldCloseOnDisconnect())
        {
            // User initiated disconnect, determine if emulator should be destroyed

            // Clear active browser session
            IndustrialBrowser.setClearActiveBrowserSession();

            // Check for a connected browser and close it too (if any)
            int browserModelId = ConfigurationList.getConnectedConfigItem(ConfigurationList.ConfigItemType.BROWSER);

            // Any connected browser item is also marked not connected before the task moves to the
            // background.
            if (browserModelId != -1)
            {
                ConfigurationList.ConfigItemModel model = ConfigurationList.getConfigItem(browserModelId);
                model.setStatus(ConfigurationList.ConfigItemStatus.NOT_CONNECTED);
            }

            moveTaskToBack(true);
        }
        else if (autoReconnect && canAttemptAutoReconnect && CenFeatureSet.check(CenFeature.CEN_FEATURE_AUTORECONNECT) && config.getAutoReconnect())
        {
            // Automatically reconnect
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    connectEmulator();
                }
            });
        }
    }

    private void toggleActionBar()
    {
        // Hiding reveals the config-list button as the way back to the bar; showing hides that
        // button and schedules the bar to hide again.
        if (getActionBar().isShowing())
        {
            getActionBar().hide();
            findViewById(R.id.show_config_list_button).setVisibility(View.VISIBLE);
        }
        else
        {
            getActionBar().show();
            findViewById(R.id.show_config_list_button).setVisibility(View.GONE);

            // Only want the menu to be displayed temporarily
            mActionBarTimer = new CenTimer();

            // When the timer fires, toggleActionBar sees the bar showing and hides it, and the
            // timer is then stopped.
            mActionBarTimer.scheduleWithInterval(3000L, 0L, new Runnable()
            {
                @Override
                public void run()
                {
                    toggleActionBar();
                    mActionBarTimer.stop();
                }
            });
        }
    }

    /**
     * View-argument overload, the signature used for click handlers.
     */
    public void toggleActionBar(View view)
    {
        toggleActionBar();
    }

    /**
     * Only when both the feature and the configuration enable fixed dimensions, it waits for a
     * layout pass with a nonzero canvas. It then sets each scale factor to the emulator window
     * size divided by the configured columns or rows, and multiplies the canvas by it. For a width
     * of 800 and 80 columns the X factor is 10.
     */
    public void initializeCanvasSizeManager()
    {
        // Fixed Dimension is a supported feature
        if (CenFeatureSet.check(CenFeature.CEN_FEATURE_FIXED_DIMS))
        {
            final CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
            if (activeConfig.getFixedDimensionsEnabled() )
            {
                final CenTEView teView = (CenTEView) findViewById(R.id.cenTEView1);
                final ViewTreeObserver vto = teView.getViewTreeObserver();

                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if(teView.canvasWidth != 0 && teView.canvasHeight != 0)
                        {
                            CenSize teSize = TEApplication.getTeWindowSize();

                            EmulatorOriSize eos = getEmulatorSize(activeConfig);

                            teView.mScaleFactorX = (teSize.width / eos.cols);
                            teView.mScaleFactorY = (teSize.height / eos.rows);

                            teView.canvasWidth *= teView.mScaleFactorX;
                            teView.canvasHeight *= teView.mScaleFactorY;

                            // Scaled once; later layout passes would multiply it again.
                            teView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks one of four row and column pairs by orientation and keyboard visibility; for example,
     * landscape with the keyboard hidden uses lflines and lfcol. Values of zero or less fall back
     * to 25 rows and 80 columns.
     */
    public EmulatorOriSize getEmulatorSize(CenTPXConfiguration config)
    {
        EmulatorOriSize ems = new EmulatorOriSize();

        boolean portrait = isPortrait();
        boolean keyboardVisible = isKeyboardVisible();

        // Portrait, keyboard displayed
        if (portrait && keyboardVisible)
        {
            ems.rows = config.getEmulatorSize().lines;
            ems.cols = config.getEmulatorSize().col;
        }
        // Portrait, keyboard not displayed
        else if (portrait && !keyboardVisible)
        {
            ems.rows = config.getEmulatorSize().pflines;
            ems.cols = config.getEmulatorSize().pfcol;
        }
        else if (!portrait && keyboardVisible)
        {
            ems.rows = config.getEmulatorSize().llines;
            ems.cols = config.getEmulatorSize().lcol;
        }
        else
        {
            ems.rows = config.getEmulatorSize().lflines;
            ems.cols = config.getEmulatorSize().lfcol;
        }

        if (ems.rows <= 0)
        {
            ems.rows = 25;
        }

        if (ems.cols <= 0)
        {
            ems.cols = 80;
        }

        return ems;
    }

    public void showConfigurationList(View view)
    {
        // Opens the configuration list; both the menu action and the overlay's list button end up
        // here.
        Intent intent = new Intent(this, ConfigurationList.class);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
    }

    /**
     * Every alert type plays the same beep, and nType is not read.
     */
    public void onAlert(long nType)
    {
        CenSoundManager.playSound(CenSoundEffect.BEEP);
    }

    private boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Zero defaults are replaced by getEmulatorSize, which always returns at least 25 rows and 80
     * columns.
     */
    private class EmulatorOriSize
    {
        public int rows = 0;
        public int cols = 0;
    }

}
