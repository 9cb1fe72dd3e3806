package com.zalnenex.installer.exception;

/**
 * Raised when a panel's input does not allow the installer to go on; the title heads the message.
 */
public class PanelException extends Exception
{
    private final String title;

    /**
     * InstallerExample prints this as "title: message".
     */
    public PanelException(String title, String message)
    {
        super(message);
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
