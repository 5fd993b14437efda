/*
 * Checks Char's conversion between simplified and traditional Chinese characters, its full- and
 * half-width mapping and its CJK tests. One test reads the bundled data file directly. Its first
 * line holds simplified characters and its second line their traditional partners at the same
 * positions, and every pair must convert both ways.
 */
package cat.util.charset;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class CharTest {

	@Test
	public void simplifiedToTraditionalAndBack() {
		// Punctuation and characters that are already traditional, such as "後" and the full-width
		// comma, pass through unchanged in either direction.
		assertEquals("這是簡體中文書，後面", Char.simpleToMulti("这是简体中文书，後面"));
		assertEquals("这是简体中文书，後面", Char.multiToSimple("這是簡體中文書，後面"));
		assertEquals("后", Char.simpleToMulti("后")); // one simplified character, several traditional ones: left alone
		assertTrue(Char.isSimpleWords("简体") && !Char.isSimpleWords("簡体"));
		assertTrue(Char.isMultiWords("簡體") && !Char.isMultiWord('中'));
	}

	@Test
	public void dataFilePairsEveryCharacterBothWays() throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				Char.class.getClassLoader().getResourceAsStream("cat/util/charset/HZWords.dat"), "UTF-8"));
		String simple = br.readLine(), multi = br.readLine();
		br.close();
		// Equal lengths keep the two lines aligned by index. More than 2000 pairs are required.
		assertEquals(simple.length(), multi.length());
		assertTrue(simple.length() > 2000);
		for (int i = 0; i < simple.length(); i++) {
			char s = simple.charAt(i), t = multi.charAt(i);
			assertTrue(s != t && Char.isCJK(s) && Char.isCJK(t));
			assertEquals(t, Char.simpleToMulti(s));
			assertEquals(s, Char.multiToSimple(t));
		}
	}

	@Test
	public void halfAndFullWidth() {
		// toSBCCase maps a half-width character to its full-width form and toDBCCase maps it back.
		// Space and CJK characters come back unchanged.
		assertEquals('Ａ', Char.toSBCCase('A'));
		assertEquals('~', Char.toDBCCase(Char.toSBCCase('~')));
		assertEquals(' ', Char.toSBCCase(' '));
		assertEquals('中', Char.toDBCCase('中'));
		assertTrue(Char.isLetter('ｚ') && Char.isLetter('Q') && !Char.isLetter('1'));
		assertTrue(Char.isCJK('中') && Char.isCJK('あ') && !Char.isCJK('A'));
		assertTrue(Char.hasCJK("a中") && !Char.hasCJK("abc"));
		assertTrue(Char.isAllCJK("中文") && !Char.isAllCJK("中a"));
	}
}
