/*
 * ServletContextManagerTest compiles this class into Sales through the web fixture folder and
 * reaches it over HTTP and WebSocket. Each nested class leaves one trace in the responses: the
 * greeting, the filter mark, the request count or the echo prefix. The servlet name hello is used
 * twice on purpose, so the failing second call can be seen by the test through a system property.
 */
package sales;

import dravedor.erp.framework.core.Lifecycle;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

/**
 * Registers a servlet by class with init parameters, a servlet by instance, a filter, a listener
 * and a WebSocket endpoint, then tries a servlet name that is taken.
 */
public class WebLifecycle implements Lifecycle {

	public void initialize() {
		ServletContextManager manager = ObjectContainer.getInstance(ServletContextManager.class);
		// The servlet is registered by class with greeting=hi as an init parameter, which
		// HelloServlet reads through getInitParameter.
		manager.addServlet("hello", HelloServlet.class, Collections.singletonMap("greeting", "hi"),
				new String[] { "/hello" }, false, null);
		// It is registered as an instance, so this one object serves every /session request.
		manager.addServlet("session", new SessionServlet(), new String[] { "/session" });
		manager.addFilter("mark", MarkFilter.class, new String[] { "/*" });
		manager.addListener(CountListener.class);
		manager.addServerEndpoint(Echo.class);
		try {
			// The name hello is already taken, so this call is expected to throw; the message is
			// kept for the test.
			manager.addServlet("hello", new SessionServlet(), new String[] { "/other" });
		} catch (ERPException e) {
			System.setProperty("Sales.duplicate", e.getMessage());
		}
	}

	public void destroy() {
	}

	public static class HelloServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The first request prints hi filtered 1: the greeting comes from the init parameter,
			// the mark from MarkFilter and the count from CountListener.
			resp.getWriter().print(getInitParameter("greeting") + " " + req.getAttribute("mark") + " " + CountListener.count);
		}
	}

	public static class SessionServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// getSession() creates a session when none exists, so a request without a cookie gets
			// a new id.
			resp.getWriter().print(req.getSession().getId());
		}
	}

	public static class MarkFilter implements Filter {
		public void init(FilterConfig filterConfig) {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, javax.servlet.ServletException {
			request.setAttribute("mark", "filtered");
			// The attribute is set before the chain goes on, so the servlet sees it.
			chain.doFilter(request, response);
		}

		public void destroy() {
		}
	}

	public static class CountListener implements ServletRequestListener {
		/**
		 * The field is static, so the servlet reads the count that the listener instance updates;
		 * volatile makes the change visible across request threads.
		 */
		static volatile int count;

		public void requestInitialized(ServletRequestEvent sre) {
			count++;
		}

		public void requestDestroyed(ServletRequestEvent sre) {
		}
	}

	@ServerEndpoint("/echo")
	public static class Echo {
		@OnMessage
		public String echo(String message) {
			// The returned String is sent back to the caller as a text message, so ping gives
			// echo:ping.
			return "echo:" + message;
		}
	}
}
