package cat.sql;

import cat.util.DataSet;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * DBPooledConnection是从连接池获取的DBConnection对象的包装类
 */
public class DBPooledConnection implements DBConnection {
	
	/**
	 * The pool this wrapper goes back to on close.
	 */
	final DBConnectionPool pool;
	/**
	 * The wrapped connection. Every operation after close is blocked before it reaches this.
	 */
	final DBConnection dbConn;
	/**
	 * True from construction until the first close, and never set back to true.
	 */
	boolean canUse;

	/**
	 * 从指定的连接池中获取DBConnection对象的包装类
	 * @param id 连接池Id
	 * @return DBPooledConnection对象
	 * @throws SQLException
	 */
	public static DBPooledConnection getInstance(String id) throws SQLException{
		return DBConnectionPoolManager.getInstance().getConnection(id);
	}

	/**
	 * 从默认的连接池中获取DBConnection对象的包装类
	 * @return DBPooledConnection对象
	 * @throws SQLException
	 */
	public static DBPooledConnection getInstance() throws SQLException{
		return DBConnectionPoolManager.getInstance().getConnection();
	}
	
	
	/**
	 * Instances come from the pool side, through DBConnectionPoolManager. The fields are assigned
	 * before the null check, but a throw means no instance escapes.
	 */
	protected DBPooledConnection(DBConnectionPool pool,DBConnection dbConn) throws SQLException{
		this.pool=pool;
		this.dbConn=dbConn;
		if(pool==null||dbConn==null){
			throw new NullPointerException();
		}
		this.canUse=true;
	}
	
	/**
	 * Guards every delegating method. After close, dbConn has gone back to the pool, so calls fail
	 * here instead of running on it.
	 */
	private void checkState() throws SQLException{
		if(!canUse){
			throw new SQLException("connection released!");
		}
	}
	
	/**
	 * 执行SQL语句,如：INSERT、DELETE、UPDATE
	 * @param sql 准备执行的SQL语句
	 * @return 影响记录的行数
	 * @throws SQLException
	 */
	@Override
	public int sqlExecute(String sql) throws SQLException {
		// Passes a timeout of 0. The wrapped connection decides what that means.
		return sqlExecute(sql,0);
	}
	
	/**
	 * 执行SQL语句,如：INSERT、DELETE、UPDATE
	 * @param sql 准备执行的SQL语句
	 * @param timeout 超时时长
	 * @return 影响记录的行数
	 * @throws SQLException
	 */
	@Override
	public int sqlExecute(String sql,int timeout) throws SQLException {
		checkState();
		return dbConn.sqlExecute(sql, timeout);
	}

	/**
	 * 执行SQL语句,如：INSERT、DELETE、UPDATE
	 * @param sql 准备执行的带参数的SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @return 影响记录的行数
	 * @throws SQLException
	 */
	@Override
	public int sqlExecute(String sql, Object arg) throws SQLException {
		return sqlExecute(sql, arg,0);
	}
	
	/**
	 * 执行SQL语句,如：INSERT、DELETE、UPDATE
	 * @param sql 准备执行的带参数的SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param timeout 超时时长
	 * @return 影响记录的行数
	 * @throws SQLException
	 */
	@Override
	public int sqlExecute(String sql, Object arg,int timeout) throws SQLException {
		checkState();
		return dbConn.sqlExecute(sql, arg, timeout);
	}

	/**
	 * 执行INSERT语句,并返回自增列ID
	 * @param sql INSERT语句
	 * @return 新增行自增列ID
	 * @throws SQLException
	 */
	@Override
	public long sqlExecuteId(String sql) throws SQLException {
		return sqlExecuteId(sql,0);
	}
	
	/**
	 * 执行INSERT语句,并返回自增列ID
	 * @param sql INSERT语句
	 * @param timeout 超时时长
	 * @return 新增行自增列ID
	 * @throws SQLException
	 */
	@Override
	public long sqlExecuteId(String sql,int timeout) throws SQLException {
		checkState();
		return dbConn.sqlExecuteId(sql, timeout);
	}

	/**
	 * 执行INSERT语句,并返回自增列ID
	 * @param sql 准备执行的带参数的SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @return 新增行自增列ID
	 * @throws SQLException
	 */
	@Override
	public long sqlExecuteId(String sql, Object arg) throws SQLException {
		return sqlExecuteId(sql, arg,0);
	}

	/**
	 * 执行INSERT语句,并返回自增列ID
	 * @param sql 准备执行的带参数的SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param timeout 超时时长
	 * @return 新增行自增列ID
	 * @throws SQLException
	 */
	@Override
	public long sqlExecuteId(String sql, Object arg,int timeout) throws SQLException {
		checkState();
		return dbConn.sqlExecuteId(sql, arg, timeout);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 准备执行的SQL查询语句
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql) throws SQLException {
		return sqlQuery(sql,0,0,0);
	}
	
	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 准备执行的SQL查询语句
	 * @param timeout 超时时长
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql,int timeout) throws SQLException {
		return sqlQuery(sql,0,0,timeout);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 准备执行的SQL查询语句
	 * @param fromRow 数据的起始行
	 * @param rowCount 返回记录的行数
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql,int fromRow,int rowCount) throws SQLException {
		return sqlQuery(sql,fromRow,rowCount,0);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 准备执行的SQL查询语句
	 * @param fromRow 数据的起始行
	 * @param rowCount 返回记录的行数
	 * @param timeout 超时时长
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql,int fromRow,int rowCount,int timeout) throws SQLException {
		checkState();
		return dbConn.sqlQuery(sql, fromRow, rowCount, timeout);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 准备执行的带参数的SQL查询语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql, Object arg) throws SQLException {
		return sqlQuery(sql, arg,0,0,0);
	}
	
	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 准备执行的带参数的SQL查询语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param timeout 超时时长
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql, Object arg,int timeout) throws SQLException {
		return sqlQuery(sql, arg,0,0,timeout);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 准备执行的带参数的SQL查询语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param fromRow 数据的起始行
	 * @param rowCount 返回记录的行数
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql, Object arg,int fromRow, int rowCount) throws SQLException {
		return sqlQuery(sql, arg,fromRow,rowCount,0);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 准备执行的带参数的SQL查询语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param fromRow 数据的起始行
	 * @param rowCount 返回记录的行数
	 * @param timeout 超时时长
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql, Object arg,int fromRow, int rowCount,int timeout) throws SQLException {
		checkState();
		return dbConn.sqlQuery(sql, arg,fromRow,rowCount,timeout);
	}
	
	/**
	 * 查询指定的int8(long)值<br>
	 * @param sql SQL语句
	 * @param dv 默认值
	 * @return 数值
	 * @throws SQLException
	 */
	@Override
	public long sqlQueryInt(String sql,long dv) throws SQLException{
		checkState();
		return dbConn.sqlQueryInt(sql, dv);
	}
	
	/**
	 * 查询指定的int8(long)值<br>
	 * @param sql 带参数的SQL语句
	 * @param arg 对象参数
	 * @param dv 默认值
	 * @return 数值
	 * @throws SQLException
	 */
	@Override
	public long sqlQueryInt(String sql,Object arg,long dv) throws SQLException{
		checkState();
		return dbConn.sqlQueryInt(sql, arg,dv);
	}

	/**
	 * 执行存储过程
	 * @param sql 准备执行的SQL语句
	 * @param timeout 超时时长
	 * @throws SQLException
	 */
	@Override
	public void sqlCall(String sql,int timeout) throws SQLException {
		checkState();
		dbConn.sqlCall(sql,timeout);
	}
	
	
	/**
	 * 执行存储过程
	 * @param sql 准备执行的SQL语句
	 * @param arg 对象参数
	 * @param timeout 超时时长
	 * @throws SQLException
	 */
	@Override
	public void sqlCall(String sql, Object arg,int timeout) throws SQLException {
		checkState();
		dbConn.sqlCall(sql, arg,timeout);
	}

	/**
	 * 执行存储过程
	 * @param sql 准备执行的SQL语句
	 * @param arg 对象参数
	 * @throws SQLException
	 */
	@Override
	public void sqlCall(String sql, Object arg) throws SQLException {
		// Unlike the sqlExecute and sqlQuery overloads, this does not pass a 0 timeout. It calls
		// the two-argument form on dbConn, which picks its own default.
		checkState();
		dbConn.sqlCall(sql, arg);
	}

	/**
	 * 执行存储过程
	 * @param sql 准备执行的SQL语句
	 * @throws SQLException
	 */
	@Override
	public void sqlCall(String sql) throws SQLException {
		checkState();
		dbConn.sqlCall(sql);
	}

	/**
	 * 创建Statement
	 * @param resultSetType 结果集类型
	 * @param resultSetConcurrency 结果集并发类型
	 * @param resultSetHoldability 结果集保持类型
	 * @return Statement
	 * @throws SQLException
	 */
	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		// The statement comes straight from dbConn and is not tracked here. close below neither
		// closes it nor blocks it, so close it before closing this wrapper.
		checkState();
		return dbConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * 创建CallableStatement
	 * @param sql 准备执行的SQL语句
	 * @param resultSetType 结果集类型
	 * @param resultSetConcurrency 结果集并发类型
	 * @param resultSetHoldability 结果集保持类型
	 * @return CallableStatement
	 * @throws SQLException
	 */
	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkState();
		return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * 创建PreparedStatement
	 * @param sql 准备执行的SQL语句
	 * @param resultSetType 结果集类型
	 * @param resultSetConcurrency 结果集并发类型
	 * @param resultSetHoldability 结果集保持类型
	 * @return PreparedStatement
	 * @throws SQLException
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkState();
		return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	
	/**
	 * 创建PreparedStatement
	 * @param sql 准备执行的SQL语句
	 * @param autoGeneratedKeys autoGeneratedKeys - 一个标志，此标志指示是否应该自动生成自动更新键，它必须是Statement.RETURN_GENERATED_KEYS或Statement.NO_GENERATED_KEYS中的一个常数
	 * @return PreparedStatement
	 * @throws SQLException
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		checkState();
		return dbConn.prepareStatement(sql, autoGeneratedKeys);
	}
	
	/**
	 * 获取原生的数据库连接
	 * @return JDBC Connection
	 */
	@Override
	public Connection	getJDBCConnection() throws SQLException{
		checkState();
		// The raw connection is outside checkState. It stays usable after this wrapper is closed
		// and its connection has gone back to the pool.
		return dbConn.getJDBCConnection();
	}
	
	/**
	 * 获取当前数据库的编目列表
	 * @return	编目列表的DataSet
	 * @throws SQLException
	 */
	@Override
	public DataSet getCatalogs() throws SQLException{
		checkState();
		return dbConn.getCatalogs();
	}

	/**
	 * 获得当前数据库的 schema 名称
	 * @return	schema 名称的DataSet
	 * @throws SQLException
	 */
	@Override
	public DataSet	getSchemas() throws SQLException{
		checkState();
		return dbConn.getSchemas();
	}
	
	/**
	 * 获取可在给定类别中使用的表描述
	 * @param 	catalog	编目名称
	 * @param 	schemaPattern	schema 模式名称
	 * @param 	tableNamePattern	表名称模式
	 * @param 	types	要包括的表类型	{"TABLE", "VIEW"}
	 * @return	表描述的DataSet	
	 * @throws SQLException
	 */
	@Override
	public DataSet	getTables(String catalog, String schemaPattern, String tableNamePattern, String types[]) throws SQLException{
		checkState();
		return dbConn.getTables(catalog, schemaPattern, tableNamePattern, types);
	}


	/**
	 * 获取给定表的索引摘要和统计信息
	 * @param 	catalog	编目名称
	 * @param 	schema	schema 模式名称
	 * @param 	table	表名
	 * @param 	unique	是否仅返回唯一值的索引
	 * @param 	approximate	是否允许结果是接近的或者是近似的数据
	 * @return	索引列表的DataSet	
	 * @throws SQLException
	 */
	@Override
	public DataSet	getTableIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException{
		checkState();
		return dbConn.getTableIndexInfo(catalog, schema, table, unique, approximate);
	}

	/**
	 * 获取在指定表内的主键列的描述
	 * @param 	catalog	编目名称
	 * @param 	schema	schema 模式名称
	 * @param 	table	表名
	 * @return	主键列表的DataSet	
	 * @throws SQLException
	 */
	@Override
	public DataSet getTablePrimaryKeys(String catalog, String schema, String table) throws SQLException{
		checkState();
		return dbConn.getTablePrimaryKeys(catalog, schema, table);
	}

	/**
	 * 获取当前的catalog
	 * @throws SQLException
	 */
	@Override
	public String getCatalog() throws SQLException{
		checkState();
		return dbConn.getCatalog();
	}

	/**
	 * 设置catalog，不支持，总是抛出SQLException
	 * @throws SQLException
	 */
	@Override
	public void setCatalog(String catalog) throws SQLException	{
		// Fails in every state, even before checkState, so the catalog of a pooled connection
		// cannot be changed through this wrapper.
		throw new SQLException("unsupported operation!");
	}

	/**
	 * 获取metadata
	 * @throws SQLException
	 */
	@Override
	public DatabaseMetaData	getMetaData() throws SQLException{
		checkState();
		return dbConn.getMetaData();
	}
	
	/**
	 * 获取表的列信息
	 * @param 	table	表名
	 * @return	列信息的DataSet	
	 * @throws SQLException
	 */
	@Override
	public DataSet getTableMetaData(String table) throws SQLException {
		checkState();
		return dbConn.getTableMetaData(table);
	}

	/**
	 * 获取本地化的sql语句
	 * @throws SQLException
	 */
	@Override
	public String	nativeSQL(String sql) throws SQLException{
		checkState();
		return dbConn.nativeSQL(sql);
	}
	
	/**
	 * 请求对事务管理进行设置
	 * @throws SQLException
	 */
	@Override
	public void	beginTransaction() throws SQLException{
		checkState();
		// A transaction begun here and not rolled back is committed by close, not discarded.
		dbConn.beginTransaction();
	}
	
	/**
	 * 释放指定Savepoint对象
	 * @param savepoint	Savepoint
	 * @throws SQLException
	 */
	@Override
	public void	releaseSavepoint	(Savepoint savepoint) throws SQLException{
		checkState();
		dbConn.releaseSavepoint(savepoint);
	}

	/**
	 * 回滚事务
	 * @param savepoint	Savepoint
	 * @throws SQLException
	 */
	@Override
	public void	rollback(Savepoint savepoint) throws SQLException{
		checkState();
		dbConn.rollback(savepoint);
	}
	
	/**
	 * 创建一个未命名的Savepoint对象，并将它作为当前事务的一部分返回
	 * @return	创建的Savepoint
	 * @throws SQLException
	 */
	@Override
	public Savepoint	setSavepoint() throws SQLException{
		checkState();
		return dbConn.setSavepoint();
	}

	/**
	 * 创建以给定名称作为名称并返回表示它的Savepoint对象
	 * @param name	保存点的名称
	 * @return	创建的Savepoint
	 * @throws SQLException
	 */
	@Override
	public Savepoint	setSavepoint(String name) throws SQLException{
		checkState();
		return dbConn.setSavepoint(name);
	}

	
	/**
	 * 提交事务
	 * @throws SQLException
	 */
	@Override
	public void commit() throws SQLException{
		checkState();
		dbConn.commit();
	}
	
	/**
	 * 回滚事务
	 * @throws SQLException
	 */
	@Override
	public void rollback() throws SQLException{
		checkState();
		dbConn.rollback();
	}
	
	/**
	 * 获取此连接的最后一次使用的时间
	 * @throws SQLException
	 */
	@Override
	public long getLastUseTime() throws SQLException {
		checkState();
		return dbConn.getLastUseTime();
	}

	
	/**
	 * 检查此连接的活动状态
	 * @throws SQLException
	 */
	@Override
	public void activeCheck() throws SQLException {
		checkState();
		dbConn.activeCheck();
	}
	
	/**
	 * 检查此连接是否关闭
	 * @return 如果关闭则返回true
	 * @throws SQLException
	 */
	@Override
	public boolean isClosed() throws SQLException {
		// Once closed, reports true without touching dbConn, which now belongs to the pool.
		return canUse?dbConn.isClosed():true;
	}

	/**
	 * 关闭此连接
	 * @throws SQLException
	 */
	@Override
	public void close() throws SQLException {
		// The canUse check makes repeated close calls do nothing, which the statement proxy in
		// DBLink relies on.
		if(canUse){
			try{
				// Pending work is committed before the connection goes back, so the next borrower
				// does not inherit it.
				dbConn.commit();
			}finally{
				// Runs even when the commit throws, so the connection still goes back and this
				// wrapper is still disabled. The commit's exception then reaches the caller.
				pool.freeConnection(this);
				canUse=false;
			}
		}
	}
}
