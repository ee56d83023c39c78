package com.dalnemex.tinyterm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files ConfigurationExport wrote (files/export), the saved configurations, the keyboard
 * files and the external codepage into a .ttconfig zip that CenImportManager reads, and offers it
 * to other apps.
 */
public class CenExportManager
{
    public static final String kExportFileName = "export.ttconfig";
    public static final String kExportMimeType = "application/octet-stream";

    /**
     * The zip goes to the "Century/export" folder of external storage, where other apps can read
     * it; not the "Century" folder itself, whose .ttconfig files the launcher imports.
     */
    private static final String kExportFolderName = "Century/export";

    /**
     * Entry names at the zip root, as CenImportManager accepts them.
     */
    private static final String[] kKeyboardFiles = { "keys.ttkeyboard", "tn3270.ttkeyboard", "tn5250.ttkeyboard" };

    /**
     * Writes the bundle and returns an ACTION_SEND intent for it, or null when external storage
     * cannot be written.
     */
    public static Intent prepareConfigurationExport(Context context)
    {
        if (!CenFileManager.isExternalStorageWritable())
            return null;

        File exportDir = new File(Environment.getExternalStorageDirectory(), kExportFolderName);
        if (!exportDir.isDirectory() && !exportDir.mkdirs())
            return null;

        File exportFile = new File(exportDir, kExportFileName);
        try
        {
            writeBundle(context, exportFile);
        }
        catch (IOException e)
        {
            TEDebug.logException(e);
            exportFile.delete();
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(kExportMimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile));
        intent.putExtra(Intent.EXTRA_SUBJECT, kExportFileName);
        return intent;
    }

    private static void writeBundle(Context context, File exportFile) throws IOException
    {
        File filesDir = context.getFilesDir();
        File exportSrc = new File(filesDir, "export");
        String keyboardFolder = CenApplication.isTablet() ? CenPaths.kTabletKeyboardPath : CenPaths.kKeyboardPath;

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(exportFile));
        try
        {
            addEntry(zos, new File(exportSrc, "import.settings"));
            addEntry(zos, new File(exportSrc, "Preferences.ttsettings"));

            File[] configs = CenFileManager.findFilesByExtension(new File(filesDir, CenPaths.kTPXPath), "tpx");
            if (configs != null)
            {
                for (File config : configs)
                {
                    addEntry(zos, config);
                }
            }

            for (String keyboard : kKeyboardFiles)
            {
                addEntry(zos, new File(new File(filesDir, keyboardFolder), keyboard));
            }

            addEntry(zos, new File(new File(filesDir, CenPaths.kExternalCodepages), "external.ttcodepage"));
        }
        finally
        {
            zos.close();
        }
    }

    /**
     * Adds the file at the zip root under its own name; a missing file is left out.
     */
    private static void addEntry(ZipOutputStream zos, File file) throws IOException
    {
        if (!file.isFile())
            return;

        zos.putNextEntry(new ZipEntry(file.getName()));
        InputStream is = new FileInputStream(file);
        try
        {
            CenFileManager.copy(is, zos);
        }
        finally
        {
            is.close();
        }
        zos.closeEntry();
    }
}
