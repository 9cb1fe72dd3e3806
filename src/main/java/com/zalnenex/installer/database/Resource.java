/*
 * Holds the database programs' message bundle, which stays in the default locale until initialize
 * replaces it, and fills message patterns with one or two arguments.
 */
package com.zalnenex.installer.database;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The messages of the database programs, in the locale the installer passes as their last
 * argument ("en", "de_DE").
 */
public class Resource
{
    private static ResourceBundle bundle = ResourceBundle.getBundle(Resource.class.getName());

    public static void initialize(String locale)
    {
        // "de_DE" splits into language de and country DE; "en" gives one part, so the country is
        // empty.
        String[] parts = locale.split("_");
        bundle = ResourceBundle.getBundle(Resource.class.getName(), new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
    }

    public static String getResource(String key)
    {
        return bundle.getString(key);
    }

    public static String getResource(String key, Object a)
    {
        // MessageFormat puts a into the pattern's {0}; the two-argument form also fills {1}.
        return MessageFormat.format(getResource(key), new Object[] {a});
    }

    public static String getResource(String key, Object a, Object b)
    {
        return MessageFormat.format(getResource(key), new Object[] {a, b});
    }
}
