/*
 * A pool of handler threads takes items from a shared queue and passes each to the Handlable's
 * handle method, while a watcher thread roughly every five seconds measures throughput, grows the
 * pool, retires idle surplus threads and flags threads stuck on one item. Producers call add,
 * which blocks while a bounded queue is full; handlers take from the head under the queue's lock
 * and notify it so blocked producers or other handlers wake. start must run before add accepts
 * anything, and stop drains and clears the queue, ends the watcher, then signals and joins every
 * handler. getStatistics reads the counters that handler threads and the watcher keep up to date.
 */
package cat.util;

import cat.io.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;

public class PickWorkQueue extends Entity {
	
	/**
	 * The watcher runs a check once more than this many ms have passed since its last one, so it
	 * is also the period over which currentHandleSpeed is counted.
	 */
	public static final long CHECK_THREAD_INTERVAL = 5000;	//5s	
	
	private Logger logger = null;
	/**
	 * Long.MAX_VALUE keeps stuck-thread detection from firing unless a positive limit is set.
	 */
	private long maxHandleTime = Long.MAX_VALUE;	//ms
	/**
	 * Idle time after which a handler above minThreadCount may be retired by the watcher.
	 */
	private long maxThreadIdleTime = 60000;			//ms	
	/**
	 * Zero means unbounded, and add then never blocks.
	 */
	private int maxQueueLength = 0;
	private int minThreadCount = 5;
	private int maxThreadCount = 10;
	private int priority = Thread.NORM_PRIORITY;
	/**
	 * Guarded by synchronizing on the list itself; the watcher adds new threads at its head and
	 * removes retired ones.
	 */
	private LinkedList threads = new LinkedList();
	/**
	 * Serves both as the item store and as the monitor that producers, handlers and stop wait on
	 * and notify.
	 */
	private LinkedList queue = new LinkedList();
	private long peakQueueLength = 0;
	private long handledCount = 0;
	private long failedCount = 0;
	private double peakHandleTime = 0;		//ms
	private double averageHandleTime = 0;	//ms
	private long peakHandleSpeed = 0;
	private long currentHandleSpeed = 0;//handles per check interval
	private long lastHandledCount = 0;
	private int peakThreadCount = 0;
	/**
	 * Threads flagged as stuck at the last check; checkQueue lets the pool grow past
	 * maxThreadCount by this many.
	 */
	private int deadnessThreadCount = 0;
	private int peakDeadnessThreadCount = 0;
	private WatcherThread watcher;

	/**
	 * Starts true so add rejects items until start has run.
	 */
	private boolean stopped = true;
	private int threadSeq = 0;
	private Handlable handler;
	private ThreadGroup tg;
	
	public PickWorkQueue(String id, Handlable handler,int minThreadCount,
			int maxThreadCount, int maxQueue, long maxHandleTime,
			Logger logger) 
	{
		this.setId(id);
		if (handler == null) { throw new NullPointerException(); }
		this.handler = handler;
		// Min is applied before max, so on conflict max wins: min 15 and max 12 first raises max
		// to 15, then lowers min to 12.
		this.setMinThreadCount(minThreadCount);
		this.setMaxThreadCount(maxThreadCount);
		this.setMaxQueueLength(maxQueue);
		this.setMaxHandleTime(maxHandleTime);
		this.setLogger(logger);
		tg = new ThreadGroup(new StringBuffer("WorkQueue.").append(id).toString());
		stopped = true;
	}
	public PickWorkQueue(String id, Handlable handler) {
		// The setters ignore zeros, so the defaults of 5 and 10 threads, an unbounded queue and no
		// handle limit stay in place, and a null logger becomes a new Logger.
		this(id, handler, 0, 0, 0, 0, null);
	}
	public PickWorkQueue(String id, Handlable handler, Logger logger) {
		this(id, handler, 0, 0, 0, 0, logger);
	}
	public PickWorkQueue(String id, Handlable handler, int minThreadCount,
			int maxThreadCount, Logger logger) {
		this(id, handler, minThreadCount, maxThreadCount, 0, 0, logger);
	}
	
	public void start() {
		// Does nothing while already running, so a second call creates no extra threads.
		if (stopped) {
			//create handler threads
			for (int i = 0; i < minThreadCount; i++) {
				HandlerThread pt = new HandlerThread(tg, 
						new StringBuffer(tg.getName()).append(".Handler-").append(++threadSeq).toString());
				pt.setPriority(priority);
				synchronized (threads) { threads.add(pt); }
				pt.start();
			}
			peakThreadCount = threads.size();
			//create watcher thread
			watcher = new WatcherThread(tg,"Watcher");
			// The watcher runs one priority step above the handlers, capped at MAX_PRIORITY.
			watcher.setPriority(priority<Thread.MAX_PRIORITY?priority+1:priority);
			watcher.start();
			
			// Cleared only after all threads are running, so add keeps returning false until then.
			stopped = false;
		}
	}
	
	/**
	 * Add an object to queue's tail
	 */
	public boolean add(Object o) {
		return this.add(o,false);
	}
	/**
	 * Add an object to queue
	 */
	public boolean add(Object o, boolean first) {
		return this.add(o, first, 0);
	}
	/**
	 * Add an object to queue
	 * @param o - the object to be added
	 * @param first - true - add it to the first, else add it to the tail
	 * @param timeout - timeout to add, ms
	 * @return true - add success, else add fail
	 */
	public boolean add(Object o, boolean first, long timeout) {
		boolean added = false;
		if (!stopped) {
			synchronized(queue) {
				// Checked again under the lock because stop may have run between the first check
				// and acquiring it.
				if (stopped) { return added; }
				if (maxQueueLength > 0) {
					try {
						long waitStart =System.currentTimeMillis(); 
						// With timeout 0 this waits until space frees, rechecking every 100 ms so
						// a stop is noticed; with timeout 300 it gives up once 300 ms have passed.
						while(!stopped && queue.size() >= maxQueueLength &&
								(timeout == 0 || System.currentTimeMillis() - waitStart < timeout)) 
						{ queue.wait(100); }
						if (stopped) { return added; }
						// Still full after the timeout means the item is dropped and false is
						// returned.
						if (queue.size() >= maxQueueLength && timeout > 0 &&
								System.currentTimeMillis() - waitStart >= timeout) { return added; }
					}catch(InterruptedException e) {
						// An interrupted producer also gets false and the item is not queued.
						return added; }					
				}
				if (first) { queue.addFirst(o); }
				else {queue.addLast(o);}
				// Wakes one thread waiting on the queue, normally an idle handler.
				queue.notify();
			}
			// Read after the lock is released, so the peak reflects the size at that moment.
			this.updatePeakQueueLength();
			added = true;
		}
		return added;
	}
	
	/**
	 * Delete an object from queue's tail
	 */
	public Object pop() {
		// Takes from the tail by default, the opposite end to the handlers, which take from the
		// head.
		return pop(false);
	}
	/**
	 * Delete an object from queue
	 * @param first true - delete it from head, else delete it from tail
	 */
	public Object pop(boolean first) {
		Object item = null;
		synchronized(queue) {
			if (queue.isEmpty() == false) {
				item = first?queue.removeFirst():queue.removeLast();
				// Frees a slot, so a producer blocked on a full queue is woken.
				queue.notify();
			}
		}
		return item;
	}
	
	public void stop() { 
		if (!stopped) {
			// Set first so add refuses new items and blocked producers leave their wait loops.
			stopped = true;
			synchronized(queue) {
				//notify threads waiting on the queue
				while(!queue.isEmpty()) {
					queue.notify();
					try {queue.wait(100);}catch(InterruptedException e){break;}
				}
				queue.clear();
			}
			// The watcher is stopped and joined before the handlers so it cannot start or retire
			// threads during shutdown.
			watcher.toExit = true;
			watcher.interrupt();
			try{watcher.join();}catch(InterruptedException e){}
			
			synchronized(threads) {
				Iterator ite = threads.iterator();
				while(ite.hasNext()) {
					HandlerThread pt = (HandlerThread)ite.next();
					pt.toExit = true;
					pt.interrupt();
				}
				ite = threads.iterator();
				while(ite.hasNext()) {
					HandlerThread pt = (HandlerThread)ite.next();
					// Each join lasts until that handler finishes its current item, unless handle
					// reacts to the interrupt.
					try{pt.join();}catch(InterruptedException e){}
				}
				threads.clear();
			}
		}
	}

	public Mapping getStatistics() {
		Mapping m = new Mapping();
		m.setLong("currentQueueLength",queue.size());
		m.setLong("peakQueueLength",peakQueueLength);
		m.setLong("handledCount",handledCount);
		m.setLong("failedCount",failedCount);
		m.setDouble("averageHandleTime",averageHandleTime);
		m.setDouble("peakHandleTime",peakHandleTime);
		m.setLong("currentHandleSpeed", currentHandleSpeed);
		m.setLong("peakHandleSpeed", peakHandleSpeed);
		m.setInt("peakThreadCount", peakThreadCount);
		StringList sl = new StringList();
		StringBuffer sb = new StringBuffer();
		int deadCount = 0, activeCount = 0, idleCount = 0;
		synchronized (threads) {
			// The queue length above is read without its lock, so the figures are a snapshot
			// rather than one consistent state.
			m.setInt("currentThreadCount", threads.size());
			if (watcher != null) {
				sb.setLength(0);
				sb.append(watcher.getName()).append(" ");
				if (!watcher.isAlive()) { sb.append("dead");}
				else if (watcher.checking()){sb.append("active");}
				else {sb.append("idle");}
				// The number in brackets is the ms since the watcher's last check ended.
				sb.append("(").append(System.currentTimeMillis() - watcher.getLastCheckTime()).append(")");
				sl.add(sb.toString());
			}
			Iterator ite = threads.iterator();
			while(ite.hasNext()) {
				HandlerThread pt = (HandlerThread)ite.next();
				sb.setLength(0);
				sb.append(pt.getName()).append(" ");
				if (!pt.isAlive()) { sb.append("dead"); }
				else if (pt.currentItem == null) { sb.append("idle"); idleCount++; }
				else {
					if (pt.deadlock) { sb.append("deadness"); deadCount++; }
					else {sb.append("active"); activeCount++;}
				}
				// For a busy thread lastActive is when it took its item, so this shows how long
				// the item has been running.
				sb.append("(").append(System.currentTimeMillis() - pt.lastActive).append(")");
				if (pt.currentItem != null) {
					sb.append(" [").append(pt.currentItem).append("]");
				}
				sl.add(sb.toString());
			}			
		}
		m.setInt("activeThreadCount", activeCount);
		m.setInt("idleThreadCount", idleCount);
		m.setInt("deadnessThreadCount", deadCount);
		m.setInt("peakDeadnessThreadCount",peakDeadnessThreadCount);
		m.set("threadInfo", sl);
		return m;
	}
	
	//----- Properties Set/Get -----
	public void setMinThreadCount(int minThreadCount) {
		if (minThreadCount > 0) {this.minThreadCount = minThreadCount;}
		// Raising min past max lifts max to match.
		if (this.minThreadCount> maxThreadCount) {maxThreadCount = this.minThreadCount;}
	}
	public void setMaxThreadCount(int maxThreadCount) {
		if (maxThreadCount > 0) {this.maxThreadCount = maxThreadCount;}
		// Lowering max below min pulls min down to match.
		if (this.maxThreadCount < minThreadCount) {minThreadCount = this.maxThreadCount;}
	}
	public void setMaxQueueLength(int maxQueueLength) {
		if (maxQueueLength >= 0) {this.maxQueueLength = maxQueueLength;}
	}
	public void setMaxHandleTime(long maxHandleTime) {
		if (maxHandleTime > 0) {this.maxHandleTime = maxHandleTime;}
	}
	public void setMaxThreadIdleTime(long maxThreadIdleTime) { 
		if (maxThreadIdleTime >0) {this.maxThreadIdleTime = maxThreadIdleTime;}
	}
	public void setPriority(int priority) {
		if (priority <= Thread.MAX_PRIORITY && priority >= Thread.MIN_PRIORITY) {
			this.priority = priority;
			// Applies to running handlers but not to the watcher.
			synchronized(threads) {
				Iterator ite = threads.iterator();
				while(ite.hasNext()) {	((Thread)ite.next()).setPriority(this.priority); }
			}
		}
	}
	public void setLogger(Logger logger) {
		if (logger != null) {this.logger = logger;}
		else {this.logger = new Logger();} 
	}
	
	public int getMinThreadCount() { return minThreadCount; }
	public int getMaxThreadCount() { return maxThreadCount; }
	public int getMaxQueueLength() { return maxQueueLength; }
	public long getMaxHandleTime() { return maxHandleTime; }
	public Logger getLogger(){ return logger; }
	public long getMaxThreadIdleTime() { return maxThreadIdleTime; 	}
	public int getPriority() { return this.priority; }			
	public int getQueueLength() { return queue.size(); }
	
	private void updatePeakQueueLength() {
		int len = getQueueLength();
		if (len > peakQueueLength) { peakQueueLength = len; }
	}
	private synchronized void addHandledCount(long handleTime) {
		if (handleTime > peakHandleTime) { peakHandleTime = handleTime; }
		// Running mean: average 10 over 4 items plus a 20 ms item gives (40 + 20) / 5 = 12; failed
		// items never enter the average.
		averageHandleTime = (averageHandleTime*handledCount + handleTime)/(++handledCount);	
	}
	private synchronized void addFailedCount() { failedCount++; }
	
	public void interruptHandlerThread(int index){
		synchronized (threads) {
			// The index is a position in a list the watcher reorders, and a bad index makes
			// LinkedList.get throw.
			Thread t = (Thread)threads.get(index);
			t.interrupt();
		}
	}
	
	public void interruptHandlerThread(String name){
		synchronized (threads) {	
			Iterator ite = threads.iterator();
			while(ite.hasNext()) {
				Thread t = (Thread)ite.next();
				if(name.equals(t.getName())){
					// Only the first thread with the name is interrupted.
					t.interrupt();
					break;
				}
			}
		}
	}
	
	//----- Handler thread -----	
	private class HandlerThread extends Thread {
		final PickWorkQueue owner = PickWorkQueue.this;
		/**
		 * Null while idle; getStatistics and the watcher use it to tell idle from busy threads.
		 */
		Object currentItem;
		/**
		 * Set both when an item is taken and when it finishes, so during handle it holds the start
		 * time.
		 */
		long lastActive;
		/**
		 * Set by the watcher when the item exceeds maxHandleTime and cleared when the thread
		 * finishes or takes a new item.
		 */
		boolean deadlock;
		boolean toExit;
		public HandlerThread(ThreadGroup tg,String name) {
			super(tg,name);
			this.currentItem = null;
			this.lastActive = System.currentTimeMillis();
			this.deadlock = false;
			this.toExit = false;			
		}
		public void run() {			
			try {
				if (owner.handler instanceof ThreadLifeEventHandler) {
					((ThreadLifeEventHandler)owner.handler).onThreadStart();	
				}				
			}catch(Exception e) { owner.logger.error(new StringBuffer(getName()).append(" onThreadStart error!").toString(),e);	}
			
			while (!toExit) {
				long startTime;
				synchronized(owner.queue) {
					while (!toExit && owner.queue.isEmpty()) {
						// The 1 s timeout lets the loop notice toExit even without a notify;
						// interrupts are swallowed here.
						try{owner.queue.wait(1000);}catch(InterruptedException e){ }
					}
					if (toExit) { break; }
					// Written under the thread's own lock so the watcher's stuck check sees item
					// and time together.
					synchronized(this) {
						lastActive = System.currentTimeMillis();
						currentItem = owner.queue.removeFirst();
						deadlock = false;
					}
					owner.queue.notify();//notify other handler threads or waiting adders
				}
				try {
					startTime = System.currentTimeMillis();
					// A false return counts as a failure and is not timed.
					if (owner.handler.handle(currentItem)) { owner.addHandledCount(System.currentTimeMillis() - startTime); }
					else { owner.addFailedCount(); }
				}catch(Throwable e) {
					Throwable t = e;
					owner.addFailedCount();
					// Unwraps reflective wrappers so the real cause is tested and reported.
					while(t instanceof InvocationTargetException) {
						t = ((InvocationTargetException)t).getTargetException();
					}
					// an interrupted handle is not reported
					if (!(t instanceof InterruptedException)) {
						try {if (owner.handler instanceof ExceptionHandlable) {
								((ExceptionHandlable)owner.handler).onException(currentItem,t);
							}
							else {owner.logger.error(new StringBuffer(getName()).append(" handle error! [").append(currentItem).append("]").toString(),t);}
						}catch(Throwable t2) { 
							// If the exception callback throws, both the original error and the
							// callback's error are logged.
							owner.logger.error(new StringBuffer(getName()).append(" handle error! [").append(currentItem).append("]").toString(),t);
							owner.logger.error(new StringBuffer(getName()).append(" handle exception error!").toString(),t2); }
					}
				}finally {
					// Always resets the state, so a thread is idle again and its stuck flag is
					// cleared whatever handle did.
					synchronized(this) { lastActive = System.currentTimeMillis(); currentItem = null; deadlock = false;}
				}
			}
			try {
				if (owner.handler instanceof ThreadLifeEventHandler) {
					((ThreadLifeEventHandler)owner.handler).onThreadEnd();
				}				
			}catch(Exception e) { owner.logger.error(new StringBuffer(getName()).append(" onThreadEnd error!").toString(),e); }
		}

	}
	
	
	//----- Watcher thread -----	
	private class WatcherThread extends Thread {
		final PickWorkQueue owner = PickWorkQueue.this;
		long lastCheckTime;
		boolean toExit;
		boolean checking;

		public WatcherThread(ThreadGroup tg,String name) {
			super(tg,name);
			this.lastCheckTime = System.currentTimeMillis();
			this.toExit=false;
			this.checking = false;
		}
		public long getLastCheckTime(){
			return lastCheckTime;
		}
		public boolean checking() { return checking; }
		public void run() {
			long now;
			try {
				if (owner.handler instanceof ThreadLifeEventHandler) {
					((ThreadLifeEventHandler)owner.handler).onThreadStart();	
				}				
			}catch(Exception e) { owner.logger.error(new StringBuffer(getName()).append(" onThreadStart error!").toString(),e); }
			while(!toExit) {
				try {
					now = System.currentTimeMillis();
					// Checks run only after the interval has elapsed, and sleeping 100 ms between
					// tests keeps the loop light.
					if (now - lastCheckTime > CHECK_THREAD_INTERVAL) {
						lastCheckTime = now;
						checking = true;
						checkQueue(now);
						checkThread(now);
						lastCheckTime = System.currentTimeMillis();
						checking = false;
					}
					Thread.sleep(100);	
				}catch(InterruptedException e){}catch(Throwable t) {
					owner.logger.error(new StringBuffer(getName()).append(" error!").toString(),t);
				}
			}
			try {
				if (owner.handler instanceof ThreadLifeEventHandler) {
					((ThreadLifeEventHandler)owner.handler).onThreadEnd(); 
				}				
			}catch(Exception e) { owner.logger.error(new StringBuffer(getName()).append(" onThreadEnd error!").toString(),e); }
		}
		
		private void checkQueue(long now) {
			// Items handled since the previous check, i.e. per interval.
			owner.currentHandleSpeed = owner.handledCount - owner.lastHandledCount;
			owner.lastHandledCount = owner.handledCount;
			if (owner.currentHandleSpeed > owner.peakHandleSpeed) {owner.peakHandleSpeed = owner.currentHandleSpeed;}
			// Grows when 5 or more items wait or live threads fall below minThreadCount, up to
			// min(max + stuck, 2*max + min); with min 5, max 10 and 3 stuck the cap is 13, and at
			// most one thread is added per check.
			if ((owner.queue.size() >= 5 || 
					owner.threads.size() - owner.deadnessThreadCount < owner.minThreadCount ) && 
					owner.threads.size() < Math.min(owner.maxThreadCount + owner.deadnessThreadCount, 
							owner.maxThreadCount *2 + owner.minThreadCount)) {
				HandlerThread pt = owner.new HandlerThread(owner.tg, 
						new StringBuffer(owner.tg.getName()).append(".Handler-").append(++owner.threadSeq).toString());
				// Added threads run one priority step below the configured priority.
				pt.setPriority(owner.priority > Thread.MIN_PRIORITY? owner.priority -1 : owner.priority);				
				synchronized (owner.threads) { 
					owner.threads.addFirst(pt);
					if (owner.threads.size() > owner.peakThreadCount) {owner.peakThreadCount = owner.threads.size();}
				}
				pt.start();
			}
		}
		
		private void checkThread(long now) {
			int deadnessThreads = 0;
			synchronized(owner.threads) {
				// Example: 12 threads, min 5 and 2 stuck allow up to 5 idle threads to be retired
				// in this pass.
				int needToKill = owner.threads.size() - owner.minThreadCount - owner.deadnessThreadCount;
				Iterator ite = owner.threads.iterator();
				while(ite.hasNext()) {					
					HandlerThread pt = (HandlerThread)ite.next();
					if(pt.currentItem == null) {
						// Rechecked under the queue lock so the thread cannot take an item between
						// the test and its removal.
						synchronized(owner.queue) { // a handler takes its item under the queue's lock
							if (pt.currentItem == null && 
									now - pt.lastActive > owner.maxThreadIdleTime && 
									needToKill > 0) {
								pt.toExit = true;
								pt.interrupt();
								ite.remove();
								needToKill --;
							}
						}
					}else {
						if (owner.maxHandleTime > 0 && 
								now - pt.lastActive > owner.maxHandleTime) {
							//deadlock occur
							synchronized(pt) {
								// Flags and warns only once per item, since deadlock stays true
								// until the handler resets it.
								if (pt.currentItem != null && pt.deadlock == false) {
									pt.deadlock = true;
									owner.logger.warn(new StringBuffer(pt.getName()).append(" deadness detected! (").
											append(System.currentTimeMillis() - pt.lastActive).append(") [")
											.append(pt.currentItem).append("]").toString());
								}
							}
						}													
					}
					// Counts both newly and previously flagged threads still in the list.
					if (pt.deadlock) { deadnessThreads++; }
				}
			}
			owner.deadnessThreadCount = deadnessThreads;
			if (owner.deadnessThreadCount > owner.peakDeadnessThreadCount) { 
				owner.peakDeadnessThreadCount = owner.deadnessThreadCount; 
				}
		}
		
	}		
	
}
