/*
 * Checks a database given on the command line and prints what it finds. It builds a JDBC URL and
 * driver for the chosen type, connects, and probes six ABX system tables with count queries. It
 * then reads cluster and repository-context rows and prints the collected variables plus a status
 * MESSAGE as a properties listing on standard output. main runs the work on a separate thread and
 * ends the process if it takes over a minute. The connection, metadata, MESSAGE and variables map
 * are all static and shared, so run calls test first, because setTableVariable and
 * updateCurrentRepositoryMachineAndInstanceNames rely on the open connection and the state test
 * found, and the connection is closed at the end.
 */
package com.zalnenex.installer.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class tests the database connection. It then finds what if any system
 * tables exist in the database and returns error codes based on if system
 * tables were found or not.
 */
public class DatabaseConnectionTest extends Thread {

    /*
     * The return constants below represent how the Database Connection Test was
     * successful or not. (I.e., what state is the database in).
     */
    public static final int COULD_NOT_CONNECT = 0;

    /**
     * Codes returned by test and getExistingTableInformation; NONE, SOME and ALL come from how the
     * six system table probes went.
     */
    public static final int NO_ZALNENEX_TABLES = 1;

    public static final int SOME_ZALNENEX_TABLES = 2;

    public static final int ALL_ZALNENEX_TABLES = 3;

    /**
     * Returned when the table probing throws outside its per-table handling.
     */
    public static final int UNKNOWN = 4;

    /**
     * Output keys and their values, shared by every instance; filled by setTableVariable, the
     * cluster and context readers and addVariable, then copied into the printed properties by run.
     */
    private static HashMap variables = new HashMap();

    /**
     * Single connection opened by test and reused by the later queries; closeConnection resets it
     * to null.
     */
    private static Connection conn = null;

    private static DatabaseMetaData dbMetaData = null;

    /**
     * Status text: showDatabaseInformation replaces it, table probing appends to it, and run
     * prints it under DatabaseConnectionTest.MESSAGE or throws it as the error text when
     * connecting fails.
     */
    public static String MESSAGE = null;

    public static String DATABASE_EXISTING_AAS_TABLES_DWE = null;

    /**
     * Compared case-insensitively with DWE; any other value means unqualified table names. Changed
     * only by setInstallerTypeDwe.
     */
    public static String INSTALLER_TYPE = "nondwe";

    /**
     * Prefix of the CONTEXT values read as repository machine entries.
     */
    protected static final String CONTEXT_PREFIX = "servers/";

    /**
     * Positional arguments: type, host, service name, port, database name, user, password, dbAttr,
     * and at index 8 the value handed to Resource.initialize.
     */
    private String[] args;

    public void run() {
        // Resource is initialized before any resource lookup in this run; with fewer than nine
        // arguments this throws outside the try, so the catch below does not report it.
        Resource.initialize(args[8]);
        try {

            Properties print = new Properties();
            // this should be the only thing that outputs in stdout. The
            // DatabaseConnectionTest prints the loaded properties to console.

            // input from the arg array
            String dbType = args[0];
            String dbHost = args[1];
            String dbSvcName = args[2];
            String dbPort = args[3];
            String dbName = args[4];
            String dbUserName = args[5];
            String dbPassword = args[6];
            String dbAttr = args[7];

            // do the work
            Map loadedDriver = loadDriver(dbType, dbName, dbHost, dbSvcName,
                    dbPort);
            // An empty password becomes null so test leaves the password property out instead of
            // sending an empty one.
            int rc = test((Driver) loadedDriver.get("driverObject"),
                    (String) loadedDriver.get("url"), dbUserName, dbPassword
                            .equals("") ? null : dbPassword);
            // A failed connect becomes an exception carrying the driver's message, so the catch
            // prints the error marker and no properties reach standard output.
            if (rc == COULD_NOT_CONNECT)
                throw new Exception(MESSAGE);
            boolean finalResults = setTableVariable(rc, dbType, dbHost,
                    dbSvcName, dbPort, dbName, dbUserName, dbPassword);
            // setTableVariable returns true for NONE, SOME and ALL, but the context query itself
            // only runs for ALL.
            if (finalResults) {
                updateCurrentRepositoryMachineAndInstanceNames();
            }
            // write the variables to the console.
            Iterator iter = variables.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = (String) variables.get(key);
                print.put(key, value);
            }

            print.put("DatabaseConnectionTest.MESSAGE", MESSAGE);
            print.store(System.out, null);
        } catch (Throwable t) {
            // The <ERROR!> line marks failure on standard error, followed by the stack trace.
            System.err.println("<ERROR!>");
            t.printStackTrace();
        } finally {
            // Runs on success and failure so the shared connection is not left open.
            closeConnection();
        }
    }

    public DatabaseConnectionTest(String[] args) {
        this.args = args;
    }

    /**
     * Runs the check on a worker thread so a hung connect or query can be bounded by the
     * one-minute join.
     */
    public static void main(String[] args) {
        try {
            DatabaseConnectionTest theDatabaseConnectionTest = new DatabaseConnectionTest(
                    args);
            theDatabaseConnectionTest.start();
            theDatabaseConnectionTest.join(60000); // wait for 1 minute
            // Still alive after the wait means the connect or a query is blocked; timeOut exits
            // rather than waiting on the non-daemon thread, which would otherwise keep the JVM
            // running.
            if (theDatabaseConnectionTest.isAlive())
                timeOut();
        } catch (InterruptedException ex) {
            timeOut();
        }
    }

    /**
     * Prints the error marker and localized timeout text, then exits with status 1; System.exit
     * ends the process even while the worker thread is still running.
     */
    private static void timeOut() {
        System.err.println("<ERROR!>");
        System.err.println(getResource("ConfigureRepository.ConnectTest.timeout"));
        System.err.flush();
        System.exit(1);
    }

    public static Map loadDriver(String dbType, String dbName, String dbHost,
            String dbSvcName, String dbPort) throws Exception {
        String driverName = null;
        String url = null;
        Map result = new HashMap();
        if (dbType.equals("DB2")) {
            driverName = "com.ibm.db2.jcc.DB2Driver"; // DB2 Type 4
            url = new StringBuffer().append("jdbc:db2://").append(dbHost)
                    .append(":").append(dbPort).append("/").append(dbName)
                    .toString();
        } else if (dbType.equals("Derby")) {
            // Derby is reached through the same DB2 JCC driver and URL form as DB2.
            driverName = "com.ibm.db2.jcc.DB2Driver"; // Derby
            url = new StringBuffer().append("jdbc:db2://").append(dbHost)
                    .append(":").append(dbPort).append("/").append(dbName)
                    .toString();
        } else if (dbType.equals("MS SQL Server 2005/2008")) {
            driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            // SQL Server takes the database as a databaseName property after a semicolon, not as a
            // path.
            url = new StringBuffer().append("jdbc:sqlserver://").append(dbHost)
                    .append(":").append(dbPort).append(";databaseName=")
                    .append(dbName).toString();
        } else if (dbType.equals("Oracle")) {
            driverName = "oracle.jdbc.driver.OracleDriver";
            // The thin form separates everything with colons, so dbName sits where the SID goes.
            url = new StringBuffer().append("jdbc:oracle:thin:@").append(
                    dbHost).append(":").append(dbPort).append(":").append(dbName)
                    .toString();
        } else if (dbType.equals("Informix")) {
            driverName = "com.informix.jdbc.IfxDriver";
            url = new StringBuffer().append("jdbc:informix-sqli://").append(
                    dbHost).append(":").append(dbPort).append("/").append(
                    dbName).append(":INFORMIXSERVER=").append(dbSvcName)
                    .toString();
        } else {
            // Labels must match exactly, including case and the full SQL Server label; anything
            // else fails before any driver class is loaded.
            throw new Exception(new StringBuffer().append(
                    "Unknown Database Type:").append(dbType).toString());
        }
        result.put("url", url);
        result.put("driverName", driverName);
        // Instantiating the driver directly lets test call connect on it without going through
        // DriverManager.
        Class driverClass = Class.forName(driverName);
        result.put("driverObject", driverClass.newInstance());
        return result;
    }

    /**
     * Records the table state under $DATABASE_EXISTING_AAS_TABLES$ and returns true for ALL, SOME
     * and NONE, false otherwise. Only the ALL case also stores the conversion utility defaults
     * read from the resources.
     */
    public static boolean setTableVariable(int tableCondition, String dbType,
            String dbHost, String dbSvcName, String dbPort, String dbName,
            String dbUserName, String dbPassword) {
        String operation;
        String existingTables;
        String moveProps;
        boolean success = false;
        switch (tableCondition) {
        case ALL_ZALNENEX_TABLES:
            operation = getResource("ConversionUtility.Operation.Copy"); // Defaults to copy.
            existingTables = getResource("ConversionUtility.ExistingTables.Update"); // Defaults to update existing tables.
            moveProps = getResource("ConversionUtility.Props.All"); // Default to move all properties.
            variables.put("$DATABASE_EXISTING_AAS_TABLES$", "ALL");
            variables.put("$CONVERSION_UTILITY_OPERATION$", operation);
            variables.put("$CONVERSION_UTILITY_MOVE_PROPS$", moveProps);
            variables.put("$CONVERSION_UTILITY_EXISTING_TABLES$",
                    existingTables);
            success = true;
            break;
        case SOME_ZALNENEX_TABLES:
            variables.put("$DATABASE_EXISTING_AAS_TABLES$", "SOME");
            success = true;
            break;
        case NO_ZALNENEX_TABLES:
            variables.put("$DATABASE_EXISTING_AAS_TABLES$", "NONE");
            success = true;
            break;
        // COULD_NOT_CONNECT and UNKNOWN land here; run never reaches this with COULD_NOT_CONNECT
        // because it throws first.
        default:
            variables.put("$DATABASE_EXISTING_AAS_TABLES$", "UNKNOWN");
            break;
        }
        return success;
    }

    /**
     * Connects, then gathers metadata, table state and cluster properties over the same static
     * connection, which stays open for the caller. Returns COULD_NOT_CONNECT with MESSAGE set to
     * the error text, or the code from getExistingTableInformation.
     */
    public static int test(Driver driverObject, String url,
            String dbUserName, String dbPassword) {
        // First ensure any existing connection is closed.
        closeConnection();
        try {
            Properties props = new Properties();
            if (dbUserName != null)
                props.put("user", dbUserName);
            if (dbPassword != null)
                props.put("password", dbPassword);
            // Under the JDBC Driver contract connect returns null when the driver does not accept
            // the URL; that is turned into an error here.
            conn = driverObject.connect(url, props);
            if (conn == null)
                throw new Exception(getResource("ConnectTest.Error.NullExceptionObject"));
        } catch (Exception ex) {
            MESSAGE = ex.getLocalizedMessage();
            return COULD_NOT_CONNECT;
        }
        // Order matters: showDatabaseInformation overwrites MESSAGE, and the table probe appends
        // its lines to that text.
        showDatabaseInformation(url);
        int dbCondition = getExistingTableInformation(); // Which tables
                                                         // scenario does this
                                                         // database have?
                                                         // (None, All, Some or
                                                         // Unknown).
        getClusterPropertyInformation(); // Gets the cluster properties.
        return dbCondition;
    }

    /**
     * Close errors are ignored; conn is cleared either way so a repeat call does nothing and test
     * starts fresh.
     */
    public static void closeConnection() {
        if (conn != null) {
            try {
                if (!conn.isClosed())
                    conn.close();
            } catch (SQLException sqle) {
            }
            conn = null;
        }
    }

    /**
     * For an ALL database with an open connection, reads every type 1 context under the prefix and
     * stores each under a numbered REPOSITORY_MACHINE_INSTANCE key. Any other table state or a
     * closed connection returns without querying.
     */
    public static void updateCurrentRepositoryMachineAndInstanceNames()
            throws SQLException {
        String readContexts;
        if (INSTALLER_TYPE.equalsIgnoreCase("DWE")) {
            // With the prefix filled in, this matches contexts starting with servers/ except
            // servers/contentmgr and servers/cubemgr.
            readContexts = "select CONTEXT from DWEABX.ABX_LOOKUP where CONTEXT LIKE \'"
                    + CONTEXT_PREFIX
                    + "%\' and TYPE = 1 and CONTEXT <> \'"
                    + CONTEXT_PREFIX
                    + "contentmgr\' and CONTEXT <> \'"
                    + CONTEXT_PREFIX
                    + "cubemgr\'";// ensure we use the schema qualified name for
                                  // the dwe db.
        } else {
            readContexts = "select CONTEXT from ABX_LOOKUP where CONTEXT LIKE \'"
                    + CONTEXT_PREFIX
                    + "%\' and TYPE = 1 and CONTEXT <> \'"
                    + CONTEXT_PREFIX
                    + "contentmgr\' and CONTEXT <> \'"
                    + CONTEXT_PREFIX
                    + "cubemgr\'";
        }
        if (!("ALL").equalsIgnoreCase((String) variables
                .get("$DATABASE_EXISTING_AAS_TABLES$")))
            return;
        if (conn == null || conn.isClosed())
            return;
        ResultSet rs = conn.createStatement().executeQuery(readContexts);
        ArrayList machines = new ArrayList();
        while (rs.next()) {
            machines.add(rs.getString(1));

        }
        // add these values to the db variable array so they can be added to the
        // global array.
        // machine names are keyed as REPOSITORY_MACHINE_INSTANCE followed by
        // the zero-based index written in binary.
        Object[] tokens = machines.toArray();
        for (int x = 0; x < tokens.length; x++) {
            // Example: the first row is stored as REPOSITORY_MACHINE_INSTANCE0 and the third
            // (index 2) as REPOSITORY_MACHINE_INSTANCE10.
            variables.put(new StringBuffer().append(
                    "REPOSITORY_MACHINE_INSTANCE").append(
                    Integer.toBinaryString(x)).toString(), tokens[x].toString());
        }

    }

    /**
     * Starts MESSAGE afresh with a header and one line each for product name, product version,
     * driver name, driver version and URL. Any metadata failure is swallowed, leaving only the
     * lines built so far.
     */
    private static void showDatabaseInformation(String url) {
        StringBuffer message = new StringBuffer(getResource("ConfigureRepository.ConnectTest.SysInfo"));
        try {
            // The driver version is shown as major.minor; major 4 and minor 2 give 4.2.
            dbMetaData = conn.getMetaData();
            // Database Name: ...
            message.append(new StringBuffer()
                    .append("\n")
                    .append(getResource("ConfigureRepository.ConnectTest.DBName",
                            dbMetaData.getDatabaseProductName())).toString());
            // Database Version: ...
            message
                    .append(new StringBuffer()
                            .append("\n")
                            .append(
                                    getResource(
                                            "ConfigureRepository.ConnectTest.DBVer",
                                            dbMetaData
                                                    .getDatabaseProductVersion()))
                            .toString());
            // Database Driver: ...
            message
                    .append(new StringBuffer()
                            .append("\n")
                            .append(
                                    getResource(
                                            "ConfigureRepository.ConnectTest.DriverName",
                                            dbMetaData.getDriverName()))
                            .toString());
            // Database Driver Version: ...
            message
                    .append(new StringBuffer()
                            .append("\n")
                            .append(
                                    getResource(
                                            "ConfigureRepository.ConnectTest.DriverVer",
                                            new StringBuffer()
                                                    .append(
                                                            dbMetaData
                                                                    .getDriverMajorVersion())
                                                    .append(".")
                                                    .append(
                                                            dbMetaData
                                                                    .getDriverMinorVersion())
                                                    .toString()))
                            .toString());
            // Connected with this URL: ...
            message.append(new StringBuffer().append("\n").append(
                    getResource("ConfigureRepository.ConnectTest.ConnURL",
                            url)).toString());
        } catch (Exception ex) {
        }
        // Assigned outside the try so a partial message still replaces the previous one.
        MESSAGE = message.toString();
    }

    /**
     * Runs select count(*) on each of six system tables and derives the state. If every query
     * returned a row the state is ALL. If none gave a readable count it is NONE, and otherwise
     * SOME; for example, four tables answering and two failing gives SOME. Also records the state
     * in DATABASE_EXISTING_AAS_TABLES_DWE and appends one line per table to MESSAGE.
     */
    private static int getExistingTableInformation() {
        int rc = COULD_NOT_CONNECT;
        // Only the keys are used, and Hashtable enumeration order is unspecified, so the per-table
        // lines in MESSAGE may come in any order.
        Hashtable tableList = new Hashtable();
        String schema = "DWEABX";
        tableList.put("ABX_VERSION", "false");
        tableList.put("ABX_LOOKUP", "false");
        tableList.put("ABX_LOOKUP_VALUES", "false");
        tableList.put("ABX_PROPERTY_MAP", "false");
        tableList.put("ABX_OBJECTS", "false");
        tableList.put("ABX_TYPES", "false");
        try {
            MESSAGE = new StringBuffer().append(MESSAGE).append("\n")
                    .toString(); // end current line.
            Enumeration table = tableList.keys();
            // found drops to false on the first table whose query fails; noRecordFound drops to
            // false on the first count read successfully.
            boolean found = true, noRecordFound = true;
            while (table.hasMoreElements()) {
                String tableName = (String) table.nextElement();
                String sqlTableStatement;
                // In DWE mode tables are qualified with the DWEABX schema, otherwise left
                // unqualified.
                if (INSTALLER_TYPE.equalsIgnoreCase("DWE")) {
                    sqlTableStatement = "select count(*) from " + schema + "."
                            + tableName;
                } else {
                    sqlTableStatement = "select count(*) from " + tableName;
                }
                int recordCount = 0;
                Statement pGetDatabaseInfoStatement = null;
                ResultSet rsGetDatabaseInfo = null;
                try {
                    pGetDatabaseInfoStatement = conn.createStatement();
                    rsGetDatabaseInfo = pGetDatabaseInfoStatement
                            .executeQuery(sqlTableStatement);
                    // A query with no row is treated the same as a missing table.
                    if (!rsGetDatabaseInfo.next()) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    // input log message
                    MESSAGE = new StringBuffer()
                            .append(MESSAGE)
                            .append("\n")
                            .append(
                                    getResource(
                                            "ConnectTest.Error.SystemTableNotFound",
                                            tableName)).toString();
                    try {
                        pGetDatabaseInfoStatement.close();
                    } catch (Exception e2) {
                    }
                    found = false;
                    // A missing table adds only the not-found line, not a record count line.
                    continue; // go to the next table.
                }
                try {
                    // If the count cannot be read, recordCount stays 0 and the table still counts
                    // as found.
                    recordCount = rsGetDatabaseInfo.getInt(1);
                    noRecordFound = false;
                } catch (Exception e) {
                    MESSAGE = new StringBuffer()
                            .append(MESSAGE)
                            .append("\n")
                            .append(
                                    getResource("ConnectTest.Error.UnableRecordCount")).append(
                                    e.getLocalizedMessage()).toString();
                }
                try {
                    rsGetDatabaseInfo.close();
                    pGetDatabaseInfoStatement.close();
                } catch (Exception e) {
                }
                // Example: ABX_TYPES with 12 rows adds a record count line naming ABX_TYPES and
                // 12.
                MESSAGE = new StringBuffer()
                        .append(MESSAGE)
                        .append("\n")
                        .append(
                                getResource("ConnectTest.Info.RecordCount",
                                        tableName, Integer
                                                .toString(recordCount))) // input
                                                                         // log
                                                                         // message
                        .toString();
            }
            // An existing but empty table still counts toward ALL; the state reflects query
            // success, not row counts.
            if (found) {
                rc = ALL_ZALNENEX_TABLES;
                DATABASE_EXISTING_AAS_TABLES_DWE = "ALL";
            } else if (noRecordFound) {
                rc = NO_ZALNENEX_TABLES;
                DATABASE_EXISTING_AAS_TABLES_DWE = "NONE";
            } else {
                rc = SOME_ZALNENEX_TABLES;
                DATABASE_EXISTING_AAS_TABLES_DWE = "SOME";
            }
        } catch (Exception e) {
            // An unexpected failure replaces MESSAGE entirely instead of appending, dropping the
            // metadata lines.
            MESSAGE = new StringBuffer().append(
                    getResource("ConnectTest.Error.UnableDatabaseInfo"))
                    .append(e.getLocalizedMessage()).toString();
            rc = UNKNOWN;
        }
        return rc;
    }

    // gets cluster property values from the database.
    private static void getClusterPropertyInformation() {

        // retrieve cluster property information.
        // ensure we use the schema qualified names for the dwe db.
        String schema = INSTALLER_TYPE.equalsIgnoreCase("DWE") ? "DWEABX." : "";
        // Joins property map rows to lookup ids whose type is 1 and context is cluster, giving
        // property name and value pairs.
        String readClusterInformation = "select pm.property, pm.value from " + schema + "abx_property_map pm, " + schema + "abx_lookup l where pm.id = l.id and pm.id in (select ID from " + schema + "abx_lookup where type = 1 and context = \'cluster\')";
        Statement sClusterStatement = null;
        ResultSet rsClusterInfo = null;

        // Any failure, such as absent tables, is ignored and leaves the cluster keys unset.
        try {
            sClusterStatement = conn.createStatement();
            rsClusterInfo = sClusterStatement
                    .executeQuery(readClusterInformation);

            // now cycle through the results and add them to the properties.
            while (rsClusterInfo.next()) {
                String name = rsClusterInfo.getString(1);
                String value = rsClusterInfo.getString(2);

                // Only IsClustered, PortNum and SubnetMask are kept; other names are skipped, and
                // if a name repeats, the last row wins.
                if ("IsClustered".equals(name)) {
                    variables.put("$CLUSTER_ENABLED$", value);
                } else if ("PortNum".equals(name)) {
                    variables.put("$CLUSTER_PORT$", value);
                } else if ("SubnetMask".equals(name)) {
                    variables.put("$CLUSTER_SUBNET_MASK$", value);
                }

            }
        } catch (Exception e) {
            // do nothing
        } finally {
            try {
                sClusterStatement.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * An instance method that writes to the static map shared by all instances; run casts every
     * value to String, so a value that is not a String makes printing fail.
     */
    public void addVariable(String key, Object value) {
        variables.put(key, value);
    }

    /**
     * Each overload passes a key and zero, one or two parameters to Resource for localized text.
     */
    private static String getResource(String key) {
        return Resource.getResource(key);

    }

    private static String getResource(String label, Object param) {
        return Resource.getResource(label, param);

    }

    private static String getResource(String label, Object param1, Object param2) {
        return Resource.getResource(label, param1, param2);
    }

    /**
     * Switches later queries to DWEABX-qualified names; it must be called before test to affect
     * the table probe, and run never calls it.
     */
    public static void setInstallerTypeDwe() {
        INSTALLER_TYPE = "DWE";
    }
}
