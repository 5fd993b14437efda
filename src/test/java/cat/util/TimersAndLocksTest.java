/*
 * Exercises four concurrency helpers through real threads and timing: a checker that polls a
 * target and waits longer while the target reports no work, a registry of named timers, a factory
 * that hands out one shared lock per key, and a reader/writer mutex. Each test waits with
 * WorkQueueTest.waitFor, which fails after ten seconds. Timings are checked only as lower bounds
 * with a little slack, so a slow machine still passes.
 */
package cat.util;

import static cat.util.WorkQueueTest.waitFor;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimersAndLocksTest {

	@Test
	public void processCheckerBacksOffWhileItsTargetIsIdle() throws Exception {
		final List times = Collections.synchronizedList(new ArrayList());
		final AtomicInteger work = new AtomicInteger(3);
		// The target records each call time and returns true while getAndDecrement still yields 3,
		// 2 or 1, and false from the fourth call on. The checker therefore sees three busy polls
		// and then only idle ones.
		ProcessChecker pc = new ProcessChecker(() -> {
			times.add(Long.valueOf(System.nanoTime()));
			return work.getAndDecrement() > 0;
		}, null, 0, 20, 100, 20, 40);
		pc.start();
		waitFor(() -> times.size() >= 8);
		pc.stop();
		// three calls with work follow each other at once (processInterval 0); then the waits grow: 20, 60, 100, 100 (the cap)
		long[] min = {0, 0, 0, 20, 60, 100, 100};
		for (int i = 0; i < min.length; i++) {
			// Nanosecond stamps become whole milliseconds. The minus 2 covers truncation and clock
			// granularity, so gap 4 must be at least 58 ms.
			long gap = ((Long) times.get(i + 1) - (Long) times.get(i)) / 1000000;
			assertTrue("gap " + i + ": " + gap, gap >= min[i] - 2);
		}
		// a failing target is told, and checked again after errorCheckInterval
		final List errors = Collections.synchronizedList(new ArrayList());
		// A local class that implements both interfaces, so the object being polled can also
		// receive the exception that its own process() throws. It records only the time of each
		// report.
		class Failing implements Processable, ExceptionHandlable {
			public boolean process() { throw new IllegalStateException(); }
			public void onException(Object source, Throwable error) { errors.add(Long.valueOf(System.nanoTime())); }
		}
		pc = new ProcessChecker(new Failing(), null, 0, 1, 100, 50, 1);
		pc.start();
		waitFor(() -> errors.size() >= 2);
		pc.stop();
		// 48 is two below the 50 given to the constructor, with the same slack as the gaps above.
		assertTrue(((Long) errors.get(1) - (Long) errors.get(0)) / 1000000 >= 48);
	}

	@Test
	public void timersRunUntilRemovedOrStopped() throws Exception {
		MTimers t = new MTimers();
		final AtomicInteger a = new AtomicInteger();
		// addTimer returns true for a new id and false for an id already registered.
		assertTrue(t.addTimer("a", () -> a.incrementAndGet(), 5));
		assertFalse("same id", t.addTimer("a", () -> {}, 5));
		// The sleep gives a short-interval timer time to fire if it were already scheduled. The
		// count stays 0 because nothing runs before startTimer.
		Thread.sleep(30);
		assertEquals("not started", 0, a.get());
		assertTrue(t.startTimer());
		final Set threads = Collections.synchronizedSet(new HashSet());
		assertTrue(t.addTimer("b", () -> threads.add(Thread.currentThread()), 0, 5, true));
		waitFor(() -> a.get() >= 3 && threads.size() >= 3); // "b" runs on a new thread each time
		t.removeTimer("b");
		assertFalse(t.hasTimer("b"));
		assertEquals(Collections.singleton("a"), t.getAllTimer());
		assertTrue(t.stopTimer());
		int na = a.get();
		Thread.sleep(50);
		// The test allows one increment after stopTimer, such as a run that had already begun.
		assertTrue(a.get() <= na + 1);
		assertTrue(t.startTimer()); // "a" is scheduled again
		waitFor(() -> a.get() >= na + 3);
		// clear drops every registered timer. stopTimer is still called afterwards so the timer
		// does not outlive the test.
		t.clear();
		assertFalse(t.hasTimer("a"));
		t.stopTimer();
	}

	@Test
	public void namedLockSharedBetweenThreads() throws Exception {
		final LockFactory f = new LockFactory();
		Lock l = f.getLock("k");
		// The same key yields the same object, so threads that each call getLock("k") still
		// exclude one another.
		assertSame(l, f.getLock("k"));
		assertNotSame(l, f.getLock("other"));
		final int[] counter = {0};
		Thread[] ts = new Thread[4];
		for (int i = 0; i < ts.length; i++) {
			ts[i] = new Thread(() -> {
				for (int j = 0; j < 500; j++) {
					Lock lk = f.getLock("k");
					// The read, yield and write steps widen the window for lost updates. Four
					// threads times 500 increments reach 2000 only if enter and leave kept the
					// threads apart.
					lk.enter();
					int v = counter[0];
					Thread.yield();
					counter[0] = v + 1;
					lk.leave();
				}
			});
			ts[i].start();
		}
		for (int i = 0; i < ts.length; i++) ts[i].join(10000);
		assertEquals(2000, counter[0]);
		// A timed enter returns true when the lock is taken within the wait and false on timeout.
		// The second call from the same thread fails, so holding the lock does not let its holder
		// enter again.
		assertTrue(l.enter(50));
		assertFalse("held", l.enter(50));
		final AtomicBoolean got = new AtomicBoolean();
		// The waiter blocks in enter(5000) until the main thread's leave, about 20 ms later, lets
		// it in.
		Thread w = new Thread(() -> got.set(f.getLock("k").enter(5000)));
		w.start();
		Thread.sleep(20);
		l.leave();
		w.join(10000);
		assertTrue(got.get());
		l.reset();
		assertFalse(l.getSignalLamp());
		// A large argument keeps both locks made moments ago ("k" and "other"), while -1 removes
		// them all.
		f.checkOutLocks(60000);
		assertEquals(2, f.size());
		f.checkOutLocks(-1);
		assertEquals(0, f.size());
	}

	@Test
	public void readersShareAndWritersWait() throws Exception {
		final ReadWriteMutex m = new ReadWriteMutex();
		assertTrue(m.readEnter(50));
		assertTrue(m.readEnter(50));
		// Here getSignalLamp counts readers: two readEnter calls give 2.
		assertEquals(2, m.getSignalLamp());
		// A writer cannot enter while readers hold the mutex. The thread's blocking writeEnter
		// stays stuck until both readLeave calls below.
		assertFalse(m.writeEnter(50));
		final AtomicBoolean wrote = new AtomicBoolean();
		Thread w = new Thread(() -> {
			try {
				m.writeEnter();
				wrote.set(true);
				m.writeLeave();
			} catch (InterruptedException e) {
			}
		});
		w.start();
		Thread.sleep(20);
		assertFalse(wrote.get());
		m.readLeave();
		m.readLeave();
		w.join(10000);
		assertTrue(wrote.get());
		assertTrue(m.writeEnter(50));
		// While a writer holds the mutex, neither a reader nor a second writer gets in within 50
		// ms. After writeLeave, readEnter(0) succeeds at once and the count is 1.
		assertFalse(m.readEnter(50));
		assertFalse(m.writeEnter(50));
		m.writeLeave();
		assertTrue(m.readEnter(0));
		assertEquals(1, m.getSignalLamp());
	}
}
