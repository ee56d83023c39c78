package com.dalnemex.tinyterm.te;

import android.content.Context;
import android.util.Log;

import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.Layout.Activities.DebugSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Trace output. A message is written when its flag is in the mask; the route says where:
 * 4 appends to files/debug.txt, 24 writes the Android log (DebugSettings.routeFlags).
 */
public class TEDebug
{
    public static final int kTraceErrors = 64;
    private static final int kRouteFile = DebugSettings.routeFlags[0];
    private static final int kRouteLog = DebugSettings.routeFlags[1];
    private static final String TAG = "TinyTERM";

    private static int mask = 0;
    private static int route = 0;

    public static void setMask(int newMask)
    {
        mask = newMask;
    }

    public static void setRoute(int newRoute)
    {
        route = newRoute;
    }

    /**
     * The format is applied only when arguments are given, so a plain message may hold '%'.
     */
    public static void trace(int flags, String format, Object... args)
    {
        if ((mask & flags) == 0 || route == 0)
            return;

        String message = args.length > 0 ? String.format(Locale.US, format, args) : format;

        if ((route & kRouteLog) != 0)
            Log.d(TAG, message);

        if ((route & kRouteFile) != 0)
            appendToFile(message);
    }

    /**
     * Always goes to the Android log; traced as an error too.
     */
    public static void logException(Throwable e)
    {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        Log.w(TAG, sw.toString());
        trace(kTraceErrors, sw.toString());
    }

    private static synchronized void appendToFile(String message)
    {
        Context context = CenApplication.getContext();

        if (context == null)
            return;

        try
        {
            FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), "debug.txt"), true);
            try
            {
                fos.write(message.getBytes("UTF-8"));
                if (!message.endsWith("\n"))
                    fos.write('\n');
            }
            finally
            {
                fos.close();
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, e);
        }
    }
}
