/*
 * Stand-in for the change logging the database does on a published CSW record table: an H2
 * statement trigger (created in standin/sql/25_csw200.sql) that, after each insert, update or
 * delete, writes a row without a row list (the whole table changed) to
 * MDSYS.CSW_RecordTableUpdated$ for each record type published on the table. The CSW 2.0.0 cache
 * sync thread polls that log.
 */
package standin.db.csw200;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.h2.api.Trigger;
import org.h2.engine.Session;
import org.h2.jdbc.JdbcConnection;

public class RecordTableLog implements Trigger {

    private String table;

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before,
                     int type) {
        table = schemaName + "." + tableName;
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        // the insert is part of the changing statement's transaction: no commit of its own
        Session session = ((JdbcConnection) conn).getSession();
        boolean autoCommit = session.getAutoCommit();
        session.setAutoCommit(false);
        try (PreparedStatement ps = conn.prepareStatement("insert into MDSYS.CSW_RecordTableUpdated$ "
                + "(recordTypeNsUrl, recordTypeName, updateTS, rowList) select typeNamespace, typeName, ?, null "
                + "from MDSYS.CSW_RecordTypes$ where upper(dataPointer) = upper(?)")) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setString(2, table);
            ps.executeUpdate();
        } finally {
            session.setAutoCommit(autoCommit);
        }
    }
}
