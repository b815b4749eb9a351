/*
 * Declares operations over named contexts grouped by a group key: check, register and remove a
 * name, list groups and their names, activate one name per group, and subscribe listeners that
 * return an unsub handle.
 */
package com.galnera.af.servlet.container;

public interface ContextForwarderController {
	public boolean checkContext(String group, String name);
	public boolean registerContext(String group, String name);
	public boolean removeContext(String group, String name);
	
	public String[] listGroups();
	public String[] listContext(String group);
	
	public ContextForwarderControllerUnsub registerListener(String group, ContextForwarderControllerListener listener);
	
	public boolean activateContext(String group, String name);
	public String getActiveContext(String group);
}
