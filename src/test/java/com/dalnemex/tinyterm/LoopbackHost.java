package com.dalnemex.tinyterm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A telnet host on loopback that hands over each connection it accepts, and what the tests that
 * talk to it share.
 */
public class LoopbackHost
{
    public final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    public final BlockingQueue<Socket> sessions = new LinkedBlockingQueue<Socket>();

    public LoopbackHost() throws IOException
    {
        Thread acceptor = new Thread()
        {
            public void run()
            {
                try
                {
                    while (true) sessions.add(server.accept());
                }
                catch (Exception e)
                {
                    // closed
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A new telnet configuration with this title for this host; not yet saved. */
    public CenTPXConfiguration newConfiguration(String title)
    {
        CenTPXConfiguration config = CenConfigModel.CreateNewTPXConfiguration();
        config.setConfigTitle(title);
        config.setHost("127.0.0.1");
        config.setTelnetPort(Integer.toString(server.getLocalPort()));
        return config;
    }

    public void close() throws IOException
    {
        server.close();
    }

    /** Saves the configuration, lists it, makes it the active one and returns its list id. */
    public static int activate(CenTPXConfiguration config)
    {
        CenConfigModel.AddAndMakeActiveTPXConfiguration(config);
        ConfigurationList.reload(RuntimeEnvironment.getApplication());
        CenConfigModel.SetActiveTPXConfiguration(CenConfigModel.GetTPXConfigurationPosition(config.getFilename()));
        return ConfigurationList.getConfigIdFromFilename(config.getFilename());
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }
}
