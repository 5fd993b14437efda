package cat.sql;

import cat.io.Logger;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DataBase Connection Pool Class
 */
public class DBConnectionPool {
    private DBConnectionPoolManager poolManager;

    private String  id;
    private String  driverClass;
    private String  url;
    private String  user;
    private String  password;
    private int     maxConn          = 10;
    private int     minConn          = 1;
    private int	    maxIdle          = 10; /* in minute */
    private int     queryTimeout     = 0;
    private int     activeInterval   = 5;
    private String  activeSQL        = "";
    private List    freeConnections  = new LinkedList();
    private Set	    usedConnections  = new HashSet(); /* actual is: Set<DBPooledConnection> */
    private long    lastTimerTime    = System.currentTimeMillis();
    private Timer   timer            = null;
    private boolean isReleased       = false;        
    
    /**
     * construction function
     * @param pm poolManager {@link DBConnectionPoolManager}
     * @param id connection pool id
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
     */    
	DBConnectionPool(
		DBConnectionPoolManager pm, 
		String id, 
		String driverClass,
		String url, 
		String user, 
		String password, 
		int maxConn, 
		int minConn, 
		int queryTimeout, 
		int maxIdle, 
		int activeInterval,
		String activeSQL) 
	{        
        this.poolManager = pm;        
        // A null or empty id maps to the default pool id. The manager applies the same mapping on
        // lookup.
        this.id = ((id == null || id.length() == 0) ? DBConnectionPoolManager.defaultDBID : id);
        this.driverClass = driverClass;
        this.url      = url;
        this.user     = user;
        this.password = password;
        // Non-positive arguments keep the field defaults. minConn is not compared with maxConn.
        if (maxConn > 0) 
        	this.maxConn = maxConn;
        if (minConn > 0)
        	this.minConn = minConn;
        if (queryTimeout > 0) 
            this.queryTimeout = queryTimeout; 
        if (maxIdle > 0)
            this.maxIdle = maxIdle;
        if (activeInterval > 0)
            this.activeInterval = activeInterval;
        if (activeSQL != null)
        	this.activeSQL = activeSQL;
        timer = new Timer();
        // The task runs every 60 s after a 60 s delay, but timerEvent only acts once
        // activeInterval minutes have passed. new Timer() starts a non-daemon thread that runs
        // until release cancels it.
        timer.schedule(new PoolTimerTask(), 60 * 1000, 60 * 1000);
    }

    /**
     * check release state of poolManager instance
     */
    private void checkRelease() {
        if (isReleased)
        	throw new IllegalStateException("instance released!"); 
    }
    
    /**
     * timer event of DBConnectionPool.
     * 1. test all connection in pool, release instance connection if idle time out.
     * 2. record lastTimerTime
     */
    private synchronized void timerEvent() {
        long curTime = System.currentTimeMillis();        
        // Long arithmetic avoids int overflow. For example, activeInterval 5 gives 300000 ms.
        // Checks happen at the first minute tick on or after that.
        if (curTime - lastTimerTime >= activeInterval * 60L * 1000L) {
            /* ---------------------------------------------- */
            /* 1. test all connection in pool                 */
        	/* ---------------------------------------------- */
        	try {
                // Only free connections are checked or reaped. Borrowed ones are never touched
                // here.
                Iterator it = freeConnections.iterator();
                while (it.hasNext()) {
                    try {
                        DBActualConnection conn = (DBActualConnection)it.next();
                        if (conn.isClosed()) {
                            conn.close();
                            it.remove();
                        } else if (curTime - conn.getLastUseTime() >= maxIdle * 60L * 1000L &&
                                   freeConnections.size() > minConn) {
                        	conn.close();
                        	it.remove();
                        } else {
                            try {
                                // A failed check tries reconnect first. The connection is closed
                                // and dropped only if reconnect also fails.
                                conn.activeCheck();
                            } catch (SQLException se) {
                            	poolManager.log("test connection \"" + getId() + "\" error!", se, Logger.LOG_LEVEL_ERROR);
                                try {
                                    conn.reconnect();
                                } catch (SQLException se2) {
                            		conn.close();
                                    it.remove();
                                    poolManager.log("reconnect connection \"" + getId() + "\" error!", se2, Logger.LOG_LEVEL_ERROR);
                                }
                            }
                        }                    
                    } catch (Exception e) {
                        poolManager.log("close connection \"" + getId() + "\" error!", e, Logger.LOG_LEVEL_ERROR);
                    }
                }
                getTotalConnection();
            } catch (Exception e) {
            	poolManager.log("test connnection \"" + getId() + "\" error!", e, Logger.LOG_LEVEL_ERROR);
        	}
            // This is set even when checks threw, and after them, so the next check waits a full
            // interval from the end of this one.
            lastTimerTime = System.currentTimeMillis();
        }
    }
    
    /** 
     * create an instance connection of DBConnectionPool  
     * @return the instance connection of DBActualConnection
     * @exception SQLException SQLException
     */    
    private DBActualConnection newConnection() throws SQLException {
        return new DBActualConnection(
        	driverClass, 
            url, 
            user, 
            password, 
            queryTimeout, 
            activeInterval, 
            activeSQL);
    }    
    
    /**
     * get poolManager of connection pool
     * @return connection poolManager  
     */
    public DBConnectionPoolManager getPoolManager() {
        return poolManager;
    }
      
    /**
     * get id of connection pool
     * @return connection pool id
     */
    public String getId() {
        return id;
    }
    
    /**
     * get JDBC driver class of connection pool
     * @return connection pool driver class
     */
    public String getDriver() {
        return driverClass;
    }
    
    /**
     * get JDBC URL of connection pool
     * @return connection pool URL 
     */
    public String getURL() {
        return url;
    }
    
    /**
     * get user name of connection pool 
     * @return connection pool user name
     */
    public String getUser() {
        return user;
    }
    
    /**
     * get passwd of connection pool
     * @return connection pool password
     */
    public String getPasswd() {
        return password;
    }
    
    /** 
     * get max connection number of connection pool
     * @return connection pool max connection number
     */
    public int getMaxConn() {
      return maxConn;
    }
    
    /**
     * get min connection number of connection pool
     * @return connection pool min connection number
     */
    public int getMinConn() {
      return minConn;
    }

    /** 
     * get pool max idle time
     * @return pool max idle time
     */
    public int getMaxIdle() {
        return maxIdle;
    }
    
    /** 
     * get pool query timeout
     * @return pool query timeout
     */
    public int getQueryTimeout() {
        return queryTimeout;
    }
    
    /**
     * get pool active check interval
     * @return pool active check interval
     */
    public int getActiveInterval() {
    	return activeInterval;
    }
     
    /**
     * get pool active check SQL
     * @return pool active check SQL
     */
    public String getActiveSQL() {
        return activeSQL;
    }
    
    /** 
     * get total connection of connection pool
     * @return pool total connection
     */
    public synchronized int getTotalConnection() {
        checkRelease();    	
        return (freeConnections.size() + usedConnections.size());
    }    

    /**
     * get an object connection of this pool
     * @param timeout wait timeout in milliseconds, 0 to wait without limit
     * @return an object connection of this pool
     * @exception SQLException SQLException
     */
    public DBPooledConnection getConnection(long timeout) throws SQLException {
        DBPooledConnection pconn;
        synchronized (this) {
            checkRelease();
            long enterTime  = System.currentTimeMillis();	
            while (true) {
                if (freeConnections.size() > 0) {
                    // Taking from the tail reuses the most recently returned connection first. The
                    // older ones stay idle long enough for the timer to reap them.
                    DBActualConnection conn = (DBActualConnection)freeConnections.remove(freeConnections.size() - 1);            
                    pconn = new DBPooledConnection(this, conn);
                    usedConnections.add(pconn);
                    return pconn;
                } else if (getTotalConnection() < maxConn) {
                    break;
                } else {
                	long curTime = System.currentTimeMillis();
                    // A timeout of 0 means no limit, polling every 1000 ms. Otherwise the wait is
                    // the remaining time, e.g. timeout 5000 after 1200 ms waits 3800. wait()
                    // releases the monitor, so freeConnection can notify. The loop rechecks
                    // because another waiter may take the freed connection first.
                    if (timeout != 0 && curTime - enterTime >= timeout)
                    	throw new SQLException("fetch connection \"" + getId() + "\" timeout!");
                    try {
	                    if (timeout != 0)
	                        wait(timeout - curTime + enterTime);
	                    else
	                    	wait(1000);                	
                    } catch(InterruptedException e) {
                        // An interrupt during the wait surfaces as an SQLException.
                        throw new SQLException("fetch connection was interrupted! [" + getId() + "]");
                    }                    
		        }	
            }
            DBActualConnection conn = newConnection();
            pconn = new DBPooledConnection(this, conn);
            usedConnections.add(pconn);
        }
        return pconn;
    }
    
    /**
     * free a connection of this pool
     * @param pconn the connection to be freed
     * @exception SQLException SQLException
     */
    public synchronized void freeConnection(DBPooledConnection pconn) throws SQLException {
        checkRelease();
        // equals is not overridden, so this is an identity check. Only connections taken from this
        // pool can enter its free list.
        if (!(this.equals(pconn.pool))) 
            throw new SQLException("can't free outer connection! [" + getId() + "]");       
        // canUse makes freeing idempotent. A second free of the same wrapper does nothing, so the
        // actual connection never appears twice in the free list. Each borrow creates a new
        // wrapper.
        if (pconn.canUse) {
        	pconn.canUse = false;
        	usedConnections.remove(pconn);
        	freeConnections.add(pconn.dbConn);
            notifyAll();
        }
    }
    
    /** 
     * release all connection of connection pool 
     * @exception SQLException SQLException
     */
    synchronized void release() throws SQLException {
        // Repeated calls do nothing. Borrowed connections are closed too, and their wrappers are
        // marked unusable.
        if (!isReleased) {
            timer.cancel();
            Iterator it = usedConnections.iterator();
            while (it.hasNext()) {
                DBPooledConnection pconn = (DBPooledConnection)it.next();
                pconn.canUse = false;
                freeConnections.add(pconn.dbConn);
            }
            usedConnections.clear();
            usedConnections = null;
            // Close failures are logged per connection, so every connection still gets a close
            // attempt.
            for (int i = 0; i < freeConnections.size(); i++) {
                try {
                    DBActualConnection conn = (DBActualConnection)freeConnections.get(i);
                    conn.close();                    
                } catch (Exception e) {
                	poolManager.log("close connection error! [" + getId() + "]", e, Logger.LOG_LEVEL_ERROR);
                }
            }
            freeConnections.clear();
            freeConnections = null;
            // maxConn 0 and notifyAll wake any thread blocked in getConnection.
            maxConn  = 0;
            isReleased = true;
            notifyAll();
        }
    }
    
    private class PoolTimerTask extends TimerTask {
    	@Override
    	public void run() {
    		// All exceptions are swallowed. An uncaught exception would end the Timer thread and
    		// stop every later check.
    		try {
    			timerEvent();
    		} catch (Exception e) {}
    	}    	
    }
}
