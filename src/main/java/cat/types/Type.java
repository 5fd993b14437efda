/*
 * Static helpers for loosely typed values: instanceof tests, converters that fall back to a caller
 * default instead of throwing, null-tolerant equality and ordering, and array boxing and unboxing.
 * The get* converters narrow any Number and parse any trimmed String. The to*Array methods run
 * those converters element by element with one shared default. objectCompares unwraps Value on
 * both sides, and Value.compareTo delegates to it.
 */
package cat.types;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Type {

	//----- Type tests -----
	public static boolean isArray(Object o) { return o != null && o.getClass().isArray(); }
	public static boolean isBoolean(Object o) { return o instanceof Boolean; }
	public static boolean isByte(Object o) { return o instanceof Byte; }
	public static boolean isShort(Object o) { return o instanceof Short; }
	public static boolean isInt(Object o) { return o instanceof Integer; }
	public static boolean isLong(Object o) { return o instanceof Long; }
	public static boolean isFloat(Object o) { return o instanceof Float; }
	public static boolean isDouble(Object o) { return o instanceof Double; }
	public static boolean isIntegral(Object o) {
		return o instanceof Integer || o instanceof Short || o instanceof Byte || o instanceof Long;
	}
	public static boolean isFloating(Object o) { return o instanceof Float || o instanceof Double; }
	public static boolean isNumber(Object o) { return o instanceof Number; }
	public static boolean isString(Object o) { return o instanceof String; }
	public static boolean isDate(Object o) { return o instanceof Date; }
	public static boolean isSQLDate(Object o) { return o instanceof java.sql.Date; }
	public static boolean isSQLTime(Object o) { return o instanceof java.sql.Time; }
	public static boolean isMap(Object o) { return o instanceof Map; }
	public static boolean isList(Object o) { return o instanceof List; }
	public static boolean isSet(Object o) { return o instanceof Set; }
	public static boolean isClass(Object o) { return o instanceof Class; }

	//----- Conversions with a default value -----
	public static boolean getBoolean(Object o, boolean dv) {
		// Any nonzero number counts as true, e.g. 0.5 gives true. Strings must be one of the
		// listed words or digits; "2" or an empty string returns dv.
		if (o instanceof Boolean) { return ((Boolean) o).booleanValue(); }
		if (o instanceof Number) { return ((Number) o).doubleValue() != 0; }
		if (o instanceof String) {
			String s = ((String) o).trim();
			if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on")) { return true; }
			if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off")) { return false; }
		}
		return dv;
	}
	public static byte getByte(Object o, byte dv) {
		// A Number narrows by wrapping: Integer 300 gives 44 (300 - 256). A String must parse in
		// range, so "300" fails and returns dv.
		if (o instanceof Number) { return ((Number) o).byteValue(); }
		if (o instanceof String) {
			try { return Byte.parseByte(((String) o).trim()); } catch (NumberFormatException e) {}
		}
		return dv;
	}
	public static short getShort(Object o, short dv) {
		if (o instanceof Number) { return ((Number) o).shortValue(); }
		if (o instanceof String) {
			try { return Short.parseShort(((String) o).trim()); } catch (NumberFormatException e) {}
		}
		return dv;
	}
	public static char getChar(Object o, char dv) {
		if (o instanceof Character) { return ((Character) o).charValue(); }
		// An empty string skips this branch and, not being a Number, falls through to dv.
		if (o instanceof String && ((String) o).length() > 0) { return ((String) o).charAt(0); }
		// The Number is cast through int, so 65 gives 'A'.
		if (o instanceof Number) { return (char) ((Number) o).intValue(); }
		return dv;
	}
	public static int getInt(Object o, int dv) {
		// A Double 3.9 truncates to 3, while the String "3.9" fails parseInt and returns dv.
		if (o instanceof Number) { return ((Number) o).intValue(); }
		if (o instanceof String) {
			try { return Integer.parseInt(((String) o).trim()); } catch (NumberFormatException e) {}
		}
		return dv;
	}
	public static long getLong(Object o, long dv) {
		if (o instanceof Number) { return ((Number) o).longValue(); }
		if (o instanceof String) {
			try { return Long.parseLong(((String) o).trim()); } catch (NumberFormatException e) {}
		}
		return dv;
	}
	public static float getFloat(Object o, float dv) {
		if (o instanceof Number) { return ((Number) o).floatValue(); }
		if (o instanceof String) {
			try { return Float.parseFloat(((String) o).trim()); } catch (NumberFormatException e) {}
		}
		return dv;
	}
	public static double getDouble(Object o, double dv) {
		if (o instanceof Number) { return ((Number) o).doubleValue(); }
		if (o instanceof String) {
			try { return Double.parseDouble(((String) o).trim()); } catch (NumberFormatException e) {}
		}
		return dv;
	}
	public static String getString(Object o, String dv) {
		// Only null uses dv; an empty string or any other object goes through String.valueOf.
		return o == null ? dv : String.valueOf(o);
	}
	public static Date getDate(Object o, Date dv) {
		// Performs no parsing: a String returns dv. Text should go through getDateTime.
		return o instanceof Date ? (Date) o : dv;
	}
	/**
	 * Parse a "yyyy-MM-dd HH:mm:ss" text
	 */
	public static Date getDateTime(String text, Date dv) {
		return getDateTime(text, "yyyy-MM-dd HH:mm:ss", dv);
	}
	public static Date getDateTime(String text, String pattern, Date dv) {
		if (text == null) { return dv; }
		try {
			// Creates a fresh formatter per call because SimpleDateFormat keeps parse state.
			// Non-lenient parsing rejects an out-of-range field, such as day 32, instead of
			// rolling it over. An invalid pattern throws IllegalArgumentException, which is not
			// caught.
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			return sdf.parse(text.trim());
		}catch(ParseException e) { return dv; }
	}

	//----- Comparison -----
	public static boolean objectEquals(Object a, Object b) {
		// The a == b test covers two nulls. Otherwise the result is whatever a's equals decides.
		return a == b || (a != null && a.equals(b));
	}
	/**
	 * Nulls first, numbers by value, then Comparable, then toString()
	 */
	public static int objectCompares(Object a, Object b) {
		// Unwrapping lets a Value order by its content against raw objects or other Values.
		if (a instanceof Value) { a = ((Value) a).get(); }
		if (b instanceof Value) { b = ((Value) b).get(); }
		if (a == b) { return 0; }
		if (a == null) { return -1; }
		if (b == null) { return 1; }
		if (a instanceof Number && b instanceof Number) {
			// Integral pairs compare as long, because doubles lose precision: 9007199254740993 and
			// 9007199254740992 are equal as doubles but differ as longs. Mixed pairs, such as
			// Integer 2 against Double 2.5, use Double.compare, which puts NaN above all other
			// values.
			if (isIntegral(a) && isIntegral(b)) {
				long x = ((Number) a).longValue(), y = ((Number) b).longValue();
				return x < y ? -1 : (x == y ? 0 : 1);
			}
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable) {
			// compareTo across unrelated types, such as a String against a Date, may throw
			// ClassCastException. In that case the comparison falls back to toString order.
			try { return ((Comparable) a).compareTo(b); } catch (ClassCastException e) {}
		}
		return a.toString().compareTo(b.toString());
	}
	public static String objectToString(Object o) {
		return String.valueOf(o);
	}

	//----- Arrays -----
	public static List arrayToList(Object[] objs) {
		// Copies into an ArrayList so the list can grow, unlike the fixed-size view from
		// Arrays.asList.
		return new ArrayList(Arrays.asList(objs));
	}
	/**
	 * Box a primitive array into an array of its wrapper class; an Object[] is returned as is
	 */
	public static Object[] toObjectArray(Object array) {
		// An Object[] comes back as the same instance, not a copy, and null returns null.
		if (array == null || array instanceof Object[]) { return (Object[]) array; }
		Class c = array.getClass().getComponentType();
		// double is the only primitive left by the final branch. Array.get boxes each element into
		// exactly this wrapper, so the stores below match the new array's type.
		Class w = c == boolean.class ? Boolean.class : c == byte.class ? Byte.class
				: c == char.class ? Character.class : c == short.class ? Short.class
				: c == int.class ? Integer.class : c == long.class ? Long.class
				: c == float.class ? Float.class : Double.class;
		int len = Array.getLength(array);
		Object[] ret = (Object[]) Array.newInstance(w, len);
		for (int i = 0; i < len; i++) { ret[i] = Array.get(array, i); }
		return ret;
	}
	/**
	 * Each element converts on its own. With dv -1, toIntArray({"7", null, 2.9}) gives {7, -1, 2}.
	 */
	public static byte[] toByteArray(Object[] objs, byte dv) {
		byte[] ret = new byte[objs.length];
		for (int i = 0; i < objs.length; i++) { ret[i] = getByte(objs[i], dv); }
		return ret;
	}
	public static char[] toCharArray(Object[] objs, char dv) {
		char[] ret = new char[objs.length];
		for (int i = 0; i < objs.length; i++) { ret[i] = getChar(objs[i], dv); }
		return ret;
	}
	public static short[] toShortArray(Object[] objs, short dv) {
		short[] ret = new short[objs.length];
		for (int i = 0; i < objs.length; i++) { ret[i] = getShort(objs[i], dv); }
		return ret;
	}
	public static int[] toIntArray(Object[] objs, int dv) {
		int[] ret = new int[objs.length];
		for (int i = 0; i < objs.length; i++) { ret[i] = getInt(objs[i], dv); }
		return ret;
	}
	public static long[] toLongArray(Object[] objs, long dv) {
		long[] ret = new long[objs.length];
		for (int i = 0; i < objs.length; i++) { ret[i] = getLong(objs[i], dv); }
		return ret;
	}
	public static float[] toFloatArray(Object[] objs, float dv) {
		float[] ret = new float[objs.length];
		for (int i = 0; i < objs.length; i++) { ret[i] = getFloat(objs[i], dv); }
		return ret;
	}
	public static double[] toDoubleArray(Object[] objs, double dv) {
		double[] ret = new double[objs.length];
		for (int i = 0; i < objs.length; i++) { ret[i] = getDouble(objs[i], dv); }
		return ret;
	}
}
