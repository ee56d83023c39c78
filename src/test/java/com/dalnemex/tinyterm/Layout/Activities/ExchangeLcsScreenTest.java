/*
 * Tests the LCS screen against an LcsServer started on a loopback port; before each test, its URL
 * and an account code are stored in the default preferences. The check finishes asynchronously, so
 * waitFor polls a condition while advancing the main looper in 10 ms steps and fails after 20
 * seconds. refuse runs the screen until the server's failure dialog appears, cancels it and checks
 * the RESULT_FIRST_USER result. The launcher's expiry renewal and the settings' reprovision each
 * receive that result in their own test. The cached license response is cleared both before and
 * after each test.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.lcs.LcsServer;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenLicenseCheckTask;
import com.dalnemex.tinyterm.te.TEApplication;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The LCS screen against the license-server stand-in on loopback, and the launcher's expiry dialog
 * and the settings' reprovision that lead to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeLcsScreenTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private LcsServer server;

    @Before
    public void startServer() throws Exception
    {
        CenLicenseCheckTask.clearLastResponse();
        // Port 0 lets the system pick a free port; getUrl gives the address stored under
        // remoteConfigUrl.
        server = LcsServer.start(0);
        prefs.edit().putString("com.dalnemex.remoteConfigUrl", server.getUrl())
                .putString("com.dalnemex.cenAccountCode", "ACC-9").commit();
    }

    @After
    public void stopServer()
    {
        server.stop();
        CenLicenseCheckTask.clearLastResponse();
        // Clears the expiry flag set by the expiry test, so later launches are not treated as
        // expired.
        TEApplication.setApplicaitonExpires(false);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Allows a 20-second wait; the assert inside the loop fails the test once the deadline
        // passes.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Advances main-looper time by 10 ms so delayed callbacks run, then yields to let
            // other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.yield();
        }
    }

    /**
     * Waits until a showing dialog other than previous is the latest one, and returns it;
     * comparing with previous keeps an older dialog from being taken for the new one.
     */
    private static AlertDialog waitForDialog(final AlertDialog previous) throws Exception
    {
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
                return d != null && d != previous && d.isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs LCS with the intent until the stand-in's refusal is shown, and closes that dialog. */
    private LCS refuse(Intent intent) throws Exception
    {
        // Remembered so that the wait ignores any dialog left over from before this LCS screen.
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        LCS lcs = Robolectric.buildActivity(LCS.class, intent).setup().get();
        AlertDialog refusal = waitForDialog(before);

        assertEquals(LcsServer.kFailTitle, shadowOf(refusal).getMessage().toString());
        assertEquals(LcsServer.kFailCancel, refusal.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(lcs.isFinishing());
        // The screen does not finish until the negative button is pressed; the press then finishes
        // it with RESULT_FIRST_USER.
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lcs.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(lcs).getResultCode());
        return lcs;
    }

    @Test
    public void refusalShowsFailureDialogAndEndsWithFirstUser() throws Exception
    {
        LCS lcs = refuse(new Intent(context, LCS.class));

        assertEquals(View.GONE, lcs.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, lcs.findViewById(R.id.error_message).getVisibility());
        // Parses the first recorded request body; it must carry the config request type, the
        // device id, the version code and the account code saved in startServer.
        JSONObject request = new JSONObject(server.getRequests().get(0));
        assertEquals("requestTypeConfig", request.getString("requestType"));
        assertEquals(CenApplication.getPseudoDeviceGuid(), request.getString("deviceID"));
        assertEquals(CenApplication.getVersionCode(), request.getInt("version"));
        assertEquals("ACC-9", request.getJSONObject("allSettings").getString("cenAccountCode"));
    }

    @Test
    public void missingOrUnsetServerShowsTheErrorText() throws Exception
    {
        // With the server stopped, the first pass meets an unreachable URL; the second pass also
        // removes the URL preference.
        server.stop();
        for (int i = 0; i < 2; i++)
        {
            if (i == 1)
                prefs.edit().remove("com.dalnemex.remoteConfigUrl").commit();

            ActivityController<LCS> controller = Robolectric.buildActivity(LCS.class).setup();
            final LCS lcs = controller.get();
            final TextView error = (TextView) lcs.findViewById(R.id.error_message);
            waitFor(new Callable<Boolean>()
            {
                @Override
                public Boolean call()
                {
                    // The progress view turning GONE marks the end of the check.
                    return lcs.findViewById(R.id.progress).getVisibility() == View.GONE;
                }
            });

            assertEquals(View.VISIBLE, error.getVisibility());
            assertFalse(error.getText().toString().isEmpty());
            assertFalse(lcs.isFinishing());

            // Restored after the process was ended, the screen gets its request container back.
            Bundle saved = new Bundle();
            // Saves state and rebuilds the screen from it, as after a process restart.
            controller.saveInstanceState(saved);
            LCS restored = Robolectric.buildActivity(LCS.class).setup(saved).get();
            assertNotNull(restored.getFragmentManager().findFragmentByTag(LCS.LicenseCheckTaskContainer.TAG));
        }
        // Restarted so that stopServer has a running server to stop.
        server = LcsServer.start(0);
    }

    @Test
    public void expiryRenewReachesLcsAndRefusalMovesLauncherToBack() throws Exception
    {
        TEApplication.setApplicaitonExpires(true);
        // Stores an expiry ten minutes in the past, in whole minutes since the epoch.
        prefs.edit().putInt("com.dalnemex.cenDemoExpiration", (int) (System.currentTimeMillis() / 60000) - 10).commit();
        TinyTERM launcher = Robolectric.buildActivity(TinyTERM.class).setup().get();
        AlertDialog expiry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(expiry);

        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent lcsIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(LCS.class.getName(), lcsIntent.getComponent().getClassName());
        // The launcher asks LCS to background the app if the renewal fails.
        assertTrue(lcsIntent.getBooleanExtra(LCS.SHOULD_BACKGROUND_ON_FAILURE, false));

        LCS lcs = refuse(lcsIntent);
        // The task stays in front while LCS runs, and moves to the back only once the launcher
        // receives the failure result.
        assertFalse(shadowOf(launcher).isTaskMovedToBack());
        shadowOf(launcher).receiveResult(lcsIntent, shadowOf(lcs).getResultCode(), shadowOf(lcs).getResultIntent());
        assertTrue(shadowOf(launcher).isTaskMovedToBack());
    }

    @Test
    public void settingsReprovisionReachesLcsAndReportsTheRefusal() throws Exception
    {
        GlobalSettings settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference reprovision = fragment.findPreference("reprovision_lcs");

        // Calls the preference's click listener directly, as a tap on the reprovision item would.
        reprovision.getOnPreferenceClickListener().onPreferenceClick(reprovision);
        Intent lcsIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(LCS.class.getName(), lcsIntent.getComponent().getClassName());

        LCS lcs = refuse(lcsIntent);
        shadowOf(settings).receiveResult(lcsIntent, shadowOf(lcs).getResultCode(), shadowOf(lcs).getResultIntent());
        // The settings screen reports the RESULT_FIRST_USER result as a toast.
        assertEquals("Reprovision Failed", ShadowToast.getTextOfLatestToast());
    }
}
