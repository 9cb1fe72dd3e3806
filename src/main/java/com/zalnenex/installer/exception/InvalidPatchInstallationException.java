/*
 * Signals a patch install where no earlier installation exists.
 */
package com.zalnenex.installer.exception;

public class InvalidPatchInstallationException extends Exception
{
    public InvalidPatchInstallationException(String message)
    {
        super(message);
    }
}
