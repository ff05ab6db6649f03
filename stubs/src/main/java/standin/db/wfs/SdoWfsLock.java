/*
 * Stand-in for the database's WFS lock package MDSYS.SDO_WFS_LOCK: keeps the register of the
 * feature tables (MDSYS.WFS_FeatureTables$) that the WFS publishes; while a table is registered,
 * the changes of its rows are logged for the WFS cache (FeatureTableLog). Aliases in
 * standin/sql/10_wfs.sql.
 */
package standin.db.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public final class SdoWfsLock {

    private SdoWfsLock() {
    }

    /**
     * Registers an existing table and starts logging its row changes; an SQLException when there
     * is no such table.
     */
    public static void registerFeatureTable(Connection conn, String owner, String table) throws SQLException {
        String name = qualified(owner, table);
        try (Statement st = conn.createStatement()) {
            st.executeQuery("select * from " + name + " where 1 = 0").close();
        }
        try (PreparedStatement ps = conn.prepareStatement("merge into MDSYS.WFS_FeatureTables$ (dataPointer) key (dataPointer) values (?)")) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
        try (Statement st = conn.createStatement()) {
            st.execute("create trigger if not exists " + name + "_WFS_ROWS after insert, update on " + name
                + " for each row call 'standin.db.wfs.FeatureTableLog'");
            st.execute("create trigger if not exists " + name + "_WFS_DELETES before delete on " + name
                + " for each row call 'standin.db.wfs.FeatureTableLog'");
        }
    }

    /**
     * Removes the registration and the logging, unless a feature type is still published on the table.
     */
    public static void unregisterFeatureTable(Connection conn, String owner, String table) throws SQLException {
        String name = qualified(owner, table);
        try (PreparedStatement ps = conn.prepareStatement("select 1 from MDSYS.WFS_FeatureType$ where dataPointer = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    return;
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("delete from MDSYS.WFS_FeatureTables$ where dataPointer = ?")) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
        try (Statement st = conn.createStatement()) {
            st.execute("drop trigger if exists " + name + "_WFS_ROWS");
            st.execute("drop trigger if exists " + name + "_WFS_DELETES");
        }
    }

    private static String qualified(String owner, String table) throws SQLException {
        String name = (owner == null ? "" : owner + ".") + table;
        if (table == null || !name.matches("([A-Za-z][A-Za-z0-9_$#]*\\.)?[A-Za-z][A-Za-z0-9_$#]*"))
            throw new SQLException("invalid table name: " + name);
        return name.toUpperCase(Locale.ROOT);
    }
}
