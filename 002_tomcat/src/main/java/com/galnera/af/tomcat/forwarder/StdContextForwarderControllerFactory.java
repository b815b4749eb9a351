package com.galnera.af.tomcat.forwarder;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI object factory that returns a new StdContextForwarderController persisting into the
 * resource's persistDir attribute. Without the attribute the active context is not persisted.
 */
public class StdContextForwarderControllerFactory implements ObjectFactory {

	public StdContextForwarderControllerFactory() {
	}

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws Exception {
		RefAddr persistDir = ((Reference) obj).get("persistDir");
		return new StdContextForwarderController(
				persistDir == null ? null : new File((String) persistDir.getContent()));
	}

}
