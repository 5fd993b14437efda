/*
 * Exercises the package's collection helpers: a string list split on a separator, a general list
 * with range edits, key-value and primitive value lists, the sorter with random and simple
 * comparators, typed reads from a string map and from a map with defaults, a path tree, and
 * comparators that order maps by one key. Each test builds its data inline and changes it step by
 * step, so each assertion depends on the edits before it.
 */
package cat.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionsTest {

	// a line of text split into a list, edited and joined again
	@Test
	public void stringListSplitsEditsAndJoins() {
		StringList sl = new StringList("a, B,,c,B", ",");
		assertEquals(5, sl.size());
		// Before trim the second element is " B" with its leading space, so only a probe with the
		// same space matches it, case aside.
		assertEquals(1, sl.indexOfIgnoreCase(" b"));
		sl.trim();
		// After trim the elements are a, B, empty, c, B, so the last b, ignoring case, is at index
		// 4.
		assertEquals(4, sl.lastIndexOfIgnoreCase("b"));
		assertEquals(2, sl.countElementIgnoreCase("b"));
		// An Integer goes into a string list; the assertions expect it read and joined back as the
		// text 5.
		sl.add(Integer.valueOf(5));
		assertEquals("5", sl.getLastString());
		assertEquals("a,B,,c,B,5", sl.getText());
		// The end bound is exclusive: indexes 1 and 2 (B and the empty string) go, leaving a, c,
		// B, 5.
		sl.removeRange(1, 3);
		assertEquals("a,c,B,5", sl.toString());
		assertEquals("c,B", ((StringList) sl.slice(1, 3)).getText());
		assertTrue(sl.removeAllIgnoreCase(new Object[] { "b", "C" }));
		assertEquals("a,5", sl.getText());
		// The text is split on the list's own comma and inserted at index 1, giving a, x, empty,
		// y, 5 before removeEmpty.
		sl.addText(1, "x,,y");
		sl.removeEmpty();
		assertEquals(Arrays.asList("a", "x", "y", "5"), sl);
		assertArrayEquals(new String[] { "a", "x", "y", "5" }, sl.toStringArray());
		// With an empty separator the text is not split, space included.
		assertEquals("one line", new StringList("one line", "").getText());
	}

	@Test
	public void handyListRangesCountsAndUniques() {
		HandyList hl = new HandyList(new Object[] { 3, null, 1, 3, 2, 3 });
		assertEquals(3, hl.countElement(3));
		// Half-open range 1 to 6 skips the 3 at index 0 and counts those at 3 and 5.
		assertEquals(2, hl.countElement(3, 1, 6));
		hl.removeRange(0, 0);
		assertEquals(6, hl.size());
		hl.removeNull();
		// First occurrences are kept in order: 3, 1, 3, 2, 3 becomes 3, 1, 2.
		hl.makeUnique();
		assertEquals(Arrays.asList(3, 1, 2), hl);
		hl.sort(true);
		assertEquals(Arrays.asList(3, 2, 1), hl);
		hl.addAll(1, new Object[] { 7, 8 });
		assertEquals(Arrays.asList(3, 7, 8, 2, 1), hl);
		// endSlice(2) of 3, 7, 8, 2, 1 yields the last two elements.
		assertEquals(Arrays.asList(2, 1), hl.endSlice(2));
		hl.removeRange(1, 4);
		assertEquals(Arrays.asList(3, 1), hl);
		// Only two elements remain, so an end bound of 3 is expected to throw rather than be
		// clamped.
		try {
			hl.countElement(3, 0, 3);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Test
	public void pairAndValueListsSortOnlyTheirElements() {
		PairList pl = new PairList(); // capacity 10, three used
		pl.addKeyValue("b", 20);
		pl.addKeyValue("c", 5);
		pl.addKeyValue("a", 30);
		// false sorts ascending; each value travels with its key.
		pl.sortKey(false);
		assertEquals("a=30,b=20,c=5", pl.toString());
		pl.sortValue(false);
		assertEquals("c=5,b=20,a=30", pl.toString());
		pl.sortValue(true);
		assertEquals("a=30,b=20,c=5", pl.toString());
		// The comparator built with true reverses key order while false keeps sortKey's direction,
		// so keys come out c, b, a.
		pl.sortKey(Sorter.getSimpleComparator(true), false);
		assertEquals("c=5,b=20,a=30", pl.toString());
		assertEquals(3, pl.size());
		assertEquals(2, pl.indexOfKey("a"));
		assertEquals(0, pl.indexOfValue(5));
		assertEquals(Integer.valueOf(20), pl.toMap().get("b"));
		// swap exchanges key and value in each pair, so pair 1, formerly b=20, now has b as its
		// value.
		pl.swap();
		assertEquals("b", pl.getPair(1).getValue());

		ValueList vl = new ValueList(new int[] { 3, 1, 2 });
		vl.addObject(0);
		vl.sort(false);
		assertEquals("0,1,2,3", vl.toString());
		vl.sort(true);
		assertEquals(Arrays.asList(3, 2, 1, 0), vl.toObjectList());

		// over 100 elements the range sort takes its quicksort branch
		ValueList big = new ValueList();
		List expect = new ArrayList();
		for (int i = 0; i < 150; i++) {
			// 37 and 150 share no factor, so i*37 mod 150 over i = 0..149 hits every number once
			// in scrambled order, e.g. 1 gives 37 and 5 gives 35.
			big.addObject((i * 37) % 150);
			expect.add(i);
		}
		big.sort(false);
		assertEquals(expect, big.toObjectList());
		big.sort(true);
		assertEquals(Integer.valueOf(149), big.getValue(0).get());
		assertEquals(Integer.valueOf(0), big.getValue(149).get());
	}

	@Test
	public void sorterShufflesAndQuickSortsLongInput() {
		// the library sorts check that the comparisons agree with each other
		List ls = new ArrayList();
		for (int i = 0; i < 500; i++) {
			ls.add(i);
		}
		Object[] ar = ls.toArray();
		for (int k = 0; k < 100; k++) {
			// Random comparators answer inconsistently; the set sizes check that nothing was lost
			// or duplicated.
			Sorter.sort(ls, Sorter.getRandomComparator());
			Sorter.sort(ar, Sorter.getRandomComparator());
		}
		assertEquals(500, new HashSet(ls).size());
		assertEquals(500, new HashSet(Arrays.asList(ar)).size());

		// already sorted, and only two values
		Object[] sorted = new Object[100000];
		List twoValues = new ArrayList();
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = i;
			twoValues.add(i % 2);
		}
		Sorter.quickSort(sorted, Sorter.getSimpleComparator(), true);
		assertEquals(99999, sorted[0]);
		assertEquals(0, sorted[99999]);
		Sorter.quickSort(twoValues, Sorter.getSimpleComparator());
		// Zeros and ones alternate, 50000 of each, so after sorting index 49999 is the last 0 and
		// 50000 the first 1.
		assertEquals(Integer.valueOf(0), twoValues.get(49999));
		assertEquals(Integer.valueOf(1), twoValues.get(50000));
	}

	@Test
	public void mappingReadsTypedValuesFromStrings() {
		Mapping m = new Mapping();
		// Values are stored as text; the getters parse them, trimming the spaces around 12.
		m.put("i", " 12 ");
		m.put("l", "12345678901");
		m.put("d", "1.5");
		m.put("b", "true");
		m.put("c", "xy");
		// x1 does not parse, so the default comes back, as for a missing key.
		m.put("bad", "x1");
		m.put("arr", new String[] { "1", "2" });
		assertEquals(12, m.getInt("i", 0));
		assertEquals(12345678901L, m.getLong("l", 0));
		assertEquals(1.5, m.getDouble("d", 0), 0);
		assertEquals(1.5f, m.getFloat("d", 0), 0);
		assertEquals((short) 12, m.getShort("i", (short) 0));
		assertEquals((byte) 12, m.getByte("i", (byte) 0));
		assertTrue(m.getBoolean("b", false));
		assertEquals('x', m.getChar("c", '-'));
		assertEquals(9, m.getInt("bad", 9));
		assertEquals(9, m.getInt("none", 9));
		assertEquals("12345678901", m.getString("l", null));
		assertEquals("dv", m.getString("none", "dv"));
		assertArrayEquals(new int[] { 1, 2 }, m.getArray("arr", new int[0]));
		assertEquals(13, m.addInt("i", 1));
		// The added array is appended to the stored one and the combined array returned.
		assertArrayEquals(new String[] { "1", "2", "3" }, m.addArray("arr", new String[] { "3" }));
		assertEquals(new HashSet(Arrays.asList(1)), m.addSet("set", new HashSet(Arrays.asList(1))));

		// Only b and c go, while arr and bad stay, so the pattern must match a whole key, not part
		// of one.
		m.removePattern("[a-c]");
		m.sortKey(true);
		assertEquals(Arrays.asList("set", "l", "i", "d", "bad", "arr"), new ArrayList(m.keySet()));

		Map defaults = new HashMap();
		defaults.put("port", "80");
		// The inner map starts empty, so port is answered from the defaults until put stores 8080
		// in the inner map.
		MapWrapper w = new MapWrapper(new HashMap(), defaults);
		assertEquals(80, w.getInt("port", 0));
		w.put("port", "8080");
		assertEquals(8080, w.getInt("port", 0));
		assertEquals(1, w.getInnerMap().size());
		assertEquals(1, w.size());
	}

	@Test
	public void treeAndMapComparators() {
		Tree t = new Tree();
		// Setting a/b/c makes the nodes a and a/b with no value of their own.
		t.set("a/b/c", "abc");
		t.set("a/x", "ax");
		t.set("n/m", null); // nothing is made for null
		assertEquals("abc", t.get("a/b/c"));
		assertNull(t.get("a/b"));
		assertTrue(t.exists("a/b"));
		assertFalse(t.exists("n"));
		assertEquals(new HashSet(Arrays.asList("b", "x")), t.childrenNames("a"));
		assertFalse(t.hasChildren("a/x"));
		t.remove("a/b");
		assertFalse(t.exists("a/b/c"));
		t.remove("a/x");
		assertFalse(t.hasChildren("a"));
		Tree dots = new Tree("::");
		dots.set("p::q", 1);
		assertEquals(1, dots.get("p::q"));

		List rows = new ArrayList();
		String[] ks = { "9", "10", "1" };
		for (int i = 0; i < ks.length; i++) {
			Map r = new HashMap();
			r.put("k", ks[i]);
			rows.add(r);
		}
		Sorter.sort(rows, new MapObjectComparator("k", false));
		assertEquals("1", ((Map) rows.get(0)).get("k"));
		assertEquals("9", ((Map) rows.get(2)).get("k")); // as strings
		Sorter.sort(rows, new MapObjectComparator("k", true));
		assertEquals("9", ((Map) rows.get(0)).get("k"));
		// Numeric order puts 10 last ascending and first descending.
		Sorter.sort(rows, new MapValueComparator("k", false));
		assertEquals("10", ((Map) rows.get(2)).get("k")); // as numbers
		Sorter.sort(rows, new MapValueComparator("k", true));
		assertEquals("10", ((Map) rows.get(0)).get("k"));
	}
}
