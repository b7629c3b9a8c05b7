/*
 * Registers servlets, filters, listeners and WebSocket endpoints on one ServletContext at runtime,
 * and keeps a map from session id to live HttpSession so that a session can be ended by id. The
 * class-based overloads build an instance through its no-arg constructor and pass it to the
 * instance-based path. The short overloads fill in defaults before delegating, so every servlet or
 * filter registration ends in one of the two private methods. Failures there are rethrown as
 * ERPException carrying the name. Only the container's session callbacks add entries to the
 * session map.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.server.ServerContainer;

class ServletContextManagerImpl implements ServletContextManager, HttpSessionListener {

	private ServletContext servletContext;
	/**
	 * Concurrent because session callbacks can run on container threads while destroyHttpSession
	 * runs on another. An entry exists only between sessionCreated and sessionDestroyed.
	 */
	private Map<String, HttpSession> httpSessions = new ConcurrentHashMap<String, HttpSession>();
	public ServletContextManagerImpl(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public void addServlet(String servletName, Class<? extends Servlet> servletClass,
			String[] urlPatterns) {
		// Defaults: no init parameters, not async-capable, no multipart config.
		addServlet(servletName, servletClass, null, urlPatterns, false, null);
	}
	
	@Override
	public void addServlet(String servletName, Servlet servlet, String[] urlPatterns) {
		addServlet(servletName, servlet, null, urlPatterns, false, null);
	}

	@Override
	public void addServlet(String servletName, Class<? extends Servlet> servletClass,
			Map<String, String> initParameters, String[] urlPatterns, boolean isAsyncSupported,
			MultipartConfigElement multipartConfig) {
		try {
			// Needs an accessible no-arg constructor. Only the two reflective exceptions are
			// wrapped here; registration failures are wrapped by the private overload.
			Servlet servlet = servletClass.newInstance();
			addServlet(servletName, servlet, initParameters, urlPatterns, isAsyncSupported, multipartConfig);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Servlet异常：实例构造失败，servletName=%s",servletName),
					e);
		}
	}
	
	private void addServlet(String servletName, Servlet servlet, Map<String, String> initParameters,
			String[] urlPatterns, boolean isAsyncSupported, MultipartConfigElement multipartConfig) {
		try {
			// ServletContext.addServlet returns null when the name is already registered, and
			// throws once the context is initialized. Both cases end in the catch below, so a
			// duplicate name surfaces as ERPException.
			ServletRegistration.Dynamic dynamic = servletContext.addServlet(servletName, servlet);
			if (initParameters != null && !initParameters.isEmpty()) {
				dynamic.setInitParameters(initParameters);
			}
			dynamic.addMapping(urlPatterns);
			dynamic.setAsyncSupported(isAsyncSupported);
			if (multipartConfig != null) {
				dynamic.setMultipartConfig(multipartConfig);
			}
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Servlet异常：servletName=%s",servletName), e);
		}
	}
	
	@Override
	public void addFilter(String filterName, Class<? extends Filter> filterClass, String[] urlPatterns) {
		// Defaults: no init parameters and isMatchAfter true, so the mapping is placed after
		// filter mappings declared in the deployment descriptor.
		addFilter(filterName, filterClass, null, urlPatterns, true);
	}
	
	@Override
	public void addFilter(String filterName, Filter filter, String[] urlPatterns) {
		addFilter(filterName, filter, null, urlPatterns, true);
	}
	
	@Override
	public void addFilter(String filterName, Class<? extends Filter> filterClass,
			Map<String, String> initParameters, String[] urlPatterns, boolean isMatchAfter) {
		try {
			Filter filter = filterClass.newInstance();
			addFilter(filterName, filter, initParameters, urlPatterns, isMatchAfter);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Filter异常：实例构造失败，filterName=%s",filterName),
					e);
		}
	}
	
	private void addFilter(String filterName, Filter filter, Map<String, String> initParameters,
			String[] urlPatterns, boolean isMatchAfter) {
		try {
			FilterRegistration.Dynamic dynamic = servletContext.addFilter(filterName, filter);
			if (initParameters != null && !initParameters.isEmpty()) {
				dynamic.setInitParameters(initParameters);
			}
			// Only REQUEST dispatches pass through this filter; forwards, includes, error and
			// async dispatches bypass it.
			dynamic.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), isMatchAfter, urlPatterns);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("注册Filter异常：filterName=%s",filterName), e);
		}
	}
	
	@Override
	public void addListener(Class<? extends EventListener> listenerClass) {
		try {
			EventListener listener = listenerClass.newInstance();
			// Only construction failures are wrapped; an exception from servletContext.addListener
			// propagates unchanged.
			servletContext.addListener(listener);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("注册Listener异常：实例构造失败，listenerClass=%s",listenerClass.getName()), e);
		}
	}

	@Override
	public void addServerEndpoint(Class<?> clazz) {
		try {
			ServerContainer serverContainer = (ServerContainer) servletContext
					.getAttribute("javax.websocket.server.ServerContainer");
			serverContainer.addEndpoint(clazz);
		} catch (Exception e) {
			throw new ERPException("添加WebSocket端点失败", e);
		}
	}
	
	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public void destroyHttpSession(String httpSessionId) {
		// The entry is removed first; invalidate then fires sessionDestroyed, whose own remove
		// finds nothing. An unknown or already ended id does nothing.
		HttpSession httpSession = httpSessions.remove(httpSessionId);
		if(httpSession != null) {
			httpSession.invalidate();
		}
	}

	@Override
	public void sessionCreated(HttpSessionEvent se) {
		// Entries are keyed by session id and leave the map when the session is destroyed.
		httpSessions.put(se.getSession().getId(), se.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		httpSessions.remove(se.getSession().getId());
	}
}
