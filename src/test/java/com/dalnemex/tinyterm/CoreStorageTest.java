/*
 * Round-trips the storage formats that sit under configurations: CenPlistXml saving and loading a
 * CenPlistDictionary with every value type and a nested dictionary, CenImportSettings keeping its
 * flags, and CenKeyStore's begin, commit and rollback over the file "plist" in the files
 * directory. The key-store tests hold the store to its rules: changes need an open transaction,
 * begin cannot nest, bad values are refused without closing the transaction, and a malformed file
 * makes begin fail.
 */
package com.dalnemex.tinyterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;


import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plist, import-settings and key-store files that configurations and secrets are kept in.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreStorageTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void plistKeepsEveryTypeAndNestedDictThroughSaveAndLoad() throws Exception
    {
        // GMT so the stored value doesn't depend on the machine's default time zone.
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        date.set(2024, Calendar.MARCH, 5, 6, 7, 8);
        CenPlistDictionary inner = new CenPlistDictionary();
        inner.putInteger("rows", 24);
        inner.putString("name", "inner");
        CenPlistDictionary root = new CenPlistDictionary();
        // Holds characters XML must escape; they must come back unchanged.
        root.putString("host", "a & <b>");
        // A negative number must keep its sign.
        root.putInteger("port", -23);
        root.putBoolean("on", true);
        root.putBoolean("off", false);
        root.putDictionary("size", inner);
        root.putDate("when", date);
        // A key after the nested dictionary checks that parsing returns to the outer level once
        // the inner one closes.
        root.putString("after", "root again");

        File file = new File(context.getFilesDir(), "test.tpx");
        CenPlistXml out = new CenPlistXml();
        out.setDictionary(root);
        out.save(file);
        CenPlistXml in = new CenPlistXml();
        in.load(file);
        CenPlistDictionary loaded = in.getDictionary();

        assertEquals("a & <b>", loaded.getString("host"));
        assertEquals(-23, loaded.getInteger("port"));
        assertTrue(loaded.getBoolean("on"));
        assertFalse(loaded.getBoolean("off"));
        assertEquals(24, loaded.getDictionary("size").getInteger("rows"));
        assertEquals("inner", loaded.getDictionary("size").getString("name"));
        assertEquals("root again", loaded.getString("after"));
        // Read back as a DATE, not as a string.
        assertEquals(CenPlistDictionary.Type.DATE, loaded.getTypeForKey("when"));
        // Divided by 1000 because only whole seconds are expected to survive the file.
        assertEquals(date.getTimeInMillis() / 1000, loaded.getDate("when").getTimeInMillis() / 1000);
    }

    @Test
    public void importSettingsRoundTripOnlyTrueProperties() throws Exception
    {
        CenImportSettings settings = new CenImportSettings();
        settings.setPropertyValue(CenImportSettings.Property.OVERWRITE, true);
        // Set and then cleared, so the loaded value must be the last one written: false.
        settings.setPropertyValue(CenImportSettings.Property.REMOVE_ALL, true);
        settings.setPropertyValue(CenImportSettings.Property.REMOVE_ALL, false);
        File file = new File(context.getFilesDir(), "import.settings");
        settings.save(file);

        CenImportSettings loaded = new CenImportSettings();
        loaded.load(file);

        assertTrue(loaded.getPropertyValue(CenImportSettings.Property.OVERWRITE));
        assertFalse(loaded.getPropertyValue(CenImportSettings.Property.REMOVE_ALL));
        // Never set, so absence must read as false.
        assertFalse(loaded.getPropertyValue(CenImportSettings.Property.SILIENT));
    }

    @Test
    public void keyStoreCommitsKeepsAndRollsBack() throws Exception
    {
        CenKeyStore store = new CenKeyStore(context);
        store.begin();
        String kept = store.setValue("crane:77");
        // The same secret twice gives two different keys; setValue never reuses one.
        String twin = store.setValue("crane:77");
        store.commit();
        assertFalse(kept.equals(twin));

        store.begin();
        String dropped = store.setValue("temporary");
        // Both the new value and this deletion are undone by the rollback below.
        store.delValue(kept);
        store.rollback();

        // A fresh instance reads what is on disk, so it sees only committed changes.
        CenKeyStore other = new CenKeyStore(context);
        other.begin();
        assertEquals("crane:77", other.getValue(kept));
        // The rolled-back value was never stored.
        assertNull(other.getValue(dropped));
        other.rollback();
        // After rollback getValue still works, now outside a transaction.
        assertEquals("crane:77", other.getValue(twin));
    }

    @Test
    public void keyStoreRefusesChangesOutsideTransactionAndMalformedFile() throws Exception
    {
        CenKeyStore store = new CenKeyStore(context);
        try
        {
            // Outside a transaction a change must throw CenNotInTransaction.
            store.setValue("x");
            fail();
        }
        catch (CenKeyStore.CenNotInTransaction expected)
        {
        }
        store.begin();
        try
        {
            // A second begin while a transaction is open is refused.
            store.begin();
            fail();
        }
        catch (CenKeyStore.CenIllegalOperationInTransaction expected)
        {
        }
        try
        {
            // An empty secret is refused, which is why TEMacro.putSecure returns null for one.
            store.setValue("");
            fail();
        }
        catch (CenCustomException expected)
        {
        }
        // A line break would split the record, and the file could no longer be read.
        String kept = store.setValue("kept");
        try
        {
            // A failed set leaves the transaction open, so the commit below still saves "kept".
            store.setValue("two\nlines");
            fail();
        }
        catch (CenCustomException expected)
        {
        }
        store.commit();
        store.begin();
        assertEquals("kept", store.getValue(kept));
        store.rollback();

        // Replaces the store's file with a record that has no separator.
        FileWriter writer = new FileWriter(new File(context.getFilesDir(), "plist"));
        writer.write("no separator\n");
        writer.close();
        try
        {
            // begin reads the file and fails on the malformed record.
            store.begin();
            fail();
        }
        catch (CenCustomException expected)
        {
        }
    }
}
