/*
 * Looks up DataSources under java:comp/env. For each test it looks up a TransactionManager bound
 * at jdbc/TransactionManager, suspends the thread's transaction, runs the inherited test and then
 * resumes the transaction. The constructor flag decides what happens when no TransactionManager is
 * bound: when it is optional the test runs without suspension, and otherwise the test returns
 * null. reset does nothing, and every naming or transaction error is logged and yields null.
 */
package com.galnera.af.tomcat;

import com.galnera.af.servlet.container.SwitchoverControllerBase;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Switchover controller which looks up a TransactionManager in the context
 * and suspends the current transaction while the DataSource is tested.
 */
public class TMPGSwitchoverController extends SwitchoverControllerBase {
	private static Logger LOGGER = Logger.getLogger(TMPGSwitchoverController.class.getName());

	/**
	 * True lets test fall back to a run without suspension when jdbc/TransactionManager is
	 * missing; false makes a missing binding a failure.
	 */
	private boolean transactionManagerOptional;

	public TMPGSwitchoverController(boolean transactionManagerOptional) {
		this.transactionManagerOptional = transactionManagerOptional;
	}

	@Override
	protected DataSource getDatasource(String name) throws NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		LOGGER.log(Level.FINE, "Looking up DataSource " + name);
		return (DataSource) envCtx.lookup(name);
	}

	@Override
	protected void reset(DataSource dataSource) {
	}

	@Override
	protected String test(DataSource ds) {
		try {
			// The context and the TransactionManager are looked up again on every call, so a
			// binding that is added or removed later takes effect on the next test.
			Context initCtx = new InitialContext();
			Context envCtx = (Context) initCtx.lookup("java:comp/env");

			// NameNotFoundException is a subclass of NamingException, so this inner catch sits
			// inside the outer one. That separates a missing TransactionManager binding from other
			// naming failures, such as a missing java:comp/env.
			try {
				TransactionManager tm = (TransactionManager) envCtx.lookup("jdbc/TransactionManager");
				LOGGER.log(Level.INFO, "TransactionManager bound in context");

				LOGGER.log(Level.INFO, "Suspending transaction");
				Transaction tobj = tm.suspend();
				if (tobj != null) {
					LOGGER.log(Level.INFO, "Transaction suspended");
				} else {
					LOGGER.log(Level.INFO, "No transaction to suspend");
				}

				String result = super.test(ds);

				if (tobj != null) {
					LOGGER.log(Level.INFO, "Resuming transaction");
					tm.resume(tobj);
				}

				return result;
			} catch (NameNotFoundException e) {
				LOGGER.log(Level.INFO, "TransactionManager not bound in context");

				if (!this.transactionManagerOptional) {
					LOGGER.log(Level.WARNING, "Failed to test DataSource", e);
					return null;
				}

				return super.test(ds);
			}
		} catch (NamingException e) {
			LOGGER.log(Level.WARNING, "Failed to test DataSource", e);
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
