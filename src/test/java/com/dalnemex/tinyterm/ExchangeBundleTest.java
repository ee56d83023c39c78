/*
 * Tests configuration bundles, zip files ending in .ttconfig, from end to end. Helpers save
 * configurations to disk and zip them, with optional import.settings and Preferences.ttsettings
 * entries, as the export does. Stored state is read back as a sorted map from title to hosts, with
 * "(auto)" after the auto-connect file, so a whole state compares in one assertion. Import runs
 * three ways: through the ConfigurationImport screen, which starts TinyTERM with result extras;
 * through CenConfigImportTask in the background with pre and post events; and directly through
 * CenImportManager.handleTTConfigImport. The export tests check the share intent, the storage
 * error and option rows reused while scrolling.
 */
package com.dalnemex.tinyterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationExport;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationImport;
import com.dalnemex.tinyterm.Layout.Activities.TinyTERM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Configuration bundles (.ttconfig): export from ConfigurationExport, import through
 * ConfigurationImport, CenImportManager and CenConfigImportTask with the bundle's import options.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeBundleTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The preference naming the auto-connect configuration's file; an import must bring it back
     * and rename it when the file is renamed.
     */
    private static final String kAutoConnect = "com.dalnemex.autoConnectFilename";

    @Before
    public void mountStorage()
    {
        // The export writes to external storage; the storage-error test unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private File keyboardFile()
    {
        return keyboardFile("keys.ttkeyboard");
    }

    private File keyboardFile(String name)
    {
        // The keyboard folder depends on the device type, so the helper follows
        // CenApplication.isTablet just as the application does.
        return new File(new File(context.getFilesDir(), CenApplication.isTablet() ? "tablet_keyboards" : "keyboards"), name);
    }

    private File codepageFile()
    {
        // The first test deletes this folder to model an app that never installed a codepage.
        return new File(context.getFilesDir(), "external_codepages/external.ttcodepage");
    }

    private CenTPXConfiguration config(String path, String filename, String title, String host)
    {
        // Saved straight to disk under the given path; "bundle" is only a staging folder for zip
        // entries.
        CenTPXConfiguration config = new CenTPXConfiguration(filename);
        config.setPath(path);
        config.setConfigTitle(title);
        config.setHost(host);
        config.Save(context);
        return config;
    }

    /** Title -> hosts of the stored configurations, and the title of the auto-connect one. */
    private TreeMap<String, List<String>> stored()
    {
        // A TreeMap sorts the titles, so toString gives a fixed order for the string comparisons.
        TreeMap<String, List<String>> result = new TreeMap<String, List<String>>();
        // Reads the files in tpxconfigs, not the model's list, so the map shows what an import
        // actually wrote.
        HashMap<String, ArrayList<CenTPXConfiguration>> groups = CenConfigModel.LoadTPXConfigurationsFromPath(context, "tpxconfigs",
                new GroupFunc<String, CenTPXConfiguration>()
                {
                    @Override
                    public String func(CenTPXConfiguration config)
                    {
                        return config.getConfigTitle();
                    }
                });
        for (String title : groups.keySet())
        {
            List<String> hosts = new ArrayList<String>();
            for (CenTPXConfiguration c : groups.get(title))
            {
                hosts.add(c.getHost());
                // With "200.tpx" stored, Beta's entry becomes [beta.host, (auto)]; with nothing
                // stored, the "" default matches no configuration's file.
                if (c.getFilename().equals(prefs.getString(kAutoConnect, "")))
                    hosts.add("(auto)");
            }
            result.put(title, hosts);
        }
        return result;
    }

    /** A bundle as the export writes it: import.settings, optional preferences, configurations. */
    private File bundle(boolean withSettings, boolean removeAll, boolean overwrite, String autoConnect, CenTPXConfiguration... configs)
            throws Exception
    {
        File dir = new File(context.getFilesDir(), "bundle");
        dir.mkdirs();
        List<File> entries = new ArrayList<File>();
        if (withSettings)
        {
            CenImportSettings settings = new CenImportSettings();
            // Both flags are written even when false, so the bundle states each choice.
            settings.setPropertyValue(CenImportSettings.Property.REMOVE_ALL, removeAll);
            settings.setPropertyValue(CenImportSettings.Property.OVERWRITE, overwrite);
            File file = new File(dir, "import.settings");
            settings.save(file);
            entries.add(file);
        }
        if (autoConnect != null)
        {
            CenPlistDictionary dict = new CenPlistDictionary();
            // The preferences entry is a plist dictionary that holds only the auto-connect
            // filename.
            dict.putString(kAutoConnect, autoConnect);
            CenPlistXml plist = new CenPlistXml();
            plist.setDictionary(dict);
            File file = new File(dir, "Preferences.ttsettings");
            plist.save(file);
            entries.add(file);
        }
        for (CenTPXConfiguration config : configs)
            entries.add(config.getFile(context));

        // Written to the cache directory, away from the staging folder whose files it packs.
        File zip = new File(context.getCacheDir(), "test.ttconfig");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        for (File entry : entries)
        {
            // Entries are stored flat, by file name only.
            zos.putNextEntry(new ZipEntry(entry.getName()));
            // Read as text and written back as UTF-8, since every entry here is a text file.
            zos.write(CenFileManager.getContentsOfFile(entry).getBytes("UTF-8"));
            zos.closeEntry();
        }
        zos.close();
        return zip;
    }

    private Intent importThroughScreen(File bundle)
    {
        // The bundle arrives as an ACTION_VIEW intent with a file URI, as another app would send
        // it; setup runs the screen's lifecycle, which performs the import.
        ConfigurationImport screen = Robolectric.buildActivity(ConfigurationImport.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(bundle))).setup().get();
        // The screen ends by starting TinyTERM, and that intent's extras carry the outcome.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(TinyTERM.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("ImportAttempted", false));
        return started;
    }

    private static void write(File file, String text) throws IOException
    {
        // Parent folders are made first because a test may have deleted the codepage folder.
        file.getParentFile().mkdirs();
        CenFileManager.setContentsOfFile(file, text);
    }

    @Test
    public void exportImportedIntoEmptiedAppGivesSameConfigurationsPreferencesAndKeyboards() throws Exception
    {
        config("tpxconfigs", "100.tpx", "Alpha", "alpha.host");
        config("tpxconfigs", "200.tpx", "Beta", "beta.host");
        // The remote config URL is set here, and after the round trip it must be missing.
        prefs.edit().putString(kAutoConnect, "200.tpx").putString("com.dalnemex.cenAccountCode", "ACC-1")
                .putString("com.dalnemex.remoteConfigUrl", "http://127.0.0.1:1/").commit();
        write(keyboardFile(), "custom keyboard");
        write(keyboardFile("tn3270.ttkeyboard"), "custom 3270 keyboard");
        write(codepageFile(), "custom codepage");
        // Snapshot of the stored configurations to compare after the import.
        TreeMap<String, List<String>> before = stored();

        ConfigurationExport export = Robolectric.buildActivity(ConfigurationExport.class).setup().get();
        // Builds the bundle and starts an ACTION_SEND share for result; the file travels as the
        // stream extra.
        export.beginExport(null);
        Intent share = shadowOf(export).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File exported = new File(uri.getPath());
        // The exported file must lie on external storage and end in .ttconfig.
        assertTrue(exported.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(exported.getName().endsWith(".ttconfig"));

        // An emptied app: no configurations, no preferences, the shipped keyboard, no codepage.
        CenConfigModel.DeleteTPXConfigurations(context);
        prefs.edit().clear().commit();
        // The shipped keyboard must be replaced by the bundle's custom one.
        write(keyboardFile(), "shipped keyboard");
        keyboardFile("tn3270.ttkeyboard").delete();
        codepageFile().delete();
        // The folder goes too, so the import has to create it again.
        codepageFile().getParentFile().delete();

        Intent started = importThroughScreen(exported);
        assertTrue(started.getBooleanExtra("ConfigurationImportSuccess", false));
        assertEquals(context.getString(R.string.import_configuration_success), started.getStringExtra("ImportMessage"));

        // Same titles, same hosts and the same auto-connect marker as before the export.
        assertEquals(before, stored());
        assertEquals("ACC-1", prefs.getString("com.dalnemex.cenAccountCode", ""));
        // Exported while set, yet not restored by the import.
        assertFalse(prefs.contains("com.dalnemex.remoteConfigUrl"));
        assertEquals("custom keyboard", CenFileManager.getContentsOfFile(keyboardFile()));
        assertEquals("custom 3270 keyboard", CenFileManager.getContentsOfFile(keyboardFile("tn3270.ttkeyboard")));
        assertEquals("custom codepage", CenFileManager.getContentsOfFile(codepageFile()));
    }

    @Test
    public void exportWithoutWritableStorageShowsTheStorageError()
    {
        // Removed storage must stop the export before anything is shared.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ConfigurationExport export = Robolectric.buildActivity(ConfigurationExport.class).setup().get();

        export.beginExport(null);

        // No share activity was started; only the error toast shows.
        assertNull(shadowOf(export).getNextStartedActivityForResult());
        assertEquals(context.getString(R.string.external_storage_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportOptionRowRecycledWhileScrollingShowsAndSetsItsOwnOption()
    {
        ConfigurationExport export = Robolectric.buildActivity(ConfigurationExport.class).setup().get();
        ListView list = (ListView) export.findViewById(R.id.list_import_options);
        ListAdapter adapter = list.getAdapter();
        // Each call with a null convertView builds a fresh row, so the first reads share nothing.
        View first = adapter.getView(0, null, list);
        String firstLabel = label(first);
        boolean firstChecked = box(first).isChecked();
        String secondLabel = label(adapter.getView(1, null, list));
        boolean secondChecked = box(adapter.getView(1, null, list)).isChecked();

        // Hands position 0's row back as convertView for position 1, as a ListView does while
        // scrolling; label and checkbox must both be set for the new position.
        View recycled = adapter.getView(1, first, list);
        assertEquals(secondLabel, label(recycled));
        assertEquals(secondChecked, box(recycled).isChecked());
        // The click on the reused row must toggle option 1, not option 0, which that row showed
        // before.
        recycled.performClick();

        assertEquals(firstChecked, box(adapter.getView(0, null, list)).isChecked());
        assertEquals(!secondChecked, box(adapter.getView(1, null, list)).isChecked());
        // The labels must differ, or the label check at 836 would prove nothing.
        assertFalse(firstLabel.equals(secondLabel));
    }

    private static String label(View row)
    {
        return ((TextView) row.findViewById(R.id.check_item_desc)).getText().toString();
    }

    private static CheckBox box(View row)
    {
        return (CheckBox) row.findViewById(R.id.check_item_box);
    }

    @Test
    public void combineKeepsExistingAndPrefixesCopyOfInTheBackgroundTask() throws Exception
    {
        config("tpxconfigs", "1.tpx", "Host", "old.host");
        // Neither remove-all nor overwrite is set, and auto-connect points at b1.tpx, whose title
        // clashes with the stored "Host".
        File bundle = bundle(true, false, false, "b1.tpx",
                config("bundle", "b1.tpx", "Host", "new.host"), config("bundle", "b2.tpx", "Other", "other.host"));

        final List<String> events = new ArrayList<String>();
        // The task reads the bundle from the stream and reports through the handler.
        new CenConfigImportTask(context, new CenConfigImportTask.EventHandler()
        {
            @Override
            public void onPreExecute()
            {
                events.add("pre");
            }

            @Override
            public void onPostExecute(Boolean success)
            {
                events.add("post " + success);
            }
        }).execute(new FileInputStream(bundle));

        // Up to 20 seconds, idling the main looper in 10 ms steps so results posted back from the
        // background work can run.
        long deadline = System.currentTimeMillis() + 20000;
        while (events.size() < 2 && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.yield();
        }

        // Exactly one pre and one successful post, in that order.
        assertEquals("[pre, post true]", events.toString());
        // The auto-connect preference follows the imported file to its new name.
        assertEquals("{Copy of Host=[new.host, (auto)], Host=[old.host], Other=[other.host]}", stored().toString());
    }

    @Test
    public void overwriteReplacesSameTitleAndRemoveAllClearsTheRest() throws Exception
    {
        config("tpxconfigs", "1.tpx", "Host", "old.host");
        config("tpxconfigs", "2.tpx", "Keep", "keep.host");
        write(codepageFile(), "installed codepage");
        // Overwrite on and remove-all off: a stored configuration with a matching title is
        // replaced.
        File bundle = bundle(true, false, true, null, config("bundle", "b1.tpx", "Host", "new.host"));

        // Calls the import manager directly, with no screen or background task.
        assertTrue(CenImportManager.handleTTConfigImport(context, bundle));
        // "Host" now has the new host, and "Keep", which was not in the bundle, stays.
        assertEquals("{Host=[new.host], Keep=[keep.host]}", stored().toString());
        // The bundle holds no codepage, so the installed one stays.
        assertEquals("installed codepage", CenFileManager.getContentsOfFile(codepageFile()));

        // Remove-all on: every stored configuration not in the bundle is removed.
        bundle = bundle(true, true, false, null, config("bundle", "b3.tpx", "Fresh", "fresh.host"));
        assertTrue(CenImportManager.handleTTConfigImport(context, bundle));
        assertEquals("{Fresh=[fresh.host]}", stored().toString());
    }

    @Test
    public void bundleWithoutImportSettingsFailsWithTheImportError() throws Exception
    {
        // A bundle built without import.settings.
        File bundle = bundle(false, false, false, null, config("bundle", "b1.tpx", "Host", "new.host"));

        Intent started = importThroughScreen(bundle);

        // The default is true, so the assertion passes only if the extra is really set to false.
        assertFalse(started.getBooleanExtra("ConfigurationImportSuccess", true));
        assertEquals("Failed to import configuration.", started.getStringExtra("ImportMessage"));
        // The failed import stored nothing.
        assertTrue(stored().isEmpty());
    }
}
