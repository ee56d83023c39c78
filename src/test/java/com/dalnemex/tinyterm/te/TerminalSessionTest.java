/*
 * Runs real sessions from CenTPXConfiguration.Connect to servers on loopback and watches them
 * through the TEApplication connection callback. setUp points that callback at a shared list of
 * "connect" and "disconnect <autoReconnect>" strings. setUp also sizes the terminal to 800 by 400
 * on the terminal's own thread, and tearDown disconnects and sizes it back to zero. Screen output
 * is checked by sampling pixels of TEApplication.backingStore, and key input by what the server
 * receives. The SSH test also builds configurations through ManageKeys and the configuration
 * screens.
 */
package com.dalnemex.tinyterm.te;

import static com.dalnemex.tinyterm.LoopbackHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationEmulationDetail;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationType;
import com.dalnemex.tinyterm.Layout.Activities.ManageKeys;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Sessions through CenTPXConfiguration.Connect/Disconnect to servers on loopback: telnet and SSH.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalSessionTest
{
    /**
     * Appended from the connection callback; tests poll it through waitFor, which idles the main
     * looper between checks.
     */
    private final List<String> events = new ArrayList<String>();
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        // onConnect ignores shouldSaveConfig; onDisconnect records its flag, so a host close reads
        // "disconnect true" and a user disconnect "disconnect false".
        TEApplication.setConnectionCallback(new TEApplication.ConnectionCallback()
        {
            @Override
            public void onConnect(boolean shouldSaveConfig)
            {
                events.add("connect");
            }

            @Override
            public void onDisconnect(boolean autoReconnect)
            {
                events.add("disconnect " + autoReconnect);
            }
        });
        onTEThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs through onTEThread, which blocks until done, so the surface exists before
                // the test connects; with 400 pixels of height and 25 rows, each row is 16 pixels
                // tall.
                TEApplication.onResize(null, 800, 400, true);
            }
        });
    }

    @After
    public void tearDown() throws Exception
    {
        // Disconnecting first ends any session a test left open before the surface is dropped.
        TEApplication.disconnect(0);
        onTEThread(new Runnable()
        {
            @Override
            public void run()
            {
                TEApplication.onResize(null, 0, 0, false);
            }
        });
    }

    @Test
    public void telnetSessionDrawsHostTextSendsKeysAndReportsHostClose() throws Exception
    {
        // Port 0 picks a free port, and the backlog of 1 covers the single expected connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final CountDownLatch keyArrived = new CountDownLatch(1);
        Thread host = new Thread()
        {
            public void run()
            {
                try
                {
                    Socket s = server.accept();
                    OutputStream out = s.getOutputStream();
                    // WILL ECHO, DO TERMINAL-TYPE, then the text
                    out.write(new byte[]{(byte) 255, (byte) 251, 1, (byte) 255, (byte) 253, 24});
                    out.write("hello\r\n".getBytes("US-ASCII"));
                    out.flush();
                    InputStream in = s.getInputStream();
                    int b;
                    // Reads until the client sends 'x' or closes; every byte read, negotiation
                    // replies included, is kept for the assertion.
                    while ((b = in.read()) != -1)
                    {
                        received.write(b);
                        if (b == 'x') break;
                    }
                    keyArrived.countDown();
                    // Closing from the host side is what the client must see as a host close,
                    // reported as "disconnect true".
                    s.close();
                }
                catch (Exception e)
                {
                    // the test fails on its waits
                }
            }
        };
        host.start();

        CenTPXConfiguration config = new CenTPXConfiguration();
        config.setHost("127.0.0.1");
        config.setTelnetPort(Integer.toString(server.getLocalPort()));
        config.Connect(context);

        // Waits for the connect event and for TEApplication.cursorY to pass 400 / 25 = 16, which
        // the test takes as the sign that the host text has been processed.
        waitFor(() -> events.contains("connect") && TEApplication.cursorY > 400 / 25);
        assertTrue("host text drawn in the first row", rowHasText(0));
        // Row 24 is the last of 25 and spans pixels 384 to 399 of the 400-pixel surface.
        assertFalse("nothing drawn in the last row", rowHasText(24));

        // The key goes out through the session to the host thread, which stops reading at 'x'.
        TEApplication.onKey('x', true);
        assertTrue(keyArrived.await(10, TimeUnit.SECONDS));
        // Java bytes are signed, so IAC 255 reads as -1, DO 253 as -3 and WONT 252 as -4; the
        // final 120 is 'x'.
        byte[] bytes = received.toByteArray();
        // DO ECHO, WONT TERMINAL-TYPE, then the key
        assertEquals("[-1, -3, 1, -1, -4, 24, 120]", java.util.Arrays.toString(bytes));

        waitFor(() -> events.contains("disconnect true"));
        // After a host close the app is expected to ask to be closed, unlike after the user
        // disconnect in the next test.
        assertTrue(TEApplication.shouldCloseOnDisconnect());
        server.close();
    }

    @Test
    public void userDisconnectAndRefusedConnectAreNotReconnected() throws Exception
    {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        CenTPXConfiguration config = new CenTPXConfiguration();
        config.setHost("127.0.0.1");
        config.setTelnetPort(Integer.toString(server.getLocalPort()));
        config.Connect(context);
        // The kernel completes the client's connection through the backlog, so accept returns the
        // socket whether or not Connect has returned.
        Socket accepted = server.accept();
        waitFor(() -> events.contains("connect"));

        // A disconnect requested by the app must report autoReconnect false and must not ask to
        // close.
        config.Disconnect(0);
        waitFor(() -> events.size() == 2);
        assertEquals("disconnect false", events.get(1));
        assertFalse(TEApplication.shouldCloseOnDisconnect());
        // read returning -1 shows the client really closed its end of the socket.
        assertEquals(-1, accepted.getInputStream().read());
        accepted.close();

        // Nothing listens on the port any more: the session never comes up.
        server.close();
        events.clear();
        config.Connect(context);
        // With no listener the connection is refused; the only event should be the disconnect,
        // with no connect before it.
        waitFor(() -> !events.isEmpty());
        assertEquals("[disconnect false]", events.toString());
    }

    @Test
    public void sshLogsInWithPasswordAndWithRsaAndDsaKeysFromManageKeys() throws Exception
    {
        // The keys are generated in ManageKeys with their passphrases saved.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Two keys of different types and sizes come from the ManageKeys screen; their public
        // halves become the only keys the server accepts.
        ManageKeys keys = Robolectric.buildActivity(ManageKeys.class).setup().get();
        final List<PublicKey> allowed = new ArrayList<PublicKey>();
        allowed.add(generateKey(keys, "work", ManageKeys.KEY_TYPE_RSAV2, "2048", "work_rsa"));
        allowed.add(generateKey(keys, "old", ManageKeys.KEY_TYPE_DSA, "1024", "old_dsa"));
        System.clearProperty("robolectric.useRealSpinnerSelection");
        final List<String> logins = new ArrayList<String>();
        final ByteArrayOutputStream typed = new ByteArrayOutputStream();

        // Port 0 lets the server pick a free port, read back with getPort once started;
        // SimpleGeneratorHostKeyProvider supplies the server's host key.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // The server accepts DSA keys too, which are not among its defaults.
        List<NamedFactory<Signature>> signatures = new ArrayList<NamedFactory<Signature>>(sshd.getSignatureFactories());
        signatures.add(BuiltinSignatures.dsa);
        sshd.setSignatureFactories(signatures);
        // Only alice with "secret" passes, and each success is recorded as "password".
        sshd.setPasswordAuthenticator((user, password, session) -> {
            boolean ok = user.equals("alice") && password.equals("secret");
            if (ok) logins.add("password");
            return ok;
        });
        // Only bob with one of the two generated public keys passes; key.getAlgorithm() records
        // the success as "RSA" or "DSA".
        sshd.setPublickeyAuthenticator((user, key, session) -> {
            boolean ok = user.equals("bob") && allowed.stream().anyMatch(k -> KeyUtils.compareKeys(k, key));
            if (ok) logins.add(key.getAlgorithm());
            return ok;
        });
        // Each shell session gets an EchoShell that writes into the shared typed buffer.
        sshd.setShellFactory(channel -> new EchoShell(typed));
        sshd.start();
        try
        {
            CenTPXConfiguration config = new CenTPXConfiguration();
            config.setHost("127.0.0.1");
            config.setCommType(5);
            config.setSSHPort(Integer.toString(sshd.getPort()));
            config.setUsername("alice");
            // The configuration takes the password in the form TEMacro.putSecure returns.
            config.setPasswordHash(TEMacro.putSecure("secret"));
            config.Connect(context);
            waitFor(() -> events.contains("connect") && TEApplication.cursorY > 400 / 25);
            assertTrue(rowHasText(0));
            // 'q' must reach the server's shell, where EchoShell stores it in typed.
            TEApplication.onKey('q', true);
            waitFor(() -> typed.toString().contains("q"));
            config.Disconnect(0);
            waitFor(() -> events.contains("disconnect false"));

            // Each key is picked in the detail screen of a new UNIX configuration.
            CenConfigModel.setContext(context);
            ConfigurationList.reload(context);
            for (String key : new String[] { "work", "old" })
            {
                // Cleared for each key, so each round waits for its own connect and disconnect.
                events.clear();
                Intent add = new Intent(context, ConfigurationType.class).putExtra(ConfigurationType.kAddConfiguration, true);
                ConfigurationType type = Robolectric.buildActivity(ConfigurationType.class, add).setup().get();
                ((EditText) type.findViewById(R.id.configuration_name_field)).setText("Key login " + key);
                // The UNIX button is expected to start the detail screen, whose intent is taken
                // from the shadow below.
                type.findViewById(R.id.unix_config_button).performClick();
                ActivityController<ConfigurationEmulationDetail> detail = Robolectric
                        .buildActivity(ConfigurationEmulationDetail.class, shadowOf(type).getNextStartedActivity()).setup();
                ((EditText) detail.get().findViewById(R.id.connection_hostname_field)).setText("127.0.0.1");
                detail.get().findViewById(R.id.connection_type_ssh).performClick();
                ((EditText) detail.get().findViewById(R.id.connection_port_field)).setText(Integer.toString(sshd.getPort()));
                ((EditText) detail.get().findViewById(R.id.connection_username_field)).setText("bob");
                Spinner spinner = (Spinner) detail.get().findViewById(R.id.public_key_spinner);
                // The adapter's indexOf gives the spinner position of the key with this alias.
                spinner.setSelection(((ManageKeys.KeyListAdapter) spinner.getAdapter()).indexOf(key));
                // The test relies on pausing the detail activity to store its fields into the
                // active configuration read next, which must then use a public key.
                detail.pause();
                CenTPXConfiguration keyConfig = CenConfigModel.GetActiveTPXConfiguration();
                assertTrue(keyConfig.getUsesPublicKey());
                keyConfig.Connect(context);
                waitFor(() -> events.contains("connect"));
                keyConfig.Disconnect(0);
                waitFor(() -> events.contains("disconnect false"));
            }
            // distinct drops repeated entries, so only the order of first success is compared:
            // password, then RSA, then DSA.
            assertEquals(Arrays.asList("password", "RSA", "DSA"), logins.stream().distinct().collect(Collectors.toList()));
        }
        finally
        {
            // In the finally block, so the server is stopped even when a wait times out.
            sshd.stop(true);
        }
    }

    /** Generates a key in ManageKeys and returns its public key as the server reads it. */
    private static PublicKey generateKey(ManageKeys keys, String alias, int type, String bits, String file) throws Exception
    {
        ((Spinner) keys.findViewById(R.id.key_type_spinner)).setSelection(type);
        // Sizes are matched by their text in the spinner, for example "2048", while the key type
        // is chosen by position.
        Spinner sizes = (Spinner) keys.findViewById(R.id.key_size_spinner);
        for (int i = 0; i < sizes.getCount(); i++)
        {
            if (bits.equals(sizes.getItemAtPosition(i))) sizes.setSelection(i);
        }
        // Idling runs any work the spinner selections posted before the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) keys.findViewById(R.id.key_alias)).setText(alias);
        ((EditText) keys.findViewById(R.id.key_passphrase)).setText("key words");
        ((EditText) keys.findViewById(R.id.key_passphrase_again)).setText("key words");
        ((Switch) keys.findViewById(R.id.key_pass_save_switch)).setChecked(true);
        keys.findViewById(R.id.generate_key_button).performClick();
        final File pub = new File(TEApplication.getSSHFilePath(), file + ".pub");
        // With the passphrase saved, generation also writes <alias>_pass beside the key; waiting
        // for both files means generation has finished.
        final File pass = new File(TEApplication.getSSHFilePath(), alias + "_pass");
        waitFor(() -> pub.exists() && pass.exists());
        // The first entry of the .pub file is parsed into the PublicKey that the server's
        // authenticator compares against.
        return AuthorizedKeyEntry.readAuthorizedKeys(pub.toPath()).get(0)
                .resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);
    }

    /** A shell that greets and records what is typed. */
    private static class EchoShell implements Command
    {
        /**
         * Shared with the test thread, which reads it in waitFor; writes here take its lock.
         */
        private final ByteArrayOutputStream typed;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        EchoShell(ByteArrayOutputStream typed)
        {
            this.typed = typed;
        }

        /**
         * The server hands over the channel streams and the exit callback through these setters
         * before start.
         */
        public void setInputStream(InputStream in) { this.in = in; }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { }
        public void setExitCallback(ExitCallback exit) { this.exit = exit; }

        public void start(ChannelSession channel, Environment env)
        {
            // The shell runs on its own thread so that start returns at once.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        out.write("welcome\r\n".getBytes("US-ASCII"));
                        out.flush();
                        int b;
                        while ((b = in.read()) != -1)
                        {
                            // Locking typed while writing keeps each byte write atomic with
                            // respect to the test thread's reads.
                            synchronized (typed)
                            {
                                typed.write(b);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // the channel closed
                    }
                    // Reporting exit 0 once input ends or fails lets the server close the channel.
                    exit.onExit(0);
                }
            }.start();
        }

        public void destroy(ChannelSession channel) { }
    }

    private static boolean rowHasText(int row)
    {
        // For a 400-pixel-high surface each of the 25 rows is 16 pixels tall, so row 0 covers y 0
        // to 15.
        int cellHeight = TEApplication.backingStore.getHeight() / 25;
        for (int y = row * cellHeight; y < (row + 1) * cellHeight; y++)
        {
            // Only the first 60 pixels of each line are scanned, and any non-black pixel counts as
            // text.
            for (int x = 0; x < 60; x++)
            {
                if (TEApplication.backingStore.getPixel(x, y) != Color.BLACK) return true;
            }
        }
        return false;
    }

    private static void onTEThread(final Runnable r) throws InterruptedException
    {
        final CountDownLatch done = new CountDownLatch(1);
        // The runnable is posted to the terminal thread with TEApplication.post, and the latch
        // tells the caller when it has run.
        TEApplication.post(new Runnable()
        {
            @Override
            public void run()
            {
                r.run();
                done.countDown();
            }
        });
        // If r throws or never runs, the latch stays at 1 and the assertion fails after 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
