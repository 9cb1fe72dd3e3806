package com.zalnenex.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * An exception whose message is a numbered pattern of LocalizedException.properties, formatted
 * with its arguments; built from an earlier exception alone, it carries that one's message.
 */
public class LocalizedException extends Exception
{
    public LocalizedException(int fmt)
    {
        this(fmt, null, null);
    }

    public LocalizedException(int fmt, Object[] args)
    {
        this(fmt, args, null);
    }

    public LocalizedException(Exception prev)
    {
        // The message of prev is kept and prev becomes the cause; a null prev gives a null
        // message.
        super(prev == null ? null : prev.getMessage(), prev);
    }

    public LocalizedException(int fmt, Object[] args, Exception prev)
    {
        // The key is the number as text, so fmt 12 reads key "12". A missing key throws
        // MissingResourceException from this constructor.
        super(MessageFormat.format(ResourceBundle.getBundle(LocalizedException.class.getName()).getString(String.valueOf(fmt)), args), prev);
    }
}
