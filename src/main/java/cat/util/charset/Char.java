/*
 * Converts characters between two parallel tables, a simplified-character string and a traditional
 * one in which the characters at the same index correspond. It also checks for ASCII and
 * full-width letters, shifts between full-width and half-width forms, and tests fixed CJK ranges.
 * The tables start empty, and the static initializer fills them from the bundled HZWords.dat
 * resource if it can be read. Any failure there is swallowed, which leaves every conversion
 * returning its input. Calling a loadHZWords overload replaces both tables for all callers.
 */
package cat.util.charset;

public class Char {
	/**
	 * Buffer size of the reader in loadHZWords; changing it affects only later loads.
	 */
	public static int HZWordReaderBufferSize = 32768;

	private static String simpleWords, multiWords;

	static {
		simpleWords = "";
		multiWords = "";
		java.io.InputStream fi = null;
		try {
			fi = Char.class.getClassLoader().getResourceAsStream(
					"cat/util/charset/HZWords.dat");
			if (fi != null) {
				try {
					loadHZWords(fi);
				} finally {
					fi.close();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * FileReader decodes with the platform default charset, unlike the InputStream overload, which
	 * uses UTF-8.
	 */
	public static void loadHZWords(java.io.File file) throws Exception {
		java.io.FileReader fr = new java.io.FileReader(file);
		try {
			loadHZWords(fr);
		} finally {
			fr.close();
		}
	}

	public static void loadHZWords(java.io.InputStream input) throws Exception {
		loadHZWords(new java.io.InputStreamReader(input, "UTF-8"));
	}

	// first line: simplified characters, second line: the matching traditional characters
	public static void loadHZWords(java.io.Reader reader) throws Exception {
		java.io.BufferedReader br = new java.io.BufferedReader(reader,
				HZWordReaderBufferSize);
		simpleWords = br.readLine();
		if (simpleWords == null) {
			simpleWords = "";
		}
		multiWords = br.readLine();
		if (multiWords == null) {
			multiWords = simpleWords;
		}
	}

	public static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '\uFF41' && c <= '\uFF5A') || (c >= '\uFF21' && c <= '\uFF3A');
	}

	/**
	 * Maps full-width forms U+FF01 to U+FF5E onto ASCII 0x21 to 0x7E by subtracting 65248, e.g.
	 * 'Ａ' (65313) becomes 'A' (65). All other characters, including the ideographic space, pass
	 * through unchanged.
	 */
	public static char toDBCCase(char c) {
		if (c >= 65281 && c <= 65374)
			return (char) (c - 65248);
		else
			return c;
	}

	/**
	 * Applies the reverse shift; ASCII space (32) and control characters stay as they are.
	 */
	public static char toSBCCase(char c) {
		if (c >= 33 && c <= 126)
			return (char) (c + 65248);
		else
			return c;
	}

	public static boolean isCJK(char c) {
		return (c >= '\u3040' && c <= '\u318f') || (c >= '\u3300' && c <= '\u337f')
				|| (c >= '\u3400' && c <= '\u3D2D') || (c >= '\u4E00' && c <= '\u9FFF')
				|| (c >= '\uF900' && c <= '\uFAFF');
	}

	public static boolean hasCJK(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (isCJK(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty string returns true here and from isSimpleWords and isMultiWords, but false from
	 * hasCJK.
	 */
	public static boolean isAllCJK(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!isCJK(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the first index of c in simpleWords; characters not found in the table come back
	 * unchanged.
	 */
	public static char simpleToMulti(char c) {
		int pos = simpleWords.indexOf(c);
		if (pos != -1) {
			return multiWords.charAt(pos);
		} else {
			return c;
		}
	}

	public static String simpleToMulti(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			sb.append(simpleToMulti(s.charAt(i)));
		}
		return sb.toString();
	}

	public static char multiToSimple(char c) {
		int pos = multiWords.indexOf(c);
		if (pos != -1) {
			return simpleWords.charAt(pos);
		} else {
			return c;
		}
	}

	public static String multiToSimple(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			sb.append(multiToSimple(s.charAt(i)));
		}
		return sb.toString();
	}

	public static boolean isSimpleWord(char c) {
		return simpleWords.indexOf(c) != -1;
	}

	public static boolean isMultiWord(char c) {
		return multiWords.indexOf(c) != -1;
	}

	public static boolean isSimpleWords(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!isSimpleWord(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isMultiWords(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!isMultiWord(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
