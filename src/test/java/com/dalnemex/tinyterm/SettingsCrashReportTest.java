/*
 * Exercises the crash-report flow end to end under Robolectric. crash() throws from
 * DeveloperOptions.crashTest on a separate thread, so the uncaught exception reaches the
 * application's handler, which must leave a crashlog file in the files directory. Any activity
 * started afterwards (About here) is expected to show the report prompt. The tests walk its
 * buttons with press(), which clicks on the latest dialog and idles the main looper so the next
 * dialog or started activity is in place. One test uploads to a local HTTP server; the other hands
 * files to a mail app or declines.
 */
package com.dalnemex.tinyterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.Layout.Activities.About;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.DeveloperOptions;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A crash caught by the application's handler, offered on the next screen and reported by upload
 * to the error-reporting URL or by handing copies to a mail app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsCrashReportTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file the crash handler writes; each test checks that it exists after a crash and that it
     * is gone once the crash is reported or declined.
     */
    private final File crashLog = new File(context.getFilesDir(), "crashlog");

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog prompt()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button)
    {
        // Clicks always go to the newest dialog, so each press acts on the prompt the previous
        // press opened.
        prompt().getButton(button).performClick();
        idle();
    }

    /** Crashes the crash-test button's method on a thread of its own, uncaught. */
    private void crash() throws InterruptedException
    {
        final DeveloperOptions options = Robolectric.buildActivity(DeveloperOptions.class).setup().get();
        // A separate thread keeps the exception off the test thread, so it is handled as uncaught
        // instead of failing the test.
        Thread thread = new Thread(() -> options.crashTest(null));
        thread.start();
        // The join waits at most 10 seconds; if the handler has not written the log by then, the
        // next assertion fails.
        thread.join(10000);
        assertTrue(crashLog.exists());
    }

    @Test
    public void crashLogPostedAsMultipartWithTheEmailGiven() throws Exception
    {
        final BlockingQueue<String[]> requests = new ArrayBlockingQueue<String[]>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the method, Content-Type and body of each request, then answers 200 with no body
        // (length -1). The log is expected to be deleted only after this reply.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(new String[] { exchange.getRequestMethod(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), new String(body, "UTF-8") });
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.dalnemex.errorReportingUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/report").commit();
            // A debug.txt in the files directory is expected to travel as a second file part next
            // to the crash log.
            CenFileManager.setContentsOfFile(new File(context.getFilesDir(), "debug.txt"), "trace line\n");
            crash();

            Activity next = Robolectric.buildActivity(About.class).setup().get();
            idle();
            assertTrue(shadowOf(prompt()).getMessage().toString().contains("application crash occured"));
            press(AlertDialog.BUTTON_POSITIVE);  // Report Issue
            press(AlertDialog.BUTTON_POSITIVE);  // Web
            press(AlertDialog.BUTTON_POSITIVE);  // Enter Email
            ((EditText) prompt().findViewById(R.id.promt_input)).setText("tester@example.com");
            press(AlertDialog.BUTTON_POSITIVE);  // Send

            // The upload is awaited on the queue for up to 20 seconds instead of being assumed to
            // finish during idle().
            String[] request = requests.poll(20, TimeUnit.SECONDS);
            assertNotNull(request);
            assertEquals("POST", request[0]);
            assertTrue(request[1].startsWith("multipart/form-data; boundary="));
            // For a header "multipart/form-data; boundary=abc", the text after the first '=' is
            // abc. Each part delimiter in the body is then "--abc", and the final one carries an
            // extra "--".
            String boundary = "--" + request[1].substring(request[1].indexOf('=') + 1);
            String body = request[2];
            assertTrue(body.startsWith(boundary + "\r\n"));
            assertTrue(body.endsWith(boundary + "--\r\n"));
            assertTrue(body.contains("name=email\r\n\r\ntester@example.com\r\n"));
            assertTrue(body.contains("name=appname\r\n\r\n" + CenApplication.getApplicationName() + "\r\n"));
            assertTrue(body.contains("name=crash_log; filename=crashlog"));
            assertTrue(body.contains("java.lang.NullPointerException"));
            assertTrue(body.contains("name=debug_log; filename=debug.txt"));
            // The debug file's own "\n" is followed by the CRLF that closes its part before the
            // next delimiter.
            assertTrue(body.contains("\r\n\r\ntrace line\n\r\n"));

            // Deleted once the server answered 200; the configuration list is brought back.
            long deadline = System.currentTimeMillis() + 10000;
            // The file is polled every 20 ms for up to 10 seconds rather than checked once, since
            // its deletion follows the server's reply.
            while (crashLog.exists() && System.currentTimeMillis() < deadline)
                Thread.sleep(20);
            assertFalse(crashLog.exists());
            // After a successful report, the About activity is expected to start
            // ConfigurationList.
            Intent reload = shadowOf(next).getNextStartedActivity();
            assertEquals(ConfigurationList.class.getName(), reload.getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emailHandsCopiesToMailAppAndNoThanksDeletes() throws Exception
    {
        crash();
        Activity next = Robolectric.buildActivity(About.class).setup().get();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);  // Report Issue
        press(AlertDialog.BUTTON_NEGATIVE);  // Email
        // Choosing Email removes the crash log at once, before any mail is sent.
        assertFalse(crashLog.exists());

        Intent started;
        Intent chooser = null;
        // Drains every activity About started and keeps the last ACTION_CHOOSER intent among them.
        while ((started = shadowOf(next).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction()))
                chooser = started;
        }
        assertNotNull(chooser);
        // The chooser wraps the SEND_MULTIPLE intent, whose EXTRA_STREAM holds the file copies as
        // URIs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> copies = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the crash log: nothing was traced to file yet.
        assertEquals(1, copies.size());
        assertTrue(CenFileManager.getContentsOfFile(new File(copies.get(0).getPath())).contains("NullPointerException"));

        // A second crash shows the prompt again; its negative button is No Thanks, which must
        // delete the log too.
        crash();
        next = Robolectric.buildActivity(About.class).setup().get();
        idle();
        press(AlertDialog.BUTTON_NEGATIVE);  // No Thanks
        assertFalse(crashLog.exists());
    }
}
