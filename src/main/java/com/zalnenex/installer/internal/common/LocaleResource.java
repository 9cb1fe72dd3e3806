package com.zalnenex.installer.internal.common;

import com.zerog.ia.api.pub.InstallerProxy;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The installer's messages, in the locale the installer runs in ($INSTALLER_LOCALE$, such as "en"
 * or "de_DE"; empty means the JVM's default).
 */
public class LocaleResource
{
    /**
     * The default-locale bundle is loaded at class load, so messages work before initialize is
     * called.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(LocaleResource.class.getName());

    public static void initialize(InstallerProxy installerProxy)
    {
        // An empty variable splits to {""}, which selects the default locale. "de_DE" gives de and
        // DE.
        String[] locale = installerProxy.substitute("$INSTALLER_LOCALE$").split("_");
        bundle = ResourceBundle.getBundle(LocaleResource.class.getName(),
                locale[0].length() == 0 ? Locale.getDefault() : new Locale(locale[0], locale.length > 1 ? locale[1] : ""));
    }

    public static String getResource(String key)
    {
        return bundle.getString(key);
    }

    public static String getResource(String key, Object arg)
    {
        // The message is a MessageFormat pattern, so quotes and braces in it are pattern syntax.
        return MessageFormat.format(getResource(key), new Object[] {arg});
    }
}
