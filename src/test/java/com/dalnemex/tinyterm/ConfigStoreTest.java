/*
 * Checks that a configuration built through CenConfigModel is written as a file under
 * files/tpxconfigs, read back field by field into a new object, and then removed from both disk
 * and model. Its password is kept in the key store through TEMacro and held in the configuration
 * only as a key. A second test loads a separate folder through a grouping function and checks that
 * a broken file and the import settings file are left out. setUp gives the model its context first
 * and deletes every stored configuration, so each test starts from an empty list.
 */
package com.dalnemex.tinyterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalnemex.tinyterm.te.TEMacro;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Configurations kept as plist files in files/tpxconfigs, the model that lists them, and the
 * secrets they refer to.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // The model's static calls work on files, so the context must be set before any of them.
        CenConfigModel.setContext(context);
        CenConfigModel.DeleteTPXConfigurations(context);
    }

    @Test
    public void configurationSavedReloadedAndDeletedWithFieldsIntact()
    {
        // The model supplies the filename read back at 356 and used for every later lookup.
        CenTPXConfiguration config = CenConfigModel.CreateNewTPXConfiguration();
        config.setConfigTitle("Mainframe");
        config.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_TE);
        // The reloaded copy must report isIBM3270Configuration and index 3, so this setting has to
        // survive the file.
        config.configureAsEmulator(25);
        config.setemIBM3270Idx(3);
        config.setHost("host.example");
        config.setCommType(5);
        config.setSSHPort("2222");
        config.setUsername("joe");
        // Only the key returned by the store goes into the configuration; the secret itself comes
        // back only through getSecure.
        String passKey = TEMacro.putSecure("s3cret");
        config.setPasswordHash(passKey);
        config.setUsesPublicKey(true);
        config.setPathToPublicKey("/keys/id_rsa.pub");
        config.setPreScanText("<");
        config.setKbdInitShow(false);
        config.setLandscapeKeyboard("wide.ttkeyboard");
        config.setEmulatorColor(CenTPXConfiguration.Color.CURSOR, 7);
        // The size object is changed in place, and the saved file must still carry 30 lines and
        // 132 columns.
        config.getEmulatorSize().llines = 30;
        config.getEmulatorSize().lcol = 132;
        // Saves the file at once; the existence check below depends on that.
        CenConfigModel.AddAndMakeActiveTPXConfiguration(config);

        String filename = config.getFilename();
        File file = new File(new File(context.getFilesDir(), "tpxconfigs"), filename);
        assertTrue(file.exists());

        // Read back from the file only.
        CenConfigModel.LoadTPXConfigurations();
        // The position is looked up by filename because the reload replaced the objects in the
        // list.
        int position = CenConfigModel.GetTPXConfigurationPosition(filename);
        CenTPXConfiguration loaded = CenConfigModel.GetConfiguration(position);
        // The loaded object differs from the saved one, so the field checks below test what came
        // from the file.
        assertNotEquals(config, loaded);
        assertEquals("Mainframe", loaded.getConfigTitle());
        assertEquals(CenTPXConfiguration.ConfigType.CONFIGURE_TE, loaded.getConfigType());
        assertTrue(loaded.isIBM3270Configuration());
        assertEquals(3, loaded.getIBM3270Idx());
        assertEquals("host.example", loaded.getHost());
        assertEquals(5, loaded.getCommType());
        assertEquals("2222", loaded.getSSHPort());
        // Never set, so the telnet port comes back as its default "23".
        assertEquals("23", loaded.getTelnetPort());
        assertEquals("joe", loaded.getUsername());
        // The password hash holds the store key; resolving it must give the original secret.
        assertEquals("s3cret", TEMacro.getSecure(loaded.getPasswordHash()));
        assertTrue(loaded.getUsesPublicKey());
        assertEquals("/keys/id_rsa.pub", loaded.getPathToPublicKey());
        assertEquals("<", loaded.getPreScanText());
        assertFalse(loaded.getKbdInitShow());
        assertEquals("wide.ttkeyboard", loaded.getLandscapeKeyboard());
        assertEquals(7, loaded.getEmulatorColor(CenTPXConfiguration.Color.CURSOR));
        assertEquals(30, loaded.getEmulatorSize().llines);
        assertEquals(132, loaded.getEmulatorSize().lcol);

        // Removes both the file and the model entry; the second load proves nothing is left on
        // disk.
        CenConfigModel.DeleteTPXConfiguration(position);
        assertFalse(file.exists());
        assertEquals(-1, CenConfigModel.GetTPXConfigurationPosition(filename));
        CenConfigModel.LoadTPXConfigurations();
        assertEquals(0, CenConfigModel.GetTPXConfigurations().size());

        // The secret outlives the configuration and has to be deleted on its own.
        TEMacro.deleteSecure(passKey);
        assertNull(TEMacro.getSecure(passKey));
    }

    @Test
    public void importFolderIsGroupedByTitleAndOnlyReadableTpxFilesCount() throws Exception
    {
        File importDir = new File(context.getFilesDir(), "import");
        importDir.mkdirs();
        for (String name : new String[] { "a.tpx", "b.tpx", "c.tpx" })
        {
            // Saved under the "import" path instead of tpxconfigs.
            CenTPXConfiguration config = new CenTPXConfiguration(name);
            config.setPath("import");
            // c.tpx gets its own title, so grouping by title gives two groups, holding 2 and 1.
            config.setConfigTitle(name.equals("c.tpx") ? "Other" : "Same");
            config.Save(context);
        }
        // A plist left unclosed; loading must skip it and not fail.
        write(new File(importDir, "broken.tpx"), "<plist><dict><key>a</key>");
        // A well-formed plist that is not a .tpx file, so it must not count.
        write(new File(importDir, "import.settings"), "<plist><dict></dict></plist>");

        // Each readable .tpx file is loaded and added to the list keyed by the function's result.
        HashMap<String, ArrayList<CenTPXConfiguration>> groups = CenConfigModel.LoadTPXConfigurationsFromPath(context, "import",
                new GroupFunc<String, CenTPXConfiguration>()
                {
                    @Override
                    public String func(CenTPXConfiguration item)
                    {
                        return item.getConfigTitle();
                    }
                });

        // "Same" holds a and b, "Other" holds c; the broken file and the settings file add
        // nothing.
        assertEquals(2, groups.size());
        assertEquals(2, groups.get("Same").size());
        assertEquals("c.tpx", groups.get("Other").get(0).getFilename());
        // A loaded configuration remembers the folder it came from.
        assertEquals("import", groups.get("Other").get(0).getPath());
    }

    private static void write(File file, String text) throws Exception
    {
        // Raw text written past the configuration code, to make files the loader has to cope with.
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }
}
