package com.dalnemex.tinyterm.Scanner;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * A device's barcode scanner. Decoded scans are reported to the EventHandler given at creation.
 * Keys are offered to the scanner first; a scanner that does not use a key returns false so the
 * key reaches the activity.
 */
public abstract class CenScannerManager {

    public interface EventHandler {
        void decodeSuccess(CenDecodeResult decodeResult);
        void decodeFailure();
    }

    public static class CenDecodeResult {
        /** The scanned data. */
        public String decodeData;
        /** The symbology of the scanned code, as the scanner names it. */
        public String ident;

        public CenDecodeResult(String decodeData, String ident) {
            this.decodeData = decodeData;
            this.ident = ident;
        }
    }

    protected final EventHandler mEventHandler;

    protected CenScannerManager(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public abstract void startScanner();

    public abstract void stopScanner();

    public abstract void onResume(Activity activity);

    public abstract void onPause();

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return false;
    }
}
