package dravedor.designer;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.ObjectContainer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The designer's start, declared after the core's: initializes the designer's GOT model once the
 * solutions are loaded, and destroys it at shutdown.
 */
public class DesignerContextListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ObjectContainer.getInstance(GOTManager.class).initialize();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		ObjectContainer.getInstance(GOTManager.class).destroy();
	}
}
