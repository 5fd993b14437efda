/*
 * Keeps a registry of named repeating jobs and schedules them on one java.util.Timer while active.
 * runnerList stores each id's settings as {Runnable, Long delay, Long interval, Boolean newThread}
 * and survives stop and start. taskList holds only the MTimerTasks currently scheduled. startTimer
 * builds a Timer and schedules every registered job, and stopTimer cancels them and discards the
 * Timer. addTimer and removeTimer update both maps, so changes take effect immediately while
 * running.
 */
package cat.util;

import cat.types.Type;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MTimers {
    private final Map taskList = new Hashtable();
    private final Map runnerList = new Hashtable();
    private Timer timer = null;
    private boolean isActive = false;

    public boolean isActive() {
        return this.isActive;
    }

    /**
     * Does nothing if already active. A new Timer is created each time because a cancelled
     * java.util.Timer cannot be reused. It returns true after starting.
     */
    public synchronized boolean startTimer() {
        if (!isActive()) {
            this.timer = new Timer();
            this.isActive = true;
            for (Iterator ite = this.runnerList.keySet().iterator(); ite.hasNext(); ) {
                String id = (String) ite.next();
                Object[] ar = (Object[]) this.runnerList.get(id);
                Runnable runner = (Runnable) ar[0];
                long delay = Type.getLong(ar[1], 1000L);
                long interval = Type.getLong(ar[2], 1000L);
                boolean newThread = Type.getBoolean(ar[3], false);
                TimerTask task = new MTimerTask(runner, newThread);
                // This is fixed-delay scheduling. Timer throws IllegalArgumentException for a
                // negative delay or an interval of zero or less.
                this.timer.schedule(task, delay, interval);
                taskList.put(id, task);
            }
        }
        return isActive();
    }

    /**
     * Cancels each scheduled task and then the Timer, but keeps runnerList so a later startTimer
     * reschedules the same jobs. It returns true once stopped.
     */
    public synchronized boolean stopTimer() {
        if (this.isActive()) {
            for (Iterator ite = this.taskList.keySet().iterator(); ite.hasNext(); ) {
                ((TimerTask) this.taskList.get(ite.next())).cancel();
            }
            this.taskList.clear();
            this.timer.cancel();
            this.timer = null;
            this.isActive = false;
        }
        return !isActive();
    }

    /**
     * Uses the interval as the first delay too, so 5000 runs first after 5 seconds and then every
     * 5 seconds.
     */
    public boolean addTimer(String id, Runnable runner, long interval) {
        return addTimer(id, runner, interval, interval, false);
    }

    public boolean addTimer(String id, Runnable runner, long interval, boolean newThread) {
        return addTimer(id, runner, interval, interval, newThread);
    }

    public boolean addTimer(String id, Runnable runner, long delay, long interval) {
        return addTimer(id, runner, delay, interval, false);
    }

    /**
     * An existing id is left unchanged and false is returned, so remove it first to replace it. A
     * null id throws NullPointerException from Hashtable.
     */
    public synchronized boolean addTimer(String id, Runnable runner, long delay, long interval, boolean newThread) {
        boolean added = false;
        if (this.runnerList.get(id) == null) {
            this.runnerList.put(id, new Object[]{runner, new Long(delay), new Long(interval), new Boolean(newThread)});
            if (this.isActive()) {
                TimerTask task = new MTimerTask(runner, newThread);
                this.timer.schedule(task, delay, interval);
                taskList.put(id, task);
            }
            added = true;
        }
        return added;
    }

    public boolean hasTimer(String id) {
        return this.runnerList.containsKey(id);
    }

    public synchronized void removeTimer(String id) {
        this.runnerList.remove(id);
        TimerTask task = (TimerTask) this.taskList.remove(id);
        // no task is scheduled while the timer is stopped
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Returns the live key set of scheduled tasks, so it is empty while stopped even when hasTimer
     * reports registered ids.
     */
    public Set getAllTimer() {
        return this.taskList.keySet();
    }

    /**
     * Drops every registration and cancels scheduled tasks, but leaves the Timer and isActive as
     * they are, so a later addTimer schedules immediately.
     */
    public synchronized boolean clear() {
        this.runnerList.clear();
        for (Iterator ite = this.taskList.keySet().iterator(); ite.hasNext(); ) {
            ((TimerTask) this.taskList.get(ite.next())).cancel();
        }
        this.taskList.clear();
        return true;
    }
}
