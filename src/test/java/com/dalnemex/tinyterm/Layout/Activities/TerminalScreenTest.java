package com.dalnemex.tinyterm.Layout.Activities;

import static com.dalnemex.tinyterm.LoopbackHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenSoundManager;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Views.CenDecoratedSoftKey;
import com.dalnemex.tinyterm.Layout.Views.CenTEView;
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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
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
    private ActivityController<EmulationActivity> controller;

    @After
    public void tearDown() throws Exception
    {
        TEApplication.disconnect(0);
        if (loopback != null) loopback.close();
    }

    @Test
    public void sessionShowsHostTextTakesHardwareSoftAndSystemKeysAndRingsTheBell() throws Exception
    {
        CenTPXConfiguration config = newSessionConfiguration();
        final int modelId = ConfigurationList.getConfigIdFromFilename(config.getFilename());
        EmulationActivity activity = startSession(modelId);

        final Socket host = loopback.sessions.poll(10, TimeUnit.SECONDS);
        assertNotNull(host);
        waitFor(() -> ConfigurationList.getConfigItem(modelId).getStatus() == ConfigurationList.ConfigItemStatus.CONNECTED);
        host.getOutputStream().write("login: \007".getBytes("US-ASCII"));
        waitFor(() -> TEApplication.cursorX > 0 && beepPlayed());
        assertTrue("host text drawn", firstRowHasText());

        CenTEView teView = (CenTEView) activity.findViewById(R.id.cenTEView1);
        teView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        teView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // The keyboard the configuration shows at start is the shipped one.
        waitFor(() -> findKey(activity.findViewById(R.id.dalneMexKeyboard), "q") != null);
        View q = findKey(activity.findViewById(R.id.dalneMexKeyboard), "q");
        long t = SystemClock.uptimeMillis();
        q.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        q.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));

        // The system input method types through the view's input connection.
        controller.windowFocusChanged(true);
        teView.requestFocus();
        teView.onCreateInputConnection(new EditorInfo()).commitText("b", 1);
        shadowOf(Looper.getMainLooper()).idle();

        readFrom(host, "a\r\nqb");

        // The host ends the session: the list item is no longer connected.
        host.close();
        waitFor(() -> ConfigurationList.getConfigItem(modelId).getStatus() == ConfigurationList.ConfigItemStatus.NOT_CONNECTED);
        assertTrue(loopback.sessions.isEmpty());
    }

    @Test
    public void hostCloseReconnectsOrClosesAsSet() throws Exception
    {
        CenTPXConfiguration config = newSessionConfiguration();
        config.setAutoReconnect(true);
        final int modelId = ConfigurationList.getConfigIdFromFilename(config.getFilename());
        final EmulationActivity activity = startSession(modelId);

        loopback.sessions.poll(10, TimeUnit.SECONDS).close();
        waitFor(() -> !loopback.sessions.isEmpty());
        waitFor(() -> ConfigurationList.getConfigItem(modelId).getStatus() == ConfigurationList.ConfigItemStatus.CONNECTED);

        // Close on disconnect takes precedence over reconnecting.
        config.setCloseOnDisconnect(true);
        loopback.sessions.poll().close();
        waitFor(() -> shadowOf(activity).isTaskMovedToBack());
        assertEquals(ConfigurationList.ConfigItemStatus.NOT_CONNECTED, ConfigurationList.getConfigItem(modelId).getStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loopback.sessions.isEmpty());
    }

    /** A saved telnet configuration for a loopback server that hands over each connection. */
    private CenTPXConfiguration newSessionConfiguration() throws Exception
    {
        loopback = new LoopbackHost();
        LoopbackHost.activate(loopback.newConfiguration("Loopback"));
        return CenConfigModel.GetActiveTPXConfiguration();
    }

    private EmulationActivity startSession(int modelId)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class);
        intent.putExtra("ConfigItemModelIndex", modelId);
        intent.putExtra("ConnectToActiveConfig", true);
        controller = Robolectric.buildActivity(EmulationActivity.class, intent).setup();
        EmulationActivity activity = controller.get();
        CenTEView teView = (CenTEView) activity.findViewById(R.id.cenTEView1);
        teView.surfaceChanged(teView.getHolder(), 0, 800, 400);
        return activity;
    }

    private void readFrom(Socket host, String expected) throws Exception
    {
        host.setSoTimeout(10000);
        InputStream in = host.getInputStream();
        StringBuilder got = new StringBuilder();
        while (!got.toString().equals(expected))
        {
            int b = in.read();
            if (b == -1 || got.length() > expected.length()) fail("got " + got);
            got.append((char) b);
        }
    }

    private static View findKey(View view, String label)
    {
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
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 60; x++)
                if (TEApplication.backingStore.getPixel(x, y) != Color.BLACK) return true;
        return false;
    }
}
