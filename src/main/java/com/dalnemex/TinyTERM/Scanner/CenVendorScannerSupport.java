package com.dalnemex.tinyterm.Scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Which scanner the device has, told by its maker, and the DataWedge set-up of Motorola/Zebra
 * devices.
 */
public class CenVendorScannerSupport {
    /** The broadcast action DataWedge sends scans with (our choice, set by exportDataWedgeConfiguration). */
    public static final String kScanAction = "com.dalnemex.tinyterm.Scanner.SCAN";

    /** DataWedge's intent API. */
    public static final String kDataWedgeApiAction = "com.symbol.datawedge.api.ACTION";
    public static final String kExtraSetConfig = "com.symbol.datawedge.api.SET_CONFIG";

    public static final String kDataWedgeProfileName = "TinyTERM";

    public static CenScannerType DetectScannerType() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);

        // "Motorola Solutions" on the older devices, "Zebra Technologies" on the newer ones
        if (manufacturer.contains("motorola") || manufacturer.contains("zebra")) {
            return CenScannerType.Motorola;
        }

        return CenScannerType.None;
    }

    /**
     * Creates or updates the DataWedge profile of this application: the profile is tied to this
     * package, the barcode input is on, scans are broadcast with kScanAction and not typed as keys.
     */
    public static void exportDataWedgeConfiguration(Context context) {
        Bundle profile = new Bundle();
        profile.putString("PROFILE_NAME", kDataWedgeProfileName);
        profile.putString("PROFILE_ENABLED", "true");
        profile.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        Bundle app = new Bundle();
        app.putString("PACKAGE_NAME", context.getPackageName());
        app.putStringArray("ACTIVITY_LIST", new String[] { "*" });
        profile.putParcelableArray("APP_LIST", new Bundle[] { app });

        ArrayList<Bundle> plugins = new ArrayList<Bundle>();
        plugins.add(plugin("BARCODE", "scanner_input_enabled", "true"));

        Bundle intentPlugin = plugin("INTENT", "intent_output_enabled", "true");
        intentPlugin.getBundle("PARAM_LIST").putString("intent_action", kScanAction);
        intentPlugin.getBundle("PARAM_LIST").putString("intent_category", Intent.CATEGORY_DEFAULT);
        // 2: send as a broadcast
        intentPlugin.getBundle("PARAM_LIST").putString("intent_delivery", "2");
        plugins.add(intentPlugin);

        plugins.add(plugin("KEYSTROKE", "keystroke_output_enabled", "false"));
        profile.putParcelableArrayList("PLUGIN_CONFIG", plugins);

        Intent intent = new Intent(kDataWedgeApiAction);
        intent.putExtra(kExtraSetConfig, profile);
        context.sendBroadcast(intent);
    }

    private static Bundle plugin(String name, String enableParam, String enabled) {
        Bundle params = new Bundle();
        params.putString(enableParam, enabled);

        Bundle plugin = new Bundle();
        plugin.putString("PLUGIN_NAME", name);
        plugin.putString("RESET_CONFIG", "true");
        plugin.putBundle("PARAM_LIST", params);
        return plugin;
    }
}
