package cat.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Interface of database connection.
 */
public interface DBConnection extends DB {
    /**
     * Check whether this connection is active, using the active check SQL.
     *         
     * @exception SQLException SQLException
     */
    public void activeCheck() throws SQLException;
    
    /**
     * Begin a transaction.
     * @exception SQLException SQLException
     */
    public void beginTransaction() throws SQLException; 
    
    /**
     * Closes this connection.
     * @exception SQLException SQLException
     */
    public void close() throws SQLException;   
    
    /**
     * Make all changes made since the previous commit/rollback permanent and releases any database locks 
     * currently held by this Connection object.<br> 
     * This method should be used only when auto-commit mode has been disabled.
     * @exception SQLException SQLException
     */
    public void commit() throws SQLException;
    
    /**
     * Get current catalog of database.
     * @return current catalog
     * @throws SQLException SQLException
     */
    public String getCatalog() throws SQLException;
    
    /**
     * Returns the original java.sql.Connection object.
     * @return the original connection object
     * @throws SQLException SQLException
     */
    public Connection getJDBCConnection() throws SQLException;
    
    /**
     * Gets the time of the connection when it was lastly used.
     * @return 1970-01-01 00:00 number of milliseconds when the connection was lastly used
     * @throws SQLException SQLException
     */
    public long getLastUseTime() throws SQLException;
    
    /**
     * Retrieves a DatabaseMetaData object that contains metadata about the database to which this 
     * Connection object represents a connection. The metadata includes information about the database's tables, 
     * its supported SQL grammar, its stored procedures, the capabilities of this connection, and so on. 
     * @return  a DatabaseMetaData object for this Connection object
     */
    public DatabaseMetaData getMetaData() throws SQLException;
    
    /**
     * Get the state of this connection.
     * @return true - closed
     * @exception SQLException SQLException
     */
    public boolean isClosed() throws SQLException;
    
    /**
     * Converts the given SQL statement into the system's native SQL grammar. 
     * A driver may convert the JDBC sql grammar into its system's native SQL grammar prior to sending it; 
     * this method returns the native form of the statement that the driver would have sent. 
     * @param sql a SQL statement that may contain one or more '?' parameter placeholders
     * @return the native form of this statement
     * @throws SQLException SQLException
     */
    String nativeSQL(String sql) throws SQLException;
    
    /**
     * Rollback and cancel the transaction.
     * @exception SQLException SQLException
     */
    public void rollback() throws SQLException;  
    
    /**
     * Undoes all changes made after the given Savepoint object was set.
     * @param savepoint the Savepoint object marked the transaction 
     * @throws SQLException SQLException
     */
    public void rollback(Savepoint savepoint) throws SQLException;
    
    /**
     * Release a transaction.
     * @param savepoint - the transaction to be released
     * @throws SQLException SQLException
     */
    public void releaseSavepoint(Savepoint savepoint) throws SQLException;
    
    /**
     * Sets the catalog in this Connection to the given catalog name.<br> 
     * If the driver does not support catalog, it will silently ignore this request.
     * @param catalog the current catalog name
     */
    public void setCatalog(String catalog) throws SQLException;    
    
    /**
     * Creates a Savepoint object for the current transaction and return a Savepoint object that is 
     * associated with it.
     * @return the new Savepoint object
     * @throws SQLException SQLException
     */
    public Savepoint setSavepoint() throws SQLException;
    
    /**
     * Creates a Savepoint object with the given name for the current transaction and return 
     * a Savepoint object that is associated with it.
     * @param name the savepoint name
     * @throws SQLException SQLException
     */
    public Savepoint setSavepoint(String name) throws SQLException;
    
}
