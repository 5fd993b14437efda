package cat.sql;

import cat.util.DataSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DBLink是DBConnectionPoolManager和DBConnectionPool的包装类
 */
public class DBLink implements DB{

	/**
	 * Zero is the default. setConnectTimeout rejects negative values, so this field is never
	 * negative. It is passed to pool.getConnection on every borrow.
	 */
	private long connectTimeout=0;
	/**
	 * Each operation borrows a connection from this pool and gives it back. The link holds no
	 * connection of its own between calls.
	 */
	DBConnectionPool pool;

	/**
	 * 获取指定id的DBLink
	 * @param id DBConnectionPool对象的id
	 * @throws SQLException
	 */
	public static DBLink useDB(String id) throws SQLException{
		// Builds a new link on every call, with a connect timeout of 0.
		return new DBLink(id);
	}
	
	/**
	 * 构造函数
	 * @param pool DBConnectionPool对象
	 */
	public DBLink(DBConnectionPool pool){
		// Rejects a null pool here, so that a later borrow does not fail far from its cause.
		if(pool==null){
			throw new NullPointerException();			
		}
		this.pool=pool;
	}

	/**
	 * 构造函数
	 * @param id DBConnectionPool对象的id
	 * @param connectTimeout 从连接池获取连接的超时时长
	 * @throws SQLException
	 */
	public DBLink(String id,long connectTimeout) throws SQLException{
		// use runs first, so if the pool lookup throws, the timeout is never set and no link is
		// returned.
		use(id);
		setConnectTimeout(connectTimeout);
	}

	/**
	 * 构造函数
	 * @throws SQLException
	 */
	public DBLink() throws SQLException{
		this("");
	}

	/**
	 * 构造函数
	 * @param id DBConnectionPool对象的id
	 * @throws SQLException
	 */
	public DBLink(String id) throws SQLException{
		this(id,0);
	}

	/**
	 * 构造函数
	 * @param pool DBConnectionPool对象
	 * @param connectTimeout 从连接池获取连接的超时时长
	 */
	public DBLink(DBConnectionPool pool,long connectTimeout){
		this(pool);
		setConnectTimeout(connectTimeout);
	}

	/**
	 * 使用指定id的DBLink
	 * @param id DBConnectionPool对象的id
	 * @throws SQLException
	 */
	public void use(String id) throws SQLException{
		// Replaces the pool for later calls only. A call already in progress keeps the connection
		// it borrowed.
		pool=DBConnectionPoolManager.getInstance().getPool(id);
	}
	
	/**
	 * 获取DBLink的id
	 */
	public String getId(){
		return pool.getId();
	}
	
	/**
	 * 设置从连接池获取连接的超时时长
	 * @param connectTimeout 超时时长
	 */
	public void setConnectTimeout(long connectTimeout){
		// Negative values are refused, while zero is accepted. Any timeout set before is kept when
		// this throws.
		if(connectTimeout<0){
			throw new IllegalArgumentException();
		}
		this.connectTimeout=connectTimeout;
	}
	
	/**
	 * 执行SQL语句,如：INSERT、DELETE、UPDATE
	 * @param sql SQL语句
	 * @return 影响记录的行数
	 * @throws SQLException
	 */
	@Override
	public int sqlExecute(String sql) throws SQLException {
		// The shorter overloads all pass 0 for the missing arguments and end in the fullest
		// overload.
		return sqlExecute(sql,0);
	}

	/**
	 * 执行SQL语句,如：INSERT、DELETE、UPDATE
	 * @param sql SQL语句
	 * @param timeout 超时时长
	 * @return 影响记录的行数
	 * @throws SQLException
	 */
	@Override
	public int sqlExecute(String sql,int timeout) throws SQLException{
		// Borrow, run, then return in finally, so the connection goes back even when the statement
		// throws. Each call borrows on its own, so two calls on one link may run on different
		// connections and do not share a transaction.
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.sqlExecute(sql,timeout);
		}finally{
			db.close();			
		}
	}
	
	/**
	 * 执行SQL语句,如：INSERT、DELETE、UPDATE
	 * @param sql SQL语句，包含参数占位符"?"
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
	 * @param sql SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param timeout 超时时长
	 * @return 影响记录的行数
	 * @throws SQLException
	 */
	@Override
	public int sqlExecute(String sql, Object arg,int timeout) throws SQLException{
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.sqlExecute(sql, arg,timeout);
		}finally{
			db.close();			
		}
	}
	
	/**
	 * 执行INSERT语句,并返回自增列ID
	 * @param sql INSERT语句
	 * @return 新增记录自增列ID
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
	 * @return 新增记录自增列ID
	 * @throws SQLException
	 */
	@Override
	public long sqlExecuteId(String sql,int timeout) throws SQLException{
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.sqlExecuteId(sql,timeout);
		}finally{
			db.close();			
		}
	}
	
	/**
	 * 执行INSERT语句,并返回自增列ID
	 * @param sql SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @return 新增记录自增列ID
	 * @throws SQLException
	 */
	@Override
	public long sqlExecuteId(String sql, Object arg) throws SQLException {
		return sqlExecuteId(sql, arg,0);
	}

	/**
	 * 执行INSERT语句,并返回自增列ID
	 * @param sql SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param timeout 超时时长
	 * @return 新增记录自增列ID
	 * @throws SQLException
	 */
	@Override
	public long sqlExecuteId(String sql, Object arg,int timeout) throws SQLException{
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.sqlExecuteId(sql, arg,timeout);
		}finally{
			db.close();			
		}
	}
	
	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 查询SQL语句
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql) throws SQLException {
		// Passes 0 for fromRow, rowCount and timeout. The longest overload gives these values
		// their meaning.
		return sqlQuery(sql,0,0,0);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 查询SQL语句
	 * @param timeout 超时时长
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql,int timeout) throws SQLException{
		return sqlQuery(sql,0,0,timeout);
	}
	
	/**
	 * 分页查询数据,返回ResultSet的克隆
	 * @param sql 查询SQL语句
	 * @param fromRow 数据的起始行
	 * @param rowCount 返回记录的行数
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql,int fromRow,int rowCount)	throws SQLException {
		return sqlQuery(sql,fromRow,rowCount,0);
	}

	/**
	 * 分页查询数据,返回ResultSet的克隆
	 * @param sql 查询SQL语句
	 * @param fromRow 数据的起始行
	 * @param rowCount 返回记录的行数
	 * @param timeout 超时时长
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql,int fromRow,int rowCount,int timeout)	throws SQLException {
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.sqlQuery(sql,fromRow,rowCount,timeout);
		}finally{
			db.close();			
		}
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 查询SQL语句，包含参数占位符"?"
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
	 * @param sql 查询SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param timeout 超时时长
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql, Object arg,int timeout) throws SQLException{
		return sqlQuery(sql, arg,0,0,timeout);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 查询SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param fromRow 数据的起始行
	 * @param rowCount 返回记录的行数
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql, Object arg,int fromRow,	int rowCount) throws SQLException {
		return sqlQuery(sql, arg,fromRow,rowCount,0);
	}

	/**
	 * 查询数据,返回ResultSet的克隆
	 * @param sql 查询SQL语句，包含参数占位符"?"
	 * @param arg 对象参数
	 * @param fromRow 数据的起始行
	 * @param rowCount 返回记录的行数
	 * @param timeout 超时时长
	 * @return ResultSet的克隆
	 * @throws SQLException
	 */
	@Override
	public DataSet sqlQuery(String sql, Object arg,int fromRow,int rowCount,int timeout) throws SQLException{
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.sqlQuery(sql, arg,fromRow,rowCount,timeout);
		}finally{
			db.close();			
		}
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
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.sqlQueryInt(sql,dv);
		}finally{
			db.close();			
		}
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
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.sqlQueryInt(sql,arg,dv);
		}finally{
			db.close();			
		}
	}

	/**
	 * 执行存储过程
	 * @param sql 存储过程SQL语句
	 * @param timeout 超时时长
	 * @throws SQLException
	 */
	@Override
	public void sqlCall(String sql,int timeout) throws SQLException {
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			db.sqlCall(sql,timeout);
		}finally{
			db.close();			
		}
	}

	/**
	 * 执行存储过程
	 * @param sql 存储过程SQL语句
	 * @param arg 对象参数
	 * @param timeout 超时时长
	 * @throws SQLException
	 */
	@Override
	public void sqlCall(String sql, Object arg, int timeout) throws SQLException{
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			db.sqlCall(sql,arg,timeout);
		}finally{
			db.close();			
		}
	}
	
	/**
	 * 执行存储过程
	 * @param sql 存储过程SQL语句
	 * @param arg 对象参数
	 * @throws SQLException
	 */
	@Override
	public void sqlCall(String sql, Object arg) throws SQLException {
		sqlCall(sql, arg,0);
	}

	/**
	 * 执行存储过程
	 * @param sql 存储过程SQL语句
	 * @throws SQLException
	 */
	@Override
	public void sqlCall(String sql) throws SQLException {
		sqlCall(sql,0);
	}
	
	/**
	 * 创建Statement
	 * @param resultSetType 结果集类型
	 * @param resultSetConcurrency 结果集并发类型
	 * @param resultSetHoldability 结果集保持类型
	 * @return Statement，关闭它时连接归还连接池
	 * @throws SQLException
	 */
	@Override
	public Statement createStatement(int resultSetType,	int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			// The connection must stay borrowed for as long as the returned statement lives, so it
			// is not closed here. The proxy gives it back when the statement is closed. If the
			// statement cannot be created, no proxy exists to do that, so the connection is closed
			// at once.
			return (Statement)freeOnClose(db,db.createStatement(resultSetType,resultSetConcurrency,resultSetHoldability),Statement.class);
		}catch(SQLException e){
			db.close();
			throw e;
		}
	}

	/**
	 * 创建CallableStatement
	 * @param sql 存储过程SQL语句
	 * @param resultSetType 结果集类型
	 * @param resultSetConcurrency 结果集并发类型
	 * @param resultSetHoldability 结果集保持类型
	 * @return CallableStatement，关闭它时连接归还连接池
	 * @throws SQLException
	 */
	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,	int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return (CallableStatement)freeOnClose(db,db.prepareCall(sql,resultSetType,resultSetConcurrency,resultSetHoldability),CallableStatement.class);
		}catch(SQLException e){
			db.close();
			throw e;
		}
	}

	/**
	 * 创建PreparedStatement
	 * @param sql 准备执行的SQL语句
	 * @param resultSetType 结果集类型
	 * @param resultSetConcurrency 结果集并发类型
	 * @param resultSetHoldability 结果集保持类型
	 * @return PreparedStatement，关闭它时连接归还连接池
	 * @throws SQLException
	 */
	@Override
	public PreparedStatement prepareStatement(String sql,int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return (PreparedStatement)freeOnClose(db,db.prepareStatement(sql,resultSetType,resultSetConcurrency,resultSetHoldability),PreparedStatement.class);
		}catch(SQLException e){
			db.close();
			throw e;
		}
	}
	
	/**
	 * 创建PreparedStatement
	 * @param sql 准备执行的SQL语句
	 * @param autoGeneratedKeys autoGeneratedKeys - 一个标志，此标志指示是否应该自动生成自动更新键，它必须是Statement.RETURN_GENERATED_KEYS或Statement.NO_GENERATED_KEYS中的一个常数
	 * @return PreparedStatement，关闭它时连接归还连接池
	 * @throws SQLException
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return (PreparedStatement)freeOnClose(db,db.prepareStatement(sql, autoGeneratedKeys),PreparedStatement.class);
		}catch(SQLException e){
			db.close();
			throw e;
		}
	}
	
	/**
	 * 包装连接创建的语句，语句关闭时连接归还连接池
	 * @param db 从连接池获取的连接
	 * @param sta db创建的语句
	 * @param type 语句的接口
	 * @return 包装后的语句
	 */
	private static Object freeOnClose(final DBConnection db,final Statement sta,Class type){
		// The proxy implements only type, so each caller's cast must name that same interface.
		// Every method, including equals, hashCode and toString, is forwarded to sta.
		return Proxy.newProxyInstance(DBLink.class.getClassLoader(),new Class[]{type},new InvocationHandler(){
			public Object invoke(Object proxy,Method method,Object[] args) throws Throwable{
				try{
					// For methods with no arguments, args is null, which Method.invoke accepts.
					return method.invoke(sta,args);
				}catch(InvocationTargetException e){
					// Unwraps the exception so callers see the original SQLException rather than
					// the reflection wrapper.
					throw e.getCause();
				}finally{
					// Runs after the statement's own close, so the statement is closed before its
					// connection is given back. It runs even when that close throws. Calling close
					// twice closes db twice, so db.close must be safe to repeat.
					if(method.getName().equals("close")){
						db.close();
					}
				}
			}
		});
	}
	
	/**
	 * 获取当前数据库的编目列表
	 * @return	编目列表的DataSet
	 * @throws SQLException
	 */
	@Override
	public DataSet getCatalogs() throws SQLException{
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.getCatalogs();
		}finally{
			db.close();			
		}
	}

	/**
	 * 获得当前数据库的 schema 名称
	 * @return	schema 名称的DataSet
	 * @throws SQLException
	 */
	@Override
	public DataSet	getSchemas() throws SQLException{
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.getSchemas();
		}finally{
			db.close();			
		}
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
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.getTables(catalog, schemaPattern, tableNamePattern,types);
		}finally{
			db.close();			
		}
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
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.getTableIndexInfo(catalog, schema, table, unique, approximate);
		}finally{
			db.close();			
		}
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
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.getTablePrimaryKeys(catalog, schema, table);
		}finally{
			db.close();			
		}
	}
	
	/**
	 * 获取表的列信息
	 * @param 	table	表名
	 * @return	列信息的DataSet	
	 * @throws SQLException
	 */
	@Override
	public DataSet getTableMetaData(String table) throws SQLException {
		DBConnection db=pool.getConnection(connectTimeout);
		try{
			return db.getTableMetaData(table);
		}finally{
			db.close();			
		}
	}

	/**
	 * 从连接池中获取一个连接
	 * @return 可以使用的DBConnection对象
	 * @throws SQLException
	 */
	public DBConnection getConnection() throws SQLException{
		// The caller owns the returned connection and must close it to give it back to the pool.
		// Until then it counts against the pool.
		return pool.getConnection(connectTimeout);
	}
}
