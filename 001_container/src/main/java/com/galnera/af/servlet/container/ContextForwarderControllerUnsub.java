/*
 * Handle returned by registerListener; its single method takes no arguments.
 */
package com.galnera.af.servlet.container;

public interface ContextForwarderControllerUnsub {
	public void unsub();
}
