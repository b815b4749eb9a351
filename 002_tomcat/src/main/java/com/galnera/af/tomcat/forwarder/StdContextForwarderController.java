/*
 * Keeps one StdContextForwarderControllerGroup per group name in a concurrent map and forwards
 * each context operation to that group. The group holds the registered context names, the active
 * one and the listeners. Only registerContext and registerListener create a group; the other calls
 * answer false, an empty array or null for an unknown group. A null group or name is rejected
 * before the map is touched. A non-null name must be registered before activateContext can make it
 * active, and a group stays in the map even after all its contexts are removed.
 */
package com.galnera.af.tomcat.forwarder;

import com.galnera.af.servlet.container.ContextForwarderController;
import com.galnera.af.servlet.container.ContextForwarderControllerListener;
import com.galnera.af.servlet.container.ContextForwarderControllerUnsub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Simple implementation of ContextForwarderController that uses
 * ConcurrentHashMap to store group entries.<br>
 * <br>
 * Persisting and loading of active context is done using plain file.
 */
public class StdContextForwarderController implements ContextForwarderController {

	private static Logger LOGGER = Logger.getLogger(StdContextForwarderController.class.getName());
	
	/**
	 * Entries are added with putIfAbsent and never removed, so listGroups keeps reporting a group
	 * once it has been created.
	 */
	private ConcurrentHashMap<String, StdContextForwarderControllerGroup> contextGroupMap = 
			new ConcurrentHashMap<String, StdContextForwarderControllerGroup>();
	
	/**
	 * May be null, and each group then neither loads nor saves its active context.
	 */
	private File persistDir;
	
	/**
	 * Create an instance of ContextForwarderController.
	 * 
	 * @param persistDir Directory where active context is persisted.
	 */
	public StdContextForwarderController(File persistDir) {
		this.persistDir = persistDir;
	}
	
	@Override
	public boolean activateContext(String group, String name) {
		// A null group returns false here and never reaches ConcurrentHashMap, which rejects null
		// keys. A null name deactivates the group.
		if (group == null)
			return false;
		LOGGER.info("Activating '" + group + "/" + name + "'");
		StdContextForwarderControllerGroup entry = contextGroupMap.get(group);
		// The group refuses a name it has not registered. For example, after registerContext("g",
		// "v1"), activating "v1" returns true, while activating "v2" returns false and leaves the
		// active context unchanged.
		if (entry != null && entry.activateContext(name)) {
			LOGGER.info("Activating '" + group + "/" + name + "' done");
			return true;
		}
		LOGGER.info("Activating '" + group + "/" + name + "' failed");
		return false;
	}

	@Override
	public boolean checkContext(String group, String name) {
		if (group == null || name == null)
			return false;
		LOGGER.info("Checking '" + group + "/" + name + "'");
		StdContextForwarderControllerGroup entry = contextGroupMap.get(group);
		if (entry != null && entry.checkContext(name)) {
			LOGGER.info("Checking '" + group + "/" + name + "' done");
			return true;
		}
		LOGGER.info("Checking '" + group + "/" + name + "' failed");
		return false;
	}

	@Override
	public String[] listContext(String group) {
		if (group == null)
			return new String[0];
		StdContextForwarderControllerGroup entry = contextGroupMap.get(group);
		return entry == null ? new String[0] : entry.listContext();
	}

	@Override
	public String[] listGroups() {
		// Copies the key view into a list first, so the returned array is a snapshot and later
		// registrations do not appear in it.
		List<String> tmp = new ArrayList<String>(contextGroupMap.keySet());
		return tmp.toArray(new String[tmp.size()]);
	}

	@Override
	public boolean registerContext(String group, String name) {
		if (group == null || name == null)
			return false;
		LOGGER.info("Register contextg '" + group + "/" +
				name + "'");
		// A fresh group is built before putIfAbsent, and building it reads the persist file. If a
		// group is already stored, the fresh one is discarded, so all callers share the single
		// stored instance.
		StdContextForwarderControllerGroup entry = 
				new StdContextForwarderControllerGroup(persistDir, group);
		StdContextForwarderControllerGroup current =
				contextGroupMap.putIfAbsent(group, entry);
		if (current != null)
			entry = current;
		if (entry.registerContext(name)) {
			LOGGER.info("Register context '" + group + "/" + name + "' done");
			return true;
		}
		LOGGER.info("Register context '" + group + "/" + name + "' failed");
		return false;
	}

	@Override
	public boolean removeContext(String group, String name) {
		if (group == null || name == null)
			return false;
		LOGGER.info("Remove context '" + group + "/" + name + "'");
		StdContextForwarderControllerGroup entry = contextGroupMap.get(group);
		if (entry != null && entry.removeContext(name)) {
			LOGGER.info("Remove context '" + group + "/" + name + "' done");
			return true;
		}
		LOGGER.info("Remove context '" + group + "/" + name + "' failed");
		return false;
	}

	@Override
	public String getActiveContext(String group) {
		if (group == null)
			return null;
		StdContextForwarderControllerGroup entry = 
				contextGroupMap.get(group);
		return entry == null ? null : entry.getActiveContext();
	}

	@Override
	public ContextForwarderControllerUnsub registerListener(String group,
			ContextForwarderControllerListener listener) {
		if (group == null || listener == null)
			return new StdContextForwarderControllerUnsub(null, null);
		LOGGER.info("Register listener for '" + group +"'");
		StdContextForwarderControllerGroup entry = 
				new StdContextForwarderControllerGroup(persistDir, group);
		StdContextForwarderControllerGroup current =
				contextGroupMap.putIfAbsent(group, entry);
		if (current != null)
			entry = current;
		return entry.registerListener(listener);
	}

}
