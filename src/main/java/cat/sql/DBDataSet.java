/*
 * Copies a JDBC ResultSet into an in-memory table. Each result column becomes a column named by
 * its label, looked up case-insensitively. Each record becomes a row whose values are read with a
 * getter chosen by the column's SQL type. An optional start row and row limit restrict which
 * records are copied.
 */
package cat.sql;

import cat.util.DataRow;
import cat.util.DataSet;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * DataSet class of Database.
 */
public class DBDataSet extends DataSet {

    /** 
     * construction function
     * @param rs ResultSet
     * @throws SQLException SQLException
     */
    public DBDataSet(ResultSet rs) throws SQLException {
        // A start row of 0 and a row count of 0 mean no skipping and no limit, so every row from
        // the current cursor position is copied.
        this(rs, 0, 0);
    }
    
    /** 
     * construction function
     * @param rs ResultSet
     * @param fromRow ResultSet first row
     * @param rowCount get row count of ResultSet
     * @throws SQLException SQLException
     */
    public DBDataSet(ResultSet rs, int fromRow, int rowCount) throws SQLException {
    	setColumnNameIgnoreCase(true);
        // A null ResultSet gives a set with no columns and no rows.
        if (rs == null) 
            return;
        ResultSetMetaData rsmd = rs.getMetaData();
        int i;
        // Add Column
        for(i = 0; i < rsmd.getColumnCount(); i++)
            addColumn(rsmd.getColumnLabel(i + 1));
        // Add Rows
        if (rs.next() && (fromRow == 0 || rs.absolute(fromRow))) {
            // rs.next() moves to the first record. A nonzero fromRow then jumps to that 1-based
            // row with absolute(), so fromRow 3 starts at the third record. If absolute returns
            // false, no rows are added.
            do {
                DataRow dr = addRow();
                for (i = 0; i < rsmd.getColumnCount(); i++) {
                    // JDBC columns are 1-based and row values are 0-based, hence i + 1.
                    switch (rsmd.getColumnType(i + 1)) {
                    case Types.BIT:
                    case Types.BOOLEAN:
                        dr.value(i).setBoolean(rs.getBoolean(i + 1));
                        break;
                    case Types.TINYINT:
                        dr.value(i).setByte(rs.getByte(i + 1));
                        break;                       
                    case Types.BIGINT:
                        dr.value(i).setLong(rs.getLong(i + 1));
                        break;  
                    case Types.BINARY:
                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BLOB:
                        dr.value(i).set(rs.getBytes(i + 1));
                        break;  
                    case Types.SMALLINT:                     
                        dr.value(i).setShort(rs.getShort(i + 1));
                        break;
                    case Types.INTEGER:
                        dr.value(i).setInt(rs.getInt(i + 1));
                        break;
                    case Types.FLOAT:
                    	dr.value(i).setDouble(rs.getDouble(i + 1));
                    	break;
                    case Types.REAL:
                    case Types.DOUBLE:
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        dr.value(i).setDouble(rs.getDouble(i + 1));
                        break;
                    case Types.CHAR:
                    case Types.LONGVARCHAR:    
                    case Types.VARCHAR:
                    case Types.CLOB:
                        dr.value(i).set(rs.getString(i + 1));
                        break;
                    case Types.DATE:
                        dr.value(i).set(rs.getDate(i + 1));
                        break;
                    case Types.TIME:
                        dr.value(i).set(rs.getTime(i + 1));
                        break;                     
                    case Types.TIMESTAMP:
                        dr.value(i).set(rs.getTimestamp(i + 1));
                        break;
                    default:
                        dr.value(i).set(rs.getObject(i + 1));
                    	break;
                    }
                    // wasNull must follow the getter directly. Primitive getters return 0 or false
                    // for SQL NULL, so the value is replaced with null here.
                    if (rs.wasNull())
                        dr.value(i).set(null);
                }
                // The check runs after a row is added, so with rowCount 2 the loop stops once two
                // rows exist, without reading further.
                if (rowCount > 0 && getRowCount() >= rowCount)
                	break;
            } while (rs.next());
        }
    } 
}
