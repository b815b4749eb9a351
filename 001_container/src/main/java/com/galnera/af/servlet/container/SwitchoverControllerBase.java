/*
 * Picks, per group, the candidate DataSource that reports itself as a PostgreSQL primary, and
 * caches its name as the group's active name. prepare clears the active name, remembers it for a
 * later reset, and sets a deadline. getDatasource then waits until recover() or that deadline, and
 * probes each candidate with pg_is_in_recovery(). Groups are created on first use in a shared map.
 * Each GroupEntry's own monitor guards name changes, while its notifyObject carries wakeups.
 * Subclasses supply the name lookup and the reset action.
 */
package com.galnera.af.servlet.container;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.sql.DataSource;

public abstract class SwitchoverControllerBase implements SwitchoverController {
	private static Logger LOGGER = Logger.getLogger(SwitchoverControllerBase.class.getName());
	
	/**
	 * Per-group state: name is the active datasource (null after prepare), reset is the name to
	 * reset on the next probe, recoverTime is the millisecond deadline for waiting, and
	 * notifyObject is the monitor recover() signals.
	 */
	private static class GroupEntry {
		public String name;
		public volatile long recoverTime;
		public volatile String reset;
		public Object notifyObject;
		
		public GroupEntry() {
			notifyObject = new Object();
		}
	}
	
	/**
	 * Filled lazily by getGroupEntry under its own monitor; entries are never removed.
	 */
	private Map<String, GroupEntry> groupMap;

	public SwitchoverControllerBase() {
		this.groupMap = new HashMap<String, GroupEntry>();
	}

	public void setActive(String group, String name) {
		GroupEntry entry = getGroupEntry(group);
		synchronized(entry) {
			entry.name = name;
		}
	}
	
	public String getActive(String group) {
		GroupEntry entry = getGroupEntry(group);
		synchronized(entry) {
			return entry.name;
		}
	}
	
	public void prepare(String group, long recoverWait) {
		LOGGER.info("Prepare: "+group);
		GroupEntry entry = getGroupEntry(group);
		synchronized(entry) {
			// Moves the active name into reset so the probe calls reset() on it, and the null name
			// forces the next getDatasource to wait and probe.
			entry.reset = entry.name;
			entry.name = null;
			// With recoverWait 5000 at time T, callers wait until T+5000 unless recover() arrives
			// first.
			entry.recoverTime = System.currentTimeMillis() + recoverWait;
		}
	}
	
	public void recover(String group) {
		LOGGER.info("Recover: "+group);
		GroupEntry entry = getGroupEntry(group);
		// Zeroing recoverTime ends the wait loop, and notifyAll wakes waiters, including the
		// one-second pauses between probe rounds.
		synchronized (entry.notifyObject) {
			entry.recoverTime = 0;
			entry.notifyObject.notifyAll();
		}
	}

	/**
	 * Returns the connection URL only when the query reports not in recovery. A standby, an empty
	 * result or any exception (logged) gives null. Close errors are ignored.
	 */
	protected String test(DataSource dataSource) {
	    Connection cn = null;
	    Statement stmt = null;
	    ResultSet rs = null;
	    try {
	        cn = dataSource.getConnection();
	        stmt = cn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	        rs = stmt.executeQuery("SELECT pg_is_in_recovery()");
	        if(rs.next()) {
	            if (!rs.getBoolean(1)) {
	                return cn.getMetaData().getURL();
	            }
	        }
	    } catch(Exception e) {
	        LOGGER.log(Level.WARNING, "Recovery test faild", e);
	    } finally {
	        if(rs != null)
	            try {
	                rs.close();
	            } catch (SQLException e) {
	            }
	        if(stmt != null)
	            try {
	                stmt.close();
	            } catch (SQLException e) {
	            }
	        if(cn != null)
	            try {
	                cn.close();
	            } catch (SQLException e) {
	            }
	    }
	    return null;
	}
	
	/**
	 * getDatasource skips a name whose lookup throws NamingException.
	 */
	protected abstract DataSource getDatasource(String name) throws NamingException;
	/**
	 * Called on the previously active DataSource before it is tested.
	 */
	protected abstract void reset(DataSource dataSource);
	
	/**
	 * Get-or-create under the map lock, so concurrent callers for one group share a single entry.
	 */
	protected GroupEntry getGroupEntry(String group) {
		GroupEntry entry;
		
		synchronized(groupMap) {
			entry = groupMap.get(group);
			if(entry == null) {
				entry = new GroupEntry();
				groupMap.put(group, entry);
			}
		}
		
		return entry;
	}
	
	/**
	 * The entry monitor is held throughout, so only one caller per group waits or probes, and
	 * setActive, getActive and prepare on that group block until it returns.
	 */
	public DataSource getDatasource(String group, String[] names) throws Exception {
		GroupEntry entry = getGroupEntry(group);
		try {
			synchronized(entry) {
				// Fast path once an active name is known.
				if(entry.name != null) {
					return getDatasource(entry.name);
				}
				
				LOGGER.log(Level.FINEST, "Group entry with no datasource name: "+group);
				
				// Loops because wait can return early. The remaining time is recomputed on each
				// pass, under notifyObject, so a recover() or deadline since the check is not waited on.
				while(System.currentTimeMillis() < entry.recoverTime) {
					LOGGER.log(Level.FINEST, "Waiting for notify or timer: "+entry.recoverTime);
					synchronized (entry.notifyObject) {
						long remaining = entry.recoverTime - System.currentTimeMillis();
						if(remaining > 0) {
							entry.notifyObject.wait(remaining);
						}
					}
				}
				
				LOGGER.log(Level.FINEST, "Getting datasource: "+System.currentTimeMillis());
				
				// An active datasource was set while waiting
				if(entry.name != null) {
					return getDatasource(entry.name);
				}
				
				// Attempt to find at most 60 times with one second between attempts
				for(int i=0;i<60;++i) {
					String reset = entry.reset;
					// Consumed on the first round, so reset() runs at most once per prepare.
					entry.reset = null;
					
					String masterName = null;
					String masterUrl = null;
					DataSource masterSource = null;
					// Example: names a and b, with a primary at URL u and b a standby, selects a.
					// If both are primaries at different URLs, the call throws. At the same URL, a
					// is kept.
					for(String name: names) {
						LOGGER.log(Level.FINEST, "Testing datasource: "+name);
						try {
							DataSource dataSource = getDatasource(name);
							if(reset != null && reset.equals(name)) {
								reset(dataSource);
							}
							
							String url = test(dataSource);
                            if (url != null) {
                                LOGGER.log(Level.FINEST, "Working datasource found: "+name);
                                
                                if(masterName == null) {
                                    masterName = name;
                                    masterUrl  = url;
                                    masterSource = dataSource;
                                } else {
                                    if(!url.equals(masterUrl)) {
                                        LOGGER.log(Level.FINEST, "More than one master database found");
                                        // Only NamingException is caught here, so this ends the
                                        // whole call without retry.
                                        throw new Exception("More than one master database found");
                                    } else {
                                        LOGGER.log(Level.FINEST, "More than one master database found, same url, ignoring second datasource");
                                    }
                                }
                            }
						} catch(NamingException e) {
						    LOGGER.log(Level.FINEST, "Failed to get datasource: "+name, e);
						}
					}
					
					if(masterName != null) {
						// Caching the name sends later calls down the fast path.
						entry.name = masterName;
						entry.recoverTime = 0;
						LOGGER.log(Level.FINEST, "Returning datasource: "+masterName);
						return masterSource;
					}

					LOGGER.log(Level.FINEST, "No datasource found, will try again soon");
					
					synchronized (entry.notifyObject) {
						entry.notifyObject.wait(1000);
					}
				}
			}

			LOGGER.log(Level.FINEST, "Failed to recover");
			throw new Exception("Failed to recover");
		} catch (InterruptedException e) {
			LOGGER.log(Level.WARNING, "Failed to recover", e);
			throw new Exception("getDatasource interrupted", e);
		}
	}
}
