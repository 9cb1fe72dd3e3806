package com.zalnenex.installer.common;

import com.zalnenex.installer.exception.InvalidPatchInstallationException;
import com.zalnenex.installer.exception.InvalidVersionUpgradeException;
import com.zalnenex.installer.util.IAVariableStore;
import com.zalnenex.installer.util.Log;
import com.zalnenex.installer.util.Version;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.VariableAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Finds an earlier installation in the install location and checks that installing over it is
 * allowed.
 */
public class InstallLocationCommon
{
    /** The record the installer leaves in the install location. */
    public static final String INSTALL_RECORD = "UninstallerData" + File.separator + "installvariables.properties";

    /**
     * Sets $PREVIOUS_INSTALL$, and $PREVIOUS_VERSION$ when an earlier installation is found in
     * $USER_INSTALL_DIR$.
     */
    public static void detectPreviousInstallation(VariableAccess va, InstallerProxy installerProxy)
    {
        // The record is looked up relative to $USER_INSTALL_DIR$, so that variable must be set
        // first.
        File record = new File(installerProxy.substitute("$USER_INSTALL_DIR$"), INSTALL_RECORD);
        boolean found = false;
        // Only a regular file counts; a missing record, or a folder at that path, leaves found
        // false.
        if (record.isFile())
        {
            Properties previous = new Properties();
            try
            {
                InputStream in = new FileInputStream(record);
                try
                {
                    previous.load(in);
                }
                finally
                {
                    in.close();
                }
                // A record without PRODUCT_VERSION_NUMBER still counts as an installation, with an
                // empty $PREVIOUS_VERSION$.
                IAVariableStore.setVariable(va, "$PREVIOUS_VERSION$", previous.getProperty("PRODUCT_VERSION_NUMBER", ""));
                // Set only after a full read. An unreadable record is logged and reported as no
                // installation, and $PREVIOUS_VERSION$ is then left as it was.
                found = true;
            }
            catch (IOException e)
            {
                Log.getLog().printStackTrace(e);
            }
        }
        // Always set, to "true" or "false"; checkValidUpgrade reads it.
        IAVariableStore.setVariable(va, "$PREVIOUS_INSTALL$", String.valueOf(found));
    }

    /**
     * Refuses to install an older version over a newer one, and a patch where there is no
     * installation to patch.
     */
    public static void checkValidUpgrade(InstallerProxy installerProxy)
        throws InvalidVersionUpgradeException, InvalidPatchInstallationException
    {
        // Any value other than "true" (case ignored), including an empty one, means no earlier
        // installation.
        boolean previousInstall = installerProxy.substitute("$PREVIOUS_INSTALL$").equalsIgnoreCase("true");
        if (installerProxy.substitute("$PATCH_INSTALLER$").equalsIgnoreCase("true") && !previousInstall)
        {
            throw new InvalidPatchInstallationException("No installation to patch in " + installerProxy.substitute("$USER_INSTALL_DIR$"));
        }
        if (previousInstall)
        {
            // An empty $PREVIOUS_VERSION$ compares as 0; a non-numeric part throws
            // NumberFormatException, which is not caught here.
            Version previous = new Version(installerProxy.substitute("$PREVIOUS_VERSION$"));
            Version current = (Version) installerProxy.getVariable("$VERSION_VERSIONOBJ$");
            if (current != null && previous.compareTo(current) > 0)
            {
                throw new InvalidVersionUpgradeException("Installed version " + previous + " is newer than " + current);
            }
        }
    }
}
