/*
 * Lifecycle callbacks; SingleWorkQueue calls them in order around start() and stop(), passing
 * itself.
 */
package cat.util;

public interface ServerLifeEventHandler {
	public void onStarting(Object entity) throws Exception;

	public void onStarted(Object entity) throws Exception;

	public void onStopping(Object entity) throws Exception;

	public void onStopped(Object entity) throws Exception;
}
