/*
 * Runs the TinyTERM launcher under Robolectric against a configuration bundle written into the
 * Century folder of external storage, then reads the configuration store back from disk. setUp
 * clears the active configuration and rebuilds the configuration list first, so the titles that
 * storedTitles returns come only from what the current test wrote or imported. The tests cover
 * three cases. An ordinary launch imports the bundle and shows the license failure view. An
 * expired demo stops at the expiry dialog before any import. A launcher built from the import
 * request that ConfigurationList sends imports on creation.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.LCSUtil;
import com.dalnemex.tinyterm.te.TEApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The launcher: expiry first, the import from the Century folder (once a launch), the licence
 * check (the stand-in refuses), also when the list's import request restarts the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigLaunchTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // Marks external storage as mounted, so the launcher can reach the Century folder written
        // by writeTTConfig.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CenConfigModel.setContext(app);
        // Passing -1 leaves no configuration active, and reload makes the list match the store
        // before the test starts.
        CenConfigModel.SetActiveTPXConfiguration(-1);
        ConfigurationList.reload(app);
    }

    @After
    public void tearDown()
    {
        // Clears the expiry flag that the expired-demo test sets through LCSUtil, so a later
        // launch does not stop at the expiry dialog.
        TEApplication.setApplicaitonExpires(false);
    }

    @Test
    public void launchImportsTheCenturyConfigurationAndShowsTheRefusedLicence() throws Exception
    {
        // The bundle must exist before setup(), because setup() runs the launcher's onCreate,
        // where the import happens.
        writeTTConfig("From Century");

        TinyTERM launcher = Robolectric.buildActivity(TinyTERM.class).setup().get();
        // Drains the work the launcher posted to the main looper during setup, so the import and
        // the license result are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // The bundle holds one session, so exactly one stored title means it was imported once.
        assertEquals(1, storedTitles().size());
        assertEquals("From Century", storedTitles().get(0));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.lvl_license_check_failed).getVisibility());
        // A null next activity means the launcher stayed on its license failure view and opened
        // nothing else.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // The launcher's import met the need: the list (reached past the licence check) asks for
        // no second import, so the combine bundle leaves its configuration once.
        ConfigurationList list = Robolectric.buildActivity(ConfigurationList.class).setup().get();
        // The list starts no activity, so it sent no import request back to the launcher.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(Arrays.asList("From Century"), storedTitles());
    }

    @Test
    public void expiredDemoShowsTheExpiryDialogAndNothingElse() throws Exception
    {
        // The current time in whole minutes, minus 5, puts the stored expiry five minutes in the
        // past; at 1,000,000 minutes since the epoch the preference gets 999,995.
        int minutes = (int) (System.currentTimeMillis() / 60000L) - 5;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("com.dalnemex.cenDemoExpiration", minutes).commit();
        // Reads the preference just written, so the launcher built below sees the demo as expired.
        LCSUtil.setApplicationExpiresFromPreference(app);
        // A bundle is present, so the empty store checked below shows that the import was skipped,
        // not that there was nothing to import.
        writeTTConfig("Not imported");

        TinyTERM launcher = Robolectric.buildActivity(TinyTERM.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.expiration_dialog_title), shadowOf((AlertDialog) dialog).getTitle().toString());
        assertTrue(storedTitles().isEmpty());
        // GONE shows that the license failure view was never displayed while the expiry dialog was
        // up.
        assertEquals(View.GONE, launcher.findViewById(R.id.lvl_license_check_failed).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void importRequestOfTheListRestartsTheLauncherAndTheRefusedLicenceOpensNothing() throws Exception
    {
        // A process that did not pass through the launcher: the list asks it for the import.
        ConfigurationList list = Robolectric.buildActivity(ConfigurationList.class).setup().get();
        // The list is built in a process where the launcher never imported, so instead of showing
        // configurations it starts the launcher with kImportRequest and CLEAR_TOP.
        Intent request = shadowOf(list).getNextStartedActivity();
        assertEquals(TinyTERM.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra(TinyTERM.kImportRequest, false));
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Once the request is sent, the import-needed flag reads false, so the list will not ask
        // again.
        assertFalse(CenApplication.isConfigImportNeeded());

        // The launcher is a standard activity, so CLEAR_TOP finishes it and creates a new one.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, TinyTERM.class), 0);
        // The launch mode is read from the manifest through the package manager.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);

        // Its onCreate imports, then the refused licence opens no other screen.
        writeTTConfig("Imported later");
        // Built from the request intent, so the new launcher receives kImportRequest just as it
        // would after CLEAR_TOP.
        TinyTERM launcher = Robolectric.buildActivity(TinyTERM.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Imported later"), storedTitles());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.lvl_license_check_failed).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * A configuration bundle holding one session with this title, in <external>/Century.
     */
    private void writeTTConfig(String title) throws Exception
    {
        // The session is saved through the model first, so its serialized .tpx text can be copied
        // into the archive.
        CenTPXConfiguration config = new CenTPXConfiguration("session.tpx");
        config.setPath("bundle");
        config.setConfigTitle(title);
        config.setHost("host.example");
        config.Save(app);

        File century = new File(Environment.getExternalStorageDirectory(), "Century");
        century.mkdirs();
        // The archive goes to <external>/Century/launch.ttconfig; mkdirs creates the folder when
        // it is missing.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(century, "launch.ttconfig")));
        zip.putNextEntry(new ZipEntry("session.tpx"));
        zip.write(CenFileManager.getContentsOfFile(config.getFile(app)).getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("import.settings"));
        zip.write("<plist version=\"1.0\"><dict></dict></plist>".getBytes("UTF-8"));
        // close finishes the zip by writing its central directory; without it the archive cannot
        // be read.
        zip.close();
    }

    /**
     * Reloads the configurations from storage on every call, so each call sees the files saved or
     * imported so far, and returns their titles in the order the model gives.
     */
    private ArrayList<String> storedTitles()
    {
        CenConfigModel.LoadTPXConfigurations();
        ArrayList<String> titles = new ArrayList<String>();
        for (CenTPXConfiguration config : CenConfigModel.GetTPXConfigurations())
        {
            titles.add(config.getConfigTitle());
        }
        return titles;
    }
}
