package com.galnera.af.tomcat;

import java.io.File;
import java.util.concurrent.Callable;

import javax.naming.InitialContext;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;

/**
 * Embedded Tomcat with naming. Resources are declared as in context.xml and calls are made on a
 * thread bound to their context, so java:comp/env lookups go through Tomcat.
 */
public class EmbeddedTomcat extends Tomcat {

	public EmbeddedTomcat(File baseDir) {
		setBaseDir(baseDir.getAbsolutePath());
		enableNaming();
	}

	/**
	 * properties are attribute name and value pairs.
	 */
	public static ContextResource resource(String name, String type, String factory, String... properties) {
		ContextResource resource = new ContextResource();
		resource.setName(name);
		resource.setType(type);
		resource.setProperty("factory", factory);
		for (int i = 0; i < properties.length; i += 2)
			resource.setProperty(properties[i], properties[i + 1]);
		return resource;
	}

	public static <T> T call(Context context, Callable<T> callable) throws Exception {
		ClassLoader old = context.bind(false, null);
		try {
			return callable.call();
		} finally {
			context.unbind(false, old);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T lookup(Context context, String name) throws Exception {
		return call(context, () -> (T) new InitialContext().lookup("java:comp/env/" + name));
	}

	public void close() throws LifecycleException {
		stop();
		destroy();
	}
}
