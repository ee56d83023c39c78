/*
 * Exercises several settings activities under Robolectric: each test builds a screen, finds the
 * preference fragment placed in android.R.id.content, clicks preferences and idles the main
 * looper, then reads toasts, default SharedPreferences, started intents or activity results. The
 * configuration lock test walks the password prompts through a short password, a mismatch,
 * setting, a wrong disable and a correct disable. The trace test checks debug.txt in the app's
 * files directory, and the teardown sets TEDebug's mask and route back to 0 after every test.
 * Other tests cover menu-key gestures that start DeveloperOptions, the About feature list, the
 * legal page and the colour picker's result.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenFeature;
import com.dalnemex.tinyterm.CenFeatureSet;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The global settings screens: configuration lock, trace switches, developer options, About,
 * legal page and colour picker.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The screens under test store their values in the app's default SharedPreferences, so the
     * assertions read from here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @After
    public void quietTraces()
    {
        // The trace test switches tracing on through preferences; zeroing the mask and route after
        // every test keeps later tests from writing traces.
        TEDebug.setMask(0);
        TEDebug.setRoute(0);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragment fragmentOf(Activity activity)
    {
        // Idling first lets any transaction posted during setup run before the lookup; the cast
        // fails if the content is not a PreferenceFragment.
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PreferenceFragment fragment, Preference preference)
    {
        // Runs the preference's own click handling as a tap in the list would, for example
        // toggling a TwoStatePreference and calling its listeners.
        preference.performClick(fragment.getPreferenceScreen());
        idle();
    }

    /** Types into the open prompt's input box and presses its OK button. */
    private static void enter(String text)
    {
        // Assumes the open prompt is an AlertDialog holding an EditText with this id; each call
        // answers one prompt, so setting a password takes two calls.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promt_input)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void configurationLockSetVerifiedAndCleared()
    {
        Activity settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        PreferenceFragment fragment = fragmentOf(settings);
        TwoStatePreference lock = (TwoStatePreference) fragment.findPreference(GlobalSettings.kPref_ConfigurationLock);
        Preference delay = fragment.findPreference(GlobalSettings.kPref_ConfigurationLockDelay);
        // The delay preference stays disabled while the lock is off.
        assertFalse(delay.isEnabled());

        click(fragment, lock);
        // "seven77" has 7 characters, one short of the 8 required, so the prompt is refused and
        // the switch stays off.
        enter("seven77");
        assertEquals("Password must contain a minimum of 8 characters.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked());

        click(fragment, lock);
        // A password prompt followed by its confirmation prompt; on a mismatch nothing is stored,
        // so the stored password reads as the "" default.
        enter("password1");
        enter("password2");
        assertEquals("Error: Passwords did not match.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked());
        assertEquals("", prefs.getString(GlobalSettings.kPref_ConfigurationLockPassword, ""));

        click(fragment, lock);
        enter("password1");
        enter("password1");
        assertEquals("Configuration Locked", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isChecked());
        assertTrue(prefs.getBoolean(GlobalSettings.kPref_ConfigurationLock, false));
        assertTrue(delay.isEnabled());
        assertTrue(GlobalSettings.getMatchesConfigLockPrefPasswordPref(context, "password1"));
        assertFalse(GlobalSettings.getMatchesConfigLockPrefPasswordPref(context, "password2"));

        long before = System.currentTimeMillis();
        // The listener is called directly with the value as a string; it must accept it and write
        // now plus 60000 ms as the expiration. Because the time is read during the call, the
        // stored value lies between before+60000 and the time after the call plus 60000.
        assertTrue(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "60000"));
        long expiration = prefs.getLong(GlobalSettings.kPref_AuthorizationExpiration, 0);
        assertTrue(expiration >= before + 60000 && expiration <= System.currentTimeMillis() + 60000);

        click(fragment, lock);
        // Disabling asks for the password once; a wrong one leaves the switch on and the stored
        // password intact.
        enter("password2");
        assertEquals("Error: Failed to disable configuration lock.", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isChecked());
        assertTrue(GlobalSettings.getMatchesConfigLockPrefPasswordPref(context, "password1"));

        click(fragment, lock);
        enter("password1");
        assertEquals("Configuration Unlocked", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked());
        assertFalse(delay.isEnabled());
        // Unlocking removes the password key entirely rather than storing an empty value.
        assertFalse(prefs.contains(GlobalSettings.kPref_ConfigurationLockPassword));
    }

    @Test
    public void traceSwitchesWriteDebugFileOnlyWhileOn() throws Exception
    {
        Activity debug = Robolectric.buildActivity(DebugSettings.class).setup().get();
        PreferenceFragment fragment = fragmentOf(debug);
        File debugFile = new File(context.getFilesDir(), "debug.txt");
        // Removes any file left by an earlier run so the checks below see only this test's writes.
        debugFile.delete();

        // Error tracing and the file route are both switched on before the first exception is
        // logged.
        click(fragment, fragment.findPreference(DebugSettings.kPref_TraceErrors));
        click(fragment, fragment.findPreference(DebugSettings.kPref_RouteFile));
        TEDebug.logException(new IllegalStateException("first traced failure"));
        assertTrue(CenFileManager.getContentsOfFile(debugFile).contains("first traced failure"));

        // A second click turns error tracing off while the file route stays on, so the missing
        // second message is due to the trace switch.
        click(fragment, fragment.findPreference(DebugSettings.kPref_TraceErrors));
        TEDebug.logException(new IllegalStateException("untraced failure"));
        assertFalse(CenFileManager.getContentsOfFile(debugFile).contains("untraced failure"));
    }

    private static void press(Activity activity, long down, long up)
    {
        // KeyEvent takes the down time, then the event time, so a press lasts up minus down; for
        // example down at t and up at t + 100 is a 100 ms press.
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
        activity.dispatchKeyEvent(new KeyEvent(down, up, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
    }

    @Test
    public void menuKeySequencesOpenDeveloperOptions()
    {
        DebugSettings debug = Robolectric.buildActivity(DebugSettings.class).setup().get();
        fragmentOf(debug);
        // Event times are based on uptimeMillis, the clock KeyEvent times use.
        long t = SystemClock.uptimeMillis();

        // Four presses, the fourth held for a second.
        for (int i = 0; i < 3; i++, t += 300)
            press(debug, t, t + 100);
        // The fourth press is held: an ACTION_DOWN repeat (repeat count 1) timed 1000 ms after its
        // down starts DeveloperOptions before any key up arrives.
        debug.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
        debug.dispatchKeyEvent(new KeyEvent(t, t + 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1));
        Intent started = shadowOf(debug).getNextStartedActivity();
        assertEquals(DeveloperOptions.class.getName(), started.getComponent().getClassName());
        // The held-press gesture starts the options screen without the super developer extra.
        assertFalse(started.getBooleanExtra(DeveloperOptions.kSuperDeveloperMode, false));
        // The release arrives after the launch and must not start a second activity, which the
        // next getNextStartedActivity would return.
        debug.dispatchKeyEvent(new KeyEvent(t, t + 1100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));

        // long, short, short, pause, short, pause, short, short, short, long
        t += 3000;
        // 1 is a 400 ms press, 0 a 100 ms press and 2 an 800 ms gap with no press. Each press
        // starts 500 ms after the previous one began, so a pause puts 1300 ms between two press
        // starts.
        int[] steps = {1, 0, 0, 2, 0, 2, 0, 0, 0, 1};
        for (int step : steps) {
            if (step == 2) {
                t += 800;
            } else {
                press(debug, t, t + (step == 1 ? 400 : 100));
                t += 500;
            }
        }
        started = shadowOf(debug).getNextStartedActivity();
        assertTrue(started.getBooleanExtra(DeveloperOptions.kSuperDeveloperMode, false));
        // Building the activity from the started intent passes the super mode extra on, which
        // changes the title.
        Activity options = Robolectric.buildActivity(DeveloperOptions.class, started).setup().get();
        assertEquals("Developer Options (Super Dev Mode)", options.getActionBar().getTitle().toString());
    }

    @Test
    public void aboutListsTheEnabledFeatures()
    {
        // Turning one feature off shows that About reads the live feature set; the finally block
        // sets it again for later tests.
        CenFeatureSet.unset(CenFeature.CEN_FEATURE_5250);
        try {
            Activity about = Robolectric.buildActivity(About.class).setup().get();
            ListAdapter adapter = ((ListView) about.findViewById(R.id.about_feature_list)).getAdapter();
            List<String> listed = new ArrayList<String>();
            for (int i = 0; i < adapter.getCount(); i++)
                listed.add((String) adapter.getItem(i));
            List<String> enabled = new ArrayList<String>();
            for (Iterator<CenFeature> it = CenFeatureSet.iterator(); it.hasNext(); )
                enabled.add(it.next().name());
            // The list must match the feature set's iteration in both content and order.
            assertEquals(enabled, listed);
            assertTrue(listed.contains("CEN_FEATURE_3270"));
            assertFalse(listed.contains("CEN_FEATURE_5250"));
        } finally {
            CenFeatureSet.set(CenFeature.CEN_FEATURE_5250);
        }
    }

    @Test
    public void legalPreferenceShowsTheShippedPage() throws Exception
    {
        Activity settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        PreferenceFragment fragment = fragmentOf(settings);
        click(fragment, fragment.findPreference("legal"));
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), started.getComponent().getClassName());

        Activity legal = Robolectric.buildActivity(LegalActivity.class, started).setup().get();
        WebView web = (WebView) legal.findViewById(R.id.legalWebView);
        // The WebView shadow records the last loaded URL without rendering it, so the asset is
        // opened separately to check its content.
        assertEquals("file:///android_asset/legal.html", shadowOf(web).getLastLoadedUrl());
        String page = CenFileManager.getStringContentsOfStream(context.getAssets().open("legal.html"));
        assertTrue(page.contains("Legal Notices"));
    }

    @Test
    public void colorPickerReturnsThePickedIndexWithTheSlot()
    {
        // The "color" extra, 7 here, comes back unchanged in the result intent.
        Intent intent = new Intent(context, ColorPicker.class).putExtra("color", 7);
        ColorPicker picker = Robolectric.buildActivity(ColorPicker.class, intent).setup().get();
        GridView palette = (GridView) picker.findViewById(R.id.color_palette);
        // The grid shows one cell per palette entry.
        assertEquals(ColorPicker.colorPalette.length, palette.getAdapter().getCount());

        // Picking position 5 finishes the picker with result code 5, the picked index, rather than
        // a standard result code.
        palette.performItemClick(palette.getAdapter().getView(5, null, palette), 5, 5);
        assertTrue(picker.isFinishing());
        assertEquals(5, shadowOf(picker).getResultCode());
        assertEquals(7, shadowOf(picker).getResultIntent().getIntExtra("color", -1));

        // Leaving without a pick sends no data, which the detail screen ignores.
        ColorPicker left = Robolectric.buildActivity(ColorPicker.class, intent).setup().get();
        // Back finishes with RESULT_CANCELED and no data intent.
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        assertNull(shadowOf(left).getResultIntent());
    }
}
