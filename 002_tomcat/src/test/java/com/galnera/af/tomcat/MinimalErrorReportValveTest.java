/*
 * Starts an embedded Tomcat on a loopback port with MinimalErrorReportValve as the host's error
 * report valve. It then checks over HTTP that a container-generated 404 and a servlet's
 * sendError(500) both come back with their status and an empty body.
 */
package com.galnera.af.tomcat;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MinimalErrorReportValveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void errorsHaveStatusAndNoBody() throws Exception {
		EmbeddedTomcat tomcat = new EmbeddedTomcat(folder.getRoot());
		// Port 0 lets the system choose a free port, and the port actually bound is read back with
		// getLocalPort after start.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		((StandardHost) tomcat.getHost()).setErrorReportValveClass(MinimalErrorReportValve.class.getName());
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "fail", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.sendError(500);
			}
		});
		context.addServletMappingDecoded("/fail", "fail");
		tomcat.start();
		try {
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
			// Nothing is mapped to /missing, so Tomcat itself produces the 404, while /fail checks
			// an error raised from application code.
			assertError(base + "/missing", 404);
			assertError(base + "/fail", 500);
		} finally {
			tomcat.close();
		}
	}

	private static void assertError(String url, int status) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(status, connection.getResponseCode());
		try (InputStream body = connection.getErrorStream()) {
			// getErrorStream can be null when there is no body, and that counts as empty just like
			// an immediate end of stream (-1).
			assertEquals(-1, body == null ? -1 : body.read());
		}
	}
}
