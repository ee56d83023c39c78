/*
 * Gives page JavaScript a logging hook into the debug trace and a way to send an Enter key to the
 * web view after a scan, the latter only when setScanSendsCr has turned it on.
 */
package com.dalnemex.tinyterm.JSNativeCall;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;
import com.dalnemex.tinyterm.te.TEDebug;

public class Util_JSModule
{
    public static final String kModuleName = "CenturyUtil";

    private CenWebView mWebView;
    private boolean mScanSendsCr;

    public void setWebView(CenWebView webView) {
        mWebView = webView;
    }

    @JavascriptInterface
    public void log(String message) {
        TEDebug.trace(8192, message);
    }

    @JavascriptInterface
    public void submitScan()
    {
        if (mWebView != null && mScanSendsCr) {
            // JavaScript-interface methods run on a WebView background thread, so the key event is
            // posted to the main looper, where views may be touched.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                    mWebView.dispatchKeyEvent(keyEvent);
                }
            });
        }
    }

    public void setScanSendsCr(boolean flag)
    {
        mScanSendsCr = flag;
    }
}
