package com.zalnenex.installer.database;

import java.util.Properties;

/**
 * Reports which JDBC drivers are loadable as the JDBC_DRIVER_LIST property on stdout.
 */
public class LoadJDBCDrivers {

    public static void main(String[] args) {
        // args[0] is required. Without it an exception is thrown before anything is printed.
        Resource.initialize(args[0]);
        
        String ENABLE_LABEL = Resource.getResource("JDBCDrivers.label.enabled") + " ";
        StringBuffer DRIVER_LIST = new StringBuffer();

        try {
            Class.forName("com.ibm.db2.jcc.DB2Driver");
            // The JCC driver serves both DB2 and Derby, so one class check enables both labels.
            DRIVER_LIST.append("DB2 Type 4").append(", ");
            DRIVER_LIST.append("Derby").append(", ");
        } catch (ClassNotFoundException e) {
        }

        try {
            Class.forName("com.ibm.as400.access.AS400JDBCDriver");
            DRIVER_LIST.append("DB2 iSeries").append(", ");
        } catch (ClassNotFoundException e) {
        }

        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            DRIVER_LIST.append("Oracle").append(", ");
        } catch (ClassNotFoundException e) {
        }

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            DRIVER_LIST.append("MS SQL Server 2005/2008").append(", ");
        } catch (ClassNotFoundException e) {
        }

        try {
            Class.forName("com.informix.jdbc.IfxDriver");
            DRIVER_LIST.append("Informix").append(", ");
        } catch (ClassNotFoundException e) {
        }

        // The label is added only when at least one driver loaded, and the trailing ", " (two
        // characters) is removed. With no drivers the value stays empty.
        if (DRIVER_LIST.length() != 0) {
            DRIVER_LIST.insert(0, ENABLE_LABEL);
            DRIVER_LIST
                    .delete(DRIVER_LIST.length() - 2, DRIVER_LIST.length());
        }


        // print the DRIVER_LIST out to standard out
        Properties result = new Properties();
        result.put("JDBC_DRIVER_LIST", DRIVER_LIST.toString());
        try {
            result.store(System.out, null);

        } catch (Exception e) {

            System.err.println("<ERROR!>");
            System.err.println(e.getLocalizedMessage());
        }

    }

}
