/*
 * Stand-in for the maker's info.dravedor.got library (not the real one): receives the results of
 * a model/database comparison; every method does nothing until overridden.
 */
package info.dravedor.got.merge;

public class ProgressMonitorAdapter {

	public void onWorked(String tableId, String tableName, String message) {
	}

	public void onException(Throwable e) {
	}

	public void onComplete() {
	}
}
