/*
 * Checks DataSerialize's text format, both by round trips and by parsing hand-written text. The
 * round-trip tests build maps holding strings with markup characters, numbers, booleans, null,
 * dates, lists, sets, primitive, wrapper and nested arrays, and cycles. Each parsed copy must
 * match in value and in concrete class, and must serialize back to identical text. The last test
 * covers loose spacing, T/F literals, class headers, fallback classes for unknown or unsuitable
 * names, escape/unescape symmetry, and malformed inputs that must each raise IOException.
 */
package cat.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.*;

import org.junit.Test;

public class DataSerializeTest {

    /**
     * The constructor counts instances. This lets the test prove that unserialize never created an
     * instance of a non-List class named in a list header.
     */
    public static class Made {
        static int count;
        public Made() { count++; }
    }

    /** A nested structure survives serialize/unserialize, back-references included. */
    @Test
    public void roundTripOfNestedData() throws Exception {
        Map m = new LinkedHashMap();
        // Contains every character the format escapes, plus the literal text "&#34;", which only
        // survives if '&' itself is escaped.
        String odd = "q\"&{}()<>[]\r\n中 &#34;";
        m.put("s", odd);
        m.put("i", -3);
        m.put("l", 12345678901L);
        m.put("d", 1.5);
        m.put("t", Boolean.TRUE);
        m.put("f", Boolean.FALSE);
        m.put("n", null);
        Date when = new Date(1700000000000L);
        m.put("date", when);
        List list = new ArrayList(Arrays.asList(1, "x"));
        // The list contains itself, so serialize must write a back-reference instead of recursing
        // forever.
        list.add(list);
        m.put("list", list);
        m.put("set", new LinkedHashSet(Arrays.asList("a", 2)));
        m.put("hset", new HashSet(Arrays.asList("h")));
        m.put("ints", new int[] {1, -2});
        m.put("bytes", new byte[] {1, -1});
        m.put("chars", new char[] {'a', '"'});
        m.put("shorts", new short[] {7});
        m.put("longs", new long[] {1L << 40});
        m.put("floats", new float[] {1.5f});
        m.put("doubles", new double[] {-2.5});
        m.put("strs", new String[] {"a", null});
        m.put("objs", new Object[] {1, "z"});
        // inner points back at m, which produces the two-level reference "@super@super" checked
        // below.
        Map inner = new HashMap();
        inner.put("up", m);
        m.put("inner", inner);
        m.put(7, "int key");

        String s = DataSerialize.serialize(m);
        // The expected prefix shows a class header after '#', tab-indented quoted keys, and the
        // quote, '&' and '{' written as numeric entities.
        assertTrue(s, s.startsWith("{ #java.util.LinkedHashMap\n\t\"s\": \"q&#34;&#38;&#123;"));
        assertTrue(s, s.contains("\"up\": @super@super"));
        Map r = (Map) DataSerialize.unserialize(s);
        assertEquals(LinkedHashMap.class, r.getClass());
        assertEquals(odd, r.get("s"));
        assertEquals(-3, r.get("i"));
        assertEquals(12345678901L, r.get("l"));
        assertEquals(1.5, r.get("d"));
        assertEquals(Boolean.TRUE, r.get("t"));
        assertEquals(Boolean.FALSE, r.get("f"));
        assertTrue(r.containsKey("n") && r.get("n") == null);
        assertEquals(when, r.get("date"));
        List rl = (List) r.get("list");
        assertEquals(Arrays.asList(1, "x"), rl.subList(0, 2));
        // The self-reference comes back as the same list object, not as a copy.
        assertSame(rl, rl.get(2));
        assertEquals(Arrays.asList("a", 2), new ArrayList((Set) r.get("set")));
        assertEquals(HashSet.class, r.get("hset").getClass());
        assertArrayEquals(new int[] {1, -2}, (int[]) r.get("ints"));
        assertArrayEquals(new byte[] {1, -1}, (byte[]) r.get("bytes"));
        assertArrayEquals(new char[] {'a', '"'}, (char[]) r.get("chars"));
        assertArrayEquals(new short[] {7}, (short[]) r.get("shorts"));
        assertArrayEquals(new long[] {1L << 40}, (long[]) r.get("longs"));
        assertArrayEquals(new float[] {1.5f}, (float[]) r.get("floats"), 0f);
        assertArrayEquals(new double[] {-2.5}, (double[]) r.get("doubles"), 0);
        assertArrayEquals(new String[] {"a", null}, (String[]) r.get("strs"));
        assertEquals(Object[].class, r.get("objs").getClass());
        assertSame(r, ((Map) r.get("inner")).get("up"));
        assertEquals("int key", r.get("7")); // keys are written as strings
        // Re-serializing gives identical text, which shows that LinkedHashMap order and the
        // formatting are both stable.
        assertEquals(s, DataSerialize.serialize(r));
    }

    /** Arrays of wrapper elements, nested arrays and boolean[] come back as the same array types. */
    @Test
    public void roundTripOfTypedArrays() throws Exception {
        Map m = new HashMap();
        // A null element inside a wrapper array must come back as null.
        m.put("Longs", new Long[] {1L, null, 12345678901L});
        m.put("Ints", new Integer[] {1234567890, -123456789, 5});
        m.put("Shorts", new Short[] {(short) 3});
        m.put("Floats", new Float[] {1.1f});
        m.put("Chars", new Character[] {'c'});
        m.put("strs2", new String[][] {{"a"}, {"b", "c"}});
        m.put("ints2", new int[][] {{1, 2}, {}});
        m.put("bools", new boolean[] {true, false});
        Map r = (Map) DataSerialize.unserialize(DataSerialize.serialize(m));
        assertArrayEquals(new Long[] {1L, null, 12345678901L}, (Long[]) r.get("Longs"));
        assertArrayEquals(new Integer[] {1234567890, -123456789, 5}, (Integer[]) r.get("Ints"));
        assertArrayEquals(new Short[] {(short) 3}, (Short[]) r.get("Shorts"));
        assertArrayEquals(new Float[] {1.1f}, (Float[]) r.get("Floats"));
        assertArrayEquals(new Character[] {'c'}, (Character[]) r.get("Chars"));
        assertArrayEquals(new String[][] {{"a"}, {"b", "c"}}, (String[][]) r.get("strs2"));
        assertArrayEquals(new int[][] {{1, 2}, {}}, (int[][]) r.get("ints2"));
        assertArrayEquals(new boolean[] {true, false}, (boolean[]) r.get("bools"));
    }

    @Test
    public void readsHandWrittenTextAndRejectsBadText() throws Exception {
        // Spaces around tokens are ignored. T and F are booleans, whole numbers become Integer,
        // and 2.5 and 1e3 become Double.
        assertEquals(Arrays.asList(1, 2.5, -7, true, false, null, "x", 1e3),
            DataSerialize.unserialize(" ( 1, 2.5,-7 ,T, F,null,\"x\", 1e3 ) "));
        LinkedList ll = (LinkedList) DataSerialize.unserialize("( #java.util.LinkedList\n1)");
        assertEquals(Arrays.asList(1), ll);
        // an unknown class name falls back to the default class
        assertEquals(HashMap.class, DataSerialize.unserialize("{ #no.such.Map\n\"a\": 1}").getClass());
        assertEquals(TreeMap.class, DataSerialize.unserialize("{ #java.util.TreeMap\n\"a\": 1}").getClass());
        // a class that is no list is not made
        assertEquals(ArrayList.class, DataSerialize.unserialize("( #cat.io.DataSerializeTest$Made\n1)").getClass());
        // Zero means the Made constructor never ran.
        assertEquals(0, Made.count);
        String all = "\"&{}()<>[]\r\n";
        assertEquals(all, DataSerialize.unescape(DataSerialize.escape(all)));
        // Each input must be rejected: unclosed brackets of each kind, an unclosed string, tokens
        // the parser does not accept, a reference that climbs past the outermost container, a
        // missing colon, and an empty element.
        String[] bad = {"{\"a\": 1", "(1", "<1", "[1", "(\"abc)", "($2020-01-01 00:00:00)", "(xyz)", "(@super@super)",
            "{\"a\" 1}", "(,)"};
        for (String b : bad) {
            try {
                DataSerialize.unserialize(b);
                fail(b);
            } catch (IOException e) {
                // expected
            }
        }
    }
}
