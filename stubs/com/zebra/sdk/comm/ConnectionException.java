/*
 * Stand-in for the Zebra printer SDK's ConnectionException (the SDK is not served by any
 * registry): a failed printer connection.
 */
package com.zebra.sdk.comm;

public class ConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
