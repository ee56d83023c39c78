/*
 * Lets page JavaScript read the current network connection and be told when it changes. start
 * looks up the connectivity and Wi-Fi services and registers a receiver for connectivity, Wi-Fi
 * signal and Wi-Fi state broadcasts; each broadcast calls the registered JavaScript callback by
 * name with no arguments, and the page can then ask getNetworkConnectionInfo for a JSON
 * description. start must run before getNetworkConnectionInfo, which reads the services it looks
 * up, and stop undoes the registration that start made.
 */
package com.dalnemex.tinyterm.JSNativeCall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.JavascriptInterface;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;
import com.dalnemex.tinyterm.te.TEDebug;

import org.json.JSONException;
import org.json.JSONObject;

// Passing an instance to WebView.addJavascriptInterface() exposes the methods of this class to JavaScript.
public class DeviceInfo_JSModule
{
    public static final String kModuleName = "CenturyDeviceInfo";

    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    private BroadcastReceiver mConnectionReceiver;

    private CenWebView mWebView;
    private String mConnectivityCallback;

    public void start(Context context)
    {
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // The receiver does nothing until both a web view and a non-empty callback name have been
        // set, so broadcasts arriving earlier are dropped rather than queued.
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mWebView != null && mConnectivityCallback != null && !mConnectivityCallback.isEmpty()) {
                    mWebView.invoke(mConnectivityCallback);
                }
            }
        };

        context.registerReceiver(mConnectionReceiver, intentFilter);
    }

    public void stop(Context context) {
        // Android throws IllegalArgumentException when the receiver is not currently registered,
        // so stop should be called once for each start.
        context.unregisterReceiver(mConnectionReceiver);
    }

    public void setWebView(CenWebView webView) {
        mWebView = webView;
    }

    @JavascriptInterface
    public void setConnectivityCallback(String callback) {
        // The callback is also run once right away, so the page gets a first notification without
        // waiting for a broadcast; an empty or null name turns later notifications off.
        mConnectivityCallback = callback;

        if (mWebView != null && callback != null && !callback.isEmpty()) {
            mWebView.invoke(mConnectivityCallback);
        }
    }

    @JavascriptInterface
    public void getNetworkConnectionInfo(String callback) {
        if (callback != null && !callback.isEmpty() && mWebView != null) {
            JSONObject connectivityInfo = getConnectivityInformation();
            // Quoting turns the JSON text into a string literal, so it is passed as one string
            // argument rather than as raw script.
            String quotedJSONString = JSONObject.quote(connectivityInfo.toString());

            mWebView.invoke(callback, quotedJSONString);
        }
    }

    private JSONObject getConnectivityInformation() {
        JSONObject response = new JSONObject();

        try {
            NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();

            // These defaults are reported when there is no active network, and the Wi-Fi fields
            // keep them for any non-Wi-Fi type.
            String type = "none";
            String ssid = "";

            int signalStrength = 0;
            int linkSpeed = 0;

            if (ni != null) {
                type = ni.getTypeName();

                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wi = mWifiManager.getConnectionInfo();

                    linkSpeed = wi.getLinkSpeed(); // Link speed in Mbps
                    signalStrength = wi.getRssi(); // Signal strength in dBm (i.e., -70)
                    ssid = wi.getSSID();

                    // Android reports a readable SSID wrapped in double quotes; they are removed
                    // only when present at both ends, so a quoted name such as "Office" comes back
                    // as Office.
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1,ssid.length() - 1);
                    }
                }
            }

            response.put("type", type);

            JSONObject wifi = new JSONObject();
            wifi.put("linkSpeed", linkSpeed);
            wifi.put("signalStrength", signalStrength);
            wifi.put("ssid", ssid);

            response.put("wifi", wifi);
        } catch (JSONException e) {
            TEDebug.logException(e);
        }

        return response;
    }
}
