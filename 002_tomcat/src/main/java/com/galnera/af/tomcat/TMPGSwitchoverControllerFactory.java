/*
 * JNDI ObjectFactory that returns a new TMPGSwitchoverController per lookup with the
 * TransactionManager required, so a test yields null when none is bound.
 */
package com.galnera.af.tomcat;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class TMPGSwitchoverControllerFactory implements ObjectFactory {

	public TMPGSwitchoverControllerFactory() {
	}

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws Exception {
		return new TMPGSwitchoverController(false);
	}

}
