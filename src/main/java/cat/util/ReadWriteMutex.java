/*
 * Lets many readers or one writer hold a shared section through one counter: positive counts
 * active readers, -1 marks a writer, 0 means free. Enter methods block in wait() on this object;
 * timed variants return false once the timeout passes, and a timeout of zero or less waits without
 * limit.
 */
package cat.util;

public class ReadWriteMutex {
	private int signalLamp = 0;

	public ReadWriteMutex() {
	}

	public int getSignalLamp() {
		return this.signalLamp;
	}

	public synchronized void reset() {
		this.signalLamp = 0;

		this.notifyAll();
	}

	public synchronized boolean readEnter() throws InterruptedException {
		while (this.signalLamp < 0) {
			this.wait();
		}
		this.signalLamp++;
		return (true);
	}

	/**
	 * The deadline counts from entry: with timeout 500 and 200 ms already gone, the next wait
	 * lasts at most 300 ms.
	 */
	public synchronized boolean readEnter(long timeout) throws InterruptedException {
		if (timeout > 0) {
			long t = System.currentTimeMillis();
			while (this.signalLamp < 0) {
				long r = System.currentTimeMillis() - t;
				if (r >= timeout) {
					return (false);
				}
				this.wait(timeout - r);
			}
			this.signalLamp++;
			return (true);
		} else {
			return (this.readEnter());
		}
	}

	public synchronized void readLeave() {
		this.signalLamp--;
		this.notify();
	}

	public synchronized boolean writeEnter() throws InterruptedException {
		while (this.signalLamp != 0) {
			this.wait();
		}
		this.signalLamp = -1;
		return (true);
	}

	public synchronized boolean writeEnter(long timeout) throws InterruptedException {
		if (timeout > 0) {
			long t = System.currentTimeMillis();
			while (this.signalLamp != 0) {
				long r = System.currentTimeMillis() - t;
				if (r >= timeout) {
					return (false);
				}
				this.wait(timeout - r);
			}
			this.signalLamp = -1;
			return (true);
		} else {
			return (this.writeEnter());
		}
	}

	public synchronized void writeLeave() {
		this.signalLamp = 0;
		this.notifyAll();
	}
}
