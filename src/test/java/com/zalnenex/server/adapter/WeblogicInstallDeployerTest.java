/*
 * Checks that deploying an exploded application folder writes an application entry with its web
 * modules into a domain's config.xml. It also checks that deploying again keeps one entry and that
 * undeploying removes only that entry. The setup builds the application, an attribute-form config
 * holding one other application, and the settings the deployer reads: config file, WebLogic
 * version, target server and a folder for archives. For version 10.3, the test rewrites the config
 * in element form and also expects an .ear of the application.
 */
package com.zalnenex.server.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploying exploded applications into config.xml files in temporary folders.
 */
public class WeblogicInstallDeployerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File app;

    private File config;

    private Hashtable settings;

    @Before
    public void applicationAndDomain() throws Exception {
        // Two web modules, each marked by WEB-INF/web.xml, sit at sales and at tools/admin;
        // readme.txt alone does not make tools a module.
        app = tmp.newFolder("myapp");
        write(new File(app, "sales/WEB-INF/web.xml"), "<web-app/>");
        write(new File(app, "tools/admin/WEB-INF/web.xml"), "<web-app/>");
        write(new File(app, "tools/readme.txt"), "not a web module");
        // The other application must survive every deploy and undeploy of myapp.
        config = write(new File(tmp.getRoot(), "config.xml"), "<Domain ConfigurationVersion=\"8.1.6.0\" Name=\"d\">\n"
            + "<Application Deployed=\"true\" Name=\"other\" Path=\"/apps/other\">\n"
            + "  <WebAppComponent Name=\"o\" Targets=\"s\" URI=\"o\"/>\n</Application>\n</Domain>\n");
        settings = new Hashtable();
        settings.put("configFile", config.getPath());
        settings.put("WL_VERSION", "8");
        settings.put("servername", "myserver");
        // Not created here; the version 10 test expects myapp.ear to be written into it.
        settings.put("installableApps", new File(tmp.getRoot(), "installableApps").getPath());
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private String config() throws Exception {
        return Files.readString(config.toPath());
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so a match at the very end still counts;
     * for example, "a<x>b<x>" splits into three pieces, giving 2. find is a regular expression,
     * and the strings passed hold no special characters.
     */
    private static int count(String text, String find) {
        return text.split(find, -1).length - 1;
    }

    @Test
    public void deployAddsTheApplicationWithItsWebModules() throws Exception {
        WeblogicInstallDeployer deployer = new WeblogicInstallDeployer(settings);
        deployer.deploy(app);
        String text = config();
        // The Path is absolute; the module name is the last folder, while URI keeps the relative
        // path with forward slashes.
        assertTrue(text, text.contains("<Application Deployed=\"true\" Name=\"myapp\" Path=\"" + app.getAbsolutePath() + "\"  TwoPhase=\"false\">"));
        assertTrue(text, text.contains("<WebAppComponent Name=\"sales\" Targets=\"myserver\" URI=\"sales\"/>"));
        assertTrue(text, text.contains("<WebAppComponent Name=\"admin\" Targets=\"myserver\" URI=\"tools/admin\"/>"));
        // The other application's component plus the two new ones; readme.txt adds none.
        assertEquals(3, count(text, "<WebAppComponent "));
        // The new entry goes inside the Domain element.
        assertTrue(text, text.indexOf("Name=\"myapp\"") < text.indexOf("</Domain>"));
        assertEquals(app.getAbsoluteFile(), deployer.getAppDir("myapp"));
    }

    @Test
    public void redeployKeepsOneEntryAndUndeployRemovesOnlyThatEntry() throws Exception {
        WeblogicInstallDeployer deployer = new WeblogicInstallDeployer(settings);
        deployer.deploy(app);
        // A second deploy replaces the entry rather than adding another.
        deployer.deploy(app);
        assertEquals(1, count(config(), "Name=\"myapp\""));
        // "app" is only a part of the names and paths in the file, so nothing is removed.
        deployer.undeploy(new File(tmp.getRoot(), "app"));
        assertEquals(1, count(config(), "Name=\"myapp\""));
        assertTrue(config().contains("Name=\"other\""));
        deployer.undeploy(app);
        String text = config();
        assertFalse(text, text.contains("myapp"));
        assertTrue(text, text.contains("<Application Deployed=\"true\" Name=\"other\" Path=\"/apps/other\">"));
        assertTrue(text, text.contains("</Domain>"));
        // After undeploy, no folder is known for the name.
        assertNull(deployer.getAppDir("myapp"));
    }

    @Test
    public void version10WritesAnAppDeploymentAndTheEar() throws Exception {
        write(config, "<domain>\n<app-deployment>\n<name>other</name>\n</app-deployment>\n</domain>\n");
        // 10.3 switches to the element form with app-deployment entries.
        settings.put("WL_VERSION", "10.3");
        WeblogicInstallDeployer deployer = new WeblogicInstallDeployer(settings);
        deployer.deploy(app);
        deployer.deploy(app);
        String text = config();
        assertEquals(1, count(text, "<name>myapp</name>"));
        assertTrue(text, text.contains("<target>myserver</target>"));
        assertTrue(text, text.contains("<source-path>" + app.getAbsolutePath() + "</source-path>"));
        try (ZipFile ear = new ZipFile(new File(tmp.getRoot(), "installableApps/myapp.ear"))) {
            // The archive holds every file of the folder, readme.txt included, not only the
            // modules.
            assertEquals(Arrays.asList("sales/WEB-INF/web.xml", "tools/admin/WEB-INF/web.xml", "tools/readme.txt"),
                ear.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList()));
        }

        deployer.undeploy(new File(tmp.getRoot(), "app"));
        assertEquals(1, count(config(), "<name>myapp</name>"));
        deployer.undeploy(app);
        text = config();
        assertFalse(text, text.contains("myapp"));
        assertTrue(text, text.contains("<name>other</name>"));
    }

    @Test
    public void aMissingConfigFileFailsTheDeploy() throws Exception {
        // Without configFile the deploy fails with WASAdapterException.
        settings.remove("configFile");
        try {
            new WeblogicInstallDeployer(settings).deploy(app);
            fail("deployed without a config file");
        } catch (WASAdapterException expected) {
        }
    }
}
