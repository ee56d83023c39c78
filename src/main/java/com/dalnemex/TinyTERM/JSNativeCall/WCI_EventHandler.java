package com.dalnemex.tinyterm.JSNativeCall;

import android.os.Handler;
import android.os.Looper;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;

// A piece of JavaScript the page handed over (e.g. a print callback), run later in the web view.
public class WCI_EventHandler
{
    private final CenWebView mWebView;
    private final String mHandler;

    public WCI_EventHandler(CenWebView webView, String handler)
    {
        mWebView = webView;
        mHandler = handler;
    }

    // Runs the handler as it is, e.g. "alert('done')". Posted to the main thread, where the web
    // view must be used.
    public void execute()
    {
        if (mWebView == null || mHandler == null || mHandler.isEmpty()) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                mWebView.executeJavaScript(mHandler);
            }
        });
    }

    // Calls the handler, a function, with the argument: "onPrint" and "0" run onPrint("0");
    public void execute(String arg)
    {
        if (mWebView == null || mHandler == null || mHandler.isEmpty()) {
            return;
        }

        mWebView.invoke(mHandler, arg);
    }
}
