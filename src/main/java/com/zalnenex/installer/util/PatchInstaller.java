package com.zalnenex.installer.util;

/**
 * Tells whether this build is a patch installer: only a patch installer's build contains the
 * class named here.
 */
public class PatchInstaller
{
    public static final String PATCH_INSTALLER_CLASS = "com.zalnenex.installer.patch.PatchInstall";

    public static Class getPatchInstallerClass()
    {
        try
        {
            // Class.forName also initializes the class. A null result means this build is not a
            // patch installer.
            return Class.forName(PATCH_INSTALLER_CLASS);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }
}
