<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
	import="java.sql.Connection,java.util.*,javax.naming.*,javax.transaction.*,com.galnera.af.servlet.container.*" %>
<%
// The caller a webapp would be: op names the call, the other parameters are its arguments.
Context env = (Context) new InitialContext().lookup("java:comp/env");
String ctl = request.getParameter("ctl");
SwitchoverControllerBase switchover = (SwitchoverControllerBase) env.lookup(ctl == null ? "switchover/pg" : ctl);
ContextForwarderController forwarder = (ContextForwarderController) env.lookup("forwarder");
String op = String.valueOf(request.getParameter("op"));
String group = request.getParameter("group");
String name = request.getParameter("name");
try {
	switch (op) {
	case "datasource":
		TransactionManager tm = (TransactionManager) env.lookup("jdbc/TransactionManager");
		Transaction tx = null;
		if (request.getParameter("tx") != null) {
			tm.begin();
			tx = tm.getTransaction();
		}
		try (Connection cn = switchover.getDatasource(group, request.getParameter("names").split(",")).getConnection()) {
			out.println(cn.getMetaData().getURL());
			if (tx != null)
				out.println("transaction current: " + (tm.getTransaction() == tx));
		} finally {
			if (tx != null)
				tm.rollback();
		}
		break;
	case "prepare":
		switchover.prepare(group, Long.parseLong(request.getParameter("wait")));
		out.println("prepared");
		break;
	case "recover":
		switchover.recover(group);
		out.println("recovered");
		break;
	case "setActive":
		switchover.setActive(group, name);
		// and prints it
	case "getActive":
		out.println(switchover.getActive(group));
		break;
	case "register":
		out.println(forwarder.registerContext(group, name));
		break;
	case "check":
		out.println(forwarder.checkContext(group, name));
		break;
	case "remove":
		out.println(forwarder.removeContext(group, name));
		break;
	case "list":
		out.println(Arrays.toString(forwarder.listContext(group)));
		break;
	case "groups":
		out.println(Arrays.toString(forwarder.listGroups()));
		break;
	case "activate":
		out.println(forwarder.activateContext(group, name));
		break;
	case "active":
		out.println(forwarder.getActiveContext(group));
		break;
	case "listen":
		List<String> updates = Collections.synchronizedList(new ArrayList<String>());
		application.setAttribute("updates", updates);
		application.setAttribute("unsub", forwarder.registerListener(group, updates::add));
		// and prints the value it got at once
	case "updates":
		out.println(application.getAttribute("updates"));
		break;
	case "unsub":
		((ContextForwarderControllerUnsub) application.getAttribute("unsub")).unsub();
		out.println("unsubscribed");
		break;
	default:
		out.println("op: datasource prepare recover setActive getActive register check remove list groups activate active listen updates unsub");
	}
} catch (Exception e) {
	response.setStatus(500);
	out.println(e);
}
%>
