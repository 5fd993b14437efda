/*
 * A non-reentrant binary lock built on monitor wait and notify: `enter` blocks while the flag is
 * set and then claims it, `leave` clears it and wakes one waiter, and `reset` clears it and wakes
 * all waiters.
 */
package cat.util;

public class Mutex {

  private volatile boolean signalLamp = false;

  public Mutex() {
  }

  public boolean getSignalLamp() {
    return signalLamp;
  }

  public synchronized void reset() {
    signalLamp = false;
    notifyAll();
  }

  public synchronized boolean enter() {
    try {
      while (signalLamp) {
        wait();
      }
      signalLamp = true;
      return true;
    } catch (Exception e) {
      Thread.currentThread().interrupt();
    }
    return false;
  }

  /**
   * A timeout of zero or less waits indefinitely. Otherwise the remaining time is recomputed after
   * each wake-up, so early wake-ups never extend the total wait.
   */
  public synchronized boolean enter(long timeout) {
	if(timeout<=0){
		return enter();
	}else{
		try {
	      long t=System.currentTimeMillis();
	      while (signalLamp) {
	        long r=System.currentTimeMillis()-t;
	        if (r>=timeout) return false;
	        wait(timeout-r);
	      }
	      signalLamp = true;
	      return true;
	    } catch (Exception e) {
	      Thread.currentThread().interrupt();
	    }
	    return false;
	}
  }

  public synchronized void leave() {
	signalLamp = false;
	notify();
  }
}
