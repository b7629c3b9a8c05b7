/*
 * Starts an embedded Jetty server on a free loopback port, with WebSocket support and
 * DravedorContextListener, over a fixture whose Sales solution includes the web sources. It then
 * checks the servlet, filter, request listener and WebSocket endpoint that Sales registers, and
 * reads and destroys sessions through ServletContextManager. It also checks that stopping the
 * server destroys the solution. The static queue carries the WebSocket reply from the client's
 * thread to the test thread.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the start listener in Jetty, with Sales registering its web parts in its Lifecycle object.
 */
public class ServletContextManagerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The queue holds one message; add throws IllegalStateException if a second reply arrives
	 * before the test polls the first.
	 */
	private static final BlockingQueue<String> messages = new ArrayBlockingQueue<String>(1);

	@ClientEndpoint
	public static class EchoClient {
		@OnMessage
		public void onMessage(String message) {
			messages.add(message);
		}
	}

	@Test
	public void startRegistersWebPartsAndStopUnloads() throws Exception {
		// The web resource folder adds WebLifecycle to the Sales sources before they are compiled.
		File dir = SolutionFixture.create(temp.getRoot(), "web");
		// This must be set before server.start, because the context listener runs during start.
		System.setProperty("dravedor.dir", dir.getPath());
		// Port 0 lets the system choose a free port; the port actually used is read from the
		// connector below.
		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// Installs the JSR 356 server container on this context, which the Echo endpoint
		// registration needs.
		WebSocketServerContainerInitializer.configure(context, null);
		context.addEventListener(new DravedorContextListener());
		server.setHandler(context);
		server.start();
		try {
			assertEquals("initialized", System.getProperty("Sales.lifecycle"));
			// WebLifecycle stores the message of its duplicate-name ERPException in this property;
			// the test expects only that it mentions servletName=hello.
			assertTrue(System.getProperty("Sales.duplicate").contains("servletName=hello"));
			String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// The body joins the greeting init parameter hi, the attribute MarkFilter sets, and
			// CountListener's count, which is 1 because this is the first HTTP request.
			assertEquals("hi filtered 1", get(base + "/hello", null)[0]);

			Session session = ContainerProvider.getWebSocketContainer().connectToServer(EchoClient.class,
					URI.create(base.replace("http", "ws") + "/echo"));
			session.getBasicRemote().sendText("ping");
			// poll waits up to ten seconds and returns null on timeout, which fails the assertion.
			assertEquals("echo:ping", messages.poll(10, TimeUnit.SECONDS));
			session.close();

			String[] first = get(base + "/session", null);
			// Sending back the cookie from the first call must reach the same session, so both
			// bodies show one id.
			assertEquals(first[0], get(base + "/session", first[1])[0]);
			ServletContextManager manager = ObjectContainer.getInstance(ServletContextManager.class);
			// An id with no session must be accepted without an exception.
			manager.destroyHttpSession("unknown");
			manager.destroyHttpSession(first[0]);
			// The old cookie finds no session once it is destroyed, so getSession creates one with
			// a new id.
			assertNotEquals(first[0], get(base + "/session", first[1])[0]);
			// a session ended elsewhere leaves the map, so destroying it by id is a no-op
			String second = get(base + "/session", null)[0];
			context.getSessionHandler().getSession(second).invalidate();
			manager.destroyHttpSession(second);
		} finally {
			server.stop();
		}
		// This is checked after stop: stopping the server must unload Sales, and its lifecycle
		// then records destroyed.
		assertEquals("destroyed", System.getProperty("Sales.lifecycle"));
	}

	/**
	 * @return the body and the session cookie
	 */
	private static String[] get(String url, String cookie) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		// getInputStream throws IOException for a status of 400 or more, so an error response
		// fails the test.
		try (InputStream in = connection.getInputStream()) {
			// When no Set-Cookie header arrives, the caller's cookie is passed on. Otherwise only
			// name=value is kept; for example, "JSESSIONID=abc; Path=/" gives JSESSIONID=abc.
			String setCookie = connection.getHeaderField("Set-Cookie");
			return new String[] { IOUtils.toString(in, StandardCharsets.UTF_8),
					setCookie == null ? cookie : setCookie.split(";")[0] };
		}
	}
}
