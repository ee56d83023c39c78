/*
 * Checks what the application object does at start: the expiry check combines the expiring flag
 * with a stored minute count, the crash handler set up by onCreate writes files/crashlog and then
 * passes the crash to the handler that was there before, initialize copies the default keyboard
 * and codepage files only where none exist, and stored trace preferences reach TEDebug. All tests
 * share one application instance and its files directory. tearDown puts back the expiry flag and
 * the default crash handler, both set through static calls, so one test's settings don't carry
 * into the next.
 */
package com.dalnemex.tinyterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.Layout.Activities.DebugSettings;
import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the application object does at start: expiry, the crash log, the default data and the
 * trace settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigApplicationTest
{
    /**
     * Cast to CenApplication so that onCreate and getFilesDir act on the same files the assertions
     * read.
     */
    private final CenApplication app = (CenApplication) RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test replaces it, so tearDown can
     * restore the default handler.
     */
    private final Thread.UncaughtExceptionHandler savedHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown()
    {
        // Reset after every test because the expiry test turns the flag on.
        TEApplication.setApplicaitonExpires(false);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    @Test
    public void expiredOnlyWhenTheApplicationExpiresAndTheDateHasPassed()
    {
        // The expiry is stored in whole minutes since the epoch; for example 120,000 ms divided by
        // 60000 gives 2.
        int nowMinutes = (int) (System.currentTimeMillis() / 60000L);

        // Ten minutes in the past, yet isExpired must stay false while the expiring flag is off.
        setExpiration(nowMinutes - 10);
        TEApplication.setApplicaitonExpires(false);
        assertFalse(CenApplication.isExpired());

        TEApplication.setApplicaitonExpires(true);
        assertTrue(CenApplication.isExpired());

        // 60 * 24 = 1440 minutes, a day ahead, so even with the flag on the date has not passed.
        setExpiration(nowMinutes + 60 * 24);
        assertFalse(CenApplication.isExpired());
    }

    @Test
    public void crashIsWrittenToCrashlogAndHandedOn() throws Exception
    {
        final AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
        // Installed before onCreate so the handler onCreate puts in place finds this one as the
        // previous handler and passes the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                handedOn.set(e);
            }
        });
        app.onCreate();

        IllegalStateException crash = new IllegalStateException("boom in test");
        // Invokes the installed handler directly instead of throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // assertSame: the very object thrown is passed on, not a wrapper.
        assertSame(crash, handedOn.get());
        String log = CenFileManager.getContentsOfFile(new File(app.getFilesDir(), "crashlog"));
        assertTrue(log.contains("IllegalStateException: boom in test"));
    }

    @Test
    public void defaultDataIsCopiedOnlyWhereMissing() throws Exception
    {
        File keyboard = new File(app.getFilesDir(), "keyboards/keys.ttkeyboard");
        File codepages = new File(app.getFilesDir(), "codepages/codepages.ttcodepage");
        // These exist without any call in this test, so application start-up already copied them.
        assertTrue(keyboard.exists());
        assertTrue(codepages.exists());

        // One file missing and one edited: initialize must restore the first and leave the
        // second's text alone.
        keyboard.delete();
        CenFileManager.setContentsOfFile(codepages, "edited");
        CenApplication.initialize(app);

        assertTrue(keyboard.length() > 0);
        assertEquals("edited", CenFileManager.getContentsOfFile(codepages));
    }

    @Test
    public void storedTraceSettingsAreApplied() throws Exception
    {
        // commit writes synchronously, so the values are in place when initialize reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(DebugSettings.kPref_TraceErrors, true)
                .putBoolean(DebugSettings.kPref_RouteFile, true)
                .commit();
        CenApplication.initialize(app);

        // With an argument, TEDebug formats in Locale.US, giving "traced 42".
        TEDebug.trace(TEDebug.kTraceErrors, "traced %d", 42);

        String debug = CenFileManager.getContentsOfFile(new File(app.getFilesDir(), "debug.txt"));
        // contains rather than equals, since the append-only file may hold earlier traces.
        assertTrue(debug.contains("traced 42"));
    }

    private void setExpiration(int minutes)
    {
        // The expiry check reads the minute count from this preference.
        PreferenceManager.getDefaultSharedPreferences((Context) app).edit()
                .putInt("com.dalnemex.cenDemoExpiration", minutes).commit();
    }
}
