/*
 * Runs InitialSetup's install on an InstallerProxy loaded with installer-style variables inside a
 * temporary folder laid out like an install image, then checks the variables it derives. Each case
 * changes the system name, the image files or the registry before install to pick one path: a
 * Linux standalone install, a DWE install found through an image file, progress written to a file,
 * an earlier installation found through its record or the registry, and the upgrade checks of
 * InstallLocationCommon.
 */
package com.zalnenex.installer.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnenex.installer.common.InstallLocationCommon;
import com.zalnenex.installer.exception.InvalidPatchInstallationException;
import com.zalnenex.installer.exception.InvalidVersionUpgradeException;
import com.zalnenex.installer.util.Version;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.SimpleRegistryManager;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * InitialSetup as the installer runs it: a new action, install(proxy) with the installer's variables.
 */
public class InitialSetupTest {

    /**
     * Gives each test a fresh root that JUnit deletes afterwards, so image files and install
     * records never leak into other tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept because install may send System.out to $PROGRESS_FILE$; restoring it after each test
     * keeps later output on the console.
     */
    private final PrintStream out = System.out;

    private InstallerProxy proxy;

    private File extractorDir;

    @Before
    public void installerVariables() throws Exception {
        // The tests place image/webapps and image/InstData/misc under the temporary root, beside
        // this extractor folder's ancestors, where install looks for them.
        extractorDir = new File(tmp.getRoot(), "image/InstData/Linux/VM");
        extractorDir.mkdirs();
        proxy = new InstallerProxy();
        // OSUtil reads this variable, so install treats the run as Linux whatever the host system
        // is.
        proxy.setVariable("$prop.os.name$", "Linux");
        // The tests expect install to split off the trailing "9.5" as $PRODUCT_VERSION$, keep the
        // rest as $PRODUCT_NAME$, drop its first word for $SHORT_PRODUCT_NAME$, and join both
        // again in $PRODUCT_NAME_VER$.
        proxy.setVariable("PRODUCT_NAME", "IBM DB2 Zalnenex 9.5");
        proxy.setVariable("PRODUCT_VERSION_NUMBER", "9.5.0.1");
        proxy.setVariable("EXTRACTOR_DIR", extractorDir.getPath());
        proxy.setVariable("INSTALLER_UI", "GUI");
    }

    @After
    public void restoreSystemOut() {
        System.setOut(out);
    }

    private static void write(File file, String text) throws Exception {
        // Files.writeString does not create folders, so the parents are made first.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    @Test
    public void setsTheDefaultsNamesAndTypeOfAStandaloneLinuxInstall() throws Exception {
        new InitialSetup().install(proxy);
        assertEquals("/opt/Zalnenex", proxy.substitute("$USER_INSTALL_DIR$"));
        assertEquals("/opt/Zalnenex", proxy.substitute("$AAS_HOME$"));
        assertEquals("LD_LIBRARY_PATH", proxy.substitute("$LIBPATH_VAR$"));
        assertEquals("setupCmdLine.sh", proxy.substitute("$WEBSPHERE_START_FILE$"));
        assertEquals("WebSphere", proxy.substitute("$WAS$"));
        assertEquals("Standalone", proxy.substitute("$INSTALLER_TYPE$"));
        assertEquals("false", proxy.substitute("$DWE_INSTALL$"));
        assertEquals("false", proxy.substitute("$PATCH_INSTALLER$"));
        assertEquals("IBM DB2 Zalnenex", proxy.substitute("$PRODUCT_NAME$"));
        assertEquals("DB2 Zalnenex", proxy.substitute("$SHORT_PRODUCT_NAME$"));
        assertEquals("9.5", proxy.substitute("$PRODUCT_VERSION$"));
        assertEquals("IBM DB2 Zalnenex 9.5", proxy.substitute("$PRODUCT_NAME_VER$"));
        assertEquals(0, new Version("9.5.0.1").compareTo(proxy.getVariable("VERSION_VERSIONOBJ")));
        assertEquals("Documentation Javadoc Utilities", proxy.substitute("$L10N_DOCUMENTATION$ $L10N_JAVADOC$ $L10N_UTILITIES$"));
        // No image/webapps folder exists in this setup, so the variable stays unset.
        assertNull(proxy.getVariable("ZALNENEX_INTERNAL_WEBAPPS"));
    }

    @Test
    public void anImageFileMakesADweInstallWithPathsFromDatatoolsProperties() throws Exception {
        // An empty image.txt at this place in the image is enough to turn the run into a DWE
        // install.
        write(new File(tmp.getRoot(), "image/InstData/misc/image_checker/files/image.txt"), "");
        File dweDir = tmp.newFolder("dwe");
        // Only the dshome line counts, and the other line shows that other keys are ignored;
        // $METADB_FILE$ becomes dshome plus /Config/metadb.properties.
        write(new File(dweDir, "Config/datatools.properties"), "other=x\ndshome=/opt/ds\n");
        proxy.setVariable("DWE_INSTALL_DIR", dweDir.getPath());
        new InitialSetup().install(proxy);
        assertEquals("DWE", proxy.substitute("$INSTALLER_TYPE$"));
        assertEquals("true", proxy.substitute("$DWE_INSTALL$"));
        assertEquals("/opt/IBM/ISWarehouse/Zalnenex", proxy.substitute("$USER_INSTALL_DIR$"));
        assertEquals(dweDir.getPath() + "/appServer", proxy.substitute("$WAS_HOME$"));
        assertEquals(dweDir.getPath() + "/appServer/java", proxy.substitute("$JAVA_HOME$"));
        assertEquals("/opt/ds/Config/metadb.properties", proxy.substitute("$METADB_FILE$"));
    }

    @Test
    public void aWindowsDweInstallWithoutDatatoolsPropertiesCompletes() throws Exception {
        File windows = new File(tmp.getRoot(), "image/InstData/Windows");
        windows.mkdirs();
        // With the system given as Windows, the image file path is built with backslashes, so on a
        // Unix test machine this writes one file with that backslashed name in image/InstData.
        write(new File(tmp.getRoot(), "image/InstData/misc\\image_checker\\files\\image.txt"), "");
        File dweDir = tmp.newFolder("dwe");
        proxy.setVariable("$prop.os.name$", "Windows 10");
        proxy.setVariable("EXTRACTOR_DIR", windows.getPath());
        proxy.setVariable("DWE_INSTALL_DIR", dweDir.getPath());
        new InitialSetup().install(proxy);
        assertEquals("DWE", proxy.substitute("$INSTALLER_TYPE$"));
        // On Windows the server folder is AppServer with a backslash, not appServer with a slash
        // as on Linux.
        assertEquals(dweDir.getPath() + "\\AppServer", proxy.substitute("$WAS_HOME$"));
        assertEquals("DB2 Zalnenex", proxy.substitute("$SHORT_PRODUCT_NAME$"));
    }

    @Test
    public void findsTheInternalWebappsFolderAndWritesProgressToTheProgressFile() throws Exception {
        File webapps = new File(tmp.getRoot(), "image/webapps");
        webapps.mkdirs();
        File progress = tmp.newFile("progress.txt");
        proxy.setVariable("PROGRESS_FILE", progress.getPath());
        new InitialSetup().install(proxy);
        // Progress output may still be buffered, so it is flushed before the file is read.
        System.out.flush();
        // install stores the canonical path, so the expectation is canonical too; a temporary root
        // reached through a symbolic link would otherwise not match.
        assertEquals(webapps.getCanonicalPath(), proxy.substitute("$ZALNENEX_INTERNAL_WEBAPPS$"));
        assertTrue(Files.readString(progress.toPath()).contains("Webapps folder: " + webapps.getCanonicalPath()));
    }

    @Test
    public void aSilentInstallDetectsThePreviousInstallation() throws Exception {
        // On a system without defaults of its own, the given $USER_INSTALL_DIR$ stays.
        proxy.setVariable("$prop.os.name$", "FreeBSD");
        proxy.setVariable("INSTALLER_UI", "silent");
        proxy.setVariable("USER_INSTALL_DIR", tmp.getRoot().getPath());
        // This is InstallLocationCommon's install record; its PRODUCT_VERSION_NUMBER becomes
        // $PREVIOUS_VERSION$.
        write(new File(tmp.getRoot(), "UninstallerData/installvariables.properties"), "PRODUCT_VERSION_NUMBER=9.1.0.0\n");
        new InitialSetup().install(proxy);
        assertEquals("true", proxy.substitute("$PREVIOUS_INSTALL$"));
        assertEquals("9.1.0.0", proxy.substitute("$PREVIOUS_VERSION$"));
    }

    @Test
    public void checkValidUpgradeRefusesAnOlderVersionAndAPatchWithoutInstallation() throws Exception {
        proxy.setVariable("VERSION_VERSIONOBJ", new Version("9.5"));
        proxy.setVariable("PREVIOUS_INSTALL", "true");
        proxy.setVariable("PREVIOUS_VERSION", "9.5.0.1");
        try {
            InstallLocationCommon.checkValidUpgrade(proxy);
            fail("an older version over a newer one");
        } catch (InvalidVersionUpgradeException expected) {
        }
        // 9.5.0 against 9.5 compares equal, which is allowed, so this call must not throw.
        proxy.setVariable("PREVIOUS_VERSION", "9.5.0");
        InstallLocationCommon.checkValidUpgrade(proxy);

        proxy.setVariable("PREVIOUS_INSTALL", "false");
        // A patch installer with no previous installation fails before any version comparison is
        // made.
        proxy.setVariable("PATCH_INSTALLER", "true");
        try {
            InstallLocationCommon.checkValidUpgrade(proxy);
            fail("a patch with no installation");
        } catch (InvalidPatchInstallationException expected) {
        }
    }

    @Test
    public void onWindowsThePreviousInstallIsFoundThroughTheRegistry() throws Exception {
        proxy.setVariable("$prop.os.name$", "Windows 10");
        SimpleRegistryManager registry = (SimpleRegistryManager) proxy.getService(SimpleRegistryManager.class);
        File previous = tmp.newFolder("old install");
        String oldKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Zalnenex Corporation\\";
        // This entry names a folder that doesn't exist, and the test expects it to be passed over.
        registry.setRegistryKeyValue(oldKey, "lastinstalldir55", new File(tmp.getRoot(), "gone").getPath());
        // The trailing /. checks that the chosen folder is canonicalized, since the expected value
        // is the folder's canonical path.
        registry.setRegistryKeyValue(oldKey, "lastinstalldir50", previous.getPath() + "/.");
        registry.setRegistryKeyValue(oldKey, "lastinstalldir", tmp.getRoot().getPath());
        new InitialSetup().install(proxy);
        assertEquals("modules", proxy.substitute("$APACHE_MOD_DIR$"));
        // The existing folder's entry wins over the missing one and over the plain lastinstalldir
        // entry.
        assertEquals(previous.getCanonicalPath(), proxy.substitute("$USER_INSTALL_DIR$"));
        assertEquals(previous.getCanonicalPath(), proxy.substitute("$AAS_HOME$"));

        registry.setRegistryKeyValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\DB2 Zalnenex", "lastinstalldir8", tmp.getRoot().getPath());
        // The first run replaced $PRODUCT_NAME$ with the name without its version, so it is reset
        // to give the second run the same input.
        proxy.setVariable("PRODUCT_NAME", "IBM DB2 Zalnenex 9.5");
        new InitialSetup().install(proxy);
        // An entry under this second key takes precedence over the first key's entries on the
        // rerun.
        assertEquals(tmp.getRoot().getCanonicalPath(), proxy.substitute("$USER_INSTALL_DIR$"));
    }
}
