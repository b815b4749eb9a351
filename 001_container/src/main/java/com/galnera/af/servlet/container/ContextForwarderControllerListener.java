/*
 * Callback receiving one String, the newly active context name.
 */
package com.galnera.af.servlet.container;

public interface ContextForwarderControllerListener {
	public void activeContextUpdated(String newActive);
}
