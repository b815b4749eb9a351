/*
 * Looks up DataSources under the JNDI java:comp/env context and resets Bitronix PoolingDataSource
 * pools through a reset method found by reflection. It also runs the inherited DataSource test
 * with the thread's Bitronix transaction suspended. The constructor captures the Bitronix
 * transaction manager and resolves the reset method once, and every later reset and test call
 * reuses both. Errors from suspend or resume are logged, and the test result is then null.
 */
package com.galnera.af.tomcat;

import bitronix.tm.TransactionManagerServices;

import com.galnera.af.servlet.container.SwitchoverControllerBase;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class BTMPGSwitchoverController extends SwitchoverControllerBase {
	private static Logger LOGGER = Logger.getLogger(BTMPGSwitchoverController.class.getName());

	private TransactionManager tm;

	/**
	 * Stays null when the class or its public no-argument reset method cannot be found, and reset
	 * then does nothing.
	 */
	private Method resetBtmPoolingDataSourceMethod;

	public BTMPGSwitchoverController() {
		this.tm = TransactionManagerServices.getTransactionManager();
		try {
			Class<?> type = Class.forName("bitronix.tm.resource.jdbc.PoolingDataSource");
			this.resetBtmPoolingDataSourceMethod = type.getMethod("reset");
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException ex) {
			// Ignore
		}
	}

	@Override
	protected DataSource getDatasource(String name) throws NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context)initCtx.lookup("java:comp/env");
		return (DataSource)envCtx.lookup(name);
	}

	@Override
	protected void reset(DataSource dataSource) {
		// The exact class-name match skips subclasses of PoolingDataSource, and reflection
		// exceptions are logged rather than thrown.
		if (dataSource.getClass().getName().equals("bitronix.tm.resource.jdbc.PoolingDataSource") &&
				resetBtmPoolingDataSourceMethod != null) {
			LOGGER.log(Level.FINEST, "Reseting BTM PoolingDataSource");
			try {
				resetBtmPoolingDataSourceMethod.invoke(dataSource);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Failed to reset BTM PoolingDataSource", e);
			}
		}
	}

	@Override
	protected String test(DataSource ds) {
		try {
			LOGGER.log(Level.INFO, "Suspending transaction");
			// suspend detaches the thread's transaction and returns null when there is none. The
			// base test therefore runs outside any transaction, and resume is called only for one
			// that was really suspended.
			Transaction tobj = this.tm.suspend();
			if (tobj != null) {
				LOGGER.log(Level.INFO, "Transaction suspended");
			} else {
				LOGGER.log(Level.INFO, "No transaction to suspend");
			}

			String result = super.test(ds);

			if (tobj != null) {
				LOGGER.log(Level.INFO, "Resuming transaction");
				this.tm.resume(tobj);
			}

			return result;
		} catch (InvalidTransactionException e) {
			LOGGER.log(Level.WARNING, "Failed to test DataSource", e);
		} catch (IllegalStateException e) {
			LOGGER.log(Level.WARNING, "Failed to test DataSource", e);
		} catch (SystemException e) {
			LOGGER.log(Level.WARNING, "Failed to test DataSource", e);
		}

		return null;
	}

}
