package com.dalnemex.tinyterm;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CenFileManager
{
    /**
     * Files in dir whose name ends in "." + extension, or null when the folder is missing or
     * holds none.
     */
    public static File[] findFilesByExtension(File dir, final String extension)
    {
        File[] files = dir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isFile() && file.getName().endsWith("." + extension);
            }
        });

        return (files == null || files.length == 0) ? null : files;
    }

    public static boolean isExternalStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getContentsOfFile(File file) throws IOException
    {
        return getStringContentsOfStream(new FileInputStream(file));
    }

    public static void setContentsOfFile(File file, String contents) throws IOException
    {
        OutputStream os = new FileOutputStream(file);

        try
        {
            os.write(contents.getBytes("UTF-8"));
        }
        finally
        {
            os.close();
        }
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String getStringContentsOfStream(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try
        {
            copy(is, bos);
        }
        finally
        {
            is.close();
        }

        return bos.toString("UTF-8");
    }

    /**
     * Copies a private file into the "Century" folder of external storage, where other apps can
     * read it, and returns the copy.
     */
    public static File copyToCenturyFolder(File file) throws IOException
    {
        File centuryDir = new File(Environment.getExternalStorageDirectory(), "Century");

        if (!centuryDir.isDirectory() && !centuryDir.mkdirs())
        {
            throw new IOException("Cannot create " + centuryDir);
        }

        File copy = new File(centuryDir, file.getName());
        InputStream is = new FileInputStream(file);

        try
        {
            OutputStream os = new FileOutputStream(copy);

            try
            {
                copy(is, os);
            }
            finally
            {
                os.close();
            }
        }
        finally
        {
            is.close();
        }

        return copy;
    }

    /**
     * Copies the stream to its end; neither stream is closed.
     */
    static void copy(InputStream is, OutputStream os) throws IOException
    {
        byte[] buffer = new byte[4096];
        int count;

        while ((count = is.read(buffer)) != -1)
        {
            os.write(buffer, 0, count);
        }
    }
}
