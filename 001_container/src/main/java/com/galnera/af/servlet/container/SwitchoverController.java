/*
 * Contract for preparing a group for switchover, ending its wait, and obtaining a DataSource
 * chosen from candidate names.
 */
package com.galnera.af.servlet.container;

import javax.sql.DataSource;

public interface SwitchoverController {
	public void prepare(String group, long recoverWait);
	public void recover(String group);
	public DataSource getDatasource(String group, String[] names) throws Exception;
}
