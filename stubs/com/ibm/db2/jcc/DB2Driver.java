/*
 * Stand-in for the DB2 JDBC driver (com.ibm.db2.jcc.DB2Driver), which is not fetched here: it
 * accepts jdbc:db2://host:port/database URLs and hands each connection on to Apache Derby's
 * network client as jdbc:derby://host:port/database, with the same properties.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements java.sql.Driver
{
    private static final String PREFIX = "jdbc:db2://";

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        return DriverManager.getConnection("jdbc:derby://" + url.substring(PREFIX.length()), info);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
