/*
 * A Mutex that records its last activity time; getIdle gives milliseconds since construction or
 * the last active().
 */
package cat.util;

public class Lock
    extends Mutex {
    private long activeTime = System.currentTimeMillis();

    public void active() {
        activeTime = System.currentTimeMillis();
    }

    public long getIdle() {
        return System.currentTimeMillis() - activeTime;
    }
}
