package com.galnera.af.tomcat;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

/**
 * Error Report Valve, that doesn't inject anything in the response that isn't already present.
 */
@SuppressWarnings("java:S110")    // Suppress too many parents sonar warning, since it is caused by inheriting from ErrorReportValve
public class MinimalErrorReportValve extends ErrorReportValve {

	/**
	 * An empty report leaves the response status and any body already written as they are, so no
	 * error page is generated.
	 */
	@SuppressWarnings("java:S112")
	@Override
	protected void report(Request request, Response response, Throwable throwable) {
		// Do nothing
	}
}
