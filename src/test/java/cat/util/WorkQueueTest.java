/*
 * Tests the package's work queues, which are built from a name, a handler and thread counts and
 * are started and stopped explicitly. Items go in through add and reach handler threads. The
 * handler's return value and any thrown exception feed the queue's statistics and its exception
 * callback. Recorder plays handler, thread-life listener and exception handler at once. waitFor
 * polls a condition every 5 ms and fails after ten seconds; TimersAndLocksTest imports it too.
 */
package cat.util;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class WorkQueueTest {

	/** Records what the queues hand it; waits on gate when one is set; throws the Exceptions it is given. */
	static class Recorder implements Handlable, ThreadLifeEventHandler, ExceptionHandlable {
		final List handled = Collections.synchronizedList(new ArrayList());
		final List errors = Collections.synchronizedList(new ArrayList());
		final AtomicInteger starts = new AtomicInteger(), ends = new AtomicInteger();
		/**
		 * Volatile, so a gate set by the test thread is seen by the handler threads. While a latch
		 * is set, every handle call blocks until countDown.
		 */
		volatile CountDownLatch gate;

		public boolean handle(Object o) throws Exception {
			if (gate != null) gate.await();
			// Items that are Exceptions are thrown, not recorded, so handled never contains them.
			// "fail" is recorded but returns false.
			if (o instanceof Exception) throw (Exception) o;
			handled.add(o);
			return !"fail".equals(o);
		}
		public void onThreadStart() { starts.incrementAndGet(); }
		public void onThreadEnd() { ends.incrementAndGet(); }
		public void onException(Object source, Throwable error) { errors.add(error); }
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	@Test
	public void workQueueHandlesItemsOnItsThreads() throws Exception {
		Recorder r = new Recorder();
		WorkQueue q = new WorkQueue("wq", r, 1, 1, null);
		// A queue that has not started refuses items, and its statistics report no threads.
		assertFalse("not started", q.add("early"));
		assertEquals(0, q.getStatistics().getInt("currentThreadCount", -1));
		q.start();
		for (int i = 0; i < 20; i++) assertTrue(q.add(Integer.valueOf(i)));
		q.add("fail");
		q.add(new InvocationTargetException(new IllegalStateException("boom")));
		// 21 is the twenty integers plus "fail". The error is the IllegalStateException, because
		// the test expects the queue to pass on the cause of the InvocationTargetException.
		waitFor(() -> r.handled.size() == 21 && r.errors.size() == 1);
		assertTrue(r.errors.get(0) instanceof IllegalStateException);
		q.stop();
		Mapping m = q.getStatistics();
		// Both the false returned for "fail" and the thrown exception count as failures (2), so
		// handledCount counts only the 20 calls that returned true.
		assertEquals(20, m.getLong("handledCount", -1));
		assertEquals(2, m.getLong("failedCount", -1));
		assertEquals(2, r.starts.get()); // the handler and the watcher
		assertEquals(2, r.ends.get());
		assertFalse("stopped", q.add("late"));
	}

	@Test
	public void fifoQueueKeepsEachSourcesOrder() throws Exception {
		final Map seen = new HashMap();
		Recorder r = new Recorder() {
			// Parses "source:index" and appends the index to that source's list under the map's
			// lock. The yield encourages the two handler threads to interleave.
			public boolean handle(Object o) throws Exception {
				if (o instanceof Exception) throw (Exception) o;
				String[] p = ((String) o).split(":");
				synchronized (seen) {
					List l = (List) seen.get(p[0]);
					if (l == null) seen.put(p[0], l = new ArrayList());
					l.add(Integer.valueOf(p[1]));
				}
				Thread.yield();
				return true;
			}
		};
		FifoWorkQueue q = new FifoWorkQueue("fq", r, 2, 4, null);
		assertFalse(q.add("a", "a:0"));
		// FifoWorkQueue prefixes its statistics keys with its class name and "@".
		assertEquals(0, q.getStatistics().getInt(FifoWorkQueue.class.getName() + "@currentThreadCount", -1));
		q.start();
		String[] sources = {"a", "b", "c", "d", "e"};
		// One hundred rounds over five sources interleave the additions. Each source's items must
		// still arrive in index order, which the loop at 240 checks, even though two threads
		// handle them.
		for (int i = 0; i < 100; i++)
			for (int s = 0; s < sources.length; s++) assertTrue(q.add(sources[s], sources[s] + ":" + i));
		q.add("a", new InvocationTargetException(new IllegalArgumentException()));
		final AtomicInteger total = new AtomicInteger();
		// The total is recomputed under the map's lock on every poll, because handler threads keep
		// appending to the lists.
		waitFor(() -> { synchronized (seen) { total.set(0); seen.values().forEach(l -> total.addAndGet(((List) l).size())); } return total.get() == 500 && r.errors.size() == 1; });
		for (int s = 0; s < sources.length; s++) {
			List l = (List) seen.get(sources[s]);
			for (int i = 0; i < 100; i++) assertEquals(sources[s], Integer.valueOf(i), l.get(i));
		}
		assertTrue(r.errors.get(0) instanceof IllegalArgumentException);
		q.removeSource("a");
		q.stop();
		// Every thread that reported a start has reported its end by the time stop returns.
		assertEquals(r.starts.get(), r.ends.get());
		assertEquals(3, r.starts.get()); // two handlers and the watcher
	}

	@Test
	public void fifoQueueStartedAgainHandlesAnAttachedSource() throws Exception {
		Recorder r = new Recorder();
		FifoWorkQueue q = new FifoWorkQueue("fr", r, 1, 1, null);
		q.start();
		// A source attached before stop is still accepted after a second start, and its item is
		// handled.
		q.attachSource("a");
		q.stop();
		q.start();
		assertTrue(q.add("a", "after restart"));
		waitFor(() -> r.handled.size() == 1);
		q.stop();
	}

	@Test
	public void fullQueueRefusesAfterTimeout() throws Exception {
		final Recorder r = new Recorder();
		// The gate keeps each handler thread inside handle until countDown, so later items pile up
		// in the queues.
		r.gate = new CountDownLatch(1);
		final WorkQueue2 p = new WorkQueue2("pq", r, 1, 1, 1, 0, null);
		final SingleWorkQueue s = new SingleWorkQueue("sq", r, 1, null);
		p.start();
		s.start();
		assertTrue(p.add("p1", false, 1000));
		assertTrue(s.add("s1", false, 1000));
		// A length of 0 with nothing handled means each queue's single thread has taken its first
		// item and is blocked on the gate.
		waitFor(() -> p.getQueueLength() == 0 && s.getQueueLength() == 0); // both threads wait in handle
		assertTrue(p.add("p2", false, 1000));
		assertTrue(s.add("s2", false, 1000));
		// With one item already waiting in each queue, the next add times out after 100 ms and
		// returns false.
		assertFalse(p.add("p3", false, 100));
		assertFalse(s.add("s3", true, 100));
		// pop removes the waiting "s2", which frees room so "s4" fits. "s2" is never handled,
		// which is why the four names at 281 leave it out.
		assertEquals("s2", s.pop());
		assertTrue(s.add("s4", false, 50));
		r.gate.countDown();
		waitFor(() -> r.handled.size() == 4);
		assertTrue(r.handled.containsAll(java.util.Arrays.asList("p1", "p2", "s1", "s4")));
		p.stop();
		s.stop();
		assertFalse(s.add("late"));
		assertEquals(r.starts.get(), r.ends.get());
	}

	@Test
	public void runnerStartsAQueueAndThreadUtilFindsItsThreads() throws Exception {
		WorkQueue q = new WorkQueue("rq", new Recorder(), 1, 1, null);
		Runner.invoke(q, "start"); // start() is inherited from PickWorkQueue
		assertEquals(Integer.valueOf(1), Runner.invoke(q, "getMinThreadCount"));
		// Thread groups and threads are named "WorkQueue." plus the queue name, with ".Handler-"
		// and a number for handler threads. The group's info text mentions the watcher thread.
		ThreadGroup g = ThreadUtil.findThreadGroup("WorkQueue.rq");
		assertNotNull(g);
		Thread h = ThreadUtil.findThread(g, "WorkQueue.rq.Handler-1");
		// findThread with an int finds the thread whose hashCode matches.
		assertSame(h, ThreadUtil.findThread(h.hashCode()));
		assertTrue(ThreadUtil.getThreadInfo(g).contains("Watcher"));
		assertSame(ThreadUtil.getRootThreadGroup(), Runner.invoke(ThreadUtil.class, "getRootThreadGroup"));
		// Explicit parameter types select add(Object). The Runner passed to a new thread calls
		// stop there.
		new Runner(q, "add", new Class[] {Object.class}, new Object[] {"x"}).run();
		Thread t = new Thread(new Runner(q, "stop"));
		t.start();
		t.join(10000);
		// After stop the handler thread has ended, and a lookup by its name returns null.
		assertFalse(h.isAlive());
		assertNull(ThreadUtil.findThread("WorkQueue.rq.Handler-1"));
		try {
			Runner.invoke(q, "noSuchMethod");
			fail();
		} catch (NoSuchMethodException e) {
		}
	}
}
