/*
 * Listens for DataWedge's scan broadcasts and turns DataWedge's barcode input on and off.
 * startScanner enables the scanner plugin and registers the receiver on the construction context;
 * onResume and onPause register and unregister it around the activity's visibility; stopScanner
 * unregisters and disables the plugin. mRegisteredContext is the shared state that keeps at most
 * one registration alive and records which context must later unregister it.
 */
package com.dalnemex.tinyterm.Scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The scanner of Motorola/Zebra devices. DataWedge decodes the scan and broadcasts it with the
 * action CenVendorScannerSupport.kScanAction (set up by exportDataWedgeConfiguration); the receiver
 * registered while the activity is in front reports it. The trigger keys belong to DataWedge, so
 * every key passes through.
 */
public class CenMotorolaScannerManager extends CenScannerManager {
    private static final String kExtraData = "com.symbol.datawedge.data_string";
    private static final String kExtraLabelType = "com.symbol.datawedge.label_type";

    private static final String kExtraScannerInputPlugin = "com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN";

    private final Context mContext;
    /**
     * Null while unregistered; otherwise the context the receiver was registered with, which is
     * the one unregister must call.
     */
    private Context mRegisteredContext = null;

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra(kExtraData);

            // A broadcast without the data extra is reported as a failed decode instead of an
            // empty result.
            if (data == null) {
                mEventHandler.decodeFailure();
                return;
            }

            // The label type extra may be missing, in which case ident is null.
            mEventHandler.decodeSuccess(new CenDecodeResult(data, intent.getStringExtra(kExtraLabelType)));
        }
    };

    public CenMotorolaScannerManager(Context context, EventHandler eventHandler) {
        super(eventHandler);
        mContext = context;
    }

    @Override
    public void startScanner() {
        sendScannerInputPlugin("ENABLE_PLUGIN");
        register(mContext);
    }

    @Override
    public void stopScanner() {
        unregister();
        sendScannerInputPlugin("DISABLE_PLUGIN");
    }

    @Override
    public void onResume(Activity activity) {
        register(activity);
    }

    @Override
    public void onPause() {
        unregister();
    }

    private void register(Context context) {
        // Already registered, by startScanner or an earlier onResume: that registration is kept
        // even when a different context is passed, so onResume after startScanner leaves the
        // receiver on mContext.
        if (mRegisteredContext != null) {
            return;
        }

        IntentFilter filter = new IntentFilter(CenVendorScannerSupport.kScanAction);
        // The DataWedge profile sends scans with the default category, so the filter must list it
        // to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // DataWedge is another application, so the receiver must take outside broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mScanReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mScanReceiver, filter);
        }
        mRegisteredContext = context;
    }

    private void unregister() {
        if (mRegisteredContext == null) {
            return;
        }

        // Always unregisters from the registering context, which may differ from mContext.
        mRegisteredContext.unregisterReceiver(mScanReceiver);
        mRegisteredContext = null;
    }

    private void sendScannerInputPlugin(String command) {
        Intent intent = new Intent(CenVendorScannerSupport.kDataWedgeApiAction);
        intent.putExtra(kExtraScannerInputPlugin, command);
        // Sent from mContext whether or not the receiver is registered.
        mContext.sendBroadcast(intent);
    }
}
