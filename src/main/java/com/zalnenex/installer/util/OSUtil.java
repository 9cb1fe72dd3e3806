package com.zalnenex.installer.util;

import com.zerog.ia.api.pub.InstallerProxy;

/**
 * Tells which system the installer runs on, from $prop.os.name$ once init has run and from the
 * os.name system property before that.
 */
public class OSUtil
{
    /**
     * This stays null until init runs; after that the installer's value is used in place of
     * os.name.
     */
    private static String osName = null;

    public static void init(InstallerProxy installerProxy)
    {
        osName = installerProxy.substitute("$prop.os.name$");
    }

    private static String getOSName()
    {
        return osName == null ? System.getProperty("os.name") : osName;
    }

    public static boolean isWindows()
    {
        // These are case-sensitive prefix tests: "Windows 10" matches.
        return getOSName().startsWith("Windows");
    }

    public static boolean isAIX()
    {
        return getOSName().startsWith("AIX");
    }

    public static boolean isSolaris()
    {
        // Both the "SunOS" and the "Solaris" prefixes are accepted.
        return getOSName().startsWith("SunOS") || getOSName().startsWith("Solaris");
    }

    public static boolean isLinux()
    {
        return getOSName().startsWith("Linux");
    }

    public static boolean isHPUX()
    {
        return getOSName().startsWith("HP-UX");
    }
}
