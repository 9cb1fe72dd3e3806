package com.zalnenex.server.adapter;

/**
 * Raised when an application can't be deployed to or undeployed from the application server.
 */
public class WASAdapterException extends Exception
{
    /**
     * Throwable(cause) makes the message the cause's toString.
     */
    public WASAdapterException(Exception cause)
    {
        super(cause);
    }
}
