package cat.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DataCacheTest {

	/** Loads "v:key", nothing for "none", fails for "bad"; records each load. */
	static class Lookup extends DataCache {
		final List loads = new ArrayList();

		Lookup(long limitTime) {
			super(limitTime);
		}

		protected Object load(Object key) throws Exception {
			loads.add(key);
			if ("bad".equals(key)) {
				throw new IllegalStateException("no source");
			}
			return "none".equals(key) ? null : "v:" + key;
		}
	}

	// values loaded on a miss, served from the cache after
	@Test
	public void loadsOnMissThenServesFromCache() throws Exception {
		Lookup c = new Lookup(0); // 0: kept for ever
		assertEquals("v:a", c.get("a"));
		assertEquals("v:a", c.get("a"));
		assertEquals("v:b", c.get("b"));
		// The second get of "a" was served from the cache.
		assertEquals(2, c.loads.size());
		assertEquals(2, c.keyset().length);
		// With a limit of 0, checkIdle drops nothing.
		c.checkIdle();
		assertTrue(c.contains("a"));

		assertNull(c.get("none")); // nothing loaded: not cached, asked again
		assertNull(c.get("none"));
		assertFalse(c.contains("none"));
		try {
			// The load's exception reaches the caller as it is, and nothing is cached.
			c.get("bad");
			fail();
		} catch (IllegalStateException e) {
		}
		assertFalse(c.contains("bad"));

		// reload loads even when the key is cached; the loads so far are a, b, none, none, bad, a.
		assertEquals("v:a", c.reload("a"));
		assertEquals(6, c.loads.size());
		c.setLimitTime(-1); // negative: caching off, the cache is emptied
		assertEquals(0, c.keyset().length);
		c.get("a");
		c.get("a");
		// With caching off each get loads: 6 + 2.
		assertEquals(8, c.loads.size());
		assertFalse(c.contains("a"));
	}

	@Test
	public void dropsEntriesOlderThanTheLimit() throws Exception {
		Lookup fresh = new Lookup(3600000L);
		fresh.get("a");
		fresh.checkIdle();
		assertTrue(fresh.contains("a"));

		// A 1 ms limit, so the 20 ms sleeps make every entry stale.
		Lookup c = new Lookup(1L);
		c.get("a");
		c.get("b");
		Thread.sleep(20);
		c.checkIdle();
		assertEquals(0, c.keyset().length);
		c.get("a");
		Thread.sleep(20);
		assertEquals("v:a", c.get("a")); // stale on read: loaded again
		// The loads are a, b, a, a.
		assertEquals(4, c.loads.size());
	}
}
