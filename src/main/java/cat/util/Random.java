/*
 * Draws ints and letter-and-digit strings from one shared SecureRandom. Each of the len characters
 * in nextString is picked uniformly from 62, and nextInt(n) throws for n <= 0.
 */
package cat.util;

import java.security.SecureRandom;

public class Random {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final java.util.Random random = new SecureRandom();

	/**
	 * @return a random int in [0, n)
	 */
	public static int nextInt(int n) { return random.nextInt(n); }
	public static int nextInt() { return random.nextInt(); }

	/**
	 * @return len random letters and digits
	 */
	public static String nextString(int len) {
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) { sb.append(CHARS.charAt(random.nextInt(CHARS.length()))); }
		return sb.toString();
	}
}
