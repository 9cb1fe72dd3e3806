package com.zalnenex.installer.util;

import com.zerog.ia.api.pub.VariableAccess;

import java.io.File;

/**
 * Stores installer variables as text: a File as its path, anything else as its string form.
 */
public class IAVariableStore
{
    public static void setVariable(VariableAccess va, String name, Object value)
    {
        // A null value stores null, not "null". A File is stored by getPath as given, not made
        // absolute.
        String text = null;
        if (value instanceof File)
            text = ((File) value).getPath();
        else if (value != null)
            text = value.toString();
        va.setVariable(name, text);
    }
}
