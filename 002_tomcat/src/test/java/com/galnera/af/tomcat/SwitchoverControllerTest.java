/*
 * Runs the switchover controllers against a real PostgreSQL primary and standby pair, inside an
 * embedded Tomcat whose contexts declare the datasources and controllers as JNDI resources.
 * start() configures Bitronix and two XA pools, then builds one context with a transaction manager
 * bound and one without. Each test looks a controller up through java:comp/env and calls
 * getDatasource on a thread bound to the context. The tests cover finding the primary and keeping
 * it per group, prepare/recover blocking and releasing callers across a real demote and promote,
 * the suspension of an open transaction while probing, and the probe error paths.
 */
package com.galnera.af.tomcat;

import static com.galnera.af.tomcat.EmbeddedTomcat.call;
import static com.galnera.af.tomcat.EmbeddedTomcat.lookup;
import static com.galnera.af.tomcat.EmbeddedTomcat.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnera.af.servlet.container.SwitchoverControllerBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.catalina.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.jdbc.PoolingDataSource;

/**
 * Needs the PostgreSQL pair of scripts/pg.sh: pg.url1 on the primary, pg.url2 on the standby.
 */
public class SwitchoverControllerTest {
	private static final String URL1 = System.getProperty("pg.url1");
	private static final String URL2 = System.getProperty("pg.url2");
	/**
	 * The standby is listed first, so a controller that returns jdbc/pg1 from this list has probed
	 * rather than taken the first name.
	 */
	private static final String[] NAMES = { "jdbc/pg2", "jdbc/pg1" };

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static EmbeddedTomcat tomcat;
	/** Has jdbc/TransactionManager bound */
	private static Context app;
	private static Context noManager;
	private static PoolingDataSource btm1;
	private static PoolingDataSource btm2;

	@BeforeClass
	public static void start() throws Exception {
		// The log file names are set before getTransactionManager creates the manager, and both
		// happen before the pools and the Tomcat contexts refer to it.
		TransactionManagerServices.getConfiguration().setLogPart1Filename("target/btm1.tlog");
		TransactionManagerServices.getConfiguration().setLogPart2Filename("target/btm2.tlog");
		TransactionManagerServices.getTransactionManager();
		btm1 = pool("btm1", URL1);
		btm2 = pool("btm2", URL2);
		tomcat = new EmbeddedTomcat(folder.getRoot());
		app = addContext("", true);
		noManager = addContext("/nomanager", false);
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.close();
		btm1.close();
		btm2.close();
		TransactionManagerServices.getTransactionManager().shutdown();
	}

	private static PoolingDataSource pool(String name, String url) {
		PoolingDataSource pool = new PoolingDataSource();
		pool.setUniqueName(name);
		pool.setClassName("org.postgresql.xa.PGXADataSource");
		// With one connection per pool, backendPid keeps seeing the same server process until the
		// pool replaces that connection, which the switchover test relies on.
		pool.setMaxPoolSize(1);
		// Lets pool connections be used outside a global transaction, as the probes and backendPid
		// do.
		pool.setAllowLocalTransactions(true);
		pool.getDriverProperties().setProperty("url", url);
		pool.init();
		return pool;
	}

	/**
	 * Every context gets the same resources, and only jdbc/TransactionManager depends on
	 * withManager. BeanFactory builds the RecordingDataSource beans with url set from the
	 * property, and the btm entries resolve by uniqueName to the pools created in start().
	 * pg1-same repeats pg1's URL exactly, while pg1-localhost reaches the same server under
	 * another host name.
	 */
	private static Context addContext(String path, boolean withManager) {
		Context context = tomcat.addContext(path, null);
		String factory = "org.apache.naming.factory.BeanFactory";
		String type = RecordingDataSource.class.getName();
		context.getNamingResources().addResource(resource("jdbc/pg1", type, factory, "url", URL1));
		context.getNamingResources().addResource(resource("jdbc/pg2", type, factory, "url", URL2));
		context.getNamingResources().addResource(resource("jdbc/pg1-same", type, factory, "url", URL1));
		context.getNamingResources().addResource(resource("jdbc/pg1-localhost", type, factory,
				"url", URL1.replace("127.0.0.1", "localhost")));
		for (String name : new String[] { "btm1", "btm2" })
			context.getNamingResources().addResource(resource("jdbc/" + name, "javax.sql.DataSource",
					"bitronix.tm.resource.ResourceObjectFactory", "uniqueName", name));
		if (withManager)
			context.getNamingResources().addResource(resource("jdbc/TransactionManager",
					"javax.transaction.TransactionManager", "bitronix.tm.BitronixTransactionManagerObjectFactory"));
		String[][] controllers = { { "pg", PGSwitchoverControllerFactory.class.getName() },
				{ "tm", TMPGSwitchoverControllerFactory.class.getName() },
				{ "tm-optional", OptionalTMPGSwitchoverControllerFactory.class.getName() },
				{ "btm", BTMPGSwitchoverControllerFactory.class.getName() } };
		for (String[] controller : controllers)
			context.getNamingResources().addResource(resource("switchover/" + controller[0],
					SwitchoverControllerBase.class.getName(), controller[1]));
		return context;
	}

	private static DataSource getDatasource(Context context, SwitchoverControllerBase controller,
			String group, String... names) throws Exception {
		// The bound thread lets the controller's java:comp/env lookups of the names resolve in
		// this context.
		return call(context, () -> controller.getDatasource(group, names));
	}

	@Test
	public void primaryIsFoundAndKept() throws Exception {
		SwitchoverControllerBase controller = lookup(app, "switchover/pg");
		DataSource primary = lookup(app, "jdbc/pg1");
		assertSame(primary, getDatasource(app, controller, "found", NAMES));
		assertEquals("jdbc/pg1", controller.getActive("found"));

		// No RecordingDataSource connection is taken on the second call, which shows the kept
		// choice was used and no probe ran.
		int connections = RecordingDataSource.CONNECTIONS.get();
		assertSame(primary, getDatasource(app, controller, "found", NAMES));
		assertEquals(connections, RecordingDataSource.CONNECTIONS.get());

		// setActive overrides the kept choice even though jdbc/pg2 is the standby.
		controller.setActive("found", "jdbc/pg2");
		assertSame(lookup(app, "jdbc/pg2"), getDatasource(app, controller, "found", NAMES));
	}

	@Test
	public void switchoverWaitsForRecoverAndResetsOldPool() throws Exception {
		SwitchoverControllerBase controller = lookup(app, "switchover/pg");
		String[] names = { "jdbc/btm1", "jdbc/btm2" };
		DataSource old = getDatasource(app, controller, "switch", names);
		assertSame(btm1, old);
		// The pid of the old pool's single connection is recorded so that a later reset of that
		// pool can be detected.
		int pid = backendPid(old);

		// After prepare, getDatasource for this group blocks until recover or the 60000 ms limit.
		// The task below runs it on another thread so this one can carry out the switch.
		controller.prepare("switch", 60000);
		FutureTask<DataSource> waiting = new FutureTask<DataSource>(
				() -> getDatasource(app, controller, "switch", names));
		new Thread(waiting).start();
		try {
			// The 500 ms pause gives the waiting call time to block, and it must still be pending
			// afterwards.
			Thread.sleep(500);
			assertFalse(waiting.isDone());
			// Server 1 is demoted and server 2 promoted, so btm2 is the primary when recover lets
			// the waiter probe again.
			pg("demote", 1);
			pg("promote", 2);
			long recovered = System.currentTimeMillis();
			controller.recover("switch");
			assertSame(btm2, waiting.get(10, TimeUnit.SECONDS));
			// The elapsed time, well under the 60 s limit, shows the waiter was released by
			// recover and not by the timeout.
			assertTrue(System.currentTimeMillis() - recovered < 10000);
			// A different backend pid on the old pool shows its connection was replaced.
			assertNotEquals(pid, backendPid(old));
		} finally {
			// Server 1 is made primary again even if an assertion failed, since the other tests
			// expect jdbc/pg1 to be the primary.
			pg("demote", 2);
			pg("promote", 1);
		}
	}

	/**
	 * recover() runs after the waiting caller checked the time but before it waits: the log line
	 * between the two calls it.
	 */
	@Test
	public void recoverBeforeWaitEndsIt() throws Exception {
		SwitchoverControllerBase controller = lookup(app, "switchover/pg");
		Logger logger = Logger.getLogger(SwitchoverControllerBase.class.getName());
		Handler recover = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// The handler reacts to the controller's own message, so recover runs on the
				// waiting thread itself. getDatasource must then return the primary instead of
				// waiting out the 60 s.
				if (record.getMessage().startsWith("Waiting for notify"))
					controller.recover("late");
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		controller.prepare("late", 60000);
		// The level is lowered so the message reaches the handler. Handler and level are reset in
		// finally so later tests are unaffected.
		logger.setLevel(Level.FINEST);
		logger.addHandler(recover);
		try {
			assertSame(lookup(app, "jdbc/pg1"), getDatasource(app, controller, "late", NAMES));
		} finally {
			logger.removeHandler(recover);
			logger.setLevel(null);
		}
	}

	/**
	 * Promotes or demotes a server of the pair with scripts/pg.sh.
	 */
	private static void pg(String command, int server) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("bash", System.getProperty("pg.script"), command,
				String.valueOf(server));
		// The script locates the cluster through PG_DIR, and a nonzero exit fails the test.
		builder.environment().put("PG_DIR", System.getProperty("pg.dir"));
		assertEquals(0, builder.inheritIO().start().waitFor());
	}

	private static int backendPid(DataSource dataSource) throws Exception {
		try (Connection cn = dataSource.getConnection();
				ResultSet rs = cn.createStatement().executeQuery("SELECT pg_backend_pid()")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void managerTransactionIsSuspendedDuringProbe() throws Exception {
		assertSuspended(lookup(app, "switchover/tm"), lookup(app, "jdbc/TransactionManager"));
	}

	@Test
	public void bitronixTransactionIsSuspendedDuringProbe() throws Exception {
		assertSuspended(lookup(app, "switchover/btm"), TransactionManagerServices.getTransactionManager());
	}

	/**
	 * RecordingDataSource stores the thread's transaction each time a connection is taken. A null
	 * value after probing means the probe ran with the transaction suspended, and the same
	 * transaction must be current again afterwards.
	 */
	private static void assertSuspended(SwitchoverControllerBase controller, TransactionManager tm)
			throws Exception {
		DataSource primary = lookup(app, "jdbc/pg1");
		call(app, () -> {
			tm.begin();
			try {
				Transaction transaction = tm.getTransaction();
				assertSame(primary, controller.getDatasource("suspend", NAMES));
				assertNull(RecordingDataSource.transaction);
				assertSame(transaction, tm.getTransaction());
			} finally {
				tm.rollback();
			}
			return null;
		});
	}

	@Test
	public void managerOptionalOrRequired() throws Exception {
		// The noManager context has no jdbc/TransactionManager bound: the optional controller
		// still probes, while the required one fails with this message.
		assertSame(lookup(noManager, "jdbc/pg1"),
				getDatasource(noManager, lookup(noManager, "switchover/tm-optional"), "optional", NAMES));
		try {
			getDatasource(noManager, lookup(noManager, "switchover/tm"), "required", NAMES);
			fail();
		} catch (Exception e) {
			assertEquals("Failed to recover", e.getMessage());
		}
	}

	@Test
	public void probeErrorPaths() throws Exception {
		SwitchoverControllerBase controller = lookup(app, "switchover/pg");
		try {
			// Both names reach the primary under different URLs, so both probe as master.
			getDatasource(app, controller, "two", "jdbc/pg1", "jdbc/pg1-localhost");
			fail();
		} catch (Exception e) {
			assertEquals("More than one master database found", e.getMessage());
		}
		// An identical URL is treated as one database, and the first name becomes active.
		assertSame(lookup(app, "jdbc/pg1"), getDatasource(app, controller, "same", "jdbc/pg1", "jdbc/pg1-same"));
		assertEquals("jdbc/pg1", controller.getActive("same"));
		// An unbound name does not fail the probe; the remaining name is still found.
		assertSame(lookup(app, "jdbc/pg1"), getDatasource(app, controller, "unbound", "jdbc/none", "jdbc/pg1"));
	}
}
