package com.dalnemex.tinyterm;

/**
 * The application's checked exception; the message tells what failed.
 */
public class CenCustomException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CenCustomException(String message)
    {
        super(message);
    }
}
