/*
 * Stand-in for the Zebra printer SDK's TcpConnection: a raw TCP socket to the printer's port.
 * Every I/O failure, and a write on a connection that is not open, is a ConnectionException.
 */
package com.zebra.sdk.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection implements Connection
{
    private static final int kTimeoutMillis = 5000;

    private final String host;
    private final int port;
    private Socket socket;

    public TcpConnection(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public void open() throws ConnectionException
    {
        try
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), kTimeoutMillis);
        }
        catch (IOException e)
        {
            socket = null;
            throw new ConnectionException("Cannot connect to " + host + ":" + port, e);
        }
    }

    public void write(byte[] data) throws ConnectionException
    {
        if (socket == null)
            throw new ConnectionException("Connection to " + host + ":" + port + " is not open", null);

        try
        {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        }
        catch (IOException e)
        {
            throw new ConnectionException("Cannot write to " + host + ":" + port, e);
        }
    }

    public void close() throws ConnectionException
    {
        if (socket == null)
            return;

        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            throw new ConnectionException("Cannot close " + host + ":" + port, e);
        }
        finally
        {
            socket = null;
        }
    }
}
