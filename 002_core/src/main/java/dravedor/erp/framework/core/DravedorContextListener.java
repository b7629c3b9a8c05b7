/*
 * Sets up the framework when the servlet context starts and tears it down when the context ends.
 * The ServletContextManagerImpl is both added to the servlet context as a listener and registered
 * in ObjectContainer under the ServletContextManager interface. Then each name reported by
 * SolutionLocator goes through SolutionLoader in turn.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.solution.SolutionLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The start: makes the ServletContextManager of this web application, then loads every solution
 * under dravedor.dir; at shutdown it unloads them.
 */
public class DravedorContextListener implements ServletContextListener {

	private final List<String> solutionNames = new ArrayList<String>();

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext servletContext = sce.getServletContext();
		ServletContextManagerImpl servletContextManager = new ServletContextManagerImpl(servletContext);
		servletContext.addListener(servletContextManager);
		ObjectContainer.register(ServletContextManager.class, servletContextManager);
		for (String solutionName : ObjectContainer.getInstance(SolutionLocator.class).getSolutionNames()) {
			ObjectContainer.getInstance(SolutionLoader.class).loadSolution(solutionName);
			// A name is recorded only after loadSolution returns, so a solution whose load throws
			// is never unloaded here.
			solutionNames.add(solutionName);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Reversing makes the last loaded solution the first to be unloaded.
		Collections.reverse(solutionNames);
		solutionNames.forEach(ObjectContainer.getInstance(SolutionLoader.class)::unloadSolution);
		solutionNames.clear();
	}
}
