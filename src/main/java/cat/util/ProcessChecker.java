/*
 * Runs a Processable on a background thread, calling process() again and again with waits that
 * adapt to its results. After true the next call follows processInterval later. After false the
 * wait restarts at minCheckInterval and grows by increaseCheckInterval up to maxCheckInterval.
 * After an exception it becomes errorCheckInterval. start() creates the inner Checker, which reads
 * the outer interval fields and exit flag on every pass; stop() sets the flag, interrupts the wait
 * and joins the thread so start() can launch a new one.
 */
package cat.util;

import cat.io.Logger;

public class ProcessChecker {
	/**
	 * Checked both before and after each wait, so a stop() during a wait skips the pending
	 * process() call.
	 */
	private boolean exit = false;
	private Thread thread = null;
	private Logger logger = null;
	private Processable target = null;
	/**
	 * Wait after a successful process(); the default 0 makes the next call immediate.
	 */
	private long processInterval = 0;
	private long minCheckInterval = 10000;// 10秒
	private long increaseCheckInterval = 10000;// 10秒
	private long errorCheckInterval = 60000;// 60秒
	private long maxCheckInterval = 300000;// 300秒

	public ProcessChecker() {
	}

	public ProcessChecker(Processable target) {
		this.setTarget(target);
	}

	public ProcessChecker(Processable target, Logger logger) {
		this.setTarget(target);
		this.setLogger(logger);
	}

	/**
	 * Intervals arrive as int milliseconds and widen to long.
	 */
	public ProcessChecker(Processable target, Logger logger, int processInterval, int minCheckInterval, int maxCheckInterval, int errorCheckInterval, int increaseCheckInterval) {
		this.setTarget(target);
		this.setLogger(logger);
		this.setProcessInterval(processInterval);
		this.setMinCheckInterval(minCheckInterval);
		this.setMaxCheckInterval(maxCheckInterval);
		this.setErrorCheckInterval(errorCheckInterval);
		this.setIncreaseCheckInterval(increaseCheckInterval);
	}

	/**
	 * @return the errorCheckInterval
	 */
	public long getErrorCheckInterval() {
		return this.errorCheckInterval;
	}

	/**
	 * @param errorCheckInterval The errorCheckInterval to set.
	 */
	public void setErrorCheckInterval(long errorCheckInterval) {
		this.errorCheckInterval = errorCheckInterval;
	}

	/**
	 * @return the increaseCheckInterval
	 */
	public long getIncreaseCheckInterval() {
		return this.increaseCheckInterval;
	}

	/**
	 * @param increaseCheckInterval The increaseCheckInterval to set.
	 */
	public void setIncreaseCheckInterval(long increaseCheckInterval) {
		this.increaseCheckInterval = increaseCheckInterval;
	}

	/**
	 * @return the logger
	 */
	public Logger getLogger() {
		return this.logger;
	}

	/**
	 * @param logger The logger to set.
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @return the maxCheckInterval
	 */
	public long getMaxCheckInterval() {
		return this.maxCheckInterval;
	}

	/**
	 * @param maxCheckInterval The maxCheckInterval to set.
	 */
	public void setMaxCheckInterval(long maxCheckInterval) {
		this.maxCheckInterval = maxCheckInterval;
	}

	/**
	 * @return the minCheckInterval
	 */
	public long getMinCheckInterval() {
		return this.minCheckInterval;
	}

	/**
	 * @param minCheckInterval The minCheckInterval to set.
	 */
	public void setMinCheckInterval(long minCheckInterval) {
		this.minCheckInterval = minCheckInterval;
	}

	/**
	 * @return the processInterval
	 */
	public long getProcessInterval() {
		return this.processInterval;
	}

	/**
	 * @param processInterval The processInterval to set.
	 */
	public void setProcessInterval(long processInterval) {
		this.processInterval = processInterval;
	}

	/**
	 * @return the target
	 */
	public Processable getTarget() {
		return this.target;
	}

	/**
	 * @param target The target to set.
	 */
	public void setTarget(Processable target) {
		// Null is rejected here, so process() only meets a null target after the no-argument
		// constructor with no target set.
		if (target == null) {
			throw new NullPointerException();
		}
		this.target = target;
	}

	public void start() {
		if (this.thread == null) {
			this.exit = false;
			// The Checker copies minCheckInterval as its first wait when it is built here.
			this.thread = new Checker();
			this.thread.start();
		}
	}

	public void stop() {
		if (this.thread != null) {
			// run() holds this monitor except inside wait(), so stop() only gets in while the
			// checker waits or has ended; join() then releases it so run() can resume and see
			// exit.
			synchronized (this.thread) {
				this.exit = true;
				this.thread.interrupt();
				try {
					this.thread.join();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return; // the checker may still run: kept for another stop()
				}
			}
			// Cleared only after a completed join, letting a later start() launch a fresh Checker.
			this.thread = null;
		}
	}

	protected boolean process() throws Exception {
		if (this.target == null) {
			throw (new IllegalStateException("尚未设置target"));
		}
		return (this.target.process());
	}

	private class Checker extends Thread {
		private long waitTime = ProcessChecker.this.minCheckInterval;

		private Checker() {
		}

		public synchronized void run() {
			while (!ProcessChecker.this.exit) {
				try {
					if (this.waitTime > 0) {
						this.wait(this.waitTime);
					}
					if (ProcessChecker.this.exit) {
						break;
					}

					if (ProcessChecker.this.process()) {
						this.waitTime = ProcessChecker.this.processInterval;
					} else {
						// The first failure after a success restarts at minCheckInterval; adding
						// one when that equals processInterval stops the next failure from
						// matching this test again, so the wait can grow.
						if (this.waitTime == ProcessChecker.this.processInterval) {
							this.waitTime = ProcessChecker.this.minCheckInterval;
							if (ProcessChecker.this.processInterval == this.waitTime) {
								this.waitTime++;
							}
						} else {
							// With defaults: the first wait is 10 s, then failures wait 20 s, 30
							// s, 40 s and so on until the 300 s cap below.
							this.waitTime += ProcessChecker.this.increaseCheckInterval;
						}
					}

					// The cap applies only on this path, so an errorCheckInterval above
					// maxCheckInterval is used as set.
					if (this.waitTime > ProcessChecker.this.maxCheckInterval) {
						this.waitTime = ProcessChecker.this.maxCheckInterval;
					}
				} catch (InterruptedException ex) {
					// ignore
				} catch (Throwable ex) {
					// 异常处理
					if (ProcessChecker.this.target instanceof ExceptionHandlable) {
						((ExceptionHandlable) ProcessChecker.this.target).onException(ProcessChecker.this.target, ex);
					} else {
						if (ProcessChecker.this.logger != null) {
							ProcessChecker.this.logger.error("", ex);
						} else {
							ex.printStackTrace();
						}
					}
					// Failures after an error grow from this value by increaseCheckInterval.
					this.waitTime = ProcessChecker.this.errorCheckInterval;
				}
			}
		}
	}
}
