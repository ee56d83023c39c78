/*
 * Stand-in for the Zebra printer SDK's Connection: a printer link that is opened, written and
 * closed.
 */
package com.zebra.sdk.comm;

public interface Connection
{
    void open() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
