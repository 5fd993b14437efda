/*
 * Runs a pool of handler threads that work through items in FIFO order, with each item queued on
 * the thread bound to its source key, so a source's items are handled in arrival order by one
 * thread while that binding lasts. add looks up the source's thread in the source map, or binds
 * the source to the thread with the fewest sources (creating a new thread when every thread
 * already has newThreadSourceCount sources), then appends the item to that thread's optionally
 * bounded queue. A watcher thread wakes every CHECK_THREAD_INTERVAL to compute throughput, flag
 * and interrupt threads whose task has run longer than maxHandleTime, and retire dead threads and
 * idle threads above minThreadCount. start must be called before add accepts items; stop signals
 * and joins the watcher and every handler thread, then clears the source map. Handlers
 * implementing the optional interfaces receive queue lifecycle, per-thread and exception
 * callbacks.
 */
package cat.util;

import cat.io.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class FifoWorkQueue extends Entity {

  /**
   * Watcher check period in milliseconds; also the divisor when computing items handled per
   * second.
   */
  public final static long CHECK_THREAD_INTERVAL = 10 * 1000;

  /**
   * Source key to bound HandlerThread; guarded by locking the map itself, and sourceCount on
   * threads is changed under the same lock.
   */
  private HashMap sourceMap = new HashMap();

  /**
   * Guarded by locking the list itself; the watcher removes retired threads from it.
   */
  private ArrayList threads = new ArrayList(20); // <HandlerThread>
  private WatcherThread watcher;

  private Logger logger = null;

  /**
   * Milliseconds a task may run before the watcher flags and interrupts its thread; at
   * Long.MAX_VALUE the elapsed time can never exceed it.
   */
  private long maxHandleTime = Long.MAX_VALUE;

  /**
   * Per-thread queue limit; 0 means unbounded.
   */
  private int maxQueueLength = 0;

  private int minThreadCount = 5;

  private int maxThreadCount = 10;

  private long maxThreadIdleTime = 180 * 1000;

  /**
   * A new thread is created only when even the least-loaded thread already has this many sources.
   */
  private int newThreadSourceCount = 5;

  private int priority = Thread.NORM_PRIORITY;

  /**
   * True until start has finished; add rejects every item while true.
   */
  private boolean stopped = true;

  private int threadSeq = 0;

  private long handledCount = 0;

  private long failedCount = 0;

  private long peakHandleTime = 0;

  private double averageHandleTime = 0.0d;

  private long peakHandleSpeed = 0;

  private long currentHandleSpeed = 0;

  private long lastHandledCount = 0;

  private int peakThreadCount = 0;

  /**
   * Threads flagged as stuck in the latest watcher pass; it raises the thread cap in attachSource0
   * and lowers the retirement count.
   */
  private int deadnessThreadCount = 0;

  private int peakDeadnessThreadCount = 0;

  private Handlable handler;

  private ThreadGroup threadGroup;

  /**
   * Setters ignore zero or negative values, so those keep the defaults; a null handler throws
   * NullPointerException.
   */
  public FifoWorkQueue(String id, Handlable handler, int minThreadCount, int maxThreadCount, int maxQueueLength, long maxHandleTime, Logger logger) {

    this.setId(id);

    if (handler == null) {
      throw new NullPointerException();
    }
    this.handler = handler;

    // Min is set before max so max can follow it: with min 20 and max 0, min becomes 20, max is
    // raised to 20, and setMaxThreadCount(0) is ignored.
    this.setMinThreadCount(minThreadCount);
    this.setMaxThreadCount(maxThreadCount);
    this.setMaxQueueLength(maxQueueLength);
    this.setMaxHandleTime(maxHandleTime);
    this.setLogger(logger);

    // All thread names are derived from this group's name.
    this.threadGroup = new ThreadGroup(this.toString());

    this.stopped = true;

  }

  public FifoWorkQueue(String id, Handlable handler) {
    // All zeros keep the defaults: 5 to 10 threads, unbounded queues, no effective handle timeout,
    // and a new Logger.
    this(id, handler, 0, 0, 0, 0, null);
  }

  public FifoWorkQueue(String id, Handlable handler, Logger logger) {
    this(id, handler, 0, 0, 0, 0, logger);
  }

  public FifoWorkQueue(String id, Handlable handler, int minThreadCount, int maxThreadCount, Logger logger) {
    this(id, handler, minThreadCount, maxThreadCount, 0, 0, logger);
  }

  // 生命周期接口

  public void start() {

    // Calling start on a running queue does nothing.
    if (this.stopped) {

      if (this.handler instanceof ServerLifeEventHandler) {
        try {
          ((ServerLifeEventHandler)this.handler).onStarting(this);
        } catch (Throwable t) {
          logger.error(this + " onStarting error!", t);
        }
      }

      // 创建缺省数量线程

      for (int i = 0; i < this.minThreadCount; i++) {
        // Each call blocks until the new thread is running.
        this.newHandlerThread();
      }

      this.peakThreadCount = threads.size();

      // Watcher

      this.watcher = new WatcherThread(threadGroup, threadGroup.getName() + ".Watcher");
      // The watcher runs one priority step above the handlers unless they are already at
      // MAX_PRIORITY.
      this.watcher.setPriority((this.priority < Thread.MAX_PRIORITY) ? this.priority + 1 : this.priority); // 线程检查优先级略高
      // Holding the watcher's monitor before starting it means its notifyAll in run can only
      // happen once this thread is waiting, so the signal cannot be lost and start returns only
      // after the watcher runs.
      synchronized(watcher) {
        watcher.start();
        try {
          watcher.wait();
        } catch (InterruptedException e) {
        }
      }

      // add accepts items only from here on.
      this.stopped = false;

      if (this.handler instanceof ServerLifeEventHandler) {
        try {
          ((ServerLifeEventHandler)this.handler).onStarted(this);
        } catch (Throwable t) {
          logger.error(this + " onStarted error!", t);
        }
      }

    }
  }

  public void stop() {

    // Calling stop on a stopped queue does nothing.
    if (!this.stopped) {

      if (this.handler instanceof ServerLifeEventHandler) {
        try {
          ((ServerLifeEventHandler)this.handler).onStopping(this);
        } catch (Throwable t) {
          logger.error(this + " onStopping error!", t);
        }
      }

      // Set first so add, including calls blocked on a full queue, returns false from now on.
      this.stopped = true;

      // The flag ends the watcher loop, notifyAll cuts short its 200 ms wait, and the join ensures
      // it no longer edits the thread list during shutdown.
      watcher.toExit = true;
      synchronized(watcher) {
        watcher.notifyAll();
      }
      try {
        watcher.join();
      } catch (InterruptedException e) {
      }

      // Every thread is signalled before any is joined; a handler exits only once its queue is
      // empty, so items already queued are still handled.
      synchronized(threads) {
        int i = 0;
        for (i = 0; i < threads.size(); i++) {
          HandlerThread pt = (HandlerThread)threads.get(i);
          synchronized (pt) {
            pt.toExit = true;
            pt.notifyAll();
          }
        }
        for (i = 0; i < threads.size(); i++) {
          HandlerThread pt = (HandlerThread)threads.get(i);
          try {
            pt.join();
          } catch (InterruptedException e) {
          }
        }
        threads.clear();
      }
      synchronized (sourceMap) {
        sourceMap.clear();
      }

      if (this.handler instanceof ServerLifeEventHandler) {
        try {
          ((ServerLifeEventHandler)this.handler).onStopped(this);
        } catch (Throwable t) {
          logger.error(this + " onStopped error!", t);
        }
      }

    }

  }

  // 实现部分

  private HandlerThread newHandlerThread() {
    // The thread is listed before it starts; callers may already hold the threads lock, which is
    // reentrant, and the start/wait handshake returns once run has begun.
    HandlerThread pt = new HandlerThread(threadGroup, threadGroup.getName() + ".Handler-" + (++threadSeq));
    pt.setPriority(this.priority);
    synchronized (threads) {
      threads.add(pt);
    }
    synchronized(pt) {
      pt.start();
      try {
        pt.wait();
      } catch (InterruptedException e) {
      }
    }
    return pt;
  }

  public boolean add(Object source, Object o) {
    return add(source, o, 0);
  }

  /**
   * timeout is in milliseconds and only matters when the queue is full; 0 waits until space frees
   * or the queue stops. Returns false if stopped, timed out or interrupted.
   */
  public boolean add(Object source, Object o, long timeout) {

    if (this.stopped) {

      return false;

    } else {

      HandlerThread ht = attachSource0(source);
      return ht.add(o, timeout);

    }

  }

  /** 分配资源包含线程 */
  private HandlerThread attachSource0(Object source) {

    // 查看是否有分配过
    HandlerThread ht = null;

    synchronized (sourceMap) {

      // Refreshing lastActive on an existing binding delays that thread's idle retirement.
      ht = (HandlerThread)sourceMap.get(source);
      if (ht != null) {
        ht.updateActive();
      }

    }

    // 分配线程
    if (ht == null) {

      synchronized (threads) {

        // 找到资源最少的线程
        int min = Integer.MAX_VALUE;
        // Picks the thread with the fewest sources and stops early at one with none; counts
        // [3,1,0,2] select the third thread.
        for (int i = 0; i < threads.size(); i++) {
          HandlerThread pt = (HandlerThread)threads.get(i);
          if (pt.sourceCount < min || ht == null) {
            ht = pt;
            min = pt.sourceCount;
            if (min == 0) {
              break;
            }
          }
        }

        // 如果达到上限, 增加线程
        if (min >= this.newThreadSourceCount && (threads.size() < Math.min(maxThreadCount + deadnessThreadCount, maxThreadCount + minThreadCount * 2))) {
          ht = this.newHandlerThread();
          if (threads.size() > this.peakThreadCount) {
            this.peakThreadCount = threads.size();
          }
        } else {
          ht.updateActive();
        }

      }

      // The count is changed under the map lock, as in removeSource and the watcher.
      synchronized (sourceMap) {
        sourceMap.put(source, ht);
        ht.sourceCount++;
      }

    }

    return ht;
  }

  /** 挂接资源 */
  public void attachSource(Object source) {
    attachSource0(source);
  }

  /** 摘除资源 */
  public void removeSource(Object source) {
    synchronized (sourceMap) {
      // Items already queued for this source stay on the old thread; the next add rebinds the
      // source.
      HandlerThread ht = (HandlerThread)sourceMap.remove(source);
      if (ht != null) {
        ht.sourceCount--;
      }
    }
  }

  // 统计

  public Mapping getStatistics() {

    Mapping m = new Mapping();

    // Every key is the class name followed by "@" and the statistic name.
    String prefix = this.getClass().getName();

    m.setLong(prefix + "@handledCount", handledCount);
    m.setLong(prefix + "@failedCount", failedCount);
    m.setDouble(prefix + "@averageHandleTime", averageHandleTime);
    m.setDouble(prefix + "@peakHandleTime", peakHandleTime);
    m.setLong(prefix + "@currentHandleSpeed", currentHandleSpeed);
    m.setLong(prefix + "@peakHandleSpeed", peakHandleSpeed);

    StringList sl = new StringList();
    StringBuffer sb = new StringBuffer();

    int deadCount = 0;
    int activeCount = 0;
    int idleCount = 0;

    // Thread states are read under the threads lock; the counters above are read without it.
    synchronized (threads) {

      m.setInt(prefix + "@currentThreadCount", this.getThreadCount());

      if (watcher != null) {
        sb.setLength(0);
        sb.append(watcher.getName()).append(" ");
        if (!watcher.isAlive()) {
          sb.append("dead");
        } else {
          if (watcher.checking) {
            sb.append("active");
          } else {
            sb.append("idle");
          }
        }
        // The parenthesised number is milliseconds since the watcher's last check.
        sb.append("(").append(System.currentTimeMillis() - watcher.getLastCheckTime()).append(")");
        sl.add(sb.toString());
      }

      for (int i = 0; i < threads.size(); i++) {

        HandlerThread pt = (HandlerThread)threads.get(i);

        sb.setLength(0);

        sb.append(pt.getName()).append(" ");

        if (!pt.isAlive()) {
          sb.append("dead");
        } else {
          // A live thread is idle with no task, deadness if flagged, otherwise active; dead
          // threads are counted in none of these.
          if (pt.currentTask == null) {
            sb.append("idle");
            idleCount++;
          } else if (pt.deadlock) {
            sb.append("deadness");
            deadCount++;
          } else {
            sb.append("active");
            activeCount++;
          }
        }

        // Milliseconds since lastActive, then queue length, then the current task's text.
        sb.append("(").append(System.currentTimeMillis() - pt.lastActive).append(")");

        sb.append(" queue(").append(pt.getQueueLength()).append(")");

        if (pt.currentTask != null) {
          sb.append(" [").append(pt.currentTask).append("]");
        }

        sl.add(sb.toString());

      }

    }

    m.setInt(prefix + "@peakThreadCount", peakThreadCount);
    m.setInt(prefix + "@activeThreadCount", activeCount);
    m.setInt(prefix + "@idleThreadCount", idleCount);
    m.setInt(prefix + "@deadnessThreadCount", deadCount);
    m.setInt(prefix + "@peakDeadnessThreadCount", peakDeadnessThreadCount);
    m.set(prefix + "@threadInfo", sl);

    return m;

  }

  // Setters & Getters

  public void setMinThreadCount(int minThreadCount) {
    // Non-positive values are ignored; a min above max raises max to match.
    if (minThreadCount > 0) {
      this.minThreadCount = minThreadCount;
    }
    if (this.minThreadCount > this.maxThreadCount) {
      this.maxThreadCount = this.minThreadCount;
    }
  }

  public void setMaxThreadCount(int maxThreadCount) {
    if (maxThreadCount > 0) {
      this.maxThreadCount = maxThreadCount;
    }
    // A max below min lowers min to match.
    if (this.maxThreadCount < this.minThreadCount) {
      this.minThreadCount = this.maxThreadCount;
    }
  }

  public void setMaxQueueLength(int maxQueueLength) {
    // Negative values are ignored; 0 makes queues unbounded.
    if (maxQueueLength >= 0) {
      this.maxQueueLength = maxQueueLength;
    }
  }

  public void setMaxHandleTime(long maxHandleTime) {
    // Non-positive values are ignored, so passing zero cannot turn off a handle timeout once set.
    if (maxHandleTime > 0) {
      this.maxHandleTime = maxHandleTime;
    }
  }

  public void setMaxThreadIdleTime(long maxThreadIdleTime) {
    if (maxThreadIdleTime > 0) {
      this.maxThreadIdleTime = maxThreadIdleTime;
    }
  }

  public void setPriority(int priority) {

    // Out-of-range values are ignored; the new priority is applied to existing handler threads but
    // not to the watcher.
    if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
      this.priority = priority;
      synchronized (threads) {
        for (Iterator ite = threads.iterator(); ite.hasNext();) {
          Thread t = (Thread)ite.next();
          t.setPriority(this.priority);
        }
      }
    }

  }

  public void setLogger(Logger logger) {
    // Replacing null with a new Logger keeps logger non-null after construction.
    if (logger != null) {
      this.logger = logger;
    } else {
      this.logger = new Logger();
    }
  }

  public int getMinThreadCount() {
    return minThreadCount;
  }

  public int getMaxThreadCount() {
    return maxThreadCount;
  }

  public int getMaxQueueLength() {
    return maxQueueLength;
  }

  public long getMaxHandleTime() {
    return maxHandleTime;
  }

  public Logger getLogger() {
    return logger;
  }

  public long getMaxThreadIdleTime() {
    return maxThreadIdleTime;
  }

  public int getNewThreadSourceCount() {
    return newThreadSourceCount;
  }

  public void setNewThreadSourceCount(int newThreadSourceCount) {
    if (newThreadSourceCount > 0) {
      this.newThreadSourceCount = newThreadSourceCount;
    }
  }

  public int getPriority() {
    return priority;
  }

  public int getThreadCount() {
    // Read without the threads lock.
    return threads.size();
  }

  /**
   * Synchronized on the queue object. Running mean: average 10 over 4 items plus a 20 ms item
   * gives (40 + 20) / 5 = 12, since the numerator uses the count before the increment.
   */
  private synchronized void addHandledCount(long handleTime) {
    if (handleTime > peakHandleTime) {
      peakHandleTime = handleTime;
    }
    averageHandleTime = (averageHandleTime * handledCount + handleTime) / (++handledCount);
  }

  private synchronized void addFailedCount() {
    failedCount++;
  }

  @Override
  public void setName(String name) {
    super.setName(name);
  }

  // 管理接口

  public void interruptHandlerThread(int index) {
    synchronized (threads) {
      // An index out of range throws from ArrayList.get; an interrupt during the handler's idle
      // wait is swallowed, while one during a task may end it.
      Thread t = (Thread)threads.get(index);
      t.interrupt();
    }
  }

  public void interruptHandlerThread(String name) {
    synchronized (threads) {
      for (Iterator ite = threads.iterator(); ite.hasNext();) {
        Thread t = (Thread)ite.next();
        // Only the first thread with a matching name is interrupted.
        if (name.equals(t.getName())) {
          t.interrupt();
          break;
        }
      }
    }
  }

  public Thread[] getAllHandlerThreads() {
    synchronized(threads) {
      Thread[] ths = new Thread[threads.size()];
      threads.toArray(ths);
      return ths;
    }
  }

  public Thread getWatcherThread() {
    return watcher;
  }

  // 内部类

  private class HandlerThread extends Thread {

    final FifoWorkQueue outer = FifoWorkQueue.this;

    /**
     * Pending items, guarded by this thread's monitor.
     */
    LinkedList queue = new LinkedList(); // <Object>
    int sourceCount = 0;

    /**
     * Set at creation, at each attach, and when a task is picked up or finishes; the watcher
     * measures both stuck and idle time from it.
     */
    long lastActive;
    /**
     * Set by the watcher when the current task has run past maxHandleTime; cleared when the thread
     * picks up or finishes a task.
     */
    boolean deadlock = false;
    boolean toExit = false;
    Object currentTask = null;

    public HandlerThread(ThreadGroup tg, String name) {
      super(tg, name);
      updateActive();
    }

    public long getLastActive() {
      return lastActive;
    }

    public void updateActive() {
      this.lastActive = System.currentTimeMillis();
    }

    public synchronized int getQueueLength() {
      return queue.size();
    }

    /**
     * wait(100) releases this monitor, so run can still take items while an add is blocked.
     */
    public synchronized boolean add(Object o, long timeout) {

      boolean added = false;

      if (outer.stopped) { // 已经停止
        return added;
      }

      // 队列长度限制处理

      if (outer.maxQueueLength > 0) {
        try {
          long t = System.currentTimeMillis();
          // Waits while running, full, and either no timeout or time left: with limit 100 and
          // timeout 500, it rechecks every 100 ms for about 500 ms.
          while (!outer.stopped && queue.size() >= outer.maxQueueLength && (timeout == 0 || (System.currentTimeMillis() - t < timeout))) {
            wait(100);
          }
          if (outer.stopped) { // 已经停止
            return added;
          }
          // A full queue with timeout 0 cannot reach here while running, since that loop only ends
          // on stop or space freeing.
          if (queue.size() >= outer.maxQueueLength && timeout > 0 && (System.currentTimeMillis() - t >= timeout)) {
            return added;
          }
        } catch (InterruptedException e) {
          return added;
        }
      }

      // 加入工作队列

      queue.addLast(o);

      // Wakes a thread waiting on this monitor; the run loop also rechecks every second on its
      // own.
      notify();

      return true;

    }

    @Override
    public void run() {

      // Completes the start handshake in newHandlerThread.
      synchronized(this) {
        notifyAll();
      }

      if (outer.handler instanceof ThreadLifeEventHandler) {
        try {
          ((ThreadLifeEventHandler)outer.handler).onThreadStart();
        } catch (Throwable t) {
          logger.error(this.getName() + " onThreadStart error!", t);
        }
      }

      running:
      while (true) {

        synchronized (this) {

          // 等待任务

          while (!toExit && queue.isEmpty()) {
            try {
              this.wait(1000);
            } catch (InterruptedException e) {
            }
          }

          if (!queue.isEmpty()) {
            this.updateActive();
            this.deadlock = false;
            this.currentTask = queue.removeFirst();
            // Taking an item frees a slot, so this wakes an add blocked on a full queue.
            this.notify();
          } else if (toExit) {
            break running;
          } else {
            // Woken with no work and no exit request, such as by an interrupt: wait again.
            continue;
          }

        }

        // 处理任务
        try {

          long startTime = System.currentTimeMillis();
          // handle returning true counts as a success with its duration; false counts as a failure
          // without timing.
          if (outer.handler.handle(this.currentTask)) {
            outer.addHandledCount(System.currentTimeMillis() - startTime);
          } else {
            outer.addFailedCount();
          }

        } catch (Throwable e) {

          outer.addFailedCount();

          // 尝试获得嵌套异常

          Throwable t = e;
          // Unwraps nested InvocationTargetException causes; an InterruptedException, such as one
          // from the watcher's stuck-task interrupt, is dropped without logging; anything else
          // goes to onException or the log, and if onException throws, both errors are logged.
          while (true) {

            if (t instanceof InvocationTargetException) {
              t = ((InvocationTargetException)t).getTargetException();
            } else if (t instanceof InterruptedException) {
              break;
            } else {
              try {
                if (outer.handler instanceof ExceptionHandlable) {
                  ((ExceptionHandlable)outer.handler).onException(this.currentTask, t);
                } else {
                  logger.error(this.getName() + " handle error! [" + this.currentTask + "]", t);
                }
              } catch (Throwable t2) {
                logger.error(this.getName() + " handle error! [" + this.currentTask + "]", t);
                logger.error(this.getName() + " handle exception error!", t2);
              }
              break;
            }

          }

        } finally {

          // In finally so the task and stuck flag are cleared even after an exception, returning
          // the thread to idle.
          this.updateActive();

          synchronized (this) {
            this.deadlock = false;
            this.currentTask = null;
          }

        }

      }

      // The exiting thread shows no task or stuck flag in the statistics.
      synchronized (this) {
        this.deadlock = false;
        this.currentTask = null;
      }

      if (outer.handler instanceof ThreadLifeEventHandler) {
        try {
          ((ThreadLifeEventHandler)outer.handler).onThreadEnd();
        } catch (Throwable t) {
          logger.error(this.getName() + " onThreadEnd error!", t);
        }
      }

    }

  }

  private class WatcherThread extends Thread {

    final FifoWorkQueue outer = FifoWorkQueue.this;

    /**
     * Initialized at construction, so the first check runs about one interval after start.
     */
    long lastCheckTime = System.currentTimeMillis();
    boolean toExit = false;
    /**
     * True while checkThread runs; statistics report the watcher as active then.
     */
    boolean checking = false;

    public WatcherThread(ThreadGroup tg, String name) {
      super(tg, name);
    }

    public long getLastCheckTime() {
      return lastCheckTime;
    }

    public boolean checking() {
      return checking;
    }

    @Override
    public void run() {

      synchronized(this) {
        notifyAll();
      }

      if (outer.handler instanceof ThreadLifeEventHandler) {
        try {
          ((ThreadLifeEventHandler)outer.handler).onThreadStart();
        } catch (Throwable t) {
          logger.error(this.getName() + " onThreadStart error!", t);
        }
      }

      // 检查线程状态
      while (!toExit) {
        try {
          long now = System.currentTimeMillis();
          // Between checks it sleeps 200 ms at a time, which stop's notifyAll cuts short.
          if (now - lastCheckTime > CHECK_THREAD_INTERVAL) {
            lastCheckTime = now;
            checking = true;
            checkThread(now);
            // Reset after the pass so the next interval counts from the end of this check.
            lastCheckTime = System.currentTimeMillis(); // 实际检查时间
            checking = false;
          } else {
            synchronized(this) {
              this.wait(200);
            }
          }
        } catch (Throwable t) {
          // Errors are logged and the loop goes on.
          logger.error(this.getName() + " error!", t);
        }
      }

      if (outer.handler instanceof ThreadLifeEventHandler) {
        try {
          ((ThreadLifeEventHandler)outer.handler).onThreadEnd();
        } catch (Throwable t) {
          logger.error(this.getName() + " onThreadEnd error!", t);
        }
      }

    }

    private void checkThread(long now) {

      // HandleSpeed

      outer.currentHandleSpeed = (outer.handledCount - outer.lastHandledCount) * 1000L / CHECK_THREAD_INTERVAL;
      outer.lastHandledCount = outer.handledCount;
      if (outer.currentHandleSpeed > outer.peakHandleSpeed) {
        outer.peakHandleSpeed = outer.currentHandleSpeed;
      }

      int deadnessThreads = 0;

      // 检查线程

      synchronized (outer.threads) {

        // 需要杀掉的线程数量
        int needToKill = outer.threads.size() - outer.minThreadCount - outer.deadnessThreadCount;

        // Walking backwards retires the newest threads first and lets li.remove work during the
        // walk.
        for (ListIterator li = outer.threads.listIterator(outer.threads.size()); li.hasPrevious();) {

          HandlerThread pt = (HandlerThread)li.previous();

          if (pt.currentTask != null && pt.isAlive()) {

            // 检查死锁
            if (outer.maxHandleTime > 0 && now - pt.lastActive > outer.maxHandleTime) {
              synchronized (pt) {
                if (pt.currentTask != null && !pt.deadlock) {
                  pt.deadlock = true;
                  pt.interrupt();
                  logger.warn(pt.getName() + " deadness detected! (" + (System.currentTimeMillis() - pt.lastActive) + ") [" + pt.currentTask + "]");
                }
              }
            }

            if (pt.deadlock) {
              deadnessThreads++;
            }

          } else if ((pt.currentTask == null && pt.queue.isEmpty() && now - pt.lastActive > outer.maxThreadIdleTime) || !pt.isAlive()) {

            // 已死或者空闲时间过长, 从列表中删除线程
            synchronized (outer.sourceMap) {
              if ((pt.currentTask == null && pt.queue.isEmpty() && now - pt.lastActive > outer.maxThreadIdleTime) || !pt.isAlive()) {
                for (Iterator ite = outer.sourceMap.values().iterator(); ite.hasNext();) {
                  if (ite.next() == pt) {
                    ite.remove();
                  }
                }
                pt.sourceCount = 0;
                // Dead threads are always removed; live idle ones only while needToKill is above
                // 0, and they are told to exit.
                if (needToKill > 0 || !pt.isAlive()) {
                  if (pt.isAlive()) {
                    synchronized (pt) {
                      pt.toExit = true;
                      pt.notifyAll();
                    }
                  }
                  li.remove();
                  needToKill--;
                }
              }
            }

          }

        }

      }

      // This pass's count replaces the last, feeding the thread cap in attachSource0 and the next
      // retirement count.
      outer.deadnessThreadCount = deadnessThreads;

      if (outer.deadnessThreadCount > outer.peakDeadnessThreadCount) {
        outer.peakDeadnessThreadCount = outer.deadnessThreadCount;
      }

    }

  }

}
