package com.dalnemex.tinyterm.Scanner;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * The activities' way to the scanner. initializeScannerManager gives null on a device without a
 * scanner, and every other call takes that null: nothing happens and keys pass through.
 */
public class CenScannerUtil {

    public static CenScannerManager initializeScannerManager(Activity activity, CenScannerManager.EventHandler eventHandler) {
        switch (CenVendorScannerSupport.DetectScannerType()) {
            case Motorola:
                return new CenMotorolaScannerManager(activity, eventHandler);
            default:
                return null;
        }
    }

    public static void onResume(Activity activity, CenScannerManager scannerManager) {
        if (scannerManager != null) {
            scannerManager.onResume(activity);
        }
    }

    public static void onPause(CenScannerManager scannerManager) {
        if (scannerManager != null) {
            scannerManager.onPause();
        }
    }

    public static boolean onKeyDown(CenScannerManager scannerManager, int keyCode, KeyEvent keyEvent) {
        return scannerManager != null && scannerManager.onKeyDown(keyCode, keyEvent);
    }

    public static boolean onKeyUp(CenScannerManager scannerManager, int keyCode, KeyEvent keyEvent) {
        return scannerManager != null && scannerManager.onKeyUp(keyCode, keyEvent);
    }
}
