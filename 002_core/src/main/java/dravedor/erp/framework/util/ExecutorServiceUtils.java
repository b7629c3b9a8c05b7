/*
 * Runs a ForkJoinTask in the JVM's common pool and blocks until it ends, returning its result or
 * throwing its exception.
 */
package dravedor.erp.framework.util;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * 在公共ForkJoin线程池中执行任务
 */
public final class ExecutorServiceUtils {

	private ExecutorServiceUtils() {
	}

	public static <T> T invoke(ForkJoinTask<T> task) {
		return ForkJoinPool.commonPool().invoke(task);
	}
}
