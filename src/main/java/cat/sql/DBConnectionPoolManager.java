package cat.sql;

import cat.io.Logger;
import cat.types.Type;
import cat.util.Config;
import cat.util.DataSet;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Database connection pool manager class.<br>
 * Read and parse DB config and init connection pools according the config.<br>
 * Manager all connection pools.  
 */
public class DBConnectionPoolManager {
	static final String defaultDBID = "default";
	
    /**
     * This is the single shared manager. It is null before initialization and after release().
     */
    private static DBConnectionPoolManager instance = null;
    /**
     * Keys are both pool ids and aliases, so several keys can map to the same pool object.
     */
    private Map                             pools = new Hashtable(); 
    private boolean                         isReleased = false;
    private Logger                          logger = null;
    private Config                          config;
    
    /**
     * initialize the connection pool manager by given configure file.
     * @param configFile the path of the configure file
     * @exception IOException IOException
     * @exception SQLException SQLException
     */
    public static synchronized void initPoolManager(String configFile) throws IOException, SQLException {
    	initPoolManager(new File(configFile));
    }
    
    /**
     * initialize the connection pool manager by given configure file.
     * @param configFile the configure file
     * @exception IOException IOException
     * @exception SQLException SQLException
     */
    public static synchronized void initPoolManager(File configFile) throws IOException, SQLException {
    	initPoolManager(new Config(configFile), null);
    }
    
    /**
     * initialize the connection pool manager by given configure of database.
     * @param config database config
     * @param logger logger unit
     * @exception IOException IOException
     * @exception SQLException SQLException
     */
    public static synchronized void initPoolManager(Config config, Logger logger) throws IOException, SQLException {
    	// The old instance is released, which sets instance to null, before the new config is
    	// read. If construction throws, no instance remains.
    	if (instance != null)
    		instance.release();
        instance = new DBConnectionPoolManager(config);
        instance.setLogger(logger);
    }

    /**
     * get an instance of DBConnectionPoolManager from given config
     * 
     * @param configFile
     *            the path of configfile {@link Config}
     * @exception IOException IOException
     * @exception SQLException SQLException
     * @return DBConnectionPoolManager instance
     */
    public static DBConnectionPoolManager getInstance(String configFile) throws IOException, SQLException {
    	// This reinitializes every time, releasing all existing pools first. It is not a plain
    	// lookup.
    	initPoolManager(configFile);
    	return getInstance();
    }
    
    /**
     * get an instance of DBConnectionPoolManager from given config
     * 
     * @param configFile
     *            the file type of configfile {@link Config}
     * @exception IOException IOException
     * @exception SQLException SQLException
     * @return DBConnectionPoolManager instance
     */
    public static DBConnectionPoolManager getInstance(File configFile) throws IOException, SQLException {
    	// This also reinitializes and releases existing pools on each call.
    	initPoolManager(configFile);
    	return getInstance();
    }
    
    /**
     * get an instance of DBConnectionPoolManager
     * 
     * @param config database config
     * @param logger logger unit
     * @return DBConnectionPoolManager instance
     */
    public static DBConnectionPoolManager getInstance(Config config, Logger logger) throws IOException, SQLException {
    	initPoolManager(config, logger);
    	return getInstance();
    }
    
    /**
     * get an instance of DBConnectionPoolManager
     * 
     * @return DBConnectionPoolManager instance
     */
    public static DBConnectionPoolManager getInstance() {
    	return instance;
    }
    
    /**
     * construction function
     * @param config config
     * @exception SQLException SQLException
     */
    private DBConnectionPoolManager(Config config) throws SQLException {
        this.config = config;
        init();
    }
    
    /**
     * construction function
     * @param configFile config file
     * @exception IOException IOException
     * @exception SQLException SQLException
     */
    private DBConnectionPoolManager(File configFile) throws IOException, SQLException {
        this(new Config(configFile));
    }
    
    /**
     * check release state of poolManager instance
     */
    private void checkRelease() {
        if (isReleased)
        	throw new IllegalStateException("instance released!"); 
    }
    
    /**
     * get logger unit.
     * @return logger unit
     */
    public Logger getLogger() {
    	return logger;
    }
    
    /**
     * set logger unit.
     * @param logger logger unit
     */
    public void setLogger(Logger logger) {
    	this.logger = logger;
    }
    
    /**
     *  init all connection pool according configfile
     * @exception SQLException SQLException
     */    
    private void init() throws SQLException {
    	int count = config.getConfigCount();
    	for (int i = 0; i < count; i++)  { 
    		Config prop = config.getConfig(i);
    		String id = prop.getAttribute("id", "");
    		if (id == null || id.length() == 0)
    			id = defaultDBID;
    		// The first definition of an id wins. A later pool whose id equals an earlier alias is
    		// also skipped as a duplicate.
    		if (pools.containsKey(id)) {
    			log("duplicate connection pool id: " + id, null, Logger.LOG_LEVEL_WARN);
    			continue;
    		}
    		String alias = prop.getAttribute("alias", "").trim();
    		DBConnectionPool pool = new DBConnectionPool(
        		this, 
        		id,  
        		prop.getProperty("driver-class", null), 
        		prop.getProperty("connect-url", null), 
        		prop.getProperty("connect-user", ""), 
        		prop.getProperty("connect-password", ""),
        		Type.getInt(prop.getProperty("max-connection-count"), 0),
        		Type.getInt(prop.getProperty("min-connection-count"), 0),
        		Type.getInt(prop.getProperty("query-timeout"), 0),
        		Type.getInt(prop.getProperty("max-idle"), 0),
        		Type.getInt(prop.getProperty("active-interval"), 0),
        		prop.getProperty("active-sql", ""));
    		pools.put(pool.getId(), pool);
    		if (alias.length() > 0) {
    			// The split is on comma or semicolon, e.g. "a, b;;c" gives "a", " b", "", "c".
    			// Entries are trimmed, empty ones are skipped, and names already taken are not
    			// overridden.
    			String aliases[] = alias.split("[,;]");
    			for (int j = 0; j < aliases.length; j++) {
    				String name = aliases[j].trim();
    				if (name.length() > 0 && !pools.containsKey(name))
    					pools.put(name, pool);
    			}
    				
    		}
    	}   	
    }

    /**
     * get all id of connection pool
     * @return all id of connection pool
     */
    public String[] getAllPoolId() {
        checkRelease();
        // The result includes alias keys as well as ids.
        String[] ids = new String[pools.size()];
        pools.keySet().toArray(ids);
        return ids;
    }
    
    /**
     * get all connection pool
     * @return all connection pool
     */
    public DBConnectionPool[] getAllPool() {
        checkRelease();
        // A pool appears once for each key, so an aliased pool occurs several times.
        DBConnectionPool[] allPools = new DBConnectionPool[pools.size()];
        pools.values().toArray(allPools);
        return allPools;
    }
    
    /**
     * check whether have the given connection pool
     * @return true - yes, false - no
     */
    public boolean hasPool(String id) {    	
    	// There is no released check. After release the map is empty, so this returns false.
    	id = (id == null || id.length() == 0) ? defaultDBID : id;
    	return pools.containsKey(id);
    }
        
	/**
	 * add a connection pool
	 * @param id pool id
	 * @param driverClass driver class
	 * @param url connection url
	 * @param user user name of connection
	 * @param password password of connection
	 * @param maxConn max connection number (default 10, kept if not positive)
	 * @param minConn min connection number (default 1, kept if not positive)
	 * @param queryTimeout query timeout (default 0, kept if not positive)
	 * @param maxIdle maximum idle time (in minute, default 10, kept if not positive)
	 * @param activeInterval active check interval (in minute, default 5, kept if not positive)
	 * @param activeSQL active check SQL string (default is empty, kept if null)
	 * @exception SQLException SQLException
	 */
    public void addPool(String id,
        String driverClass,
        String url, 
        String user, 
        String password, 
        int maxConn,
        int minConn,
        int queryTimeout,
        int maxIdle,
        int activeInterval,
        String activeSQL) throws SQLException 
    {
    	// The id is normalized, and an existing alias of the same name also counts as a conflict.
    	// Pools added here get no aliases.
    	if (hasPool(id))
    		throw new SQLException("connection pool \"" + id + "\" already exists!");
    	DBConnectionPool pool = new DBConnectionPool(
           	this, 
           	id, 
           	driverClass, 
           	url,
           	user, 
           	password,
           	maxConn,
           	minConn,
           	queryTimeout, 
           	maxIdle, 
           	activeInterval, 
           	activeSQL);
		pools.put(pool.getId(), pool);
	}
    
    /**
     * release a connection pool
     * @param id pool id
     * @exception SQLException SQLException
     */
    public void releasePool(String id) throws SQLException {
    	id = (id == null || id.length() == 0) ? defaultDBID : id;
    	DBConnectionPool pool = (DBConnectionPool)pools.remove(id); 
    	if (pool != null) {
    		// The snapshot is taken after the first removal, so removing keys inside the loop is
    		// allowed. Every alias of the same pool object goes too.
    		String[] ids = getAllPoolId();
    		for (int i = 0; i < ids.length; i++)
    			if (pools.get(ids[i]) == pool)
    				pools.remove(ids[i]);
    		pool.release();    		
    	} 
    }

    /** 
     * get default connection pool
     * @return default connection pool
     * @exception SQLException pool not exists
     */
    public DBConnectionPool getPool() throws SQLException { 
    	return getPool("");
    }
    
    /** 
     * get connection pool by given id
     * @param id connection pool id
     * @return connection pool
     * @exception SQLException pool not exists
     */
    public DBConnectionPool getPool(String id) throws SQLException {    
    	checkRelease();
    	if (id == null || id.length() == 0)
    		id = defaultDBID;
    	DBConnectionPool pool = (DBConnectionPool)pools.get(id); 
    	if (pool == null) 
    		throw new SQLException("connection pool \"" + id + "\" not exists!");
    	return pool;
    }
  
    /** 
     * release all connection pool
     */
    public void release() {
    	// An aliased pool is released once per key. Pool release ignores repeat calls. getAllPool
    	// throws IllegalStateException if this manager was already released.
    	DBConnectionPool[] allPools = getAllPool();
    	for (int i = 0; i < allPools.length; i++) {
    		try {
    			allPools[i].release();
    		} catch (SQLException e) {
        		log("close connection pool " + allPools[i].getId() + " error!", e, Logger.LOG_LEVEL_ERROR);
    		}
    	}
    	isReleased = true;
    	pools.clear();
    	instance = null;
    }
           
    /**
     * test a connection, invoke a simple function to check if it can be called or 
     * the pool is still ok if this function call failed..
     * 
     * @param id connection pool id
     * @exception SQLException SQLException
     */
    public void testInvokeConnection(String id) throws SQLException {
        checkRelease();
        // close() sits in finally so the connection is handed back even if the catalog query
        // fails.
        DBConnection dbConn = getConnection((id == null || id.length() == 0) ? defaultDBID : id);
        try {
            DataSet ds = dbConn.getCatalogs();
            ds.clear();
        } finally {
        	dbConn.close();
        }
    }
    
    /**
     * test all connection, invoke a simple function to check if it can be called or 
     * the pool is still ok if this function call failed..
     */
    public void testInvokeAllConnection() {
        checkRelease();
        DBConnectionPool allPools[] = getAllPool();
        for (int i = 0; i < allPools.length; i++) {
            try {
                // Timeout 0 can block this loop for as long as the pool stays exhausted. Aliased
                // pools are tested once per key, and failures are logged so the other pools are
                // still tested.
                DBConnection dbConn = allPools[i].getConnection(0);
                try {
                    DataSet ds = dbConn.getCatalogs();
                    ds.clear();
                } finally {
                	dbConn.close();
                }
            } catch (SQLException e) {
        		log("test connection \"" + allPools[i].getId() + "\" error!", e, Logger.LOG_LEVEL_ERROR);
            }
        }
    }     

    /**
     * get an object connection of default pool.
     * @return an object connection of default pool.
     * @exception SQLException SQLException
     */
    public DBPooledConnection getConnection() throws SQLException {
    	return getConnection("", 0);
    	
    }

    /**
     * get an object connection of default pool.
     * @return an object connection of default pool.
     * @exception SQLException SQLException
     */
    public DBPooledConnection getConnection(long timeout) throws SQLException {
    	return getConnection("", timeout);    	
    }
    
    /**
     * get an object connection of connection pool by given id
     * @param id connection pool id
     * @return  an object connection of this pool
     * @exception SQLException SQLException
     */
    public DBPooledConnection getConnection(String id) throws SQLException {
    	return getConnection(id, 0);
    }
    
    /**
     * get an object connection of connection pool by given id
     * @param id connection pool id
     * @return  an object connection of this pool
     * @exception SQLException SQLException
     */
    public DBPooledConnection getConnection(String id, long timeout) throws SQLException {
        checkRelease();
        return getPool(id).getConnection(timeout);
    }
    
    /**
     * free a connection of this pool
     * @param pconn the connection to be freed
     * @exception SQLException SQLException
     */
    public void freeConnection(DBPooledConnection pconn) throws SQLException {
        checkRelease();
        // This goes to the pool recorded in the connection, not to a map lookup. A pool removed by
        // releasePool then rejects it with IllegalStateException.
        pconn.pool.freeConnection(pconn);
    }
    
    /**
     * log message
     * @param event log message
     * @param t throwable to log, may be null
     * @param level log level
     */
    void log(String event, Throwable t, int level) {
    	// Without a logger, messages go to stderr. An empty message prints nothing, but a
    	// throwable still gets its stack trace printed.
    	if (logger != null)
    		logger.log(event, t, level);
    	else {
    		if (event != null && event.length() > 0)
    			System.err.println(event);
    		if (t != null)
    			t.printStackTrace();
    	}
    }
}
