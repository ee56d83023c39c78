package com.dalnemex.tinyterm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dalnemex.tinyterm.Layout.Activities.DebugSettings;
import com.dalnemex.tinyterm.Layout.Activities.GlobalSettings;
import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;
import com.dalnemex.tinyterm.te.TEThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * The application object. It keeps the application context for the static calls, copies the
 * shipped default data into the files folder on first start, starts the TE thread, applies the
 * stored trace settings and writes files/crashlog when the application crashes.
 */
public class CenApplication extends Application
{
    /** Folder under assets whose files are copied, with their relative paths, into files/. */
    private static final String kDefaultsAssetFolder = "defaults";

    private static Context sContext = null;
    private static TEThread sTEThread = null;
    /**
     * Set for every start of the application; cleared once the launcher has imported from the
     * Century folder, or the configuration list has asked it to.
     */
    private static boolean sConfigImportNeeded = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        sConfigImportNeeded = true;
        installCrashHandler();
        initialize(this);
        // The launcher checks expiry before anything else, so the stored demo expiry applies from
        // the start of the process.
        LCSUtil.setApplicationExpiresFromPreference(this);

        sTEThread = new TEThread();
        // The thread loops for the life of the process and must not keep it alive.
        sTEThread.setDaemon(true);
        sTEThread.start();
    }

    /**
     * Keeps the application context, copies the default data that is not there yet and applies
     * the stored trace settings.
     */
    public static void initialize(Context context)
    {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        copyDefaultAssets(sContext);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
        TEDebug.setMask(DebugSettings.getTraceFlags(sp));
        TEDebug.setRoute(DebugSettings.getTraceRouteFlags(sp));
    }

    public static Context getContext()
    {
        return sContext;
    }

    public static TEThread getTEThread()
    {
        return sTEThread;
    }

    /*
     * DEFAULT DATA ==============================================================================
     */

    private static void copyDefaultAssets(Context context)
    {
        try
        {
            copyAssetFolder(context.getAssets(), kDefaultsAssetFolder, context.getFilesDir());
        }
        catch (IOException e)
        {
            TEDebug.logException(e);
        }
    }

    /**
     * Copies every file under the asset folder to the same relative path under target, skipping
     * files that already exist there.
     */
    private static void copyAssetFolder(AssetManager assets, String assetPath, File target) throws IOException
    {
        String[] names = assets.list(assetPath);
        if (names == null)
            return;

        for (String name : names)
        {
            String childPath = assetPath + "/" + name;
            File childTarget = new File(target, name);
            String[] children = assets.list(childPath);

            if (children != null && children.length > 0)
            {
                copyAssetFolder(assets, childPath, childTarget);
            }
            else if (!childTarget.exists())
            {
                // Some asset managers list nested paths ("codepages/x") rather than names.
                childTarget.getParentFile().mkdirs();
                copyAsset(assets, childPath, childTarget);
            }
        }
    }

    private static void copyAsset(AssetManager assets, String assetPath, File target) throws IOException
    {
        InputStream is = assets.open(assetPath);
        try
        {
            FileOutputStream fos = new FileOutputStream(target);
            try
            {
                CenFileManager.copy(is, fos);
            }
            finally
            {
                fos.close();
            }
        }
        finally
        {
            is.close();
        }
    }

    /*
     * CRASH LOG =================================================================================
     */

    /**
     * Writes the crash to files/crashlog, which CrashReportManager offers on the next start, then
     * hands the crash on to the handler that was installed before.
     */
    private void installCrashHandler()
    {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final File crashLog = new File(getFilesDir(), "crashlog");

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                try
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    pw.printf("%s %s (%d), Android %s, %s %s\n", getApplicationName(), getVersionName(),
                            getVersionCode(), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
                    pw.printf("Thread: %s\n", thread.getName());
                    ex.printStackTrace(pw);
                    pw.flush();

                    CenFileManager.setContentsOfFile(crashLog, sw.toString());
                }
                catch (Throwable e)
                {
                    // Nothing more can be done while crashing.
                }

                if (previous != null)
                    previous.uncaughtException(thread, ex);
            }
        });
    }

    /*
     * DEVICE AND PACKAGE ========================================================================
     */

    public static boolean isTablet()
    {
        int size = sContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static PackageInfo getPackageInfo()
    {
        try
        {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            TEDebug.logException(e);
            return null;
        }
    }

    public static CharSequence getApplicationLabel()
    {
        ApplicationInfo info = sContext.getApplicationInfo();
        return sContext.getPackageManager().getApplicationLabel(info);
    }

    public static String getApplicationName()
    {
        return getApplicationLabel().toString();
    }

    public static Drawable getApplicationIcon()
    {
        return sContext.getPackageManager().getApplicationIcon(sContext.getApplicationInfo());
    }

    public static String getVersionName()
    {
        PackageInfo info = getPackageInfo();
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    public static int getVersionCode()
    {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    /**
     * A device identifier made from the Android id and the build's device fields; the same on
     * every call on one device.
     */
    public static String getPseudoDeviceGuid()
    {
        String androidId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = String.format("%s|%s|%s|%s|%s|%s", androidId, Build.BOARD, Build.BRAND,
                Build.DEVICE, Build.MANUFACTURER, Build.MODEL);
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }

    /*
     * EXPIRY, IMPORT AND LICENSE SERVER =========================================================
     */

    /**
     * True once the application is set to expire and the "com.dalnemex.cenDemoExpiration" time
     * (minutes since the epoch) has passed.
     */
    public static boolean isExpired()
    {
        if (!TEApplication.getApplicationExpires())
            return false;

        return System.currentTimeMillis() >= getExpirationMillis();
    }

    public static String getExpirationDateString()
    {
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(getExpirationMillis()));
    }

    private static long getExpirationMillis()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
        // Read into a long so the minutes-to-milliseconds product does not overflow.
        long minutes = sp.getInt(GlobalSettings.kPref_DemoExpiration, 0);
        return minutes * 60000L;
    }

    public static boolean isConfigImportNeeded()
    {
        return sConfigImportNeeded;
    }

    public static void setImportNotNeeded()
    {
        sConfigImportNeeded = false;
    }

    /**
     * The license/configuration server from the "com.dalnemex.remoteConfigUrl" preference; null
     * when it is not set or not a URL.
     */
    public static URL getLCSLicenseServerUrl()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
        String url = sp.getString(GlobalSettings.kPref_RemoteConfigUrl, "");

        try
        {
            return url.isEmpty() ? null : new URL(url);
        }
        catch (MalformedURLException e)
        {
            TEDebug.logException(e);
            return null;
        }
    }
}
