package com.galnera.af.tomcat.forwarder;

import com.galnera.af.servlet.container.ContextForwarderControllerListener;
import com.galnera.af.servlet.container.ContextForwarderControllerUnsub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the contexts, the active context and the listeners
 * of one version group.
 * The operations are synchronized and use current 
 * entry object state.
 * Used by StdContextForwarderController.
 */
public class StdContextForwarderControllerGroup {

	private static Logger LOGGER = Logger.getLogger(StdContextForwarderControllerGroup.class.getName());
	
	private String groupName;
	private String currentContext;
	/**
	 * A TreeSet keeps names sorted for listContext. With natural ordering it throws on null, so
	 * null names are filtered before reaching it.
	 */
	private Set<String> contextSet = new TreeSet<String>();
	/**
	 * Keyed by reference: distinct listeners that are equal stay separate, and registering the
	 * same object twice keeps one entry.
	 */
	private IdentityHashMap<ContextForwarderControllerListener,ContextForwarderControllerListener> 
			listeners = new IdentityHashMap<ContextForwarderControllerListener, ContextForwarderControllerListener>();
	private File persistFile = null;
	
	/**
	 * Create entry for name.
	 * @param persistDir Directory in which persist files will be created.
	 * @param name Group name.
	 */
	public StdContextForwarderControllerGroup(File persistDir, String name) {
		this.groupName = name;
		// The file is named after the group inside persistDir; a null directory turns persistence
		// off.
		this.persistFile = persistDir == null ? null : new File(persistDir, name);
		// The restored active context is not checked against contextSet, which starts empty.
		this.currentContext = loadActive();
	}

	private void persistActive(String name) {
		if (persistFile != null) {
			DataOutputStream os = null;
			try {
				// FileOutputStream truncates, so the file holds only the latest value.
				os = new DataOutputStream(new FileOutputStream(persistFile));
				// null is written as the empty string and loadActive maps it back to null.
				os.writeUTF(name == null ? "" : name);
			} catch (Exception ex) {
				// Failures are only logged; the in-memory state still changes.
				LOGGER.log(Level.WARNING, "Failed to persist active context for group '" + groupName + "'", ex);
			} finally {
				if (os != null) {
					try { os.close(); } catch (Exception ex2) {}
				}
			}
		}
	}
	
	private String loadActive() {
		if (persistFile != null && persistFile.exists()) {
			DataInputStream is = null;
			try {
				is = new DataInputStream(new FileInputStream(persistFile));
				String tmp = is.readUTF();
				return (tmp == null || tmp.isEmpty()) ? null : tmp;
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Failed to load active context for group '" + groupName + "'", ex);
			} finally {
				if (is != null) {
					try { is.close(); } catch (Exception ex2) {}
				}
			}
		}
		return null;
	}
	
	/**
	 * Activate context 'name' and notify registered listeners.
	 * @param name Name of context to activate.
	 */
	public synchronized boolean activateContext(String name) {
		// null deactivates and needs no membership check; any other name must already be
		// registered.
		if (name != null && !contextSet.contains(name))
			return false;
		// The value is persisted before the state change and notifications. A persist failure does
		// not stop activation.
		persistActive(name);
		currentContext = name;
		// Listeners run while the group lock is held.
		for (ContextForwarderControllerListener listener : listeners.values())
			listener.activeContextUpdated(currentContext);
		return true;
	}

	/**
	 * Check if context <i>name</i> exists.
	 * @param name Name of context to check.
	 */
	public synchronized boolean checkContext(String name) {
		return (name != null && contextSet.contains(name));
	}

	/**
	 * List all contexts in this objects version group.
	 * @return List of contexts.
	 */
	public synchronized String[] listContext() {
		return contextSet.toArray(new String[contextSet.size()]);
	}

	/**
	 * Add context to version group.
	 * @param name Name of context to add.
	 */
	public synchronized boolean registerContext(String name) {
		return contextSet.add(name);
	}

	/**
	 * Remove context from version group.
	 * @param name Name of context to remove.
	 */
	public synchronized boolean removeContext(String name) {
		// Removing the active context does not clear currentContext.
		return contextSet.remove(name);
	}

	/**
	 * Get active context for version group.
	 * @return Active context name.
	 */
	public synchronized String getActiveContext() {
		return currentContext;
	}

	/**
	 * Register listener on this version group.
	 * @param listener ContextForwarderControllerListener to register.
	 * @return Unsubscriber object.
	 */
	public synchronized ContextForwarderControllerUnsub registerListener(ContextForwarderControllerListener listener) {
		listeners.put(listener, listener);
		// A new listener immediately receives the current value, which may be null.
		listener.activeContextUpdated(currentContext);
		return new StdContextForwarderControllerUnsub(this, listener);
	}

	/**
	 * Unregister listener.
	 * @param listener Listener object to unregister.
	 */
	public synchronized boolean unregisterListener(ContextForwarderControllerListener listener) {
		return listeners.remove(listener) != null;
	}

}
