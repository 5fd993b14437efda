/*
 * Feeds objects through a LinkedList to one HandlerThread, which takes them from the head and
 * passes each to handler.handle, recording success and failure counts and handling times. The
 * queue object is the lock and wait/notify condition shared by add, pop, stop and the handler
 * thread. start() fires lifecycle callbacks, launches the thread and waits for its signal before
 * accepting adds; stop() refuses further adds, waits for the queue to drain, then tells the thread
 * to exit and joins it. Handlers may also implement ServerLifeEventHandler, ThreadLifeEventHandler
 * or ExceptionHandlable for extra callbacks.
 */
package cat.util;

import cat.io.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

public class SingleWorkQueue extends Entity {
	private Logger logger = null;
	/**
	 * 0 means no bound; add() only blocks when this is positive.
	 */
	private int maxQueueLength = 0;
	private Handlable handler;
	private HandlerThread handlerThread = null;
	private LinkedList queue = new LinkedList();
	private long peakQueueLength = 0;
	private long handledCount = 0;
	private long failedCount = 0;
	private double peakHandleTime = 0;
	private double averageHandleTime = 0;
	private long peakHandleSpeed = 0;
	private long currentHandleSpeed = 0;
	private long lastHandledCount = 0;
	private int peakThreadCount = 0;
	private int deadnessThreadCount = 0;
	private int peakDeadnessThreadCount = 0;
	private boolean stopped = true;

	public SingleWorkQueue(Handlable handler) {
		this(null, handler, 0, null);
	}

	public SingleWorkQueue(String id, Handlable handler, int maxQueueLength, Logger logger) {
		this.setId(id);
		if (handler == null) {
			throw (new NullPointerException());
		}
		this.handler = handler;
		this.setMaxQueueLength(maxQueueLength);
		this.setLogger(logger);
		this.stopped = true;
	}

	public void start() {
		if (this.stopped) {
			try {
				if (this.handler instanceof ServerLifeEventHandler) {
					((ServerLifeEventHandler) this.handler).onStarting(this);
				}
			} catch (Throwable ex) {
				this.logger.error(this + " onStarting error!", ex);
			}
			this.handlerThread = new HandlerThread(this.toString() + ".Handler");
			// Locking before Thread.start() keeps the thread's notifyAll, taken under the same
			// monitor, from firing until wait() here has released it, so the signal is not missed.
			synchronized (this.handlerThread) {
				this.handlerThread.start();
				try {
					this.handlerThread.wait();
				} catch (InterruptedException ex) {
					// ignore
				}
			}
			// Set only after the thread has signalled, so no add is queued before a consumer
			// exists; an interrupted wait still falls through to here.
			this.stopped = false;
			try {
				if (this.handler instanceof ServerLifeEventHandler) {
					((ServerLifeEventHandler) this.handler).onStarted(this);
				}
			} catch (Throwable ex) {
				this.logger.error(this + " onStarted error!", ex);
			}
		}
	}

	public boolean add(Object o) {
		return (this.add(o, false));
	}

	public boolean add(Object o, boolean first) {
		return (this.add(o, first, 0));
	}

	public boolean add(Object o, boolean first, long timeout) {
		boolean added = false;
		if (!this.stopped) {
			synchronized (this.queue) {
				// Rechecked under the lock because stop() may have run since the unsynchronized
				// test.
				if (this.stopped) {
					return (added);
				}
				if (this.maxQueueLength > 0) {
					long t = System.currentTimeMillis();
					try {
						// Waits in 100 ms slices while full; timeout 0 waits until space or
						// stop(). With max 2, two queued and timeout 300, the queue still full
						// after about 300 ms makes the check below return false.
						while (!this.stopped && (this.queue.size() >= this.maxQueueLength) && ((timeout == 0) || (System.currentTimeMillis() - t < timeout))) {
							this.queue.wait(100);
						}
					} catch (InterruptedException ex) {
						return (added);
					}
					if (this.stopped) {
						return (added);
					}
					if ((timeout > 0) && (this.queue.size() >= this.maxQueueLength)) {
						if (System.currentTimeMillis() - t >= timeout) {
							return (added);
						}
					}
				}
				// A first item goes to the head, which the handler thread takes next.
				if (first) {
					this.queue.addFirst(o);
				} else {
					this.queue.addLast(o);
				}
				this.queue.notify();
			}
			this.updatePeakQueueLength();
			added = true;
		}
		return added;
	}

	public Object pop() {
		return (this.pop(false));
	}

	/**
	 * By default removes the newest item from the tail, or the head when first is true; null on
	 * empty, started or not. notify lets a blocked add() see the freed space.
	 */
	public Object pop(boolean first) {
		Object o = null;

		synchronized (this.queue) {
			if (!this.queue.isEmpty()) {
				o = first ? this.queue.removeFirst() : this.queue.removeLast();
				this.queue.notify();
			}
		}
		return (o);
	}

	public void stop() {
		if (!this.stopped) {
			try {
				if (this.handler instanceof ServerLifeEventHandler) {
					((ServerLifeEventHandler) this.handler).onStopping(this);
				}
			} catch (Throwable ex) {
				this.logger.error(this + " onStopping error!", ex);
			}
			// Set before draining, so adds are refused while queued items are still handled.
			this.stopped = true;

			synchronized (this.queue) {
				// Waits for the handler to empty the queue; an interrupt abandons the wait, and
				// items still queued stay there because the handler exits without taking more.
				while (!this.queue.isEmpty()) {
					this.queue.notify();
					try {
						this.queue.wait(100);
					} catch (InterruptedException ex) {
						break;
					}
				}
			}
			this.handlerThread.toExit = true;
			// This interrupt can reach the last item still inside handle(); an
			// InterruptedException from it counts as failed but is not logged.
			this.handlerThread.interrupt();
			try {
				this.handlerThread.join();
			} catch (InterruptedException ex) {
				// ignore
			}
			try {
				if (this.handler instanceof ServerLifeEventHandler) {
					((ServerLifeEventHandler) this.handler).onStopped(this);
				}
			} catch (Throwable ex) {
				this.logger.error(this + " onStopped error!", ex);
			}
		}
	}

	/**
	 * Keys are the class name plus an @ suffix; threadInfo reads as name (ms since last
	 * activity)[current item].
	 */
	public Mapping getStatistics() {
		Mapping m = new Mapping();
		String prefix = this.getClass().getName();
		m.setLong(prefix + "@currentQueueLength", this.getQueueLength());
		m.setLong(prefix + "@peakQueueLength", this.peakQueueLength);
		m.setLong(prefix + "@handledCount", this.handledCount);
		m.setLong(prefix + "@failedCount", this.failedCount);
		m.setDouble(prefix + "@averageHandleTime", this.averageHandleTime);
		m.setDouble(prefix + "@peakHandleTime", this.peakHandleTime);
		m.setLong(prefix + "@currentHandleSpeed", this.currentHandleSpeed);
		m.setLong(prefix + "@peakHandleSpeed", this.peakHandleSpeed);
		if (this.handlerThread != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(this.handlerThread.getName()).append(" (").append(System.currentTimeMillis() - this.handlerThread.lastActive).append(")");
			if (this.handlerThread.currentItem != null) {
				sb.append("[").append(this.handlerThread.currentItem).append("]");
			}
			m.set(prefix + "@threadInfo", sb.toString());
		}
		return m;
	}

	public void setMaxQueueLength(int maxQueueLength) {
		// Negative values are ignored, keeping the previous bound.
		if (maxQueueLength >= 0) {
			this.maxQueueLength = maxQueueLength;
		}
	}

	public int getMaxQueueLength() {
		return (this.maxQueueLength);
	}

	public void setLogger(Logger logger) {
		// logger is never left null, so the lifecycle error paths call it without a check.
		if (logger != null) {
			this.logger = logger;
		} else {
			this.logger = new Logger();
		}
	}

	public Logger getLogger() {
		return (this.logger);
	}

	public void setPriority(int priority) {
		// Only affects an existing handler thread; a thread created by a later start() does not
		// keep this setting.
		if ((priority <= Thread.MAX_PRIORITY) && (priority >= Thread.MIN_PRIORITY) && (this.handlerThread != null)) {
			this.handlerThread.setPriority(priority);
		}
	}

	public int getPriority() {
		return (this.handlerThread != null ? this.handlerThread.getPriority() : 0);
	}

	public int getQueueLength() {
		return (this.queue.size());
	}

	private void updatePeakQueueLength() {
		int len = this.getQueueLength();
		if (len > this.peakQueueLength) {
			this.peakQueueLength = len;
		}
	}

	private void addHandledCount(long handleTime) {
		if (handleTime > this.peakHandleTime) {
			this.peakHandleTime = handleTime;
		}
		// Running mean over successful handles only: average 10 ms over 2 items plus one taking 40
		// ms gives (10×2+40)/3 = 20 ms, with handledCount now 3.
		this.averageHandleTime = (this.averageHandleTime * this.handledCount + handleTime) / ++this.handledCount;
	}

	private void addFailedCount() {
		this.failedCount++;
	}

	private class HandlerThread extends Thread {
		Object currentItem = null;
		long lastActive = System.currentTimeMillis();
		boolean toExit = false;

		public HandlerThread(String name) {
			super(name);
		}

		public void run() {
			try {
				if (SingleWorkQueue.this.handler instanceof ThreadLifeEventHandler) {
					((ThreadLifeEventHandler) SingleWorkQueue.this.handler).onThreadStart();
				}
			} catch (Throwable ex) {
				SingleWorkQueue.this.logger.error(this.getName() + " onThreadStart error!", ex);
			}

			// Signals start() only after onThreadStart has run.
			synchronized (this) {
				this.notifyAll();
			}

			main: while (!this.toExit) {
				synchronized (SingleWorkQueue.this.queue) {
					// Interrupts are swallowed here; the 100 ms wait also lets the loop notice
					// toExit.
					while (!this.toExit && SingleWorkQueue.this.queue.isEmpty()) {
						try {
							SingleWorkQueue.this.queue.wait(100);
						} catch (InterruptedException ex) {
							// ignore
						}
					}
					// Exit is tested before taking an item, so items left after an interrupted
					// stop() stay queued.
					if (this.toExit) {
						break main;
					}
					if (SingleWorkQueue.this.queue.isEmpty()) {
						continue;
					}
					this.lastActive = System.currentTimeMillis();
					this.currentItem = SingleWorkQueue.this.queue.removeFirst();
					// Frees a producer blocked on a full queue and wakes stop()'s drain wait
					// early.
					SingleWorkQueue.this.queue.notify();
				}
				try {
					long startTime = System.currentTimeMillis();
					if (SingleWorkQueue.this.handler.handle(this.currentItem)) {
						SingleWorkQueue.this.addHandledCount(System.currentTimeMillis() - startTime);
					} else {
						SingleWorkQueue.this.addFailedCount();
					}
				} catch (Throwable ex) {
					SingleWorkQueue.this.addFailedCount();
					Throwable t = ex;
					// Unwraps nested reflection wrappers to report the handler's own exception.
					while (t instanceof InvocationTargetException) {
						t = ((InvocationTargetException) t).getTargetException();
					}
					if (t instanceof InterruptedException) {
						// ignore
					} else {
						// onException replaces logging when the handler provides it; anything it
						// throws is caught below, where both it and the original error are logged.
						try {
							if (SingleWorkQueue.this.handler instanceof ExceptionHandlable) {
								((ExceptionHandlable) SingleWorkQueue.this.handler).onException(this.currentItem, t);
							} else {
								SingleWorkQueue.this.logger.error(this.getName() + " handle error! [" + this.currentItem + "]", t);
							}
						} catch (Throwable ex2) {
							// 保证不抛出异常
							SingleWorkQueue.this.logger.error(this.getName() + " handle error! [" + this.currentItem + "]", t);
							SingleWorkQueue.this.logger.error(this.getName() + " handle exception error!", ex2);
						}
					}
				} finally {
					// Clears the item and stamps activity time for getStatistics, even when
					// handle() threw.
					this.lastActive = System.currentTimeMillis();
					this.currentItem = null;
				}
			}

			try {
				if (SingleWorkQueue.this.handler instanceof ThreadLifeEventHandler) {
					((ThreadLifeEventHandler) SingleWorkQueue.this.handler).onThreadEnd();
				}
			} catch (Throwable ex) {
				SingleWorkQueue.this.logger.error(this.getName() + " onThreadEnd error!", ex);
			}
		}
	}

	public void setName(String name) {
		super.setName(name);
	}

	public void interruptHandlerThread() {
		// An interrupt during the idle queue wait is ignored; one surfacing as
		// InterruptedException from handle() counts that item as failed without logging.
		if (this.handlerThread != null) {
			this.handlerThread.interrupt();
		}
	}
}
