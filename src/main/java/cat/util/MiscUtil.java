/*
 * Static helpers covering several unrelated jobs: element swapping and reversal, counting and
 * listing combinations and arrangements, drawing a noisy text image, class path and package
 * scanning over directories and jar or zip files, URL query building, element-wise array sums,
 * removing a host from the `InetAddress` cache, and sorted-list insertion and search. Most methods
 * are independent. The search overloads chain: a class path string becomes URLs, then files, then
 * the scan. The reverse helpers delegate to the swap overloads.
 */
package cat.util;

import cat.io.Stdio;
import cat.util.charset.Char;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MiscUtil {

	public static void swap(Object[] ar, int a, int b) {
		swap(ar, a, ar, b);
	}

	/**
	 * Identical references are left alone, so swapping a slot with itself does nothing.
	 */
	public static void swap(Object[] ar1, int a, Object[] ar2, int b) {
		if (ar1[a] != ar2[b]) {
			Object c = ar1[a];
			ar1[a] = ar2[b];
			ar2[b] = c;
		}
	}

	public static void swap(List ls, int a, int b) {
		swap(ls, a, ls, b);
	}

	public static void swap(List ls1, int a, List ls2, int b) {
		if (ls1.get(a) != ls2.get(b)) {
			Object o = ls1.get(a);
			ls1.set(a, ls2.get(b));
			ls2.set(b, o);
		}
	}

	public static String reverse(String s) {
		StringBuffer sb = new StringBuffer(s.length() + 20);
		for (int i = s.length() - 1; i >= 0; i--)
			sb.append(s.charAt(i));
		return sb.toString();
	}

	/**
	 * Pairs index i with length-1-i up to the midpoint, so an odd-length middle element stays put.
	 */
	public static void reverse(Object[] ar) {
		int len = ar.length / 2;
		for (int i = 0; i < len; i++) {
			swap(ar, i, ar.length - i - 1);
		}
	}

	public static void reverse(List ls) {
		int len = ls.size() / 2;
		for (int i = 0; i < len; i++) {
			swap(ls, i, ls.size() - i - 1);
		}
	}

	/**
	 * Computes C(total, select) as total!/select! divided by (total-select)!, multiplying both
	 * long products in one loop; C(5,2): a=5*4*3=60, b=1*2*3=6, giving 10.
	 */
	public static long countGroup(int total, int select) {
		if (select < 0 || total < select) return 0;
		if (select == total || select == 0) return 1;
		long a = 1;
		long b = 1;
		int len = total;
		int i = 1;
		while (i <= total - select) {
			a *= len--;
			b *= i++;
		}
		return a / b;
	}

	/**
	 * Multiplies the top select factors of total!; P(5,2) runs i=4..5 giving 20.
	 */
	public static long countArrange(int total, int select) {
		if (select < 0 || total < select) return 0;
		if (select == 0) return 1;  /* 0P0=1 */
		long a;
		if (select == total) {
			a = countFactorial(total);
		} else {
			a = 1;
			for (int i = total - select + 1; i <= total; i++) {
				a *= i;
			}
		}
		return a;
	}

	/**
	 * Each element is removed in turn, subsets of size n-1 are built from the rest, and the
	 * element is added back. Sets that come out equal by different paths collapse in the result.
	 * An n larger than the set gives an empty result, as does n of zero or less when the set is
	 * larger.
	 */
	public static Set getGroupSet(Set set, int n) {
		Set sets = new HashSet();
		if (set.size() == n) {
			sets.add(new HashSet(set));
		} else if (set.size() > n) {
			Iterator ite = set.iterator();
			if (n == 1) {
				while (ite.hasNext()) {
					Set s = new HashSet();
					s.add(ite.next());
					sets.add(s);
				}
			} else if (n > 1) {
				while (ite.hasNext()) {
					Object o = ite.next();
					Set s = new HashSet(set);
					s.remove(o);
					Set ss = getGroupSet(s, n - 1);
					Iterator ite2 = ss.iterator();
					while (ite2.hasNext()) {
						Set s2 = (Set) ite2.next();
						s2.add(o);
						sets.add(s2);
					}
				}
			}
		}
		return sets;
	}

	/**
	 * Builds ordered lists of length n by taking each element as the head and prepending it to
	 * arrangements of the rest. `remove(o)` drops the first equal element. Arrangements that come
	 * out equal, such as those from duplicate values, are stored once.
	 */
	public static Set getArrangeSet(List ls, int n) {
		Set sets = new HashSet();
		if (ls.size() >= n) {
			Iterator ite = ls.iterator();
			if (n == 1) {
				while (ite.hasNext()) {
					List s = new ArrayList();
					s.add(ite.next());
					sets.add(s);
				}
			} else if (n > 1) {
				while (ite.hasNext()) {
					Object o = ite.next();
					List s = new ArrayList(ls);
					s.remove(o);
					Set ss = getArrangeSet(s, n - 1);
					Iterator ite2 = ss.iterator();
					while (ite2.hasNext()) {
						List ls2 = (List) ite2.next();
						ls2.add(0, o);
						sets.add(ls2);
					}
				}
			}
		}
		return sets;
	}

	/**
	 * Returns every run of n consecutive elements as `subList` views of the input; [a,b,c,d] with
	 * n=2 gives [a,b],[b,c],[c,d].
	 */
	public static List getRangeSet(List list, int n) {
		List ls = new ArrayList();
		for (int i = 0; i <= list.size() - n; i++) {
			ls.add(list.subList(i, i + n));
		}
		return ls;
	}

	public static long countFactorial(int n) {
		if (n < 0) throw new IllegalArgumentException();
		return n == 0 ? 1 : countFactorial(n - 1) * n;
	}

	/**
	 * Each channel is drawn from low inclusive to high exclusive, with both bounds capped at 255.
	 */
	private static Color getRandomColor(int low, int high) {
		java.util.Random random = new java.util.Random();
		if (low > 255) low = 255;
		if (high > 255) high = 255;
		int r = low + random.nextInt(high - low);
		int g = low + random.nextInt(high - low);
		int b = low + random.nextInt(high - low);
		return new Color(r, g, b);
	}

	public static BufferedImage makeCheckImage(String s) {
		return makeCheckImage(s, null);
	}

	/**
	 * Without a font, any CJK character selects a CJK font name, and Times New Roman is used
	 * otherwise. The style is randomly italic or plain at size 18. The seed mixes the clock with
	 * the text hash.
	 */
	public static BufferedImage makeCheckImage(String s, Font font) {
		java.util.Random random = new java.util.Random(System.currentTimeMillis() ^ s.hashCode());
		if (font == null) {
			boolean isCJK = false;
			for (int i = 0; i < s.length(); i++) {
				if (cat.util.charset.Char.isCJK(s.charAt(i))) {
					isCJK = true;
					break;
				}
			}
			font = new Font(isCJK ? "隶书" : "Times New Roman", random.nextBoolean() ? Font.ITALIC : Font.PLAIN, 18);
		}
		// A throwaway 1x1 image supplies font metrics before the real size is known.
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		// Adds 4 pixels of margin on each side and a 2-pixel gap between characters; 4 characters
		// measuring 40 give 40+8+6=54.
		int width = fm.stringWidth(s) + 8 + (s.length() - 1) * 2;
		int height = fm.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g = image.getGraphics();
		g.setColor(getRandomColor(180, 250));
		g.setFont(font);
		g.fillRect(0, 0, width, height);

		g.setColor(getRandomColor(140, 180));
		// Draws one short noise line per 8 pixels of area, each up to 11 pixels long in x and y.
		for (int i = 0; i < (width * height) / 8; i++) {
			int x = random.nextInt(width);
			int y = random.nextInt(height);
			int dx = random.nextInt(12);
			int dy = random.nextInt(12);
			g.drawLine(x, y, x + dx, y + dy);
		}
		// Each character gets its own dark random color and advances by its own width plus the
		// 2-pixel gap used in the width.
		int pos=4;
		for (int i = 0; i < s.length(); i++) {
			String c = s.substring(i, i + 1);
			g.setColor(getRandomColor(10 + random.nextInt(50), 110 + random.nextInt(60)));
			g.drawString(c, pos, height - 5);
			pos += fm.stringWidth(c) + 2;
		}
		g.dispose();
		return image;
	}

	/**
	 * Returns everything before the last dot; "a.b.C" gives "a.b", and a name without dots gives
	 * "".
	 */
	public static String getPackageName(String className) {
		int pos = className.lastIndexOf('.');
		return (pos == -1 ? "" : className.substring(0, pos));
	}

	/**
	 * Cuts at the first '$', so "a.B$C$D" gives "a.B".
	 */
	public static String getBaseClassName(String className) {
		int pos = className.indexOf('$');
		return (pos != -1 ? className.substring(0, pos) : className);
	}

	public static String trimClassPath(String classPath) {
		return trimClassPath(classPath, null);
	}

	/**
	 * Relative entries are resolved against basePath when one is given. Each entry is
	 * canonicalized, and entries whose canonical path fails are dropped. The result is rejoined
	 * with the platform path separator.
	 */
	public static String trimClassPath(String classPath, File basePath) {
		if (classPath == null || classPath.length() == 0) return "";
		String separator = System.getProperty("path.separator", ";");
		String[] ss = classPath.split(separator);
		StringList sl = new StringList();
		sl.setSeparator(separator);
		for (int i = 0; i < ss.length; i++) {
			ss[i] = ss[i].trim();
			if (ss[i].length() > 0) {
				File pt = new File(ss[i]);
				if (!pt.isAbsolute() && basePath != null)
					pt = new File(basePath, ss[i]);
				try {
					sl.add(pt.getCanonicalPath());
				} catch (Exception e) {
				}
			}
		}
		return sl.toString();
	}

	/**
	 * Blank entries and entries that fail URL conversion are skipped, and a null or empty class
	 * path yields an empty array.
	 */
	public static URL[] classPathToURLs(String classPath) {
		String separator = System.getProperty("path.separator", ";");
		if (classPath != null && classPath.length() != 0) {
			String[] sl = classPath.split(separator);
			LinkedList al = new LinkedList();
			for (int i = 0; i < sl.length; i++) {
				sl[i] = sl[i].trim();
				if (sl[i].length() > 0) {
					try {
						al.add(new File(sl[i]).toURL());
					} catch (MalformedURLException e) {
					}
				}
			}
			URL[] urls = new URL[al.size()];
			al.toArray(urls);
			return urls;
		} else {
			return new URL[0];
		}
	}

	public static String[] searchPackageClasses(String classPath, String packageName, boolean subPackage) {
		return searchPackageClasses(classPathToURLs(classPath), packageName, subPackage);
	}

	/**
	 * Only file URLs are kept. When the separator is not '/', the first character of the URL path
	 * is dropped and the path is lowercased. URLs that do not exist on disk are skipped.
	 */
	public static String[] searchPackageClasses(URL[] searchUrls, String packageName, boolean subPackage) {
		LinkedList ls = new LinkedList();
		for (int i = 0; i < searchUrls.length; i++) {
			if ("file".equalsIgnoreCase(searchUrls[i].getProtocol())) {
				String path = File.separatorChar == '/' ? searchUrls[i].getPath() : (searchUrls[i].getPath().substring(1)).toLowerCase();
				File file = new File(path);
				if (file.exists()) ls.add(file);
			}
		}
		File[] fs = new File[ls.size()];
		ls.toArray(fs);
		return searchPackageClasses(fs, packageName, subPackage);
	}

	/**
	 * Lists fully qualified class names found under packageName in each jar, zip or directory.
	 * Paths that fail to open are skipped.
	 */
	public static String[] searchPackageClasses(File[] searchPaths, String packageName, boolean subPackage) {
		StringList cls = new StringList();
		String pkgPath = packageName.replace('.', '/');
		String prefix = pkgPath.length() == 0 ? "" : pkgPath + "/";
		FileFilter classFileFilter = new FileFilter() {
			public boolean accept(File file) {
				// With subPackage, directories other than META-INF are accepted so the scan can
				// recurse; otherwise only plain files ending in .class are accepted.
				return subPackage ? (file.isDirectory() && !file.getName().equalsIgnoreCase("META-INF")) || file.getName().endsWith(".class") : file.isFile() && file.getName().endsWith(".class");
			}
		};
		for (int i = 0; i < searchPaths.length; i++) {
			File path = searchPaths[i];
			if (!path.exists()) continue;
			String pathName = path.getName().toLowerCase();
			if (path.isFile() && (pathName.endsWith(".jar") || pathName.endsWith(".zip"))) {
				//jar file search
				try {
					ZipFile zf = new ZipFile(path);
					Enumeration<? extends ZipEntry> enu = zf.entries();
					while (enu.hasMoreElements()) {
						ZipEntry ze = enu.nextElement();
						String name = ze.getName();
						// Entries are matched by path prefix, so without subPackage any name left
						// containing '/' belongs to a nested package and is excluded.
						if (name.endsWith(".class") && name.startsWith(prefix)) {
							name = Stdio.removeExtName(name.substring(prefix.length()));
							if (subPackage) {
								cls.add(packageName + "." + name.replace('/', '.'));
							} else {
								if (name.indexOf('/') == -1)
									cls.add(packageName + "." + name);
							}
						}
					}
					zf.close();
				} catch (IOException ioe) {
				}
			} else if (path.isDirectory()) {
				//folder class files search
				File pkgFile = new File(path, pkgPath);
				if (!pkgFile.exists()) continue;
				File[] fs = pkgFile.listFiles(classFileFilter);
				for (int j = 0; j < fs.length; j++) {
					if (fs[j].isDirectory()) {
						//sub package
						cls.addAll(searchPackageClasses(new File[]{path}, packageName + "." + fs[j].getName(), true));
					} else {
						cls.add(packageName + "." + Stdio.removeExtName(fs[j].getName()));
					}
				}
			}
		}
		return cls.toStringArray();
	}

	/**
	 * A blank name leaves the URL unchanged; name and value are trimmed but not encoded.
	 */
	public static String addURLQueryParam(String url, String name, String value) {
		String trimmedName = name.trim(), trimmedValue = value.trim();
		if (trimmedName.length() == 0) return url;
		return addURLQueryParam(url, trimmedName + "=" + trimmedValue);
	}

	/**
	 * A parameter whose '=' is missing or first is rejected. Parameters are appended with '?' or
	 * '&' as needed: "a?x=1" plus "y=2" gives "a?x=1&y=2", and "a?" gives "a?y=2".
	 */
	public static String addURLQueryParam(String url, String param) {
		String result = url.trim(), trimmedParam = param.trim();
		if (trimmedParam.indexOf('=') < 1) return result;
		int pos = result.indexOf('?');
		if (pos == -1)
			result = result + "?" + trimmedParam;
		else {
			String file = result.substring(0, pos + 1).trim();
			String query = result.substring(pos + 1).trim();
			result = file + (query.length() > 0 ? query + "&" : "") + trimmedParam;
		}
		return result;
	}

	/**
	 * Joins entries as key=value with '&' in the map's iteration order, without encoding.
	 */
	public static String joinURLQueryParams(Map map) {
		if (map.size() == 0) return "";
		StringList sl = new StringList("", "&");
		Iterator ite = map.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry e = (Map.Entry) ite.next();
			sl.add(e.getKey() + "=" + e.getValue());
		}
		return sl.toString();
	}

	/**
	 * Sums element-wise, treating the shorter array as padded with zeros; [1,2,3] and [10,20] give
	 * [11,22,3].
	 */
	public static int[] mergeIntArray(int[] a, int[] b) {
		int[] c = new int[a.length > b.length ? a.length : b.length];
		for (int i = 0; i < c.length; i++) {
			if (i < a.length) {
				c[i] += a[i];
			}
			if (i < b.length) {
				c[i] += b[i];
			}
		}
		return c;
	}

	public static long[] mergeLongArray(long[] a, long[] b) {
		long[] c = new long[a.length > b.length ? a.length : b.length];
		for (int i = 0; i < c.length; i++) {
			if (i < a.length) {
				c[i] += a[i];
			}
			if (i < b.length) {
				c[i] += b[i];
			}
		}
		return c;
	}

	/**
	 * Reads the private static `addressCache` of `InetAddress` and its inner `cache` map by
	 * reflection, then removes the given host key. Any missing field or access failure propagates
	 * as an exception.
	 */
	public static void clearDNSCache(String dns) throws Exception {
		Class inetAddressClass = InetAddress.class;
		Field cacheField = inetAddressClass.getDeclaredField("addressCache");
		cacheField.setAccessible(true);
		Object obj = cacheField.get(inetAddressClass);
		Class cacheClazz = obj.getClass();
		Field cachePolicyField = cacheClazz.getDeclaredField("policy");
		Field cacheMapField = cacheClazz.getDeclaredField("cache");
		cachePolicyField.setAccessible(true);
		cacheMapField.setAccessible(true);
		Map cacheMap = (Map) cacheMapField.get(obj);
		cacheMap.remove(dns);
	}

	/**
	 * The list must already be sorted by c. A binary search finds the position, then the forward
	 * scan moves past equal elements, so new items go after their equals. Inserting 4 into
	 * [1,3,3,5] ends with cur=3, just before 5. Inserting 6 leaves the loop with cur=size and
	 * appends.
	 */
	public static void insertIntoSortedList(List ls, Object o, Comparator c) {
		int size = ls.size();
		if (size == 0) {
			ls.add(o);
		} else {
			int low = 0;
			int high = size - 1;
			int cur;
			Object o2;
			while (true) {
				cur = (low + high) / 2;
				o2 = ls.get(cur);
				int cmp = c.compare(o2, o);
				if (cmp > 0) {
					high = cur - 1;
					if (low <= high) continue;
				} else if (cmp < 0) {
					low = cur + 1;
					if (low <= high) continue;
					// When the last probe was smaller than o, the slot is just after it.
					cur = low;
				}
				break;
			}
			for (; cur < size; cur++) {
				o2 = ls.get(cur);
				if (c.compare(o2, o) != 0) {
					break;
				}
			}
			ls.add(cur, o);
		}
	}

	/**
	 * vc must be the order the list is sorted by, while ic picks out the exact match. The run of
	 * vc-equal neighbours around the binary search hit is checked first. The remaining elements on
	 * either side are then scanned linearly. On a binary search miss, the whole list is scanned
	 * with ic. The method returns -1 when nothing matches.
	 */
	public static int binarySearchObject(List ls, Object o, Comparator vc, Comparator ic) {
		int i = 0, ri;
		int index = Collections.binarySearch(ls, o, vc);
		Object dm;
		if (index >= 0) {
			dm = ls.get(index);
			if (ic.compare(o, dm) == 0) {
				return index;
			}
			Object dm1;
			for (i = index + 1; i < ls.size(); i++) {
				dm1 = ls.get(i);
				if (vc.compare(o, dm1) == 0) {
					if (ic.compare(o, dm1) == 0) {
						return i;
					}
				} else {
					break;
				}
			}
			for (ri = index - 1; ri >= 0; ri--) {
				dm1 = ls.get(ri);
				if (vc.compare(o, dm1) == 0) {
					if (ic.compare(o, dm1) == 0) {
						return ri;
					}
				} else {
					break;
				}
			}
			for (; i < ls.size(); i++) {
				dm1 = ls.get(i);
				if (ic.compare(o, dm1) == 0) {
					return i;
				}
			}
			for (; ri >= 0; ri--) {
				dm1 = ls.get(ri);
				if (ic.compare(o, dm1) == 0) {
					return ri;
				}
			}
		} else {
			for (i = 0; i < ls.size(); i++) {
				dm = ls.get(i);
				if (ic.compare(o, dm) == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Index 0 is this method's own frame, so 1 is its direct caller.
	 */
	public static String getCallerStack(int pIndex) {
		return (new Throwable()).getStackTrace()[pIndex].toString();
	}

}
