/*
 * Runs LoadJDBCDrivers and DatabaseConnectionTest against a Derby Network Server that the class
 * starts once on a free loopback port, with its databases kept in a class-wide temporary folder. A
 * test may first create tables and rows through Derby's client. It then runs a program with
 * System.out and System.err redirected, parses the captured output as properties and checks the
 * keys printed. The DB2 and Derby types are both expected to connect through a jdbc:db2 URL, which
 * the DB2Driver class hands on to Derby's network client. Static fields hold the server, its port,
 * the last stderr text and the program's installer type, which is reset after every test.
 */
package com.zalnenex.installer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two database programs against an in-process Derby Network Server on a free loopback port.
 */
public class DatabaseProgramsTest {

    /**
     * One folder serves the whole class, so databases created by one test remain for later ones;
     * each test therefore uses its own database name.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static NetworkServerControl server;

    private static int port;

    /**
     * The stderr text of the latest capture call, read by the error test.
     */
    private static String stderr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Has to be set before the server starts so that its databases land in the temporary
        // folder.
        System.setProperty("derby.system.home", home.getRoot().getPath());
        port = freePort();
        server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
        server.start(null);
        // Pings every 100 ms until the server answers; the failure at i == 100, about ten seconds
        // in, is rethrown.
        for (int i = 0; ; i++) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @After
    public void resetInstallerType() {
        // setInstallerTypeDwe changes a static field, so it is put back to nondwe to keep the DWE
        // schema out of later tests.
        DatabaseConnectionTest.INSTALLER_TYPE = "nondwe";
    }

    /**
     * Binding port 0 lets the OS pick an unused port, which is closed again so the server can take
     * it; in the error test nothing listens on it.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    /** Runs the program's code with stdout and stderr captured, and parses stdout as properties. */
    private static Properties capture(Runnable program) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        // Autoflush streams, so every line the program prints reaches the buffers.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            program.run();
        } finally {
            // Restored in finally, so a program that throws still leaves the real streams in
            // place.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        stderr = err.toString();
        Properties result = new Properties();
        // key=value lines become properties; output with none gives an empty set, which the error
        // test relies on.
        result.load(new StringReader(out.toString()));
        return result;
    }

    private static Properties connectionTest(String type, int toPort, String database) throws Exception {
        // Nine positional arguments: type, host, an empty field, port, database, user, password,
        // another empty field and the language.
        String[] args = {type, "localhost", "", String.valueOf(toPort), database, "app", "app", "", "en"};
        return capture(new DatabaseConnectionTest(args));
    }

    private static void sql(String database, String[] statements) throws Exception {
        // create=true makes the database on first use and later calls reuse it, so tables and rows
        // can be added in steps.
        Connection conn = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/" + database + ";create=true", "app", "app");
        Statement st = conn.createStatement();
        for (int i = 0; i < statements.length; i++)
            st.execute(statements[i]);
        conn.close();
    }

    /**
     * Builds CREATE TABLE statements with an optional schema prefix such as DWEABX. ABX_LOOKUP and
     * ABX_PROPERTY_MAP get the columns the inserts fill, and the rest get a single ID column.
     */
    private static String[] repositoryTables(String schema, String[] tables) {
        String[] ddl = new String[tables.length];
        for (int i = 0; i < tables.length; i++) {
            if (tables[i].equals("ABX_LOOKUP"))
                ddl[i] = "create table " + schema + "ABX_LOOKUP (ID int, CONTEXT varchar(128), TYPE int)";
            else if (tables[i].equals("ABX_PROPERTY_MAP"))
                ddl[i] = "create table " + schema + "ABX_PROPERTY_MAP (ID int, PROPERTY varchar(128), VALUE varchar(128))";
            else
                ddl[i] = "create table " + schema + tables[i] + " (ID int)";
        }
        return ddl;
    }

    /**
     * All six present gives ALL, a subset gives SOME, and none gives NONE.
     */
    private static final String[] ALL_TABLES = {"ABX_VERSION", "ABX_LOOKUP", "ABX_LOOKUP_VALUES", "ABX_PROPERTY_MAP", "ABX_OBJECTS", "ABX_TYPES"};

    @Test
    public void loadJDBCDriversListsTheDb2DriverForDb2AndDerby() throws Exception {
        Properties out = capture(new Runnable() {
            public void run() {
                LoadJDBCDrivers.main(new String[] {"en"});
            }
        });
        assertEquals("Enabled JDBC drivers: DB2 Type 4, Derby", out.getProperty("JDBC_DRIVER_LIST"));
    }

    @Test
    public void connectionTestReportsAnEmptyDatabaseAsNone() throws Exception {
        // The create=true suffix travels in the database argument, so the program's own connection
        // makes the empty database, and the suffix shows in the printed URL.
        Properties out = connectionTest("Derby", port, "empty;create=true");
        assertEquals("NONE", out.getProperty("$DATABASE_EXISTING_AAS_TABLES$"));
        String message = out.getProperty("DatabaseConnectionTest.MESSAGE");
        assertTrue(message, message.contains("Database name: Apache Derby"));
        assertTrue(message, message.contains("Connection URL: jdbc:db2://localhost:" + port + "/empty;create=true"));
        assertTrue(message, message.contains("Repository table ABX_TYPES was not found."));
    }

    @Test
    public void someTablesAreReportedAsSome() throws Exception {
        // Two of the six tables, so SOME, with a row count for each table present and a not-found
        // line for the others.
        sql("some", repositoryTables("", new String[] {"ABX_VERSION", "ABX_LOOKUP"}));
        Properties out = connectionTest("DB2", port, "some");
        assertEquals("SOME", out.getProperty("$DATABASE_EXISTING_AAS_TABLES$"));
        String message = out.getProperty("DatabaseConnectionTest.MESSAGE");
        assertTrue(message, message.contains("Repository table ABX_LOOKUP holds 0 records."));
        assertTrue(message, message.contains("Repository table ABX_OBJECTS was not found."));
    }

    @Test
    public void allTablesBringConversionDefaultsClusterValuesAndRepositoryMachines() throws Exception {
        sql("all", repositoryTables("", ALL_TABLES));
        // Eight lookup rows; the expected machines are a, b and c. contentmgr and cubemgr are left
        // out, d has TYPE 2, and e is not under servers/.
        sql("all", new String[] {
            "insert into ABX_LOOKUP values (1, 'cluster', 1), (2, 'servers/a', 1), (3, 'servers/contentmgr', 1),"
                + " (4, 'servers/b', 1), (5, 'servers/cubemgr', 1), (6, 'servers/c', 1), (7, 'servers/d', 2), (8, 'other/e', 1)",
            "insert into ABX_PROPERTY_MAP values (1, 'IsClustered', 'true'), (1, 'PortNum', '7856'), (1, 'SubnetMask', '255.255.0.0'),"
                + " (1, 'Other', 'x'), (2, 'PortNum', '1')"});
        // Row ID 1 is the cluster context, so its IsClustered, PortNum and SubnetMask give the
        // cluster values; PortNum on ID 2 and the Other property do not count.
        Properties out = connectionTest("Derby", port, "all");
        assertEquals("ALL", out.getProperty("$DATABASE_EXISTING_AAS_TABLES$"));
        assertEquals("Copy", out.getProperty("$CONVERSION_UTILITY_OPERATION$"));
        assertEquals("Update", out.getProperty("$CONVERSION_UTILITY_EXISTING_TABLES$"));
        assertEquals("All", out.getProperty("$CONVERSION_UTILITY_MOVE_PROPS$"));
        assertEquals("true", out.getProperty("$CLUSTER_ENABLED$"));
        assertEquals("7856", out.getProperty("$CLUSTER_PORT$"));
        assertEquals("255.255.0.0", out.getProperty("$CLUSTER_SUBNET_MASK$"));
        assertTrue(out.getProperty("DatabaseConnectionTest.MESSAGE").contains("Repository table ABX_LOOKUP holds 8 records."));
        // The machines are read under keys ending in 0, 1 and 10, and none is expected under 11.
        String machines = out.getProperty("REPOSITORY_MACHINE_INSTANCE0") + "," + out.getProperty("REPOSITORY_MACHINE_INSTANCE1")
            + "," + out.getProperty("REPOSITORY_MACHINE_INSTANCE10");
        assertEquals("servers/a,servers/b,servers/c", machines);
        assertNull(out.getProperty("REPOSITORY_MACHINE_INSTANCE11"));
    }

    @Test
    public void dweInstallerTypeReadsTheTablesOfTheDweabxSchema() throws Exception {
        sql("dwe", repositoryTables("DWEABX.", ALL_TABLES));
        sql("dwe", new String[] {"insert into DWEABX.ABX_LOOKUP values (1, 'cluster', 1), (2, 'servers/dwehost', 1)",
            "insert into DWEABX.ABX_PROPERTY_MAP values (1, 'PortNum', '7999')"});
        // The default type looks in the user's own schema, APP for user app in Derby, which holds
        // none of the tables.
        Properties out = connectionTest("Derby", port, "dwe");
        assertEquals("NONE", out.getProperty("$DATABASE_EXISTING_AAS_TABLES$"));

        // Switches to the DWEABX schema; the result is also kept in a static field.
        DatabaseConnectionTest.setInstallerTypeDwe();
        out = connectionTest("Derby", port, "dwe");
        assertEquals("ALL", out.getProperty("$DATABASE_EXISTING_AAS_TABLES$"));
        assertEquals("ALL", DatabaseConnectionTest.DATABASE_EXISTING_AAS_TABLES_DWE);
        assertEquals("servers/dwehost", out.getProperty("REPOSITORY_MACHINE_INSTANCE0"));
        assertEquals("7999", out.getProperty("$CLUSTER_PORT$"));
    }

    @Test
    public void errorsArePrintedAfterTheErrorMarkerOnStderr() throws Exception {
        // An unknown type prints nothing on stdout and an error on stderr after the <ERROR!>
        // marker.
        Properties out = connectionTest("Sybase", port, "empty");
        assertTrue(out.isEmpty());
        assertTrue(stderr, stderr.startsWith("<ERROR!>"));
        assertTrue(stderr, stderr.contains("Unknown Database Type:Sybase"));

        // A fresh free port has no listener, so the connection fails with the same marker but
        // without the unknown-type text.
        out = connectionTest("Derby", freePort(), "empty");
        assertTrue(out.isEmpty());
        assertTrue(stderr, stderr.startsWith("<ERROR!>"));
        assertFalse(stderr, stderr.contains("Unknown Database Type"));
    }
}
