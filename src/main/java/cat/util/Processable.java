/*
 * A polled task; ProcessChecker shortens its next wait when process() returns true.
 */
package cat.util;

public interface Processable {
	public boolean process() throws Exception;
}
