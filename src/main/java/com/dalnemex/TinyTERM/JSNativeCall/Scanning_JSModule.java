/*
 * Carries barcode scans into the page: processBarcode forwards each scan's data and symbology to a
 * JavaScript function named by mBarcodeDataHandler, which the page may replace. The page can also
 * start and stop the hardware scanner through the scanner manager. The enabled flag starts true
 * and changes only when a manager is present.
 */
package com.dalnemex.tinyterm.JSNativeCall;

import android.webkit.JavascriptInterface;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;
import com.dalnemex.tinyterm.Scanner.CenScannerManager;
import com.dalnemex.tinyterm.te.TEDebug;

// Passing an instance to WebView.addJavascriptInterface() exposes the methods of this class to JavaScript.
public class Scanning_JSModule
{
    public static final String kModuleName = "CenturyScanning";

    public static final String kDefaultBarcodeHandler = "Century.insertText";

    private String mBarcodeDataHandler = kDefaultBarcodeHandler;
    private CenScannerManager mScannerManager;
    private CenWebView mWebView;

    private boolean scannerEnabled = true;

    @JavascriptInterface
    public void _setBarcodeDataHandler(String barcodeDataHandler)
    {
        // The name is stored unchecked, so every later scan calls whatever function it names.
        mBarcodeDataHandler = barcodeDataHandler;
    }

    @JavascriptInterface
    public void stopScanner() {
        // Without a manager the flag is left as it was, so getScannerIsEnabled keeps reporting the
        // earlier state.
        if(mScannerManager == null) {
            TEDebug.trace(TEDebug.kTraceErrors, "Cannot stop scanner on null reference to CenScannerManager.\n");
            return;
        }

        mScannerManager.stopScanner();

        scannerEnabled = false;
    }

    @JavascriptInterface
    public void startScanner() {
        if(mScannerManager == null) {
            TEDebug.trace(TEDebug.kTraceErrors, "Cannot start scanner on null reference to CenScannerManager.\n");
            return;
        }

        mScannerManager.startScanner();

        scannerEnabled = true;
    }

    public void processBarcode(String barcodeData, String symbology)
    {
        // Scans that arrive before setWebView are dropped.
        if (mWebView != null) {
            mWebView.invoke(mBarcodeDataHandler, barcodeData, symbology);
        }
    }

    public void setScannerManager(CenScannerManager scannerManager)
    {
        mScannerManager = scannerManager;
    }

    public void setWebView(CenWebView webView) { mWebView = webView; }

    public boolean getScannerIsEnabled(){ return scannerEnabled; }
}
