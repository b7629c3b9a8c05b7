/*
 * Runs the web application in an embedded Jetty server over a temporary solution fixture and
 * checks the model's state before and after the server stops.
 */
package dravedor.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionFixture;
import dravedor.erp.framework.exception.ERPException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys the designer's web application: its web.xml starts the core, then the designer's model.
 */
public class DesignerContextListenerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void startInitializesModelAfterSolutionsAndStopDestroysIt() throws Exception {
		System.setProperty("dravedor.dir", SolutionFixture.create(temp.getRoot()).getPath());
		// Binding port 0 on the loopback address lets the system pick any free port.
		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// With the parent loader first, the webapp uses the test's own classes, so the
		// ObjectContainer queried here is the one its listeners filled.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		try {
			assertEquals("initialized", System.getProperty("Sales.lifecycle"));
			assertEquals(6, ObjectContainer.getInstance(GOTManager.class).getEntitys().size());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server running.
			server.stop();
		}
		assertEquals("destroyed", System.getProperty("Sales.lifecycle"));
		try {
			ObjectContainer.getInstance(GOTManager.class).getEntitys();
			fail();
		} catch (ERPException e) {
			// stopped
		}
	}
}
