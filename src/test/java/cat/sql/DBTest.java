/*
 * Starts a private MariaDB server once for the class. It wipes target/mariadb, creates a data
 * directory with mariadb-install-db, and runs mariadbd on a free loopback port. It then waits
 * until the port accepts connections and initialises DBConnectionPoolManager from the pools.xml
 * resource beside this class. The tests share that server and database, so each creates tables or
 * procedures under its own names. They cover pools and aliases, lending limits, DBLink queries,
 * paging, metadata, statements holding a connection, procedures, transactions and
 * DBActualConnection; afterwards the pools are released and the server stopped.
 */
package cat.sql;

import static org.junit.Assert.*;

import cat.util.Config;
import cat.util.DataSet;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of cat.sql on a throwaway MariaDB server (Debian's mariadb-server), started once for
 * this class under target/mariadb on a free 127.0.0.1 port, and the pools of cat/sql/pools.xml.
 */
public class DBTest {
	/**
	 * Absolute, so the paths handed to the server processes do not depend on their working
	 * directory.
	 */
	static final File DIR = new File("target/mariadb").getAbsoluteFile();
	/**
	 * Appended to every command run() starts: fewer disk flushes and small memory and log sizes
	 * for a throwaway server.
	 */
	static final String[] TUNING = {"--skip-name-resolve", "--innodb-flush-method=nosync",
			"--innodb-buffer-pool-size=32M", "--innodb-log-file-size=8M"};
	static Process server;
	static File poolsXml;

	/**
	 * With seconds > 0 it waits that long and fails with the output file's text on a timeout or
	 * nonzero exit. With 0 it returns at once and the process keeps running. Either way the
	 * process is stored in server, so the last call leaves the daemon there for stopServer.
	 */
	static void run(long seconds, File out, String... cmd) throws Exception {
		String[] all = Arrays.copyOf(cmd, cmd.length + TUNING.length);
		System.arraycopy(TUNING, 0, all, cmd.length, TUNING.length);
		Process p = new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(out).start();
		if (seconds > 0 && (!p.waitFor(seconds, TimeUnit.SECONDS) || p.exitValue() != 0)) {
			p.destroyForcibly();
			fail(cmd[0] + " failed: " + new String(Files.readAllBytes(out.toPath())));
		}
		server = p;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Deletes deepest paths first (reverse order), so each directory is already empty when its
		// turn comes.
		if (DIR.exists())
			Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		DIR.mkdirs();
		String data = "--datadir=" + new File(DIR, "data");
		// Creates the system tables as root with no test database, allowing 120 s.
		run(120, new File(DIR, "install.log"), "/usr/bin/mariadb-install-db", "--no-defaults", data,
				"--user=root", "--auth-root-authentication-method=normal", "--skip-test-db");
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		// Not waited for; its own port, socket and pid file keep it apart from any other server on
		// the machine.
		run(0, new File(DIR, "server.log"), "/usr/sbin/mariadbd", "--no-defaults", data, "--user=root",
				"--bind-address=127.0.0.1", "--port=" + port, "--socket=" + new File(DIR, "mysqld.sock"),
				"--pid-file=" + new File(DIR, "mysqld.pid"));
		// Tries to connect every 200 ms for up to 60 s, and fails at once with the server log if
		// the process has died.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (!server.isAlive() || System.currentTimeMillis() > end)
					fail("mariadbd did not start: " + new String(Files.readAllBytes(new File(DIR, "server.log").toPath())));
			}
		}
		// The chosen port is published as a system property before the pools are initialised.
		System.setProperty("cat.sql.port", "" + port);
		poolsXml = new File(DBTest.class.getResource("pools.xml").toURI());
		DBConnectionPoolManager.initPoolManager(poolsXml.getPath());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Pools are released before the server goes; destroy asks it to stop, and after 60 s it is
		// killed.
		if (DBConnectionPoolManager.getInstance() != null)
			DBConnectionPoolManager.getInstance().release();
		if (server != null) {
			server.destroy();
			if (!server.waitFor(60, TimeUnit.SECONDS))
				server.destroyForcibly().waitFor();
		}
	}

	// named pools, aliases and the default pool from the XML config
	@Test
	public void poolsFromConfig() throws Exception {
		DBConnectionPoolManager pm = DBConnectionPoolManager.getInstance();
		DBConnectionPool def = pm.getPool();
		assertEquals("default", def.getId());
		// main and first are aliases of the default pool, and one is an alias of small.
		assertSame(def, pm.getPool("main"));
		assertSame(def, pm.getPool("first"));
		assertSame(pm.getPool("small"), pm.getPool("one"));
		assertEquals(2, def.getMaxConn());
		assertEquals(1, pm.getPool("one").getMaxConn());
		DBPooledConnection c = DBPooledConnection.getInstance("first");
		try {
			assertEquals(7, c.sqlQueryInt("select 3 + 4", 0));
			assertEquals("cattest", c.getCatalog());
		} finally {
			c.close();
		}
		// close gives the connection back, and the wrapper then refuses use with "connection
		// released!".
		assertTrue(c.isClosed());
		try {
			c.sqlQuery("select 1");
			fail("a connection given back is still usable");
		} catch (SQLException e) {
			assertEquals("connection released!", e.getMessage());
		}
		try {
			pm.getPool("nope");
			fail("unknown pool id");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("\"nope\" not exists"));
		}
		try {
			DBLink.useDB("nope");
			fail("unknown pool id");
		} catch (SQLException e) {
		}
	}

	// a pool of max N lends N connections and times out the next; a freed one is lent again
	@Test
	public void poolLendsMaxThenTimesOut() throws Exception {
		DBConnectionPoolManager pm = DBConnectionPoolManager.getInstance();
		// Takes both connections of the default pool, the second through its alias main. The third
		// waits 300 ms and fails with a timeout; 290 leaves room for timer coarseness.
		DBPooledConnection a = pm.getConnection(300), b = pm.getConnection("main", 300);
		long t = System.currentTimeMillis();
		try {
			pm.getConnection("first", 300);
			fail("a third connection from a pool of two");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("timeout"));
			assertTrue(System.currentTimeMillis() - t >= 290);
		}
		b.close();
		DBPooledConnection c = pm.getConnection(300);
		// c reuses the connection b gave back, so the pool still has two in total.
		assertEquals(2, pm.getPool().getTotalConnection());
		a.close();
		c.close();
	}

	// six threads asking a new pool of two at once: two get a connection, the pool opens no more
	@Test
	public void poolOpensNoMoreThanMaxAtOnce() throws Exception {
		DBConnectionPool one = DBConnectionPoolManager.getInstance().getPool("one");
		// A fresh pool, race, with pool one's driver, URL and login, able to hold two connections.
		DBConnectionPool pool = new DBConnectionPool(one.getPoolManager(), "race", one.getDriver(), one.getURL(),
				one.getUser(), one.getPasswd(), 2, 1, 0, 0, 0, null);
		// The barrier lets all six threads ask at once; a thread whose 500 ms wait fails ends
		// without counting.
		CyclicBarrier start = new CyclicBarrier(6);
		AtomicInteger got = new AtomicInteger();
		Thread[] threads = new Thread[6];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				try {
					start.await();
					pool.getConnection(500);
					got.incrementAndGet();
				} catch (Exception e) {
				}
			});
			threads[i].start();
		}
		try {
			for (Thread t : threads)
				t.join();
			// Exactly two threads succeeded and the pool opened only two connections, so the
			// others timed out rather than opening more.
			assertEquals(2, got.get());
			assertEquals(2, pool.getTotalConnection());
		} finally {
			// Released even if an assertion fails.
			pool.release();
		}
	}

	// DBLink takes a connection per call; execute, ids, parameters, sqlQueryInt, aliases
	@Test
	public void linkExecutesAndQueries() throws Exception {
		DBLink link = DBLink.useDB("main");
		link.sqlExecute("create table scores (id int auto_increment primary key, name varchar(20), score double)");
		// sqlExecuteId returns the generated auto-increment id, 1, 2 and 3 for the three inserts;
		// a single parameter can be passed on its own.
		assertEquals(1, link.sqlExecuteId("insert into scores (name, score) values ('ann', 1.5)"));
		assertEquals(2, link.sqlExecuteId("insert into scores (name, score) values (?, ?)", new Object[] {"bob", 2.5}));
		assertEquals(3, link.sqlExecuteId("insert into scores (name) values (?)", "cid"));
		// sqlExecute returns the affected row count: ids 2 and 3 match id > 1.
		assertEquals(2, link.sqlExecute("update scores set score = ? where id > ?", Arrays.asList(9.0, 1)));
		// An update generates no key, so sqlExecuteId gives 0.
		assertEquals(0, link.sqlExecuteId("update scores set score = ? where id > ?", Arrays.asList(8.0, 1)));
		assertEquals(0, link.sqlExecuteId("update scores set score = 9.0 where id > 1"));
		assertEquals(3, link.sqlQueryInt("select count(*) from scores", -1));
		// The default -1 comes back both when no row matches and when the only value is NULL.
		assertEquals(-1, link.sqlQueryInt("select id from scores where name = ?", "zed", -1));
		assertEquals(-1, link.sqlQueryInt("select max(id) from scores where name = ?", "zed", -1)); // NULL
		// Column aliases become the DataSet's column names, and cells are read by name and row
		// index.
		DataSet ds = link.sqlQuery("select id as uid, name as who, score from scores where score > ? order by id", 5.0);
		assertEquals(2, ds.getRowCount());
		assertEquals(Arrays.asList("uid", "who", "score"), Arrays.asList(ds.getColumnNames()));
		assertEquals(2, ds.cell("uid", 0).get());
		assertEquals("cid", ds.cell("who", 1).get());
		// Row 1 is cid, whose score the update set to 9.0.
		assertEquals(9.0, ds.cell("score", 1).get());
	}

	// paging: from a row (1-based) with a row count, with and without parameters
	@Test
	public void pagingFromRowWithRowCount() throws Exception {
		DBLink link = new DBLink("first", 1000);
		link.sqlExecute("create table numbers (n int)");
		link.sqlExecute("insert into numbers values (1), (2), (3), (4), (5)");
		String sql = "select n from numbers order by n";
		// sqlQuery(sql, from, count): from row 3, taking 2, gives 3 and 4. A from of 0 starts at
		// the first row, a count of 0 reads to the end, and starting past the last row gives
		// nothing.
		assertEquals(Arrays.asList(3, 4), column(link.sqlQuery(sql, 3, 2)));
		assertEquals(Arrays.asList(1, 2), column(link.sqlQuery(sql, 0, 2)));
		assertEquals(Arrays.asList(4, 5), column(link.sqlQuery(sql, 4, 0)));
		assertEquals(Arrays.asList(5), column(link.sqlQuery(sql, 5, 3)));
		assertEquals(Arrays.asList(), column(link.sqlQuery(sql, 6, 2)));
		// With parameters, n > 1 leaves 2, 3, 4 and 5, and from row 2, taking 2, gives 3 and 4.
		assertEquals(Arrays.asList(3, 4), column(link.sqlQuery("select n from numbers where n > ? order by n", new Object[] {1}, 2, 2)));
	}

	/**
	 * Values of the first column, one per row, in order.
	 */
	static java.util.List column(DataSet ds) {
		java.util.List l = new java.util.ArrayList();
		for (int i = 0; i < ds.getRowCount(); i++)
			l.add(ds.cell(0, i).get());
		return l;
	}

	// a failing statement raises SQLException and the connection goes back to the pool (of one)
	@Test
	public void failingStatementGivesConnectionBack() throws Exception {
		DBLink link = new DBLink("one", 500);
		// Runs twice on a pool of one: had the first failure kept the connection, the second call
		// would time out instead of reporting the missing table.
		for (int i = 0; i < 2; i++) {
			try {
				link.sqlExecute("insert into no_such_table values (1)");
				fail("no SQLException");
			} catch (SQLException e) {
				assertTrue(e.getMessage().contains("no_such_table"));
			}
		}
		assertEquals(1, link.sqlQueryInt("select 1", 0));
		// small is the same pool as one, and it still has its single connection.
		assertEquals(1, DBConnectionPoolManager.getInstance().getPool("small").getTotalConnection());
	}

	// each of DBLink's statements holds its connection (pool of one) until the statement is closed
	@Test
	public void linkStatementsHoldTheirConnection() throws Exception {
		DBLink link = new DBLink("one", 300);
		link.sqlExecute("create procedure answer () select 41 + 1");
		int t = ResultSet.TYPE_FORWARD_ONLY, c = ResultSet.CONCUR_READ_ONLY, h = ResultSet.HOLD_CURSORS_OVER_COMMIT;
		// Covers each kind of statement DBLink makes: plain, callable, prepared with holdability,
		// and prepared with a generated-keys flag.
		for (int i = 0; i < 4; i++) {
			Statement s = i == 0 ? link.createStatement(t, c, h) : i == 1 ? link.prepareCall("{call answer()}", t, c, h)
					: i == 2 ? link.prepareStatement("select 41 + 1", t, c, h) : link.prepareStatement("select 41 + 1", Statement.NO_GENERATED_KEYS);
			try {
				// While s is open, the pool's only connection is taken, so another call times out
				// after 300 ms.
				link.sqlQueryInt("select 1", 0);
				fail("statement " + i + ": its connection was lent again");
			} catch (SQLException e) {
				assertTrue(e.getMessage().contains("timeout"));
			}
			ResultSet rs = i == 0 ? s.executeQuery("select 41 + 1") : ((PreparedStatement)s).executeQuery();
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			// Closing the statement gives its connection back.
			s.close();
		}
		// With all four statements closed, the connection is lent again.
		assertEquals(1, link.sqlQueryInt("select 1", 0));
	}

	// stored procedure with an IN, an OUT and an INOUT parameter
	@Test
	public void storedProcedureOutAndInout() throws Exception {
		DBLink link = DBLink.useDB("");
		link.sqlExecute("create procedure doubler (in a int, out b int, inout c varchar(20)) "
				+ "begin set b = a * 2; set c = concat(c, '-', a); end");
		// out is typed Integer with no input value, and inout starts as "x". The procedure sets b
		// = 21 * 2 = 42 and c = "x" + "-" + "21".
		DBCallableOutParameter out = new DBCallableOutParameter(Integer.class);
		DBCallableOutParameter inout = new DBCallableOutParameter("x");
		link.sqlCall("{call doubler(?, ?, ?)}", new Object[] {21, out, inout});
		assertEquals(42, out.getValue());
		assertEquals("x-21", inout.getValue());
	}

	// transactions, rollback to a savepoint, commit, whole rollback
	@Test
	public void transactionsAndSavepoints() throws Exception {
		DBPooledConnection c = DBPooledConnection.getInstance();
		try {
			c.sqlExecute("create table tx_rows (n int) engine=InnoDB");
			c.beginTransaction();
			c.sqlExecute("insert into tx_rows values (1)");
			Savepoint sp = c.setSavepoint("sp");
			c.sqlExecute("insert into tx_rows values (2)");
			// Rolling back to sp undoes only the insert of 2, so the commit keeps 1 and 3.
			c.rollback(sp);
			c.sqlExecute("insert into tx_rows values (3)");
			c.commit();
			assertEquals(Arrays.asList(1, 3), column(c.sqlQuery("select n from tx_rows order by n")));
			c.beginTransaction();
			c.sqlExecute("delete from tx_rows");
			// A full rollback undoes the delete, so both rows remain.
			c.rollback();
			assertEquals(2, c.sqlQueryInt("select count(*) from tx_rows", -1));
			c.setSavepoint();
			c.sqlExecute("insert into tx_rows values (4)");
		} finally {
			c.close(); // commits
		}
		// A new connection sees 1, 3 and 4, so the insert after the unnamed savepoint was
		// committed by close.
		assertEquals(3, new DBLink().sqlQueryInt("select count(*) from tx_rows", -1));
	}

	// catalogs, schemas, tables, primary keys, indexes, table meta data
	@Test
	public void metadata() throws Exception {
		DBLink link = DBLink.useDB("main");
		link.sqlExecute("create table codes (id bigint auto_increment primary key, code varchar(8) not null, unique key codes_code (code))");
		DataSet cats = link.getCatalogs();
		// cattest is the catalog the pool connections use, as poolsFromConfig checks.
		assertTrue(cats.indexOfRow("cattest", "TABLE_CAT") >= 0);
		assertTrue(link.getSchemas().hasColumnName("TABLE_SCHEM"));
		DataSet tables = link.getTables("cattest", null, "codes", new String[] {"TABLE"});
		assertEquals(1, tables.getRowCount());
		assertEquals("codes", tables.cell("TABLE_NAME", 0).get());
		DataSet pk = link.getTablePrimaryKeys("cattest", null, "codes");
		assertEquals("id", pk.cell("COLUMN_NAME", 0).get());
		DataSet idx = link.getTableIndexInfo("cattest", null, "codes", true, false);
		assertTrue(idx.indexOfRow("codes_code", "INDEX_NAME") >= 0);
		// One row per column of codes, in table order, with name, auto-increment, JDBC type and
		// nullability.
		DataSet md = link.getTableMetaData("codes");
		assertEquals(2, md.getRowCount());
		assertEquals("id", md.cell("Name", 0).get());
		assertEquals(Boolean.TRUE, md.cell("IsAutoIncrement", 0).get());
		assertEquals(java.sql.Types.VARCHAR, md.cell("Type", 1).get());
		assertEquals(Boolean.FALSE, md.cell("IsNullable", 1).get());
	}

	// DBActualConnection from the Properties of a pool's config; closed and driver-less errors
	@Test
	public void actualConnectionFromProperties() throws Exception {
		// The Properties of config entry 1 in pools.xml, which include connect-url and
		// driver-class.
		Properties p = new Config(poolsXml).getConfig(1).getProperties();
		DBActualConnection c = new DBActualConnection(p);
		assertEquals(5, c.sqlQueryInt("select ? + 2", 3, 0));
		assertEquals(p.getProperty("connect-url"), c.getConnectionInfo().getProperty("connect-url"));
		c.close();
		c.close(); // a second close does nothing
		assertTrue(c.isClosed());
		try {
			c.sqlQuery("select 1");
			fail("query on a closed connection");
		} catch (SQLException e) {
			assertTrue(e.getMessage().startsWith("connection closed"));
		}
		// Changes the same Properties to a driver class that does not exist, so construction
		// fails.
		p.setProperty("driver-class", "no.such.Driver");
		try {
			new DBActualConnection(p);
			fail("unknown driver class");
		} catch (SQLException e) {
			assertTrue(e.getMessage().startsWith("can't find database driver class"));
		}
	}
}
