/*
 * Signals installing over an installed version newer than this one.
 */
package com.zalnenex.installer.exception;

public class InvalidVersionUpgradeException extends Exception
{
    public InvalidVersionUpgradeException(String message)
    {
        super(message);
    }
}
