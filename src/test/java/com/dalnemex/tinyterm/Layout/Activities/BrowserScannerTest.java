/*
 * Robolectric tests that run EmulationActivity over a real telnet socket from LoopbackHost, and
 * GlobalSettings, with ShadowBuild.setManufacturer choosing the device vendor. startSession stores
 * the LoopbackHost and the activity in fields that the test methods then use, so it has to run
 * before either is touched. Scans are simulated as DataWedge broadcasts, and expectFrom reads what
 * the host side of the socket receives. tearDown disconnects the session and closes the loopback
 * host after each test.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Views.CenTEView;
import com.dalnemex.tinyterm.LoopbackHost;
import com.dalnemex.tinyterm.Scanner.CenVendorScannerSupport;
import com.dalnemex.tinyterm.te.TEApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Scans in a terminal session, and the DataWedge set-up offered in the settings of Motorola/Zebra
 * devices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserScannerTest
{
    /**
     * Set only by startSession, so it stays null in the settings test, which is why tearDown
     * checks it.
     */
    private LoopbackHost loopback;

    @After
    public void tearDown() throws Exception
    {
        TEApplication.disconnect(0);
        if (loopback != null) loopback.close();
    }

    @Test
    public void scanOnAMotorolaDeviceReachesTheHostWithPrefixAndSuffix() throws Exception
    {
        // On a Motorola device the scan reaches the host wrapped in its prefix and suffix: "A" +
        // "123" + "B" gives "A123B".
        ShadowBuild.setManufacturer("Motorola Solutions");
        Socket host = startSession("A", "B");

        sendScan("123");
        expectFrom(host, "A123B");
    }

    @Test
    public void noScannerElsewhereAndKeysPassThrough() throws Exception
    {
        // On a non-Motorola device the scan is dropped, so the first byte the host sees comes from
        // the X key.
        ShadowBuild.setManufacturer("Google");
        Socket host = startSession("A", "B");

        sendScan("123");
        CenTEView teView = (CenTEView) activity.findViewById(R.id.cenTEView1);
        teView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        // A key the terminal view leaves to the activity goes on to the activity's own handling.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Activity.onKeyDown handles the back key by starting to track the event, which the flag
        // check confirms.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue((back.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0);
        // expectFrom reads exactly one byte here, so if the scan had arrived first the host would
        // have read "A" and this would fail.
        expectFrom(host, "x");
    }

    @Test
    public void settingsExportTheDataWedgeProfileOnlyOnMotorolaDevices()
    {
        // Settings on a non-Motorola device do not offer the DataWedge export item at all.
        ShadowBuild.setManufacturer("Google");
        assertNull(exportPreference(fragmentOf(Robolectric.buildActivity(GlobalSettings.class).setup().get())));

        ShadowBuild.setManufacturer("Zebra Technologies");
        PreferenceFragment settings = fragmentOf(Robolectric.buildActivity(GlobalSettings.class).setup().get());
        Preference export = exportPreference(settings);
        assertNotNull(export);
        // The click opens a confirmation dialog. The first idle shows the dialog, and the second
        // idle delivers the broadcast sent after the positive button is pressed.
        export.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle profile = null;
        // Keeps the SET_CONFIG bundle from the last broadcast carrying the DataWedge API action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            if ("com.symbol.datawedge.api.ACTION".equals(sent.getAction()))
                profile = sent.getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        }
        assertNotNull(profile);
        Parcelable[] apps = profile.getParcelableArray("APP_LIST");
        // The profile's first app entry must name this application's package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), ((Bundle) apps[0]).getString("PACKAGE_NAME"));

        Bundle intentOutput = null;
        ArrayList<Bundle> plugins = profile.getParcelableArrayList("PLUGIN_CONFIG");
        // Picks out the INTENT plugin's parameters. If that plugin is missing, intentOutput stays
        // null and the assertions below throw.
        for (Bundle plugin : plugins)
        {
            if ("INTENT".equals(plugin.getString("PLUGIN_NAME"))) intentOutput = plugin.getBundle("PARAM_LIST");
        }
        assertEquals("true", intentOutput.getString("intent_output_enabled"));
        assertEquals(CenVendorScannerSupport.kScanAction, intentOutput.getString("intent_action"));
        assertEquals("2", intentOutput.getString("intent_delivery"));
    }

    /**
     * Set by startSession and used by the key test to reach the terminal view and the activity's
     * own key handling.
     */
    private EmulationActivity activity;

    /** A telnet session to a loopback host for a configuration with this scan prefix and suffix. */
    private Socket startSession(String prefix, String suffix) throws Exception
    {
        loopback = new LoopbackHost();
        CenTPXConfiguration config = loopback.newConfiguration("Scanning");
        config.setPreScanText(prefix);
        config.setPostScanText(suffix);
        // The model index returned here is used both as the intent extra and to look up the
        // connection status.
        final int modelId = LoopbackHost.activate(config);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class);
        intent.putExtra("ConfigItemModelIndex", modelId);
        intent.putExtra("ConnectToActiveConfig", true);
        activity = Robolectric.buildActivity(EmulationActivity.class, intent).setup().get();
        CenTEView teView = (CenTEView) activity.findViewById(R.id.cenTEView1);
        // Gives the terminal view an 800 by 400 surface, as the system would once the surface
        // exists.
        teView.surfaceChanged(teView.getHolder(), 0, 800, 400);

        // Waits up to 10 s for the emulator's connection to reach the loopback host.
        Socket host = loopback.sessions.poll(10, TimeUnit.SECONDS);
        assertNotNull(host);
        // Polls the list item until it reports CONNECTED, idling the main looper on each pass so
        // that main-thread callbacks run, and fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (ConfigurationList.getConfigItem(modelId).getStatus() != ConfigurationList.ConfigItemStatus.CONNECTED)
        {
            if (System.currentTimeMillis() > end) fail("not connected");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return host;
    }

    /** DataWedge's broadcast of one scan. */
    private static void sendScan(String data)
    {
        Intent scan = new Intent(CenVendorScannerSupport.kScanAction);
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        scan.putExtra("com.symbol.datawedge.data_string", data);
        scan.putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-CODE128");
        RuntimeEnvironment.getApplication().sendBroadcast(scan);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's next bytes are exactly these. */
    private static void expectFrom(Socket host, String expected) throws Exception
    {
        // A 10 s read timeout, so that missing bytes end in an exception instead of a hang.
        host.setSoTimeout(10000);
        InputStream in = host.getInputStream();
        StringBuilder got = new StringBuilder();
        // Reads exactly as many bytes as expected, each taken as one char. If the stream ends
        // early the loop stops, and the shorter string fails the comparison.
        while (got.length() < expected.length())
        {
            int b = in.read();
            if (b == -1) break;
            got.append((char) b);
        }
        assertEquals(expected, got.toString());
    }

    private static PreferenceFragment fragmentOf(Activity activity)
    {
        // Idling first lets the fragment transaction finish before the fragment is looked up in
        // the content container.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference exportPreference(PreferenceFragment settings)
    {
        // Finds the child of general_prefs whose title equals the export_datawedge string, or
        // returns null if there is none.
        PreferenceGroup general = (PreferenceGroup) settings.findPreference("general_prefs");
        String title = settings.getString(R.string.export_datawedge);
        for (int i = 0; i < general.getPreferenceCount(); i++)
        {
            if (title.equals(String.valueOf(general.getPreference(i).getTitle()))) return general.getPreference(i);
        }
        return null;
    }
}
