/*
 * Hands out one shared Lock per string key, creating it on first request and refreshing its
 * activity time on later requests. Locks idle beyond a limit can be dropped. The map is a
 * synchronizedMap, and compound steps hold its monitor.
 */
package cat.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LockFactory {
    Map lockMap = Collections.synchronizedMap(new HashMap());

    /**
     * Subclasses can override this to supply other Lock types; the key is unused here.
     */
    protected Lock newLock(String key) {
        return new Lock();
    }

    /**
     * The first lookup runs without the monitor, and the recheck under it ensures two threads
     * asking for the same new key get the same Lock. A newly created lock is not passed to
     * active(), because its time was already set at construction.
     */
    public Lock getLock(String key) {
        Lock lock = (Lock) lockMap.get(key);
        if (lock == null) {
            synchronized (lockMap) {
                lock = (Lock) lockMap.get(key);
                if (lock == null) {
                    lock = newLock(key);
                    lockMap.put(key, lock);
                }
                else {
                    lock.active();
                }
            }
        }
        else {
            lock.active();
        }
        return lock;
    }

    public int size() {
        return lockMap.size();
    }

    public void clear() {
        synchronized (lockMap) {
            lockMap.clear();
        }
    }

    public Lock remove(String key) {
        synchronized (lockMap) {
            return (Lock) lockMap.remove(key);
        }
    }

    public String[] getKeys() {
        synchronized (lockMap) {
            String[] keys = new String[lockMap.size()];
            lockMap.keySet().toArray(keys);
            return keys;
        }
    }

    /**
     * Iterating a synchronizedMap view requires holding its monitor. Removing through the iterator
     * avoids a ConcurrentModificationException. Callers may still hold a removed Lock, but the
     * next getLock for that key creates a new one.
     */
    public void checkOutLocks(long maxIdle) {
        synchronized (lockMap) {
            for (Iterator ite = lockMap.values().iterator(); ite.hasNext(); ) {
                Lock lock = (Lock) ite.next();
                if (lock.getIdle() > maxIdle) {
                    ite.remove();
                }
            }
        }
    }
}
