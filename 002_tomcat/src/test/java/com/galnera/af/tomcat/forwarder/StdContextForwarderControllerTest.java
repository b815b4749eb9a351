/*
 * Tests the standard context forwarder controller the way a webapp gets it. Each test starts an
 * embedded Tomcat where the controller is a global JNDI resource with a persistDir, linked into
 * the root context and looked up from there. The tests cover registering, listing and removing
 * contexts per group, activation with listener updates, and keeping the active context across a
 * Tomcat restart that reuses the same persistDir.
 */
package com.galnera.af.tomcat.forwarder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnera.af.servlet.container.ContextForwarderController;
import com.galnera.af.servlet.container.ContextForwarderControllerUnsub;
import com.galnera.af.tomcat.EmbeddedTomcat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.tomcat.util.descriptor.web.ContextResourceLink;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The controller is a global resource linked into a context, as a webapp gets it.
 */
public class StdContextForwarderControllerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EmbeddedTomcat tomcat;
	private File persistDir;
	private ContextForwarderController controller;

	@Before
	public void start() throws Exception {
		// The folder is created once per test and reused by later startController calls, so a
		// restarted controller reads what the first one wrote.
		persistDir = folder.newFolder("persist");
		controller = startController();
	}

	@After
	public void stop() throws Exception {
		tomcat.close();
	}

	private ContextForwarderController startController() throws Exception {
		// Each start gets a fresh base directory; only persistDir is shared between starts.
		tomcat = new EmbeddedTomcat(folder.newFolder());
		String type = ContextForwarderController.class.getName();
		tomcat.getServer().getGlobalNamingResources().addResource(EmbeddedTomcat.resource("forwarder", type,
				StdContextForwarderControllerFactory.class.getName(), "persistDir", persistDir.getPath()));
		Context context = tomcat.addContext("", null);
		ContextResourceLink link = new ContextResourceLink();
		link.setName("forwarder");
		link.setGlobal("forwarder");
		link.setType(type);
		context.getNamingResources().addResourceLink(link);
		tomcat.start();
		return EmbeddedTomcat.lookup(context, "forwarder");
	}

	@Test
	public void contextsPerGroup() {
		assertTrue(controller.registerContext("shop", "v2"));
		assertTrue(controller.registerContext("shop", "v1"));
		// Registering a context that already exists returns false.
		assertFalse(controller.registerContext("shop", "v1"));
		assertTrue(controller.checkContext("shop", "v1"));
		assertFalse(controller.checkContext("shop", "v3"));
		// v1 is listed before v2 even though v2 was registered first.
		assertArrayEquals(new String[] { "v1", "v2" }, controller.listContext("shop"));
		// An unknown group yields an empty array, not null.
		assertArrayEquals(new String[0], controller.listContext("none"));
		assertArrayEquals(new String[] { "shop" }, controller.listGroups());
		assertTrue(controller.removeContext("shop", "v1"));
		assertFalse(controller.removeContext("shop", "v1"));
		assertArrayEquals(new String[] { "v2" }, controller.listContext("shop"));
	}

	@Test
	public void activeContextAndListeners() {
		controller.registerContext("shop", "v1");
		controller.registerContext("shop", "v2");
		assertTrue(controller.activateContext("shop", "v1"));
		assertEquals("v1", controller.getActiveContext("shop"));
		// Activating an unregistered context, or one in an unknown group, fails and leaves the
		// active context unchanged.
		assertFalse(controller.activateContext("shop", "v3"));
		assertFalse(controller.activateContext("none", "v1"));
		assertEquals("v1", controller.getActiveContext("shop"));

		List<String> updates = new ArrayList<String>();
		ContextForwarderControllerUnsub unsub = controller.registerListener("shop", updates::add);
		controller.activateContext("shop", "v2");
		// null clears the group's active context and is passed to listeners like any other value.
		assertTrue(controller.activateContext("shop", null));
		unsub.unsub();
		controller.activateContext("shop", "v1");
		// The leading v1 shows that registering a listener delivers the current active context at
		// once. The final v1 is missing because activations after unsub are not delivered.
		assertEquals(Arrays.asList("v1", "v2", null), updates);
	}

	@Test
	public void activeContextIsPersisted() throws Exception {
		controller.registerContext("shop", "v1");
		controller.activateContext("shop", "v1");
		// Activation writes a file named after the group into persistDir.
		assertTrue(new File(persistDir, "shop").isFile());

		tomcat.close();
		ContextForwarderController restarted = startController();
		// The context is registered again before reading, and getActiveContext then returns the
		// value stored before the restart.
		restarted.registerContext("shop", "v1");
		assertEquals("v1", restarted.getActiveContext("shop"));
	}
}
