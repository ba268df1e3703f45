/*
 * Adapts the shared database executor to MySQL. Loading the class loads the MySQL JDBC driver, the
 * constructor tags the base executor with the "mysql" dialect name, fixQuery rewrites each script
 * before the base class runs it, and createUrl builds the connection URL with the default
 * parameters the scripts rely on.
 */
package com.zalrelix.eim.storage;

import com.zalrelix.comm.http.HttpListParam;

import java.text.ParseException;

import javax.sql.DataSource;

public class EIMDBExecutorMysql extends EIMDBExecutorImpl
{
    /**
     * Runs once when the class is initialized; if the driver class is absent, the
     * IllegalStateException makes initialization fail, so no instance can be created.
     */
    static
    {
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch (ClassNotFoundException excp)
        {
            throw new IllegalStateException(excp);
        }
    }

    public EIMDBExecutorMysql(DataSource db, boolean bOwner)
    {
        super(db, "mysql", bOwner);
    }

    @Override
    protected String fixQuery(String uidQuery, String query)
    {
        // Removes the DELIMITER $$ and DELIMITER ; directives and turns each END$$ into END;, so a
        // routine reads as ordinary statements ending in semicolons.
        query = query.replaceAll("DELIMITER (\\$\\$|;)", "");
        query = query.replaceAll("END\\$\\$", "END;");
        // The routines are HSQLDB text: MySQL has no such setting, no atomic blocks, returns a
        // procedure's result set from a plain SELECT and joins strings with CONCAT. A MySQL row
        // holds 64 KB, so the long detail columns are TEXT.
        query = query.replace("SET DATABASE SQL REGULAR NAMES FALSE;", "")
                     .replace("VARCHAR(1024)", "TEXT")
                     .replace("BEGIN ATOMIC", "BEGIN")
                     .replace(" DYNAMIC RESULT SETS 1", "")
                     .replaceAll("DECLARE (\\w+) CURSOR WITH RETURN FOR ([^;]+);((?s:.*?))OPEN \\1;", "$3$2;")
                     .replaceAll("('[^']*') \\|\\| (\\w+)", "CONCAT($1, $2)");

        // Example: DECLARE c CURSOR WITH RETURN FOR SELECT a FROM t; SET x = 1; OPEN c; becomes
        // SET x = 1; SELECT a FROM t; and 'id=' || v becomes CONCAT('id=', v). The CONCAT rule
        // matches only a quoted literal followed by one word.
        return query;
    }

    /**
     * Splits a host/database string at its first '?', parses the part after it as query parameters
     * and adds each default only where it is absent, so values already in the string win. User and
     * password are set whenever they are non-null. A null db throws NullPointerException, and an
     * unparseable query throws IllegalArgumentException.
     */
    public static final String createUrl(String db, String user, String password)
    {
        if (null == db)
        {
            throw new NullPointerException("url");
        }

        int paramPos = db.indexOf("?");
        HttpListParam params = new HttpListParam();
        if (-1 != paramPos)
        {
            String uidQuery   = db.substring(paramPos + 1);
            try
            {
                params = HttpListParam.parseQuery(uidQuery);
            }
            catch (ParseException excp)
            {
                throw new IllegalArgumentException("Invalid parameters in DB url: " + db);
            }
            db = db.substring(0, paramPos);
        }
        else
        {
            params = new HttpListParam();
        }
        if (false == params.hasParam("useUnicode"))
        {
            params.addParam("useUnicode", true);
        }
        if (false == params.hasParam("characterEncoding"))
        {
            params.addParam("characterEncoding", "utf8");
        }
        // The table and routine scripts are run as one statement each.
        if (false == params.hasParam("allowMultiQueries"))
        {
            params.addParam("allowMultiQueries", "true");
        }
        if (false == params.hasParam("dumpQueriesOnException"))
        {
            params.addParam("dumpQueriesOnException", "true");
        }
        if (null != user)
        {
            params.setParam("user", user);
        }
        if (null != password)
        {
            params.setParam("password", password);
        }
        return "jdbc:mysql://" + db +
               '?' + params.constructQuery(false);
    }
}
