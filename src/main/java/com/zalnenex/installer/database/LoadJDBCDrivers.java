/*
 * Reports which supported JDBC drivers are on the classpath by trying to load each driver class
 * and adding its display labels on success. The list, prefixed with a localized label, is printed
 * to standard output as one JDBC_DRIVER_LIST property, and a write failure is marked with <ERROR!>
 * on standard error.
 */
package com.zalnenex.installer.database;

import java.util.Properties;

public class LoadJDBCDrivers {

    public static void main(String[] args) {
        // The first argument is passed to Resource.initialize before the label lookup.
        Resource.initialize(args[0]);
        
        String enableLabel = Resource.getResource("JDBCDrivers.label.enabled") + " ";
        StringBuffer driverList = new StringBuffer();

        try {
            // One DB2 JCC driver class backs both the DB2 and Derby entries.
            Class.forName("com.ibm.db2.jcc.DB2Driver");
            driverList.append("DB2 Type 4").append(", ");
            driverList.append("Derby").append(", ");
        } catch (ClassNotFoundException e) {
        }

        try {
            Class.forName("com.ibm.as400.access.AS400JDBCDriver");
            driverList.append("DB2 iSeries").append(", ");
        } catch (ClassNotFoundException e) {
        }

        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            driverList.append("Oracle").append(", ");
        } catch (ClassNotFoundException e) {
        }

        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            driverList.append("MS SQL Server 2005/2008").append(", ");
        } catch (ClassNotFoundException e) {
        }

        try {
            Class.forName("com.informix.jdbc.IfxDriver");
            driverList.append("Informix").append(", ");
        } catch (ClassNotFoundException e) {
        }

        // Prepends the label and drops the trailing comma and space, so "Oracle, Informix, " ends
        // as the label followed by "Oracle, Informix". With no driver found the value stays empty.
        if (driverList.length() != 0) {
            driverList.insert(0, enableLabel);
            driverList
                    .delete(driverList.length() - 2, driverList.length());
        }


        // print the driverList out to standard out
        Properties result = new Properties();
        result.put("JDBC_DRIVER_LIST", driverList.toString());
        try {
            result.store(System.out, null);

        } catch (Exception e) {

            System.err.println("<ERROR!>");
            System.err.println(e.getLocalizedMessage());
        }

    }

}
