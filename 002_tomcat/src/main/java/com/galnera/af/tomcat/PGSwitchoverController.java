/*
 * Looks up DataSources under the JNDI java:comp/env context and resets Bitronix PoolingDataSource
 * pools through a reset method resolved once by reflection. The inherited test is left unchanged.
 */
package com.galnera.af.tomcat;

import com.galnera.af.servlet.container.SwitchoverControllerBase;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class PGSwitchoverController extends SwitchoverControllerBase {
	private static Logger LOGGER = Logger.getLogger(PGSwitchoverController.class.getName());

	/**
	 * Found by class name, so no compile-time Bitronix dependency is needed. It stays null when
	 * the class or method is missing, and reset then does nothing.
	 */
	private Method resetBtmPoolingDataSourceMethod;

	public PGSwitchoverController() {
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
		// Only the exact class name matches, and reflection exceptions are logged rather than
		// thrown.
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
}
