/*
 * Pairs a version group with one listener so the caller can later remove that listener by calling
 * unsub. An instance built with a null group or listener, as StdContextForwarderController returns
 * for null input, does nothing on unsub. Calling unsub a second time repeats a removal that has no
 * effect.
 */
package com.galnera.af.tomcat.forwarder;

import com.galnera.af.servlet.container.ContextForwarderControllerListener;
import com.galnera.af.servlet.container.ContextForwarderControllerUnsub;

import java.util.logging.Logger;

public class StdContextForwarderControllerUnsub implements ContextForwarderControllerUnsub {

	private static Logger LOGGER = Logger.getLogger(StdContextForwarderControllerUnsub.class.getName());
	
	private StdContextForwarderControllerGroup group;
	private ContextForwarderControllerListener listener;
	
	/**
	 * Create an instance of unsubscriber object.
	 * @param group StdContextForwarderControllerGroup in which listener is registered.
	 * @param listener ContextForwarderControllerListener to unregister.
	 */
	public StdContextForwarderControllerUnsub(StdContextForwarderControllerGroup group,
			ContextForwarderControllerListener listener) {
		this.group = group;
		this.listener = listener;
	}

	public void unsub() {
		LOGGER.info("Unsubbing listeneer from version group");
		if (listener != null && group != null)
			group.unregisterListener(listener);
	}
	
}
