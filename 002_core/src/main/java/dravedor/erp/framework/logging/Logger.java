/*
 * Wraps a log4j Logger and exposes only info and warn. Each getLogger call builds a new wrapper
 * around log4j's logger for that class.
 */
package dravedor.erp.framework.logging;

/**
 * 日志，基于log4j
 */
public class Logger {

	private final org.apache.log4j.Logger logger;

	private Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}
}
