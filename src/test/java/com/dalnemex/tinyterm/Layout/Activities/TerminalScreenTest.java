/*
 * Runs EmulationActivity against LoopbackHost, a telnet server on a local socket whose sessions
 * queue yields each accepted connection as the host side of a session. Each test saves and
 * activates a configuration, builds the activity and gives the terminal view an 800×400 surface.
 * It then polls with waitFor, because the connection runs on other threads, and checks what the
 * host reads and the status the configuration list reports. Native graphics mode lets the drawn
 * backing store be read pixel by pixel, and the nokeys qualifier runs the screen as on a device
 * without a hardware keyboard. The teardown ends the session and closes the server after each
 * test.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import static com.dalnemex.tinyterm.LoopbackHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenPaths;
import com.dalnemex.tinyterm.CenSoundManager;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Fragments.ConfigurationListFragment;
import com.dalnemex.tinyterm.Layout.Views.CenDecoratedSoftKey;
import com.dalnemex.tinyterm.Layout.Views.CenTEView;
import com.dalnemex.tinyterm.Layout.Views.DalneMexKeyboard;
import com.dalnemex.tinyterm.LoopbackHost;
import com.dalnemex.tinyterm.te.TEApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * EmulationActivity with a session to a telnet server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "nokeys")
public class TerminalScreenTest
{
    private LoopbackHost loopback;
    private final StringBuffer typed = new StringBuffer();
    /**
     * Kept so tests and helpers can drive the session screen's lifecycle, for example pause and
     * stop.
     */
    private ActivityController<EmulationActivity> controller;

    @After
    public void tearDown() throws Exception
    {
        // The session ends before the server closes; loopback stays null in the test that never
        // creates a server.
        TEApplication.disconnect(0);
        if (loopback != null) loopback.close();
    }

    @Test
    public void sessionShowsHostTextTakesHardwareSoftAndSystemKeysAndRingsTheBell() throws Exception
    {
        CenTPXConfiguration config = newSessionConfiguration();
        // The list's id for the saved configuration, used both for status checks and as the intent
        // extra.
        final int modelId = ConfigurationList.getConfigIdFromFilename(config.getFilename());
        EmulationActivity activity = startSession(modelId);

        // The host side of the new connection; poll gives null after 10 s, which the assertion
        // catches.
        final Socket host = loopback.sessions.poll(10, TimeUnit.SECONDS);
        assertNotNull(host);
        waitFor(() -> ConfigurationList.getConfigItem(modelId).getStatus() == ConfigurationList.ConfigItemStatus.CONNECTED);
        // "login: " followed by BEL, which should both draw text and play the beep.
        host.getOutputStream().write("login: \007".getBytes("US-ASCII"));
        // The cursor leaves column 0 once the text is processed; the beep is read from the sound
        // pool's shadow.
        waitFor(() -> TEApplication.cursorX > 0 && beepPlayed());
        assertTrue("host text drawn", firstRowHasText());

        CenTEView teView = (CenTEView) activity.findViewById(R.id.cenTEView1);
        // A hardware a and Enter reach the host as "a\r\n", the first part of the string read
        // below.
        teView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        teView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // The keyboard the configuration shows at start is the shipped one.
        waitFor(() -> findKey(activity.findViewById(R.id.dalneMexKeyboard), "q") != null);
        View q = findKey(activity.findViewById(R.id.dalneMexKeyboard), "q");
        long t = SystemClock.uptimeMillis();
        // A down and up at (1, 1) in the key's own coordinates sends one q.
        q.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        q.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // A held key whose touch is cancelled stops repeating.
        View w = findKey(activity.findViewById(R.id.dalneMexKeyboard), "w");
        // Down then cancel on w still sends one w; idling 2 s of looper time would send more if
        // the repeat kept running, and the exact read below would then fail.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The system input method types through the view's input connection.
        controller.windowFocusChanged(true);
        teView.requestFocus();
        teView.onCreateInputConnection(new EditorInfo()).commitText("b", 1);
        shadowOf(Looper.getMainLooper()).idle();

        // All three kinds of input must reach the host in order, with nothing extra between them.
        readFrom(host, "a\r\nqwb");

        // The host ends the session: the list item is no longer connected.
        host.close();
        waitFor(() -> ConfigurationList.getConfigItem(modelId).getStatus() == ConfigurationList.ConfigItemStatus.NOT_CONNECTED);
        assertTrue(loopback.sessions.isEmpty());
    }

    @Test
    public void hostCloseReconnectsOrClosesAsSet() throws Exception
    {
        CenTPXConfiguration config = newSessionConfiguration();
        // Set on the active configuration object, which the session reads when the host closes.
        config.setAutoReconnect(true);
        final int modelId = ConfigurationList.getConfigIdFromFilename(config.getFilename());
        final EmulationActivity activity = startSession(modelId);

        // Closing the first connection must produce a second one in the queue and a CONNECTED
        // status again.
        loopback.sessions.poll(10, TimeUnit.SECONDS).close();
        waitFor(() -> !loopback.sessions.isEmpty());
        waitFor(() -> ConfigurationList.getConfigItem(modelId).getStatus() == ConfigurationList.ConfigItemStatus.CONNECTED);

        // Close on disconnect takes precedence over reconnecting.
        config.setCloseOnDisconnect(true);
        // The untimed poll takes the reconnected session that the wait above saw arrive.
        loopback.sessions.poll().close();
        waitFor(() -> shadowOf(activity).isTaskMovedToBack());
        assertEquals(ConfigurationList.ConfigItemStatus.NOT_CONNECTED, ConfigurationList.getConfigItem(modelId).getStatus());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first runs any posted work, so an empty queue here shows no reconnect was queued.
        assertTrue(loopback.sessions.isEmpty());
    }

    @Test
    public void listRowStopButtonEndsTheSessionAndShowSessionBringsItBack() throws Exception
    {
        CenTPXConfiguration config = newSessionConfiguration();
        final int modelId = ConfigurationList.getConfigIdFromFilename(config.getFilename());
        CenApplication.setImportNotNeeded();
        ActivityController<ConfigurationList> listController = Robolectric.buildActivity(ConfigurationList.class).setup();
        ConfigurationList list = listController.get();
        ListView rows = ((ConfigurationListFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_configuration_list)).getListView();

        // The row opens the session; the user returns to the list while it runs.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        startSession(shadowOf(list).getNextStartedActivity());
        Socket host = loopback.sessions.poll(10, TimeUnit.SECONDS);
        assertNotNull(host);
        waitFor(() -> ConfigurationList.getConfigItem(modelId).getStatus() == ConfigurationList.ConfigItemStatus.CONNECTED);
        // The session screen is stopped and the list restarted, as when the user goes back to the
        // list.
        controller.pause().stop();
        listController.pause().stop().restart().resume();

        // "Show session" is offered and brings the session screen back to the front.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_show_emulation).isVisible());
        list.onOptionsItemSelected(menu.findItem(R.id.action_show_emulation));
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(EmulationActivity.class.getName(), back.getComponent().getClassName());
        // The mask checks that the reorder flag is set, whatever other flags are set with it.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The row's stop button ends the session: the host sees the connection close.
        shadowOf(Looper.getMainLooper()).idle();
        View stop = rows.getChildAt(0).findViewById(R.id.button_stop_connection);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        host.setSoTimeout(10000);
        // read returns -1 once the app closes its side; the 10 s timeout makes it throw instead of
        // hanging.
        assertEquals(-1, host.getInputStream().read());
        waitFor(() -> ConfigurationList.getConfigItem(modelId).getStatus() == ConfigurationList.ConfigItemStatus.NOT_CONNECTED);
        // The stop button is hidden again once the status is NOT_CONNECTED.
        assertEquals(View.INVISIBLE, stop.getVisibility());
    }

    @Test
    public void keyboardMenuLoadsTheChosenKeyboardIntoTheSoftKeyboard() throws Exception
    {
        CenTPXConfiguration config = newSessionConfiguration();
        // A keyboard file in the app's keyboard folder, holding one layout with one row and one
        // key labelled PF1.
        File pad = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), CenPaths.kKeyboardPath), "pad.ttkeyboard");
        Files.write(pad.toPath(), ("<plist version=\"1.0\"><dict><key>Layouts</key><dict><key>pad.ttkeyboard</key><dict><key>Row 1</key>"
                + "<dict><key>1</key><dict><key>Label</key><string>PF1</string></dict></dict></dict></dict></dict></plist>").getBytes("UTF-8"));
        EmulationActivity activity = startSession(ConfigurationList.getConfigIdFromFilename(config.getFilename()));
        final DalneMexKeyboard keyboard = (DalneMexKeyboard) activity.findViewById(R.id.dalneMexKeyboard);
        waitFor(() -> findKey(keyboard, "q") != null);

        // The keyboard icon opens the list of keyboards; picking one loads and shows it.
        ArrayList<View> icons = new ArrayList<View>();
        // The keyboard icon is found by its content description, which equals the
        // keyboard_settings string.
        activity.getWindow().getDecorView().findViewsWithText(icons, activity.getString(R.string.keyboard_settings), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icons.get(0).performClick();
        ListPopupWindow choices = ShadowListPopupWindow.getLatestListPopupWindow();
        int i = 0;
        while (!"pad".equals(((MenuItem) choices.getListView().getAdapter().getItem(i)).getTitle().toString())) i++;
        choices.performItemClick(i);

        waitFor(() -> findKey(keyboard, "PF1") != null);
        // The chosen keyboard replaces the shipped one rather than adding to it.
        assertNull(findKey(keyboard, "q"));
        assertEquals("pad.ttkeyboard", keyboard.getActiveKeyboardName());
        // The choice is saved to the configuration file for the current device configuration.
        assertEquals("pad.ttkeyboard", CenTPXConfiguration.load(config.getFile(activity)).getKeyboard(activity.getResources().getConfiguration()));

        // Placed below a bar, the screen still ends the keyboard at its own bottom.
        View screen = (View) keyboard.getParent();
        // The screen is measured at 800×1200 and laid out from top 100 to 1300; getBottom is
        // relative to the parent, so 1200 means the keyboard ends at the screen's own bottom.
        screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        screen.layout(0, 100, 800, 1300);
        assertEquals(1200, keyboard.getBottom());
    }

    @Test
    public void fixedDimensionsScaleTheCanvasOnceWhateverTheLayoutPasses()
    {
        CenTPXConfiguration config = CenConfigModel.CreateNewTPXConfiguration();
        config.setFixedDimensionsEnabled(true);
        CenTPXConfiguration.EmulatorSize size = config.getEmulatorSize();
        // Every column field is set to 40 and every line field to 25, so the configured size does
        // not depend on orientation.
        size.col = size.pfcol = size.lcol = size.lfcol = 40;
        size.lines = size.pflines = size.llines = size.lflines = 25;
        // Activates the configuration without a server; the activity is built without connection
        // extras.
        LoopbackHost.activate(config);
        EmulationActivity activity = Robolectric.buildActivity(EmulationActivity.class).setup().get();
        CenTEView teView = (CenTEView) activity.findViewById(R.id.cenTEView1);

        // 80 columns of the terminal window on 40 configured ones double the width.
        teView.canvasWidth = 800;
        teView.canvasHeight = 400;
        teView.getViewTreeObserver().dispatchOnGlobalLayout();
        teView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1600, teView.canvasWidth);
        assertEquals(400, teView.canvasHeight);
    }

    /** A saved telnet configuration for a loopback server that hands over each connection. */
    private CenTPXConfiguration newSessionConfiguration() throws Exception
    {
        // A new server for each test; the active configuration it returns is the one the app holds
        // afterwards.
        loopback = new LoopbackHost();
        LoopbackHost.activate(loopback.newConfiguration("Loopback"));
        return CenConfigModel.GetActiveTPXConfiguration();
    }

    private EmulationActivity startSession(int modelId)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class);
        intent.putExtra("ConfigItemModelIndex", modelId);
        // These extras name the list item and ask the screen to connect with the active
        // configuration.
        intent.putExtra("ConnectToActiveConfig", true);
        return startSession(intent);
    }

    private EmulationActivity startSession(Intent intent)
    {
        controller = Robolectric.buildActivity(EmulationActivity.class, intent).setup();
        EmulationActivity activity = controller.get();
        CenTEView teView = (CenTEView) activity.findViewById(R.id.cenTEView1);
        // Called directly so the terminal view has an 800×400 drawing size.
        teView.surfaceChanged(teView.getHolder(), 0, 800, 400);
        return activity;
    }

    private void readFrom(Socket host, String expected) throws Exception
    {
        // A 10 s read timeout makes a silent host fail the test instead of blocking it.
        host.setSoTimeout(10000);
        InputStream in = host.getInputStream();
        StringBuilder got = new StringBuilder();
        while (!got.toString().equals(expected))
        {
            int b = in.read();
            // Fails at end of stream, or once more characters than expected have been read without
            // a match. For an expected "ab", a stray "x" gives "ax", then "axb", and the next read
            // fails. Each byte is cast to a char, so only single-byte text compares correctly.
            if (b == -1 || got.length() > expected.length()) fail("got " + got);
            got.append((char) b);
        }
    }

    private static View findKey(View view, String label)
    {
        // A depth-first search in which only shown keys match, so keys of a hidden keyboard are
        // skipped.
        if (view instanceof CenDecoratedSoftKey && view.isShown()
                && label.equals(((CenDecoratedSoftKey) view).getKeyModel().getKeyLabel()))
            return view;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findKey(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean beepPlayed()
    {
        try
        {
            Field pool = CenSoundManager.class.getDeclaredField("mSoundPool");
            pool.setAccessible(true);
            // A static field, read with a null target; it is null until a sound pool exists, which
            // counts as no beep.
            SoundPool soundPool = (SoundPool) pool.get(null);
            return soundPool != null && shadowOf(soundPool).wasResourcePlayed(R.raw.beep);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static boolean firstRowHasText()
    {
        // Scans the top-left 60×16 pixels and counts any non-black pixel as drawn text.
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 60; x++)
                if (TEApplication.backingStore.getPixel(x, y) != Color.BLACK) return true;
        return false;
    }
}
