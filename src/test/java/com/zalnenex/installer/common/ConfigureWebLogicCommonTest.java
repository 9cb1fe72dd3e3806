/*
 * Exercises the WebLogic configuration panel against a BEA home built in a temporary folder. The
 * folder holds an install jar, one domain whose config.xml uses attributes, and one whose
 * config/config.xml uses child elements. The setup marks the platform as Linux before OSUtil.init
 * runs. Each test then calls the panel or its static helpers and checks the installer variables
 * they set, the summaries they print or the values they return. Helpers build the panel's answer
 * table and check the error that a failing validate raises.
 */
package com.zalnenex.installer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnenex.installer.exception.PanelException;
import com.zalnenex.installer.internal.common.ZalnenexCommonPanel;
import com.zalnenex.installer.util.OSUtil;
import com.zalnenex.util.DataException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.SimpleRegistryManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WebLogic panel logic on WebLogic installs and domains written to temporary folders.
 */
public class ConfigureWebLogicCommonTest {

    private static final String ATTRIBUTE_CONFIG = "<?xml version=\"1.0\"?>\n"
        + "<Domain ConfigurationVersion=\"8.1.6.0\" Name=\"mydomain\">\n"
        + "  <Server Name=\"other\" ListenPort=\"7005\"/>\n"
        + "  <ServerStart Name=\"start\"/>\n"
        + "  <Server\n    ListenPort=\"7011\"\n    Name=\"myserver\"/>\n"
        + "</Domain>\n";

    private static final String ELEMENT_CONFIG = "<?xml version=\"1.0\"?>\n<domain>\n"
        + "  <configuration-version>10.3.0.0</configuration-version>\n"
        + "  <server><name>AdminServer</name><listen-port>7101</listen-port></server>\n"
        + "  <server><name>managed</name><listen-port>7201</listen-port></server>\n"
        + "</domain>\n";

    /**
     * A fresh folder for each test; its root serves as the BEA home, so files written by one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InstallerProxy va;

    private File bea;

    private File wlHome;

    private File domains;

    /**
     * The os.name variable has to be set before OSUtil.init reads it; since it is stored under
     * prop.os.name, $prop.os.name$ substitutes as Linux rather than as the JVM's own system
     * property.
     */
    @Before
    public void weblogicInstall() throws Exception {
        va = new InstallerProxy();
        va.setVariable("$prop.os.name$", "Linux");
        OSUtil.init(va);
        bea = tmp.getRoot();
        // The WasHome answer points here; the empty weblogic.jar is enough for validate, and
        // deleting it makes the home invalid.
        wlHome = new File(bea, "wlserver/server/lib");
        write(new File(wlHome, "weblogic.jar"), "");
        domains = new File(bea, "user_projects/domains");
        write(new File(domains, "mydomain/config.xml"), ATTRIBUTE_CONFIG);
        // Holds the SERVER_NAME, JAVA_VENDOR and weblogic.Server lines that the version 8
        // start-file search looks for.
        write(new File(domains, "mydomain/startWebLogic.sh"), "SERVER_NAME=myserver\nJAVA_VENDOR=Sun\njava weblogic.Server\n");
        write(new File(domains, "newdomain/config/config.xml"), ELEMENT_CONFIG);
    }

    /**
     * Creates missing parent folders, overwrites any earlier content and returns the file so a
     * caller can keep its path.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Answer table keyed the way populateVariables reads it; after validate, the user name and
     * password reappear as -D options in WEBLOGIC_JAVA_OPTIONS.
     */
    private Hashtable answers(String domain, String server, String startFile) {
        Hashtable props = new Hashtable();
        props.put("WasHome", wlHome.getPath());
        props.put("WebLogicDomainsDirectory", domains.getPath());
        props.put("WebLogicDomain", domain);
        props.put("WebLogicServer", server);
        props.put("WebLogicStartFile", startFile);
        props.put("WebLogicUserName", "weblogic");
        props.put("WebLogicPassword", "secret");
        return props;
    }

    /**
     * fail raises an AssertionError, which is not a PanelException, so a validate that passes
     * still fails the test instead of being caught here.
     */
    private void assertPanelException(String message) {
        try {
            ConfigureWebLogicCommon.getInstance().validate(va);
            fail("validate passed");
        } catch (PanelException e) {
            assertEquals("WebLogic Configuration Error", e.getTitle());
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * getDomains follows the folder listing, whose order File does not promise, so the names are
     * sorted in place before comparing.
     */
    private static Vector sorted(Vector names) {
        Collections.sort(names);
        return names;
    }

    @Test
    public void panelPopulatesValidatesAndSummarisesADomain() throws Exception {
        ZalnenexCommonPanel panel = ConfigureWebLogicCommon.getInstance();
        va.setVariable("WAS", "WebLogic");
        va.setVariable("WEBLOGIC_DOMAIN_ENABLED", "true");
        assertTrue(panel.isSelected(va));
        String startFile = new File(domains, "mydomain/startWebLogic.sh").getPath();
        panel.populateVariables(answers("mydomain", "myserver", startFile), va);
        // validate derives the version, port and applications folder from the domain's config.xml
        // and stores them as the installer variables read below.
        panel.validate(va);
        assertEquals("8", va.substitute("$WAS_VERSION$"));
        assertEquals("7011", va.substitute("$REQUEST_PORT$"));
        assertEquals(new File(domains, "mydomain/applications").getPath(), va.substitute("$APPS_DIR_ROOT$"));
        String javaOptions = va.substitute("$WEBLOGIC_JAVA_OPTIONS$");
        // \w+ accepts any prefix before .weblogic.admin and .home, and ${AAS_HOME} is matched
        // literally, unexpanded.
        assertTrue(javaOptions, javaOptions.matches("-D\\w+\\.weblogic\\.admin\\.name=weblogic -D\\w+\\.weblogic\\.admin\\.password=secret "
            + "-D\\w+\\.home=\\$\\{AAS_HOME\\} -Dweblogic\\.configuration\\.schemaValidationEnabled=false"));
        StringWriter summary = new StringWriter();
        panel.printPreInstallSummary(new PrintWriter(summary, true), va);
        // PrintWriter ends lines with the platform separator, so they are turned into \n before
        // comparing.
        assertEquals("    WebLogic version: 8\n"
            + "    WebLogic domains folder: " + domains.getPath() + "\n"
            + "    WebLogic domain: mydomain\n"
            + "    WebLogic server: myserver\n"
            + "    WebLogic start file: " + startFile + "\n", summary.toString().replace(System.lineSeparator(), "\n"));

        // With the domain disabled, the upgrade summary shrinks to one line.
        va.setVariable("WEBLOGIC_DOMAIN_ENABLED", "false");
        summary = new StringWriter();
        panel.printUpgradeSummary(new PrintWriter(summary, true), va);
        assertEquals("    Do not configure a WebLogic domain" + System.lineSeparator(), summary.toString());
    }

    @Test
    public void weblogicHomeAndUserProjectsAreFoundFromTheRegistry() throws Exception {
        // The setup created this release folder, while missing is never made; before does exist
        // but sits outside the WebLogic Server component, and the expected home comes only from
        // install.
        File install = new File(bea, "wlserver");
        write(new File(bea, "registry.xml"), "<bea-product-information>\n"
            + "<release InstallDir=\"" + new File(bea, "before") + "\"/>\n"
            + "<component name=\"WebLogic Server\" version=\"8.1.6.0\">\n"
            + "<release InstallDir=\"" + install + "\"/>\n<release InstallDir=\"" + new File(bea, "missing") + "\"/>\n"
            + "</bea-product-information>\n");
        new File(bea, "before").mkdirs();
        SimpleRegistryManager registry = new SimpleRegistryManager();
        // Without a BEAHOMELIST value the registry yields no home.
        assertNull(ConfigureWebLogicCommon.getWASHome(registry, true, false));
        // Homes are separated by a semicolon; nohome is never created, so the lookup goes on to
        // bea, where registry.xml lies.
        registry.setRegistryKeyValue("HKEY_LOCAL_MACHINE\\Software\\BEA Systems\\", "BEAHOMELIST", new File(bea, "nohome") + ";" + bea);
        String home = ConfigureWebLogicCommon.getWASHome(registry, true, false);
        assertEquals(new File(install, "server/lib").getAbsolutePath(), home);
        // With the same registry, null is expected when the second argument is false or the third
        // is true.
        assertNull(ConfigureWebLogicCommon.getWASHome(registry, false, false));
        assertNull(ConfigureWebLogicCommon.getWASHome(registry, true, true));

        ConfigureWebLogicCommon.setUserProjectsDir(va, home);
        // Worked example: the home bea/wlserver/server/lib leads to bea/user_projects, the folder
        // that holds domains.
        assertEquals(new File(bea, "user_projects").getPath(), va.substitute("$WAS_DOMAIN_HOME$"));
    }

    @Test
    public void domainsAndServersAreReadFromBothConfigForms() throws Exception {
        // A folder without config.xml counts neither as a domain nor as a source of servers.
        new File(domains, "notadomain").mkdirs();
        assertEquals(Arrays.asList("mydomain", "newdomain"), sorted(ConfigureWebLogicCommon.getDomains(domains.getPath())));
        // Servers come in file order: other first, then myserver.
        assertEquals(Arrays.asList("other", "myserver"), ConfigureWebLogicCommon.getServers(domains.getPath(), "mydomain"));
        assertEquals(Arrays.asList("AdminServer"), ConfigureWebLogicCommon.getServers(domains.getPath(), "newdomain"));
        assertTrue(ConfigureWebLogicCommon.getServers(domains.getPath(), "notadomain").isEmpty());
    }

    @Test
    public void startFilesAreFoundForVersions7And8And10Only() throws Exception {
        File bin = tmp.newFolder("bin");
        write(new File(bin, "startWLS7.sh"), "SERVER_NAME=s\nWLS_USER=u\n. /wl7/startWLS.sh\n");
        write(new File(bin, "startWL8.sh"), "server_name=s\njava_vendor=Sun\nweblogic.Server\n");
        write(new File(bin, "installSvc.sh"), "SERVER_NAME=s\nJAVA_VENDOR=Sun\nweblogic.Server\nBEASVC -install\n");
        write(new File(bin, "startWL8.cmd"), "SERVER_NAME=s\nJAVA_VENDOR=Sun\nweblogic.Server\n");
        write(new File(bin, "startWebLogic.sh"), "");
        write(new File(bin, "stopWebLogic.sh"), "");
        // startWLS7.sh qualifies for version 7 with no path, or with /wl7/startWLS, which its dot
        // line names; asking for /wl9/startWLS finds nothing.
        assertEquals(Arrays.asList("startWLS7.sh"), ConfigureWebLogicCommon.getStartFiles("7", bin.getPath(), null, false));
        assertEquals(Arrays.asList("startWLS7.sh"), ConfigureWebLogicCommon.getStartFiles("7", bin.getPath(), "/wl7/startWLS", false));
        assertTrue(ConfigureWebLogicCommon.getStartFiles("7", bin.getPath(), "/wl9/startWLS", false).isEmpty());
        // startWL8.sh is accepted despite its lower-case keys. installSvc.sh, which also calls
        // BEASVC -install, is not listed, and neither are the empty start and stop scripts.
        assertEquals(Arrays.asList("startWL8.sh"), ConfigureWebLogicCommon.getStartFiles("8", bin.getPath(), null, false));
        // With the last argument true, only the .cmd script is returned.
        assertEquals(Arrays.asList("startWL8.cmd"), ConfigureWebLogicCommon.getStartFiles("8", bin.getPath(), null, true));
        // Version 10 is given the folder root rather than bin, and the list is expected to hold
        // startWebLogic.sh.
        assertEquals(Arrays.asList("startWebLogic.sh"), ConfigureWebLogicCommon.getStartFiles("10", tmp.getRoot().getPath(), null, false));
        // An unhandled version gives null rather than an empty list.
        assertNull(ConfigureWebLogicCommon.getStartFiles("9", bin.getPath(), null, false));
    }

    @Test
    public void serviceFilesAndTheirPasswordAreFound() throws Exception {
        File bin = tmp.newFolder("bin");
        String install = "\"%WL_HOME%\\server\\bin\\beasvc\" -install -svcname:\"wls\" -javahome:\"%JAVA_HOME%\" -cmdline:%CMDLINE%";
        // The rem line carries the password old; the expected password is Secret, from the
        // uncommented line whose option is spelled PASSWORD.
        write(new File(bin, "installSvc.cmd"), "rem " + install + " -password:\"old\"\n" + install + " -PASSWORD:\"Secret\"\n");
        write(new File(bin, "installNodeMgrSvc.cmd"), install + " NodeManager\n");
        write(new File(bin, "installSvc.sh"), install + "\n");
        // installNodeMgrSvc.cmd and installSvc.sh are left out, so only installSvc.cmd matches
        // WLSVCFINDLINES.
        assertEquals(Arrays.asList("installSvc.cmd"), ConfigureWebLogicCommon.getServiceFilesWL(bin.getPath(), ConfigureWebLogicCommon.WLSVCFINDLINES));
        assertEquals("Secret", ConfigureWebLogicCommon.getPassword(bin.getPath(), "installSvc.cmd"));
        // A service file with no password option yields null.
        assertNull(ConfigureWebLogicCommon.getPassword(bin.getPath(), "installNodeMgrSvc.cmd"));
    }

    @Test
    public void portNumbersAreReadFromBothFormsWith7001AsDefault() throws Exception {
        // The XML is left unclosed, so reading it fails and the default port applies.
        write(new File(domains, "broken/config.xml"), "<Domain><Server Name=\"myserver\" ListenPort=\"7011\">");
        // Each row is domain, server and expected port; an unknown server, the unreadable file and
        // a missing domain all fall back to 7001.
        String[][] cases = {{"mydomain", "myserver", "7011"}, {"newdomain", "managed", "7201"}, {"mydomain", "nosuch", "7001"},
            {"broken", "myserver", "7001"}, {"nodomain", "myserver", "7001"}};
        va.setVariable("WAS_DOMAIN_HOME", domains.getPath());
        for (int i = 0; i < cases.length; i++) {
            va.setVariable("WEBLOGIC_DOMAIN", cases[i][0]);
            va.setVariable("WEBLOGIC_SERVER", cases[i][1]);
            // Takes the domains folder, domain and server from the variables set above and writes
            // REQUEST_PORT; the assertion message names the row that failed.
            ConfigureWebLogicCommon.getPortNumber(va);
            assertEquals(cases[i][0] + "/" + cases[i][1], cases[i][2], va.substitute("$REQUEST_PORT$"));
        }
    }

    @Test
    public void installVersionIsReadFromBothForms() throws Exception {
        assertEquals("8", ConfigureWebLogicCommon.readInstallVersion(domains.getPath(), "mydomain"));
        assertEquals("10", ConfigureWebLogicCommon.readInstallVersion(domains.getPath(), "newdomain"));
        Hashtable props = answers("newdomain", "AdminServer", "");
        // determineInstallVersion takes the domains folder and the domain from the answer table.
        assertEquals("10", ConfigureWebLogicCommon.determineInstallVersion(props));
        // getWLVersion then returns the version that the last call determined.
        assertEquals("10", ConfigureWebLogicCommon.getWLVersion());
        props.put("WebLogicDomain", "mydomain");
        assertEquals("8", ConfigureWebLogicCommon.determineInstallVersion(props));
        props.put("WebLogicDomain", "nodomain");
        // A domain with no config file gives null.
        assertNull(ConfigureWebLogicCommon.determineInstallVersion(props));
    }

    @Test
    public void validateRefusesAMissingHomeJarStartOrServiceFile() throws Exception {
        va.setVariable("WAS", "WebSphere");
        // isSelected needs WAS set to WebLogic; with WebSphere it returns false.
        assertFalse(ConfigureWebLogicCommon.getInstance().isSelected(va));
        va.setVariable("WEBLOGIC_DOMAIN_ENABLED", "true");
        ConfigureWebLogicCommon.getInstance().populateVariables(answers("mydomain", "myserver", ""), va);
        // An empty start-file answer is refused first.
        assertPanelException("Enter a valid WebLogic start file.");
        // On Windows a domain whose version can't be read still needs its service file.
        va.setVariable("$prop.os.name$", "Windows 10");
        // OSUtil.init runs again so that the new os.name takes effect.
        OSUtil.init(va);
        // An element-form file with no configuration-version, so no version can be read from it.
        write(new File(domains, "broken/config/config.xml"), "<domain>");
        File startFile = write(new File(domains, "broken/startWebLogic.cmd"), "");
        ConfigureWebLogicCommon.getInstance().populateVariables(answers("broken", "myserver", startFile.getPath()), va);
        // The start file now exists, so the check moves on to the service file.
        assertPanelException("Enter a valid WebLogic service file.");
        // Once the jar is gone the home message appears instead of the service-file one, so the
        // home check comes first.
        new File(wlHome, "weblogic.jar").delete();
        assertPanelException("Enter a valid WebLogic home, domains folder, domain and server.");
        // A blank WAS_HOME gives the same message as the missing jar.
        va.setVariable("WAS_HOME", " ");
        assertPanelException("Enter a valid WebLogic home, domains folder, domain and server.");
    }

    @Test
    public void dataExceptionCarriesItsTextAndAnUnknownReason() {
        DataException e = new DataException("config.xml can't be read");
        assertEquals("config.xml can't be read", e.getMessage());
        // Built from its text alone, the exception carries the UNKNOWN reason id.
        assertEquals(DataException.UNKNOWN, e.getReasonId());
    }
}
