/*
 * JNDI ObjectFactory that ignores all of its arguments and returns a new PGSwitchoverController
 * for every lookup.
 */
package com.galnera.af.tomcat;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class PGSwitchoverControllerFactory implements ObjectFactory {

	public PGSwitchoverControllerFactory() {
	}

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws Exception {
		return new PGSwitchoverController();
	}

}
