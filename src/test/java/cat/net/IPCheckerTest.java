/*
 * Exercises IPChecker with one checker that takes a single address, two ranges and a wildcard
 * pattern, and rejects malformed input. It then matches addresses against all of them and finally
 * empties the checker.
 */
package cat.net;

import static org.junit.Assert.*;

import org.junit.Test;

/** IPChecker: single addresses, ranges (kept or expanded), patterns. */
public class IPCheckerTest {

	@Test
	public void testSingleRangesAndPatterns() {
		IPChecker c = new IPChecker(10);
		assertTrue(c.isEmpty());
		assertTrue(c.add(" 10.1.1.8 "));
		assertFalse(c.add("10.1.1.256"));
		assertTrue(c.add("10.10.103.51", "10.10.103.55")); // under the valve: expanded to single ips
		assertTrue(c.add("10.20.0.1", "10.20.1.200")); // kept as a range
		assertFalse(c.add("10.30.0.9", "10.30.0.1"));
		c.addPattern("192.168.*.10-20");
		assertEquals(6, c.getIPSet().size());
		assertEquals(1, c.getRangeList().size());

		assertTrue(c.check("10.1.1.8"));
		assertTrue(c.check("10.10.103.55"));
		assertFalse(c.check("10.10.103.56"));
		assertTrue(c.check("10.20.0.255"));
		assertFalse(c.check("10.20.1.201"));
		assertTrue(c.check("192.168.7.15"));
		assertFalse(c.check("192.168.7.21"));
		assertFalse(c.check("10.30.0.5"));
		try {
			c.addPattern("10.1.x.*");
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertEquals("10.20.1.200", IPChecker.longToIP(IPChecker.ipToLong("10.20.1.200")));
		c.clear();
		assertFalse(c.check("10.1.1.8"));
	}
}
