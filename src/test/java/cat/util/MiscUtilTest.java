/*
 * Tests assorted static helpers: finding the class names of a package on a class path of folders
 * and jars, counting and listing combinations and arrangements, adding query parameters to URLs,
 * inserting into and searching a sorted list with a coarse and a fine comparator, and drawing a
 * check image from text.
 */
package cat.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiscUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void classesOfAPackageOnAClassPath() throws Exception {
		File jar = new File(tmp.getRoot(), "lib.jar");
		// The entries hold no bytes; only the .class names count, and readme.txt is not listed.
		ZipFileWriter w = new ZipFileWriter(jar);
		w.addFile(new byte[0], "p/q/A.class");
		w.addFile(new byte[0], "p/q/r/B.class");
		w.addFile(new byte[0], "p/q/readme.txt");
		w.addFile(new byte[0], "p/qq/C.class"); // another package whose name starts with "p/q"
		w.close();
		// The folder or jar holding the compiled MiscUtil class, joined to the test jar by the
		// platform path separator.
		String classes = new File(MiscUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String cp = classes + File.pathSeparator + jar.getPath();
		assertEquals(new HashSet(Arrays.asList("cat.util.info.IdNumber", "cat.util.info.SystemInfo")),
				new HashSet(Arrays.asList(MiscUtil.searchPackageClasses(cp, "cat.util.info", false))));
		// Without recursion only direct members of p.q match: r.B is in a subpackage, and p/qq
		// shares the prefix p/q but is another package.
		assertEquals(Arrays.asList("p.q.A"), Arrays.asList(MiscUtil.searchPackageClasses(cp, "p.q", false)));
		assertEquals(new HashSet(Arrays.asList("p.q.A", "p.q.r.B")), new HashSet(Arrays.asList(MiscUtil.searchPackageClasses(cp, "p.q", true))));
		assertTrue(Arrays.asList(MiscUtil.searchPackageClasses(cp, "cat", true)).contains("cat.util.charset.Char"));
	}

	@Test
	public void combinationsAndArrangements() {
		// n choose k: 5*4/2 = 10; choosing none gives 1, choosing more than n gives 0.
		assertEquals(10, MiscUtil.countGroup(5, 2));
		assertEquals(1, MiscUtil.countGroup(5, 0));
		assertEquals(0, MiscUtil.countGroup(2, 3));
		// Ordered picks: 5*4 = 20, and 13! = 6227020800 needs a long.
		assertEquals(20, MiscUtil.countArrange(5, 2));
		assertEquals(24, MiscUtil.countArrange(4, 4));
		assertEquals(6227020800L, MiscUtil.countArrange(13, 13)); // 13! is past int
		assertEquals(120, MiscUtil.countFactorial(5));
		assertEquals(6, MiscUtil.getGroupSet(new HashSet(Arrays.asList("a", "b", "c", "d")), 2).size());
		assertEquals(new HashSet(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("b", "a"))),
				MiscUtil.getArrangeSet(Arrays.asList("a", "b"), 2));
		// Each run of two consecutive elements, in order.
		assertEquals("[[1, 2], [2, 3]]", MiscUtil.getRangeSet(Arrays.asList(1, 2, 3), 2).toString());
		try {
			MiscUtil.countFactorial(-1);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void urlQueryParameters() {
		// URL and value are trimmed; ? joins the first pair, & any later one.
		assertEquals("http://h/p?a=1", MiscUtil.addURLQueryParam(" http://h/p ", "a", " 1"));
		assertEquals("http://h/p?x=1&a=1", MiscUtil.addURLQueryParam("http://h/p?x=1", "a", "1"));
		// A trailing ? with nothing after it takes the pair without an added &.
		assertEquals("http://h/p?a=1", MiscUtil.addURLQueryParam("http://h/p?", "a=1"));
		// A blank name, or nothing before =, leaves the URL unchanged.
		assertEquals("http://h/p", MiscUtil.addURLQueryParam("http://h/p", " ", "1"));
		assertEquals("http://h/p", MiscUtil.addURLQueryParam("http://h/p", "=1"));
		Map m = new LinkedHashMap();
		m.put("a", "1");
		m.put("b", "2");
		// Pairs follow the map's iteration order, which LinkedHashMap keeps as inserted.
		assertEquals("a=1&b=2", MiscUtil.joinURLQueryParams(m));
	}

	@Test
	public void sortedInsertAndBinarySearch() {
		// Only the first letter is compared, so c1, c2 and c3 rank as equal.
		Comparator byLetter = (a, b) -> ((String) a).charAt(0) - ((String) b).charAt(0);
		List ls = new ArrayList();
		String[] in = {"c1", "a1", "e1", "c2", "b1", "c3", "f1"};
		for (int i = 0; i < in.length; i++) MiscUtil.insertIntoSortedList(ls, in[i], byLetter);
		assertEquals("[a1, b1, c1, c2, c3, e1, f1]", ls.toString()); // equal ones after those already there
		Comparator whole = (a, b) -> ((String) a).compareTo((String) b);
		// byLetter finds the run of equal first letters and whole picks the exact element in it;
		// c9 has the letter but no exact match, d1 not even the letter, and both give -1.
		assertEquals(2, MiscUtil.binarySearchObject(ls, "c1", byLetter, whole));
		assertEquals(4, MiscUtil.binarySearchObject(ls, "c3", byLetter, whole));
		assertEquals(-1, MiscUtil.binarySearchObject(ls, "c9", byLetter, whole));
		assertEquals(-1, MiscUtil.binarySearchObject(ls, "d1", byLetter, whole));
	}

	@Test
	public void checkImage() {
		// Only a minimum size and more than two colours across the middle row are checked.
		BufferedImage img = MiscUtil.makeCheckImage("A7x9");
		assertTrue(img.getWidth() > 20 && img.getHeight() > 10);
		HashSet colours = new HashSet();
		for (int x = 0; x < img.getWidth(); x++) colours.add(img.getRGB(x, img.getHeight() / 2));
		assertTrue(colours.size() > 2);
		// Non-Latin text is expected to give an image of at least the same width.
		assertTrue(MiscUtil.makeCheckImage("验证码").getWidth() > 20);
	}
}
