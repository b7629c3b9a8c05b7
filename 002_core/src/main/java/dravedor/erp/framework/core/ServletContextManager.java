/*
 * Only declares operations. DravedorContextListener registers ServletContextManagerImpl under this
 * interface in ObjectContainer, so getInstance for this interface returns that object.
 */
package dravedor.erp.framework.core;

import java.util.EventListener;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * Lets solution code register servlets, filters, listeners and WebSocket endpoints, and end HTTP
 * sessions by id.
 */
public interface ServletContextManager {

	/**
	 * The class form leaves construction of the servlet to the container, while the next overload
	 * takes an instance that is already built.
	 */
	void addServlet(String servletName, Class<? extends Servlet> servletClass, String[] urlPatterns);

	void addServlet(String servletName, Servlet servlet, String[] urlPatterns);

	/**
	 * The fullest servlet form, which also takes init parameters, async support and a multipart
	 * configuration.
	 */
	void addServlet(String servletName, Class<? extends Servlet> servletClass, Map<String, String> initParameters,
			String[] urlPatterns, boolean isAsyncSupported, MultipartConfigElement multipartConfig);

	void addFilter(String filterName, Class<? extends Filter> filterClass, String[] urlPatterns);

	void addFilter(String filterName, Filter filter, String[] urlPatterns);

	/**
	 * The fullest filter form, which also takes init parameters and the isMatchAfter flag.
	 */
	void addFilter(String filterName, Class<? extends Filter> filterClass, Map<String, String> initParameters,
			String[] urlPatterns, boolean isMatchAfter);

	void addListener(Class<? extends EventListener> listenerClass);

	/**
	 * Takes the endpoint class, not an instance.
	 */
	void addServerEndpoint(Class<?> clazz);

	ServletContext getServletContext();

	void destroyHttpSession(String httpSessionId);
}
