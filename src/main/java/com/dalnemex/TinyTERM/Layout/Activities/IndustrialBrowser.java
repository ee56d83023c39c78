/*
 * Runs a full-screen browser that loads the active TPX configuration's host in a CenWebView and
 * exposes six native JavaScript modules to its pages. The hardware scanner's decode results go
 * through the scanning module into the page, and pages are injected with every script under
 * assets/js after each load. The static clearSession flag, set through
 * setClearActiveBrowserSession, makes the next onResume destroy the web view and rebuild it,
 * together with fresh modules. Calls must run in order: the web view and its modules come first,
 * then the content view, then the scanner (which needs the scanning module), and the web view is
 * attached to the placeholder last. The page controls slide away and come back through a switch
 * button, using the animating and pageControlsVisible flags.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.CenSoundManager;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.JSNativeCall.CenturyBase_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.DeviceInfo_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Printing_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Scanning_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Util_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.WCI_JSModule;
import com.dalnemex.tinyterm.Layout.Views.CenWebView;
import com.dalnemex.tinyterm.Scanner.CenScannerManager;
import com.dalnemex.tinyterm.Scanner.CenScannerUtil;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.IOException;
import java.io.InputStream;

public class IndustrialBrowser extends CenActivity {
    //--------------------------------------------------------------------------------------------
    // Static Constants
    private static final long kAnimationDuration = 250;
    /**
     * Time the page controls stay shown after they slide in, before the automatic slide-out
     * starts: 3500 ms, followed by a 250 ms animation.
     */
    private static final long kPageControlsVisibilityDuration = 3500;
    //--------------------------------------------------------------------------------------------
    
    //--------------------------------------------------------------------------------------------
    // Static Members
    private static boolean clearSession = false;
    //--------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------
    // Members
    private CenScannerManager mScannerManager = null;
    /**
     * True while a show or hide slide is running; toggleShowPageControls ignores taps during that
     * time.
     */
    private boolean animating = false;
    private boolean pageControlsVisible = true;
    /**
     * Set when the configuration hides the title bar, so that onPageFinished slides the controls
     * away after each load.
     */
    private boolean shouldHideTitleBar = false;

    private CenWebView mWebView = null;

    private Util_JSModule             mUtilModule       = null;
    private Scanning_JSModule         mScanningModule   = null;
    private CenturyBase_JSModule      mCenturyModule    = null;
    private WCI_JSModule              mWCIModule        = null;
    private Printing_JSModule         mPrintingModule   = null;
    private DeviceInfo_JSModule       mDeviceInfoModule = null; 

    /**
     * The latest intent passed to onNewIntent; getIntent returns it in preference to the launching
     * intent.
     */
    private Intent newIntent = null;
    //--------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before any content view so the window opens without a status bar; the action
        // bar is hidden at the end of onCreate.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
        mWebView = initializeWebView();
        initializeUserInterface();
        // Must follow initializeWebView, because the scanner is attached to mScanningModule, which
        // initializeWebViewModules creates.
        initializeScanner(mWebView);
        // The placeholder exists only after initializeUserInterface has called setContentView.
        addWebView();
        mWebView.loadUrl(config.getHost());

        ActionBar actionBar = this.getActionBar();
        actionBar.hide();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
        // Another screen sets this flag to request a fresh session. JavaScript is switched off and
        // the view is detached before destroy, then a new view and a new set of modules replace
        // the old ones.
        if (IndustrialBrowser.clearSession) {
            animating = false;
            pageControlsVisible = true;
            shouldHideTitleBar = false;
            mWebView.getSettings().setJavaScriptEnabled(false);
            removeWebView();
            mWebView.destroy();
            mWebView = initializeWebView();
            // initializeWebView replaced mScanningModule with a new instance, so the existing
            // scanner manager has to be attached to it again.
            mScanningModule.setScannerManager(mScannerManager);
            initializeUserInterface();
            addWebView();
            mWebView.loadUrl(config.getHost());
            IndustrialBrowser.clearSession = false;
        }
        // The scanner is resumed only when the page has enabled scanning through the scanning
        // module; onPause pauses it either way.
        if (mScanningModule.getScannerIsEnabled()) {
            CenScannerUtil.onResume(this, mScannerManager);
        }
        CenSoundManager.init(this);
        CenSoundManager.loadSounds();
        // The device-info module is started here and stopped in onPause, so it runs only while the
        // activity is in the foreground.
        if(this.mDeviceInfoModule != null)
        mDeviceInfoModule.start(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        CenScannerUtil.onPause(mScannerManager);
        if(this.mDeviceInfoModule != null)
        mDeviceInfoModule.stop(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        CenSoundManager.cleanup();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The scanner gets the key first, and only keys it does not consume reach the default
        // handling; onKeyUp follows the same order.
        boolean result = CenScannerUtil.onKeyDown(mScannerManager, keyCode, keyEvent);

        if (!result) {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        
        return result;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean result = CenScannerUtil.onKeyUp(mScannerManager, keyCode, keyEvent);

        if (!result) {
            result = super.onKeyUp(keyCode, keyEvent);
        }
        
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // setContentView in initializeUserInterface replaces the whole view tree. The same web
        // view is removed from the old placeholder first and re-added to the new one, so the
        // loaded page is kept rather than reloaded.
        removeWebView();
        super.onConfigurationChanged(newConfiguration);
        initializeUserInterface();
        addWebView();
    }

    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // The web view's history is put in the same bundle, and onRestoreInstanceState reads it
        // back.
        mWebView.saveState(instanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }
    
    // Back navigation is intentionally disabled.
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
        // Kept because Activity.getIntent would still return the launching intent;
        // connectAsActiveWebSession reads the index from this newer one.
        this.newIntent = intent;
    }

    @Override
    public Intent getIntent() {
        return this.newIntent != null ? this.newIntent : super.getIntent();
    }

    private void initializeUserInterface() {
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
        
        // Replaces the whole layout, so each lookup below finds the new views. The stubs in the
        // new layout are not yet inflated, which is why inflatePageControls can run again after
        // each layout change.
        setContentView(R.layout.activity_industrial_browser);
        
        inflatePageControls(config);
        populateFields();
        
        // With a hidden title bar, the switch button is shown so the user can bring the controls
        // back; otherwise the controls stay visible and no slide-out is scheduled.
        if (config.getHideTitleBar()) {
            showPageControlsSwitch();
            this.shouldHideTitleBar = true;
        } else {
            View pageControls = findViewById(R.id.ib_page_controls);
            pageControls.setVisibility(View.VISIBLE);
        }
        
        View urlLabel = findViewById(R.id.url_label);
        if (config.getHideAddressBar()) {
            // INVISIBLE rather than GONE, so the label keeps its space in the layout.
            urlLabel.setVisibility(View.INVISIBLE);
        } else {
            urlLabel.setVisibility(View.VISIBLE);
        }

        this.hideProgressBar();
    }
    
    private void connectAsActiveWebSession() {
        Intent intent = this.getIntent();
        ConfigurationList.ConfigItemModel configItem = null;
        
        // The newest intent is tried first. When it carries no index (-1), the launching intent is
        // read, and its value, even -1, is passed to getConfigItem.
        int itemIdx = intent.getIntExtra("ConfigItemModelIndex", -1);
        if (itemIdx == -1) {
            intent = super.getIntent();
            itemIdx = intent.getIntExtra("ConfigItemModelIndex", -1);
        }
        
        configItem = ConfigurationList.getConfigItem(itemIdx);
        // Runs on every page start, so each navigation marks the same configuration entry as
        // connected again.
        configItem.setStatus(ConfigurationList.ConfigItemStatus.CONNECTED);
    }

    private void inflatePageControls(CenTPXConfiguration config) {
        ViewStub pageControls = null;
        
        // Only one of the two stubs is inflated; both paths are later looked up under the id
        // ib_page_controls.
        if (config.getHideTitleBar()) {
            pageControls = (ViewStub)findViewById(R.id.ib_controls_hidden_stub);
        } else {
            pageControls = (ViewStub)findViewById(R.id.ib_controls_visible_stub);
        }
        
        pageControls.inflate();
    }
    
    private void addWebView() {
        if (mWebView != null) {
            FrameLayout layout = (FrameLayout)findViewById(R.id.webViewPlaceholder);
            layout.addView(mWebView);
        }
    }
    
    private void removeWebView() {
        if (mWebView != null) {
            FrameLayout layout = (FrameLayout)findViewById(R.id.webViewPlaceholder);
            layout.removeView(mWebView);
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private CenWebView initializeWebView() {
        // Saved form entries and saved HTTP credentials are wiped, and the cache with its disk
        // files is cleared (true), so each new view starts without data from an earlier session.
        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(this);
        webViewDatabase.clearFormData();
        webViewDatabase.clearUsernamePassword();

        // Initialize the webview
        CenWebView webView = new CenWebView(this);
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pinch zoom works, but the on-screen zoom buttons are not drawn.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favIcon) {
                connectAsActiveWebSession();
                showProgressBar();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page with a certificate error is not loaded; cancel() stops the request.
                handler.cancel();
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                TextView urlLabel = (TextView)findViewById(R.id.url_label);
                urlLabel.setText(url);
                hideProgressBar();
                if (shouldHideTitleBar) {
                    hidePageControls(0);
                }
                // Each new page starts with no scripts and no handler of its own, so the default
                // barcode handler is restored, the WCI module's startup hook runs, and the asset
                // scripts are injected again.
                mScanningModule._setBarcodeDataHandler(Scanning_JSModule.kDefaultBarcodeHandler);
                mWCIModule.OnStartup("");
                loadJavaScriptFiles( (CenWebView)view );
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only pages of the configured site's host run with the native modules; a link to
                // any other host opens in the system browser.
                Uri site = Uri.parse(CenConfigModel.GetActiveTPXConfiguration().getHost());
                Uri link = Uri.parse(url);
                // Only the host is compared, ignoring case, so a different scheme or port still
                // counts as the same site. When the configured host has no host part, every link
                // goes to the system browser.
                if (site.getHost() != null && site.getHost().equalsIgnoreCase(link.getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, link));
                    } catch (ActivityNotFoundException e) {
                        TEDebug.logException(e);
                    }
                }
                
                // Returning true tells the web view not to load the URL itself; same-host links
                // were already loaded explicitly with loadUrl above.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                ProgressBar progressBar = (ProgressBar)findViewById(R.id.page_load_progress);
                // progress runs from 0 to 100 and maps straight onto the bar, which onPageFinished
                // hides.
                progressBar.setProgress(progress);
            }
            
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                TEDebug.trace(8192, "Console Message[%d]: %s\n",
                        cm.lineNumber(), cm.message());
                // Returning true marks the message as handled, so the web view does not log it a
                // second time.
                return true;
            }
        });
        
        initializeWebViewModules(webView);
        
        return webView;
    }

    private void initializeWebViewModules(CenWebView webView) {
        // New instances are made on every call, so after a session rebuild the fields refer only
        // to the modules of the new view. These are the objects called from onResume, onPause,
        // onPageFinished and the scanner callback.
        this.mCenturyModule    = new CenturyBase_JSModule();
        this.mUtilModule       = new Util_JSModule();
        this.mScanningModule   = new Scanning_JSModule();
        this.mWCIModule        = new WCI_JSModule();
        this.mPrintingModule   = new Printing_JSModule();
        this.mDeviceInfoModule = new DeviceInfo_JSModule();
        
        
        this.mUtilModule.setWebView(webView);
        this.mScanningModule.setWebView(webView);
        this.mDeviceInfoModule.setWebView(webView);
        
        this.mWCIModule.setWebView(webView);
        // The printing module gets no web view of its own; the WCI module is handed a reference to
        // it.
        this.mWCIModule.setPrintingModule(this.mPrintingModule);
        
        
        // Add all JavaScript modules to the webview
        webView.addJavascriptInterface(this.mUtilModule,       Util_JSModule.kModuleName);
        webView.addJavascriptInterface(this.mScanningModule,   Scanning_JSModule.kModuleName);
        webView.addJavascriptInterface(this.mCenturyModule,    CenturyBase_JSModule.kModuleName);
        webView.addJavascriptInterface(this.mWCIModule,        WCI_JSModule.kModuleName);
        webView.addJavascriptInterface(this.mPrintingModule,   Printing_JSModule.kModuleName);
        webView.addJavascriptInterface(this.mDeviceInfoModule, DeviceInfo_JSModule.kModuleName);
    }

    public static void setClearActiveBrowserSession() {
        IndustrialBrowser.clearSession = true;
    }

    public void loadJavaScriptFiles(CenWebView webView) {
        try{
            // Every file under assets/js runs in the order the asset list returns. An IOException
            // on any file skips that file and all files after it.
            for (String scriptFile : getResources().getAssets().list("js")) {
                InputStream is;
                is = getResources().getAssets().open("js/" + scriptFile);
                String scriptContents = CenFileManager.getStringContentsOfStream(is);
                webView.executeJavaScript(scriptContents);
            }
        }catch (IOException e){
            e.printStackTrace();
        }

    }

    private void initializeScanner(final CenWebView webView) {
        mScannerManager = CenScannerUtil.initializeScannerManager(this, new CenScannerManager.EventHandler() {
            @Override
            public void decodeSuccess(CenScannerManager.CenDecodeResult decodeResult) {
                CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
                // The setting is read on each scan, so a configuration change applies to the next
                // barcode without rebuilding the browser. The util module is given it before the
                // scanning module processes the data.
                boolean scanSendsCr = config.getScanSendsCr();
                mUtilModule.setScanSendsCr(scanSendsCr);

                mScanningModule.processBarcode(decodeResult.decodeData, decodeResult.ident);
            }

            @Override
            public void decodeFailure() {
            }
        });

        mScanningModule.setScannerManager(mScannerManager);
    }
    
    public void onBack(View view) {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }
    
    public void onForward(View view) {
        if (mWebView != null) {
            mWebView.goForward();
        }
    }
    
    public void onOpenConfiguration(View view) {
        Intent intent = new Intent(this, ConfigurationList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
    }
    
    private ViewPropertyAnimator hidePageControls(long delay) {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.ib_page_controls);
        // The controls slide up by their layout height in pixels, so that they end up fully above
        // the screen edge.
        final float y = layout.getLayoutParams().height;
        
        return layout.animate()
            .translationY(-y)
            .setStartDelay(delay)
            .setDuration(kAnimationDuration)
            .setListener(new Animator.AnimatorListener() {
                // showPageControls animates the same view, which cancels a pending or running
                // hide. Animator calls onAnimationEnd after onAnimationCancel, and this flag stops
                // that cancelled end from marking the controls gone.
                private boolean canceled;
                
                @Override
                public void onAnimationStart(Animator animation) {
                    this.canceled = false;
                    IndustrialBrowser.this.animating = true;
                }
        
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
        
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!this.canceled) {
                        layout.setVisibility(View.GONE);
                        IndustrialBrowser.this.pageControlsVisible = false;
                        IndustrialBrowser.this.animating = false;
                        // After the controls are hidden, the switch button is shown again so the
                        // user can bring them back.
                        IndustrialBrowser.this.showPageControlsSwitch();
                    }
                }
        
                @Override
                public void onAnimationCancel(Animator animation) {
                    this.canceled = true;
                }
            });
    }

    private ViewPropertyAnimator showPageControls() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.ib_page_controls);
        
        return layout.animate()
            .translationY(0)
            .setDuration(kAnimationDuration)
            .setStartDelay(0)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    layout.setVisibility(View.VISIBLE);
                    IndustrialBrowser.this.hidePageControlsSwitch();
                    IndustrialBrowser.this.animating = true;
                }
        
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
        
                @Override
                public void onAnimationEnd(Animator animation) {
                    IndustrialBrowser.this.animating = false;
                    IndustrialBrowser.this.pageControlsVisible = true;
                    // This makes the loop automatic: a tap shows the controls, they stay 3500 ms,
                    // slide out over 250 ms, and the switch button returns.
                    IndustrialBrowser.this.hidePageControls(kPageControlsVisibilityDuration);
                }
        
                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
    }

    public void showPageControlsSwitch() {
        View pageControlsSwitch = findViewById(R.id.hide_page_controls_button);
        pageControlsSwitch.setVisibility(View.VISIBLE);
    }

    public void hidePageControlsSwitch() {
        View pageControlsSwitch = findViewById(R.id.hide_page_controls_button);
        pageControlsSwitch.setVisibility(View.GONE);
    }

    public void toggleShowPageControls(View view) {
        // Taps during a slide or while the controls are already shown are ignored, so two
        // animations are never queued on the same view.
        if (!this.animating && !this.pageControlsVisible) {
            showPageControls();
        }
    }
    
    private void hideProgressBar() {
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.page_load_progress);
        final Button pageControlsSwitch = (Button)findViewById(R.id.hide_page_controls_button);
        
        progressBar.setVisibility(View.GONE);
        pageControlsSwitch.setTranslationY(0);
    }
    
    private void showProgressBar() {
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.page_load_progress);
        final Button pageControlsSwitch = (Button)findViewById(R.id.hide_page_controls_button);
        // The switch button moves down 16 dp so it sits below the progress bar. At a display
        // density of 2.0 that is 32 px; hideProgressBar moves it back to 0.
        final float y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        
        progressBar.setVisibility(View.VISIBLE);
        pageControlsSwitch.setTranslationY(y);
    }
    
    private void populateFields() {
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
        
        TextView urlLabel = (TextView)findViewById(R.id.url_label);
        
        // The label shows the configured host until onPageFinished replaces it with the URL
        // actually loaded.
        urlLabel.setText(config.getHost());
    }
}
