/*
 * Stand-in for the spatial library's SQL-name helpers (oracle.spatial.util.Util): checks an identifier and
 * quotes it for use in SQL text.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

public class Util {

    private static final Pattern PART = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\"");

    /** Returns name when it is a plain or quoted SQL name (optionally dotted) of at most maxLen characters. */
    public static String checkSQLName(String name, int maxLen) throws SQLException {
        if (name == null || name.length() == 0 || name.length() > maxLen)
            throw new SQLException("Invalid SQL name: " + name);
        for (String part : splitName(name))
            if (!PART.matcher(part).matches())
                throw new SQLException("Invalid SQL name: " + name);
        return name;
    }

    /** The column name in double quotes; an unquoted name is taken in upper case, as the database stores it. */
    public static String enquoteColumnName(Connection conn, String name) throws SQLException {
        return enquote(name);
    }

    /** The (optionally schema-qualified) table name with each part in double quotes. */
    public static String enquoteTableName(Connection conn, String name) throws SQLException {
        StringBuilder sb = new StringBuilder();
        for (String part : splitName(name)) {
            if (sb.length() > 0)
                sb.append('.');
            sb.append(enquote(part));
        }
        return sb.toString();
    }

    private static String enquote(String part) throws SQLException {
        if (part == null || part.length() == 0)
            throw new SQLException("Invalid SQL name: " + part);
        if (part.length() > 2 && part.startsWith("\"") && part.indexOf('"', 1) == part.length() - 1)
            return part;
        if (part.indexOf('"') >= 0)
            throw new SQLException("Invalid SQL name: " + part);
        return "\"" + part.toUpperCase() + "\"";
    }

    private static String[] splitName(String name) {
        return name.split("\\.(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
    }
}
