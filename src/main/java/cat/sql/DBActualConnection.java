/*
 * Wraps one JDBC connection opened through DriverManager and offers helpers that run plain or
 * parameterised SQL, return generated keys, call stored procedures with out-parameters, load paged
 * query results and metadata into DataSet objects, and drive transactions. The statement helpers
 * check that the connection is open, create a statement, apply the per-call timeout or the
 * configured default, execute, close the statement in a finally block, and then stamp the last-use
 * time. An optional Timer runs a keep-alive probe every activeInterval minutes and reconnects when
 * the probe throws. A transaction starts when autocommit is switched off, and commit or rollback
 * switch it back on.
 */
package cat.sql;

import cat.io.Logger;
import cat.types.Type;
import cat.util.DataRow;
import cat.util.DataSet;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;

/// 物理的数据库连接类。实现了DBConnection接口。<br/>
/// 该类提供了对JDBC进行简便操作的功能。<br/>
///
public class DBActualConnection implements DBConnection
{
	/**
	 * Maps a Java class to a java.sql.Types code, used to register out-parameters and to bind
	 * typed nulls. Short, Byte and Boolean all map to INTEGER, Float maps to DOUBLE, and
	 * java.util.Date maps to TIMESTAMP. Matching uses equals, so a class not listed exactly, such
	 * as a subclass, yields OTHER. type must not be null.
	 */
	static int javaTypeToSQLType(Class type)
	{
		if (type.equals(java.lang.Integer.class)) return Types.INTEGER;
		else if (type.equals(java.lang.Short.class)) return Types.INTEGER;
		else if (type.equals(java.lang.Byte.class)) return Types.INTEGER;
		else if (type.equals(java.lang.Boolean.class)) return Types.INTEGER;
		else if (type.equals(java.lang.Long.class)) return Types.BIGINT;
		else if (type.equals(java.lang.Float.class)) return Types.DOUBLE;
		else if (type.equals(java.lang.Double.class)) return Types.DOUBLE;
		else if (type.equals(java.lang.String.class)) return Types.VARCHAR;
		else if (type.equals(char[].class)) return Types.VARCHAR;
		else if (type.equals(byte[].class)) return Types.BINARY;
		else if (type.equals(java.sql.Date.class)) return Types.DATE;
		else if (type.equals(java.sql.Time.class)) return Types.TIME;
		else if (type.equals(java.util.Date.class)) return Types.TIMESTAMP;
		else if (type.equals(java.sql.Timestamp.class)) return Types.TIMESTAMP;
		else return Types.OTHER;
	}
	/**
	 * Copies the driver's value at the 1-based index back into a DBCallableOutParameter after
	 * execution. Any other kind of argument is left untouched.
	 */
	static void getParameter(CallableStatement csta,int index,Object arg) throws SQLException
	{
		if (arg instanceof DBCallableOutParameter)
			((DBCallableOutParameter)arg).setValue(csta.getObject(index));
	}
	/**
	 * Array position i is read from parameter i + 1. A null array reads nothing.
	 */
	static void getParameters(CallableStatement csta,Object[] args) throws SQLException
	{
		if (args != null)
		for (int i = 0; i < args.length; i++)
			getParameter(csta,i + 1,args[i]);
	}
	/**
	 * Binds one value by testing the Type predicates in a fixed order, and the first true one
	 * picks the setter, so reordering the tests can change how a value is sent. A char[] is
	 * streamed as a character stream of its full length. Any other non-null object is sent as its
	 * toString() text, and null is bound as a VARCHAR null.
	 */
	static void setParameter(PreparedStatement sta,int index,Object arg) throws SQLException
	{
		if (Type.isInt(arg))
			sta.setInt(index,Type.getInt(arg,0));
		else if (Type.isString(arg)) 
			sta.setString(index,(String)arg);
		else if (Type.isLong(arg)) 
			sta.setLong(index,Type.getLong(arg,0));
		else if (Type.isShort(arg)) 
			sta.setShort(index,Type.getShort(arg,(short)0));
		else if (Type.isByte(arg)) 
			sta.setByte(index,Type.getByte(arg,(byte)0));
		else if (Type.isBoolean(arg)) 
			sta.setBoolean(index,Type.getBoolean(arg,false));
		else if (Type.isDouble(arg)) 
			sta.setDouble(index,Type.getDouble(arg,0));
		else if (Type.isFloat(arg)) 
			sta.setFloat(index,Type.getFloat(arg,0));
		else if (Type.isSQLDate(arg)) 
			sta.setDate(index,new java.sql.Date(((java.util.Date)arg).getTime()));
		else if (Type.isSQLTime(arg)) 
			sta.setTime(index,new java.sql.Time(((java.util.Date)arg).getTime()));
		else if (Type.isDate(arg)) 
			sta.setTimestamp(index,new java.sql.Timestamp(((java.util.Date)arg).getTime()));		
		else if (arg instanceof byte[])
			sta.setBytes(index,(byte[])arg);
		else if (arg instanceof char[]) 
			sta.setCharacterStream(index,new java.io.CharArrayReader((char[])arg),((char[])arg).length);
		else if (arg instanceof java.sql.SQLData)
			sta.setObject(index,arg);
		else if (arg instanceof DBCallableOutParameter && sta instanceof CallableStatement)
		{
			// This branch is taken only for a CallableStatement. On a plain PreparedStatement an
			// out-parameter object falls through to the toString() branch.
			CallableStatement csta = (CallableStatement)sta;
			Class outClass = ((DBCallableOutParameter)arg).getType();
			Object value = ((DBCallableOutParameter)arg).getValue();
			// The parameter is treated as in/out. A null current value is sent as a typed null of
			// the declared class, and any other value goes back through this same dispatch.
			if (value == null)
				csta.setNull(index,javaTypeToSQLType(outClass));
			else
				setParameter(csta,index,value);
			// Registration comes after the input is bound and uses the same SQL type that was
			// derived for a null input.
			csta.registerOutParameter(index,javaTypeToSQLType(outClass));
		}
		else if (arg != null) 
			sta.setString(index,arg.toString());
		else
			sta.setNull(index,java.sql.Types.VARCHAR);
	}
	/**
	 * Array position i binds parameter i + 1, so args[0] becomes parameter 1. A null array binds
	 * nothing.
	 */
	static void setParameters(PreparedStatement sta,Object[] args) throws SQLException
	{
		if (args != null)
		for (int i = 0; i < args.length; i++)
			setParameter(sta,i + 1,args[i]);
	}
	
	/**
	 * Default timeout in seconds, used when a call passes no positive timeout. 0 leaves the
	 * driver's timeout unset.
	 */
	private int queryTimeout = 0;
	private String driverClass;
	private String url;
	private String user;
	private String password;
	/**
	 * Minutes between keep-alive probes. 0 prevents setAutoActiveCheck from starting the timer.
	 */
	private int activeInterval = 0;
	/**
	 * Query run by the keep-alive probe. When it is empty, the probe reads the catalog list
	 * instead.
	 */
	private String activeSQL = "";
	/**
	 * Milliseconds of the last successful helper call or reconnect. activeCheck skips the probe
	 * when this is within ten seconds.
	 */
	private long lastUseTime = System.currentTimeMillis();
	/**
	 * Becomes null after close(), which is what isClosed() tests first.
	 */
	private java.sql.Connection conn = null;
	/**
	 * Non-null exactly while automatic keep-alive checking is on, which getAutoActiveCheck
	 * reports.
	 */
	private java.util.Timer timer = null;
	private Logger logger = null;
	
	/**
	 * Runs on the timer thread. A failed probe triggers a reconnect, and a failed reconnect is
	 * only logged. Catching everything matters because an exception thrown out of a TimerTask
	 * would end the Timer's thread and stop all later checks.
	 */
	private class CheckConnectionTask extends java.util.TimerTask
	{
		public void run()
		{
			try
			{
				activeCheck();
			}
			catch (Exception e1)
			{
				log("test connection error!",e1);
				try
				{
					reconnect();
				}
				catch (Exception e2)
				{
					// The password is masked in the message.
					log("reconnect connection error!(" + url + ", " + user + ", ***).",e2);
				}
			}
		}
	}
	/**
	 * Nulls and negative numbers are normalised before the driver class and url are checked. The
	 * driver class is then loaded and the connection opened, so a constructed object is always
	 * connected. The keep-alive timer is not started here; setAutoActiveCheck(true) must be called
	 * for that.
	 */
	public DBActualConnection(String driverClass,String url,String user,String password,
			int queryTimeout,int activeInterval,String activeSQL) throws SQLException
	{
		this.driverClass = driverClass;
		this.url = url;
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
		this.queryTimeout = queryTimeout <= 0 ? 0 : queryTimeout;
		this.activeInterval = activeInterval >= 0 ? activeInterval : 0;
		this.activeSQL = activeSQL == null ? "" : activeSQL;
		if (driverClass == null || url == null) throw new NullPointerException();
		try
		{
			// Loading the class runs the driver's static initialiser, which lets drivers that
			// register themselves with DriverManager do so before the connection is opened.
			Class.forName(driverClass);
		}
		catch (Exception e)
		{
			// Any loading failure is rethrown as an SQLException that carries the original message
			// and stack trace.
			SQLException se = new SQLException("can't find database driver class! (" + e.getMessage() + ")");
			se.setStackTrace(e.getStackTrace());
			throw se;
		}
		reconnect();
	}
	/**
	 * Reads the same keys that getConnectionInfo writes, so that method's output can rebuild an
	 * equivalent connection. A missing driver-class or connect-url ends in the
	 * NullPointerException thrown by the main constructor.
	 */
	public DBActualConnection(Properties prop) throws SQLException
	{
		this(prop.getProperty("driver-class",null),
				prop.getProperty("connect-url",null),
				prop.getProperty("connect-user",""),
				prop.getProperty("connect-password",""),
				Type.getInt(prop.getProperty("query-timeout"),0),
				Type.getInt(prop.getProperty("active-interval"),0),
				prop.getProperty("active-sql",""));
	}
	/**
	 * No default timeout and no keep-alive.
	 */
	public DBActualConnection(String driverClass,String url,String user,String password) throws SQLException
	{
		this(driverClass,url,user,password,0,0,"");
	}
	public Logger getLogger()
	{
		return logger;
	}
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
	/**
	 * Falls back to standard error when no logger is set. An empty event prints only the stack
	 * trace.
	 */
	private void log(String event,Throwable t)
	{
		if (logger != null)
			logger.error(event,t);
		else
		{
			if (event != null && event.length() > 0)
				System.err.println(event);
			if (t != null)
				t.printStackTrace();
		}
	}
	/**
	 * Closes an open connection first, so any uncommitted work on it is discarded. The new JDBC
	 * connection starts in autocommit mode, and a running timer keeps running.
	 */
	public void reconnect() throws SQLException
	{
		if (!isClosed()) conn.close();
		conn = java.sql.DriverManager.getConnection(url,user,password);
		updateLastUseTime();
	}
	/**
	 * Includes the stored password as plain text. The numeric settings are written as decimal
	 * strings.
	 */
	public Properties getConnectionInfo()
	{
		Properties prop = new Properties();
		prop.setProperty("driver-class",driverClass);
		prop.setProperty("connect-url",url);
		prop.setProperty("connect-user",user);
		prop.setProperty("connect-password",password);
		prop.setProperty("query-timeout",queryTimeout + "");
		prop.setProperty("active-interval",activeInterval + "");
		prop.setProperty("active-sql",activeSQL);
		return prop;
	}
	public java.sql.Connection getConnection()
	{
		return conn;
	}
	public long getLastUseTime()
	{
		return lastUseTime;
	}
	protected void updateLastUseTime()
	{
		lastUseTime = System.currentTimeMillis();
	}
	/**
	 * Converts minutes to milliseconds with long arithmetic, so 5 becomes 300000 and the first
	 * probe runs one interval after the start. Enabling twice keeps the existing timer. Disabling,
	 * or enabling with an interval of 0, cancels and drops the timer.
	 */
	public void setAutoActiveCheck(boolean autoActive)
	{
		if (autoActive && activeInterval > 0)
		{
			if (timer == null)
			{
				timer = new java.util.Timer();
				timer.schedule(new CheckConnectionTask(),activeInterval * 1000L * 60L,activeInterval * 1000L * 60L);
			}
		}
		else
		{
			if (timer != null)
				timer.cancel();
			timer = null;
		}
	}
	public boolean getAutoActiveCheck()
	{
		return timer != null;
	}
	/**
	 * Throws when the connection is closed so that the timer task reconnects. The probe runs only
	 * when the connection has been idle for more than ten seconds and is in autocommit mode, so it
	 * never runs inside a caller's transaction. The probe does not update the last-use time.
	 */
	public void activeCheck() throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed!");
		if (System.currentTimeMillis() - getLastUseTime() > 10000 && conn.getAutoCommit()) // 十秒钟不执行任何语句，启用自动提交连接时，执行测试语句。
		{
			if (activeSQL.length() > 0)
			{
				Statement sta = conn.createStatement();
				if (queryTimeout > 0) sta.setQueryTimeout(queryTimeout);
				if (sta != null)
				{
					ResultSet rs = sta.executeQuery(conn.nativeSQL(activeSQL));
					if (rs != null) rs.close();
					sta.close();
				}
			}
			else
				getCatalogs();
		}
	}
	public boolean isClosed() throws SQLException
	{
		return conn == null || conn.isClosed();
	}
	/**
	 * Stops the timer, commits rather than rolls back any open transaction, then closes the
	 * connection. Nulling conn makes every later helper throw "connection closed".
	 */
	public void close() throws SQLException
	{
		setAutoActiveCheck(false);
		if (!isClosed() && !conn.getAutoCommit()) commit();
		if (!isClosed()) conn.close();
		conn = null;
	}
	public int sqlExecute(String sql) throws SQLException
	{
		return sqlExecute(sql,0);
	}
	/**
	 * A positive timeout overrides the default. For example, timeout 0 with queryTimeout 30 uses
	 * 30, and timeout 5 uses 5. The SQL passes through nativeSQL, the statement is closed even on
	 * failure, and the last-use time changes only on success.
	 */
	public int sqlExecute(String sql,int timeout) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		Statement sta = conn.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_UPDATABLE);
		int count;
		try
		{
			if (timeout > 0)
				sta.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				sta.setQueryTimeout(queryTimeout);
			count = sta.executeUpdate(conn.nativeSQL(sql));
		}
		finally
		{
			sta.close();
		}
		updateLastUseTime();
		return count;
	}
	public int sqlExecute(String sql,Object arg) throws SQLException
	{
		return sqlExecute(sql,arg,0);
	}
	/**
	 * An Object[] binds positionally, and a List is bound through toArray(). Any other value,
	 * including null, becomes parameter 1, and a null binds a VARCHAR null.
	 */
	public int sqlExecute(String sql,Object arg,int timeout) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		PreparedStatement sta = conn.prepareStatement(conn.nativeSQL(sql),java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_UPDATABLE);		
		int count;
		try
		{
			if (timeout > 0)
				sta.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				sta.setQueryTimeout(queryTimeout);
			if (arg instanceof Object[])
				setParameters(sta,(Object[])arg);
			else if (arg instanceof List)
				setParameters(sta,((List)arg).toArray());
			else
				setParameter(sta,1,arg);
			count = sta.executeUpdate();
		}
		finally
		{
			sta.close();
		}
		updateLastUseTime();
		return count;
	}
	public long sqlExecuteId(String sql) throws SQLException
	{
		return sqlExecuteId(sql,0);
	}
	/**
	 * Returns column 1 of the last generated-key row, because the loop overwrites n for each row.
	 * For example, keys 7, 8 and 9 return 9. No key rows, or no key result set, gives 0 rather
	 * than the update count.
	 */
	public long sqlExecuteId(String sql,int timeout) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		Statement sta = conn.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_UPDATABLE);
		long n;
		try
		{
			if (timeout > 0)
				sta.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				sta.setQueryTimeout(queryTimeout);
			n = sta.executeUpdate(conn.nativeSQL(sql),Statement.RETURN_GENERATED_KEYS);
			ResultSet rs = sta.getGeneratedKeys();
			if (rs == null)
				n = 0;
			else
			{			
				for (n = 0;rs.next();n = rs.getLong(1));
				rs.close();
			}
		}
		finally
		{
			sta.close();
		}
		updateLastUseTime();
		return n;
	}
	public long sqlExecuteId(String sql,Object arg) throws SQLException
	{
		return sqlExecuteId(sql,arg,0);
	}
	/**
	 * Uses the same argument dispatch and key reading as the other forms, on a prepared statement
	 * created with the driver's default result-set type.
	 */
	public long sqlExecuteId(String sql,Object arg,int timeout) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		PreparedStatement sta = conn.prepareStatement(conn.nativeSQL(sql),Statement.RETURN_GENERATED_KEYS);
		long n;
		try
		{
			if (timeout > 0)
				sta.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				sta.setQueryTimeout(queryTimeout);
			if (arg instanceof Object[])
				setParameters(sta,(Object[])arg);
			else if (arg instanceof List)
				setParameters(sta,((List)arg).toArray());
			else
				setParameter(sta,1,arg);
			n = sta.executeUpdate();
			ResultSet rs = sta.getGeneratedKeys();
			if (rs == null)
				n = 0;
			else
			{			
				for (n = 0;rs.next();n = rs.getLong(1));
				rs.close();
			}
		}
		finally
		{
			sta.close();
		}
		updateLastUseTime();
		return n;
	}
	public DataSet sqlQuery(String sql) throws SQLException
	{
		return sqlQuery(sql,0,0,0);
	}
	public DataSet sqlQuery(String sql,int timeout) throws SQLException
	{
		return sqlQuery(sql,0,0,timeout);
	}
	public DataSet sqlQuery(String sql,int fromRow,int rowCount) throws SQLException
	{
		return sqlQuery(sql,fromRow,rowCount,0);
	}
	/**
	 * fromRow is 1-based and rowCount 0 means no limit. For example, fromRow 11 with rowCount 10
	 * caps the driver at 20 rows, and DBDataSet receives 11 and 10 to pick the window. The
	 * returned DataSet is used after its result set and statement are closed.
	 */
	public DataSet sqlQuery(String sql,int fromRow,int rowCount,int timeout) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		Statement sta = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
		DataSet ds;
		try
		{
			if (timeout > 0)
				sta.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				sta.setQueryTimeout(queryTimeout);
			if (rowCount > 0)
				sta.setMaxRows((fromRow > 0 ? fromRow - 1 : 0) + rowCount);
			ResultSet rs = sta.executeQuery(conn.nativeSQL(sql));		
			ds = new DBDataSet(rs,fromRow,rowCount);
			rs.close();
		}
		finally
		{			
			sta.close();
		}
		updateLastUseTime();
		return ds;
	}
	public DataSet sqlQuery(String sql,Object arg) throws SQLException
	{
		return sqlQuery(sql,arg,0,0,0);
	}
	public DataSet sqlQuery(String sql,Object arg,int timeout) throws SQLException
	{
		return sqlQuery(sql,arg,0,0,timeout);
	}
	public DataSet sqlQuery(String sql,Object arg,int fromRow,int rowCount) throws SQLException
	{
		return sqlQuery(sql,arg,fromRow,rowCount,0);
	}
	/**
	 * Same paging and timeout rules as the plain form, with arguments bound before execution by
	 * the usual Object[]/List/single dispatch.
	 */
	public DataSet sqlQuery(String sql,Object arg,int fromRow,int rowCount,int timeout) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		PreparedStatement sta = conn.prepareStatement(conn.nativeSQL(sql),java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
		DataSet ds;
		try
		{
			if (timeout > 0)
				sta.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				sta.setQueryTimeout(queryTimeout);
			if (rowCount > 0)
				sta.setMaxRows((fromRow > 0 ? fromRow - 1 : 0) + rowCount);
			if (arg instanceof Object[])
				setParameters(sta,(Object[])arg);
			else if (arg instanceof List)
				setParameters(sta,((List)arg).toArray());
			else
				setParameter(sta,1,arg);
			ResultSet rs = sta.executeQuery();
			ds = new DBDataSet(rs,fromRow,rowCount);
			rs.close();
		}
		finally
		{
			sta.close();
		}
		updateLastUseTime();
		return ds;
	}
	/**
	 * Returns the first cell of the first row as a long, passing dv to Type.getLong as the
	 * fallback. An empty result, with no rows or no columns, returns dv.
	 */
	public long sqlQueryInt(String sql,long dv) throws SQLException
	{
		DataSet ds = sqlQuery(sql);
		return (ds.getRowCount() > 0 && ds.getColumnCount() > 0) ? Type.getLong(ds.cell(0,0).get(),dv) : dv;
	}
	public long sqlQueryInt(String sql,Object arg,long dv) throws SQLException
	{
		DataSet ds = sqlQuery(sql,arg);
		return (ds.getRowCount() > 0 && ds.getColumnCount() > 0) ? Type.getLong(ds.cell(0,0).get(),dv) : dv;
	}
	public void sqlCall(String sql) throws SQLException
	{
		sqlCall(sql,0);
	}
	/**
	 * Executes through a CallableStatement and discards any results.
	 */
	public void sqlCall(String sql,int timeout) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		CallableStatement csta = conn.prepareCall(conn.nativeSQL(sql));
		try
		{
			if (timeout > 0)
				csta.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				csta.setQueryTimeout(queryTimeout);
			csta.execute();
		}
		finally
		{
			csta.close();
		}
		updateLastUseTime();
	}
	public void sqlCall(String sql,Object arg) throws SQLException
	{
		sqlCall(sql,arg,0);
	}
	/**
	 * Binds the arguments, executes, then reads out-parameters back with the same index mapping.
	 * For a List, toArray() holds the same element references, so DBCallableOutParameter objects
	 * inside the list receive their values.
	 */
	public void sqlCall(String sql,Object arg,int timeout) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		CallableStatement csta = conn.prepareCall(conn.nativeSQL(sql));
		try
		{
			if (timeout > 0)
				csta.setQueryTimeout(timeout);
			else if (queryTimeout > 0)
				csta.setQueryTimeout(queryTimeout);
			if (arg instanceof Object[])
				setParameters(csta,(Object[])arg);
			else if (arg instanceof List)
				setParameters(csta,((List)arg).toArray());
			else
				setParameter(csta,1,arg);
			csta.execute();
			if (arg instanceof Object[])
				getParameters(csta,(Object[])arg);
			else if (arg instanceof List)
				getParameters(csta,((List)arg).toArray());
			else
				getParameter(csta,1,arg);
		}
		finally
		{
			csta.close();
		}
		updateLastUseTime();
	}

	/**
	 * Same object as getConnection(), and null after close().
	 */
	public java.sql.Connection getJDBCConnection()
	{
		return conn;
	}
	/**
	 * Passes straight to JDBC with no closed check, no timeout, no nativeSQL and no last-use
	 * update.
	 */
	public Statement createStatement(int resultSetType,int resultSetConcurrency,int resultSetHoldability) throws SQLException
	{
		return conn.createStatement(resultSetType,resultSetConcurrency,resultSetHoldability);
	}
	/**
	 * Applies nativeSQL, but like the other pass-throughs sets no timeout and leaves the last-use
	 * time unchanged.
	 */
	public java.sql.CallableStatement prepareCall(String sql,int resultSetType,int resultSetConcurrency,int resultSetHoldability) throws SQLException
	{
		return conn.prepareCall(nativeSQL(sql), resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType,int resultSetConcurrency,int resultSetHoldability) throws SQLException
	{
		return conn.prepareStatement(nativeSQL(sql), resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	public java.sql.PreparedStatement prepareStatement(String sql,int autoGeneratedKeys) throws SQLException
	{
		return conn.prepareStatement(nativeSQL(sql), autoGeneratedKeys);
	}
	/**
	 * Also serves as the keep-alive probe when activeSQL is empty. It has no closed check and does
	 * not update the last-use time.
	 */
	public DataSet getCatalogs() throws SQLException
	{
		ResultSet rs = conn.getMetaData().getCatalogs();
		DataSet ds = new DBDataSet(rs);
		rs.close();
		return ds;		
	}
	public DataSet getSchemas() throws SQLException
	{
		ResultSet rs = conn.getMetaData().getSchemas();
		DataSet ds = new DBDataSet(rs);
		rs.close();
		return ds;		
	}
	public DataSet getTables(String catalog, String schema, String tableNamePattern, String[] types) throws SQLException
	{
		ResultSet rs = conn.getMetaData().getTables(catalog, schema, tableNamePattern, types);
		DataSet ds = new DBDataSet(rs);
		rs.close();
		return ds;		
	}
	/**
	 * Returns one row per column of table. The column list comes from a query whose where 1=0
	 * clause returns no rows but still carries result-set metadata. The table text is inserted
	 * into the SQL as given, without quoting.
	 */
	public DataSet getTableMetaData(String table) throws SQLException
	{
		if (isClosed()) throw new SQLException("connection closed or not yet connected!");
		Statement sta = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
		DataSet ds = DataSet.wrap();
		ds.addColumn("Name");	// ResultSetMetaData.getColumnName
		ds.addColumn("Label");	// ResultSetMetaData.getColumnLabel
		ds.addColumn("Type"); // ResultSetMetaData.getColumnType
		ds.addColumn("TypeName"); // ResultSetMetaData.getColumnTypeName
		ds.addColumn("Size"); // ResultSetMetaData.getColumnDisplaySize
		ds.addColumn("ClassName"); // ResultSetMetaData.getColumnClassName
		ds.addColumn("Precision"); // ResultSetMetaData.getPrecision(column)
		ds.addColumn("Scale"); // ResultSetMetaData.getScale(column)
		ds.addColumn("IsAutoIncrement"); // ResultSetMetaData.isAutoIncrement(column)
		ds.addColumn("IsNullable"); // ResultSetMetaData.isNullable(column)==columnNullable
		ds.addColumn("IsSearchable"); // ResultSetMetaData.isSearchable(column)
		ds.addColumn("IsSigned"); // ResultSetMetaData.isSigned(column)
		ds.addColumn("TableName"); // ResultSetMetaData.getTableName(column)
		ds.addColumn("SchemaName"); // ResultSetMetaData.getSchemaName(column)
		ds.addColumn("CatalogName"); // ResultSetMetaData.getCatalogName(column)
		try
		{
			ResultSet rs = sta.executeQuery(conn.nativeSQL("select * from " + table + " where 1=0"));		
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 0; i < rsmd.getColumnCount(); i++)
			{
				DataRow dr = ds.addRow();
				dr.value("Name").set(rsmd.getColumnName(i + 1)); // ResultSetMetaData.getColumnName
				dr.value("Label").set(rsmd.getColumnLabel(i + 1)); // ResultSetMetaData.getColumnLabel
				dr.value("Type").setInt(rsmd.getColumnType(i + 1)); // ResultSetMetaData.getColumnType
				dr.value("TypeName").set(rsmd.getColumnTypeName(i + 1)); // ResultSetMetaData.getColumnTypeName
				dr.value("Size").setInt(rsmd.getColumnDisplaySize(i + 1)); // ResultSetMetaData.getColumnDisplaySize
				dr.value("ClassName").set(rsmd.getColumnClassName(i + 1)); // ResultSetMetaData.getColumnClassName
				dr.value("Precision").setInt(rsmd.getPrecision(i + 1)); // ResultSetMetaData.getPrecision(column)
				dr.value("Scale").setInt(rsmd.getScale(i + 1)); // ResultSetMetaData.getScale(column)
				dr.value("IsAutoIncrement").setBoolean(rsmd.isAutoIncrement(i + 1)); // ResultSetMetaData.isAutoIncrement(column)
				// Only columnNullable counts as true, so columnNullableUnknown is reported as
				// false.
				dr.value("IsNullable").setBoolean(rsmd.isNullable(i + 1) == ResultSetMetaData.columnNullable); // ResultSetMetaData.isNullable(column)==columnNullable
				dr.value("IsSearchable").setBoolean(rsmd.isSearchable(i + 1)); // ResultSetMetaData.isSearchable(column)
				dr.value("IsSigned").setBoolean(rsmd.isSigned(i + 1)); // ResultSetMetaData.isSigned(column)
				dr.value("TableName").set(rsmd.getTableName(i + 1)); // ResultSetMetaData.getTableName(column)
				dr.value("SchemaName").set(rsmd.getSchemaName(i + 1)); // ResultSetMetaData.getSchemaName(column)
				dr.value("CatalogName").set(rsmd.getCatalogName(i + 1)); // ResultSetMetaData.getCatalogName(column)
			}
			rs.close();
		}
		finally
		{			
			sta.close();
		}
		updateLastUseTime();
		return ds;		
	}
	/**
	 * Metadata pass-through. The null-or-pattern meaning of the catalog and schema arguments
	 * follows DatabaseMetaData.
	 */
	public DataSet getTablePrimaryKeys(String catalog, String schema, String table) throws SQLException
	{
		ResultSet rs = conn.getMetaData().getPrimaryKeys(catalog,schema,table);
		DataSet ds = new DBDataSet(rs);
		rs.close();
		return ds;		
	}
	public DataSet getTableIndexInfo(String catalog, String schema, String table,
			boolean unique, boolean approximate)throws SQLException
	{
		ResultSet rs = conn.getMetaData().getIndexInfo(catalog,schema,table,unique,approximate);
		DataSet ds = new DBDataSet(rs);
		rs.close();
		return ds;		
	}
	public String getCatalog() throws SQLException
	{
		return conn.getCatalog();
	}
	public void setCatalog(String catalog) throws SQLException
	{
		conn.setCatalog(catalog);
	}
	public DatabaseMetaData getMetaData() throws SQLException
	{
		return conn.getMetaData();
	}
	public String nativeSQL(String sql) throws SQLException
	{
		return conn.nativeSQL(sql);
	}
	/**
	 * Only switches autocommit off. commit and rollback switch it back on, so each transaction
	 * needs its own begin.
	 */
	public void beginTransaction() throws SQLException
	{
		conn.setAutoCommit(false);
	}
	/**
	 * Does nothing in autocommit mode, where no transaction is open.
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		if (!conn.getAutoCommit()) conn.releaseSavepoint(savepoint);
	}
	public void rollback(Savepoint savepoint) throws SQLException
	{
		if (!conn.getAutoCommit()) conn.rollback(savepoint);
	}
	/**
	 * Starts a transaction implicitly when none is open, so a later commit or rollback ends it.
	 */
	public Savepoint setSavepoint() throws SQLException
	{
		if (conn.getAutoCommit()) conn.setAutoCommit(false);
		return conn.setSavepoint();
	}
	public Savepoint setSavepoint(String name) throws SQLException
	{
		if (conn.getAutoCommit()) conn.setAutoCommit(false);
		return conn.setSavepoint(name);
	}
	/**
	 * Does nothing in autocommit mode. Otherwise it commits and returns to autocommit, which ends
	 * the transaction begun by beginTransaction or setSavepoint.
	 */
	public void commit() throws SQLException
	{
		if (!conn.getAutoCommit())
		{
			conn.commit();
			conn.setAutoCommit(true);
		}
	}
	/**
	 * Does nothing in autocommit mode. Otherwise it discards all work since the transaction began
	 * and returns to autocommit.
	 */
	public void rollback() throws SQLException
	{
		if (!conn.getAutoCommit())
		{
			conn.rollback();
			conn.setAutoCommit(true);
		}
	}
}
