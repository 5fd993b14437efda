/*
 * String helpers: numeric character escapes, regex replacement through a callback, joining,
 * literal splitting, "k:v" list parsing, padding and lowercase hex formatting.
 */
package cat.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Strings {

	/**
	 * Escape a char as "&#code;"
	 */
	public static String escapeChar(char c) {
		// Uses the decimal code, so '<' gives "&#60;".
		return "&#" + (int) c + ";";
	}

	/**
	 * Replace every match of the pattern with its translation
	 */
	public static String replaceAll(String s, Pattern p, StringTranslator t) {
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps $ and \ in the translation literal. Otherwise
			// appendReplacement would read "$1" as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(t.translate(m.group())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String join(Object[] objs, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < objs.length; i++) {
			if (i > 0) { sb.append(sep); }
			sb.append(String.valueOf(objs[i]));
		}
		return sb.toString();
	}
	public static String join(Collection c, String sep) {
		StringBuffer sb = new StringBuffer();
		Iterator ite = c.iterator();
		while (ite.hasNext()) {
			sb.append(String.valueOf(ite.next()));
			// Adds a separator only between elements; an empty collection gives "".
			if (ite.hasNext()) { sb.append(sep); }
		}
		return sb.toString();
	}
	/**
	 * Repeat s n times
	 */
	public static String join(String s, int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) { sb.append(s); }
		return sb.toString();
	}

	/**
	 * Split on the literal separator, keeping empty tokens
	 */
	public static List splitString(String text, String sep) {
		List ret = new ArrayList();
		int pos = 0, i;
		// With separator ",", "a,,b" gives [a, "", b], a trailing separator adds a final empty
		// token, and text without a separator gives [text].
		while ((i = text.indexOf(sep, pos)) != -1) {
			ret.add(text.substring(pos, i));
			pos = i + sep.length();
		}
		ret.add(text.substring(pos));
		return ret;
	}

	/**
	 * Parse "k1:v1,k2:v2,..." into a map
	 */
	public static Map stringToMap(String text) {
		Map map = new LinkedHashMap();
		// Items without ':' are skipped. Only the first ':' splits, so "a:b:c" maps a to "b:c". A
		// repeated key keeps its first position but takes the later value.
		String[] items = text.split(",");
		for (int i = 0; i < items.length; i++) {
			int pos = items[i].indexOf(':');
			if (pos != -1) {
				map.put(items[i].substring(0, pos).trim(), items[i].substring(pos + 1).trim());
			}
		}
		return map;
	}

	public static String fillHeadString(String s, int len, char c) {
		StringBuffer sb = new StringBuffer();
		// Pads at the front up to len, so ("7", 3, '0') gives "007". A longer string is returned
		// whole, not cut.
		for (int i = s.length(); i < len; i++) { sb.append(c); }
		return sb.append(s).toString();
	}
	public static String fillEndString(String s, int len, char c) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < len) { sb.append(c); }
		return sb.toString();
	}

	public static String toHexString(byte[] bs, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bs.length; i++) {
			if (i > 0) { sb.append(sep); }
			// Masking each nibble with 0xF keeps sign bits out, so byte -1 gives "ff".
			sb.append(Character.forDigit((bs[i] >> 4) & 0xF, 16)).append(Character.forDigit(bs[i] & 0xF, 16));
		}
		return sb.toString();
	}
	public static String toHexString(int i) {
		return Integer.toHexString(i);
	}
}
