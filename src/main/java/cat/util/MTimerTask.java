/*
 * A TimerTask that runs a Runnable either on the Timer's own thread or on a fresh Thread for each
 * firing.
 */
package cat.util;

import java.util.TimerTask;

public class MTimerTask
    extends TimerTask {
    private Runnable runner = null;
    private boolean newThread = false;

    /**
     * Rejecting a null runner here means run() never dereferences null.
     */
    public MTimerTask(Runnable runner, boolean newThread) {
        if (runner == null) {
            throw new NullPointerException();
        }
        this.runner = runner;
        this.newThread = newThread;
    }

    public MTimerTask(Runnable runner) {
        this(runner, false);
    }

    /**
     * With newThread set, a slow runner does not delay the Timer's other tasks. Otherwise the
     * runner executes inline on the Timer thread.
     */
    public final void run() {
        if (newThread) {
            new Thread(runner).start();
        }
        else {
            runner.run();
        }
    }
}
