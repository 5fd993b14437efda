/*
 * Converts nested maps, lists, sets, arrays, numbers, dates, booleans, null and other values into
 * an indented text format, and parses that format back. Writing walks a value recursively and puts
 * each container in its own bracket pair: {} for maps, () for lists, <> for sets and [] for
 * arrays. A container is tagged with " #" and its class name when that class differs from the
 * instance's default, and a reference to a container still being written becomes a run of @super
 * markers. Reading dispatches on the first non-space character, finds each container's matching
 * closer by counting nesting, and resolves @super against the same stack of open containers. Text
 * values pass through escape when written and unescape when read, because the parser's quote and
 * bracket scans do not look inside strings.
 */
package cat.io;

import cat.types.Type;
import cat.util.DateTime;
import cat.util.HandyList;
import cat.util.LinkedSet;
import cat.util.Mapping;
import cat.util.StringList;
import cat.util.StringTranslator;
import cat.util.Strings;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class DataSerialize {

	/**
	 * Matches any single one of the twelve characters the format uses as delimiters or line
	 * breaks; each match is handed to a translator to be replaced.
	 */
	static final String escapeRegex = "(\")|(\\&)|(\\{)|(\\})|(\\()|(\\))|(\\<)|(\\>)|(\\[)|(\\])|(\r)|(\n)";
	/**
	 * Matches only the twelve numeric references of the form &#N; listed here; any other &#N; text
	 * is left as it is by unescape.
	 */
	static final String unescapeRegex = "(\\&#34;)|(\\&#38;)|(\\&#123;)|(\\&#125;)|(\\&#40;)|(\\&#41;)|(\\&#60;)|(\\&#62;)|(\\&#91;)|(\\&#93;)|(\\&#13;)|(\\&#10;)";
	/**
	 * Lookup tables filled by the static block below: escapeMap maps each delimiter character to
	 * Strings.escapeChar of it, and unescapeMap maps the reverse. escapeST and unescapeST consult
	 * them.
	 */
	static Properties escapeMap = new Properties();
	static Properties unescapeMap = new Properties();

	/**
	 * 初始化转义映射表。
	 */
	static {
		// The same twelve characters as the groups in escapeRegex. Static initializers run in
		// textual order, so this block must stay after the two Properties fields, which would
		// otherwise still be null here.
		char[] keys = { '\"', '&', '{', '}', '(', ')', '<', '>', '[', ']', '\r', '\n' };
		for (int i = 0; i < keys.length; i++) {
			String from = new StringBuffer().append(keys[i]).toString();
			String to = Strings.escapeChar(keys[i]);
			escapeMap.put(from, to);
			unescapeMap.put(to, from);
		}
	}

	/**
	 * 效验转义符，正则表达式。
	 */
	static final Pattern escapePTN = Pattern.compile(escapeRegex);
	/**
	 * 转义符转换接口。
	 */
	static final StringTranslator escapeST = new StringTranslator() {
		public String translate(String value) {
			String to = escapeMap.getProperty(value);
			if (to != null) {
				return to;
			} else {
				return value;
			}
		}
	};
	/**
	 * 转义符转换接口。
	 */
	static final StringTranslator escapeST2 = new StringTranslator() {
		// Assumes the match is one character long, which holds for escapePTN because each of its
		// groups matches exactly one char.
		public String translate(String value) {
			return Strings.escapeChar(value.charAt(0));
		}
	};

	/**
	 * 效验转义符，正则表达式。
	 */
	static final Pattern unescapePTN = Pattern.compile(unescapeRegex);
	/**
	 * 转义符转换接口。
	 */
	static final StringTranslator unescapeST = new StringTranslator() {
		public String translate(String value) {
			String to = unescapeMap.getProperty(value);
			if (to != null) {
				return to;
			} else {
				return value;
			}
		}
	};
	/**
	 * 转义符转换接口。
	 */
	static final StringTranslator unescapeST2 = new StringTranslator() {
		// Drops the two leading characters and the trailing one of a match shaped like &#N;, then
		// casts the decimal N to a char. This relies on unescapePTN matching only that shape,
		// since other text would make parseInt throw.
		public String translate(String value) {
			return String.valueOf((char) Integer.parseInt(value.substring(2, value.length() - 1)));
		}
	};

	/**
	 * 将字符串中的&, ", {, }, (, ), <, >, [, ], \r, \n，在转换为编码是进行转义。
	 * 
	 * @param s
	 *            - 字符串
	 * @return - 编码String
	 */
	public static String escape(String s) {
		return Strings.replaceAll(s, escapePTN, escapeST2);
	}

	/**
	 * 将编码形式的字符串反转义成字符串。
	 * 
	 * @param s
	 *            - 编码String
	 * @return - 字符串
	 */
	public static String unescape(String s) {
		// Called only by the parser's string branch, after the closing quote has been found.
		return Strings.replaceAll(s, unescapePTN, unescapeST2);
	}

	/**
	 * 获得指定个数的制表符。
	 * 
	 * @param count - 个数
	 * @return
	 */
	private static String getTabs(int count) {
		// Serializers pass the size of the parents stack, so a container's entries sit one tab
		// deeper than its closing bracket; depth 0 yields an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append('\t');
		}
		return sb.toString();
	}

	/**
	 * 跳过头部space字符。
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @return - 新的位置
	 */
	private static int skipHeadSpaceChar(String s, int pos, int end) {
		// Returns end when everything up to end is whitespace. Callers then call charAt at that
		// position, so unserializeObject("   ") ends in charAt(3) on a three-character string and
		// throws StringIndexOutOfBoundsException rather than IOException.
		for (; pos < end; pos++) {
			char c = s.charAt(pos);
			if (c != '\r' && c != '\n' && c != '\t' && c != ' ' && c != '\f') {
				break;
			}
		}
		return pos;
	}

	/**
	 * 查找结束位置
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @return - 找到的结尾字符位置，如果没找到，返回end；
	 */
	private static int findEndChar(String s, int pos, int end) {
		// Ends a bare token (number, null or @super run) at the first newline, comma, colon or any
		// closing bracket. Carriage returns and spaces do not stop it, which is why callers trim
		// the substring; for "12, 3" it stops at the comma.
		for (; pos < end; pos++) {
			char c = s.charAt(pos);
			if (c == '\n' || c == ',' || c == ':' || c == ']' || c == '>' || c == ')' || c == '}') {
				break;
			}
		}
		return pos;
	}

	/**
	 * 查找当前行的结束符'\n'
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @return - 找到的结尾字符位置，如果没找到，返回end；
	 */
	private static int findLineEndChar(String s, int pos, int end) {
		// Ends a " #class" tag, which the writer always follows with a newline. If no newline
		// exists, the whole rest of the range becomes the class name.
		for (; pos < end; pos++) {
			if (s.charAt(pos) == '\n') {
				break;
			}
		}
		return pos;
	}

	/**
	 * 跳过结束字符，例如: ',', '\r' '\n', ' ', '\t', '\f'。将结束字符之后的第一个字符
	 * 作为跳过结束字符之后的正确位置。
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @return - 跳过结束字符之后的第一个字符位置
	 */
	private static int skipSeparatorChar(String s, int pos, int end) {
		// Unlike skipHeadSpaceChar, this also consumes any number of commas. It does not consume
		// ':', so after a map key the position stays on the colon that unserializeMap requires.
		for (; pos < end; pos++) {
			char c = s.charAt(pos);
			if (c != ',' && c != '\r' && c != '\n' && c != '\t' && c != ' ' && c != '\f') {
				break;
			}
		}
		return pos;
	}

	/**
	 * 查找String的左右引号。
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @return - 结尾的'\"'字符位置，没有找到返回-1。
	 */
	private static int findStringQuoteChar(String s, int pos, int end) {
		// Stops at the first double quote with no backslash handling and gives up at a line break.
		// A string value therefore must not contain a raw quote or line break, and the writer
		// passes every string through escape before quoting it.
		for (; pos < end; pos++) {
			char c = s.charAt(pos);
			if (c == '\"') {
				return pos;
			} else if (c == '\r' || c == '\n') {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * 查找Date的左右引号。
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @return - 结尾的'$'字符位置，没有找到返回-1。
	 */
	private static int findDateQuoteChar(String s, int pos, int end) {
		// Same one-line search as for strings, but for the closing '$'. Dates are written
		// unescaped, and the pattern used for them contains no '$' or line break.
		for (; pos < end; pos++) {
			char c = s.charAt(pos);
			if (c == '$') {
				return pos;
			} else if (c == '\r' || c == '\n') {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * 查找Map/List/Set类型的左右结束符。
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @param headChar - 起始符
	 * @param endChar - 结束符
	 * @return - 结尾的引号字符位置，没有找到返回-1。
	 */
	private static int findQuoteEndChar(String s, int pos, int end, char headChar, char endChar) {
		// Depth of headChar seen since pos. pos is expected just past the opening bracket, so a
		// closer found at depth 0 is its partner. For {a:{b:1}} scanned from index 1, the inner {
		// raises the depth to 1, its } lowers it to 0, and the } at index 8 is returned. Brackets
		// inside string values are counted too, so they must be escaped.
		int stack = 0;
		for (; pos < end; pos++) {
			char c = s.charAt(pos);
			if (c == headChar) {
				stack++;
			} else if (c == endChar) {
				if (stack == 0) {
					return pos;
				} else {
					stack--;
				}
			}
		}
		return -1;
	}

	/**
	 * DataSerialize单例。
	 */
	static DataSerialize instance = null;

	/**
	 * 将对象序列化成字符串形式。
	 * 
	 * @param o - 对象
	 * @return - String
	 */
	public static String serialize(Object o) {
		// Both static methods go through this one lazily created instance, and therefore use the
		// same default class names, which the writer and the reader must agree on.
		if (instance == null) {
			instance = new DataSerialize();
		}
		return instance.serializeObject(o);
	}

	/**
	 * 将字符串表示形式转换成对象。
	 * 
	 * @param s - String
	 * @return - 对象
	 * @throws IOException 转换失败
	 */
	public static Object unserialize(String s) throws IOException {
		if (instance == null) {
			instance = new DataSerialize();
		}
		return instance.unserializeObject(s);
	}

	/**
	 * map的默认类别。
	 */
	String defaultMapClass = "java.util.HashMap";
	/**
	 * list的默认类别。
	 */
	String defaultListClass = "java.util.ArrayList";
	/**
	 * set的默认类别。
	 */
	String defaultSetClass = "java.util.HashSet";
	/**
	 * Array的元素的默认类别。
	 */
	String defaultArrayElementClass = "java.lang.Object";

	/**
	 * Each instance starts with HashMap, ArrayList, HashSet and Object as its defaults. These
	 * names decide which containers are written without a " #" tag and what is built when a tag is
	 * absent.
	 */
	public DataSerialize() {
	}

	/**
	 * 获得Map的默认类名称。
	 * 
	 * @return - 默认类名称
	 */
	public String getDefaultMapClass() {
		return defaultMapClass;
	}

	/**
	 * 设置Map的默认类名称。
	 * 
	 * @param defaultMapClass - 默认类名称
	 */
	public void setDefaultMapClass(String defaultMapClass) {
		// Null or empty resets the name to the built-in one. The name is not checked here; when
		// reading, a name that cannot be instantiated as a Map falls back to HashMap.
		this.defaultMapClass = defaultMapClass == null || defaultMapClass.length() == 0 ? "java.util.HashMap" : defaultMapClass;
	}

	/**
	 * 获得List的默认类名称。
	 * 
	 * @return - 默认类名称
	 */
	public String getDefaultListClass() {
		return defaultListClass;
	}

	/**
	 * 设置List的默认类名称。
	 * 
	 * @param defaultListClass - 默认类名称
	 */
	public void setDefaultListClass(String defaultListClass) {
		// Same null-or-empty rule as for maps; when reading, an unusable name falls back to
		// ArrayList.
		this.defaultListClass = defaultListClass == null || defaultListClass.length() == 0 ? "java.util.ArrayList" : defaultListClass;
	}

	/**
	 * 获得Set的默认类名称。
	 * 
	 * @return - 默认类名称
	 */
	public String getDefaultSetClass() {
		return defaultSetClass;
	}

	/**
	 * 设置Set的默认类名称。
	 * 
	 * @param defaultSetClass - 默认类名称
	 */
	public void setDefaultSetClass(String defaultSetClass) {
		// Same null-or-empty rule; when reading, an unusable name falls back to HashSet.
		this.defaultSetClass = defaultSetClass == null || defaultSetClass.length() == 0 ? "java.util.HashSet" : defaultSetClass;
	}

	/**
	 * 获得数组元素的默认类名称。
	 * 
	 * @return - 默认类名称
	 */
	public String getDefaultArrayElementClass() {
		return defaultArrayElementClass;
	}

	/**
	 * 设置数组元素的默认类名称。
	 * 
	 * @param defaultArrayElementClass - 默认类名称
	 */
	public void setDefaultArrayElementClass(String defaultArrayElementClass) {
		// Compared with the array component type name when writing. When an untagged array is
		// read, a name that cannot be loaded gives an Object[] result.
		this.defaultArrayElementClass = defaultArrayElementClass == null || defaultArrayElementClass.length() == 0 ? "java.lang.Object" : defaultArrayElementClass;
	}

	/**********************************************************
	 * 序列化对象
	 * 
	 **********************************************************/

	/**
	 * 将对象序列化成字符串形式。
	 * 
	 * @param o - 对象
	 * @return - String
	 */
	public String serializeObject(Object o) {
		// Each call gets a fresh buffer and an empty parents stack, so no state carries over
		// between calls on the same instance.
		StringBuffer sb = new StringBuffer();
		LinkedList parents = new LinkedList();
		serializeObject(sb, parents, o);
		return sb.toString();
	}

	/**
	 * 将对象序列化成字符串形式。
	 * 
	 * @param sb - 缓存字符串
	 * @param parents - 上级父对象
	 * @param o - 对象
	 */
	private void serializeObject(StringBuffer sb, LinkedList parents, Object o) {

		// Container checks come first, then number, date and boolean, with null tested after them.
		// Anything unmatched is written via Type.objectToString as escaped quoted text, so it
		// reads back as a String, not as its original type.
		if (Type.isMap(o)) {
			serializeMap(sb, parents, (Map) o);
		} else if (Type.isList(o)) {
			serializeList(sb, parents, (List) o);
		} else if (Type.isSet(o)) {
			serializeSet(sb, parents, (Set) o);
		} else if (Type.isArray(o)) {
			// Object arrays are written as they are. Primitive arrays go through
			// Type.toObjectArray and are flagged, so serializeArray writes a one-letter element
			// tag for them.
			if (o instanceof Object[]) {
				serializeArray(sb, parents, (Object[]) o, false);
			} else {
				serializeArray(sb, parents, Type.toObjectArray(o), true);
			}
		} else if (Type.isNumber(o)) {
			sb.append(Type.objectToString(o));
		} else if (Type.isDate(o)) {
			// Dates are written to the second between '$' signs; milliseconds and time zone are
			// not part of the text.
			sb.append("$").append(DateTime.getDateTime("yyyy-MM-dd HH:mm:ss", (Date) o)).append("$");
		} else if (Type.isBoolean(o)) {
			// The parser reads T and F from the first character only.
			sb.append(Type.getBoolean(o, false) ? "T" : "F");
		} else if (o == null) {
			sb.append("null");
		} else {
			sb.append("\"").append(escape(Type.objectToString(o))).append("\"");
		}
	}

	/**
	 * 序列化Map类型的对象。 <br>
	 * 格式： {\n<br>
	 * 	字符串表示形式字段名1: 字符串表示形式字段值1,\n<br>
	 * 	字符串表示形式字段名2: 字符串表示形式字段值2,\n<br>
	 * 	字符串表示形式字段名3: 字符串表示形式字段值3,\n<br>
	 *  ......\n<br>
	 * } \n
	 * 
	 * @param sb - StringBuffer
	 * @param parents - 上级对象
	 * @param map - Map类
	 */
	private void serializeMap(StringBuffer sb, LinkedList parents, Map map) {
		// The map is pushed before its entries are written, so an entry that refers back to it or
		// to an ancestor is found in parents. The depth after the push sets the indentation.
		parents.add(map);

		String tab = getTabs(parents.size());

		sb.append("{");
		// Only a runtime class other than defaultMapClass is tagged. With the default setting, a
		// LinkedHashMap opens as "{ #java.util.LinkedHashMap" followed by a newline.
		if (!map.getClass().getName().equals(defaultMapClass)) {
			sb.append(" #").append(map.getClass().getName());
		}
		Iterator ite = map.entrySet().iterator();
		Map.Entry en;
		Object value;
		String key;
		boolean firstLine = true;
		while (ite.hasNext()) {
			if (!firstLine) {
				sb.append(",");
			}
			sb.append("\n").append(tab);
			firstLine = false;
			en = (Map.Entry) ite.next();
			// Keys are always written as quoted text, so a map with the Integer key 1 reads back
			// with the String key "1".
			key = escape(Type.objectToString(en.getKey()));
			sb.append("\"").append(key).append("\": ");
			value = en.getValue();
			// contains and indexOf compare with equals, not identity. The count passed to
			// Strings.join is the distance from the innermost open container: 0 for the map
			// itself, 1 for its parent. The reader maps a run of k "@super" to the k-th open
			// container counting from the innermost.
			if (parents.contains(value)) {
				sb.append(Strings.join("@super", parents.size() - parents.indexOf(value) - 1)).append("@super");
			} else {
				serializeObject(sb, parents, value);
			}
		}
		// The newline is written even for an empty map, giving "{" newline "}" at top level. The
		// tag reader depends on a newline following the tag.
		sb.append("\n");

		// remove(Object) removes the first equal element. It runs before the closer's indentation
		// is computed, so the closer sits one level shallower than the entries.
		parents.remove(map);
		tab = getTabs(parents.size());
		sb.append(tab).append("}");
	}

	/**
	 * 序列化List类型的对象。 <br>
	 * 格式： (\n<br>
	 * 	字符串表示形式字段值1,\n<br>
	 * 	字符串表示形式字段值2,\n<br>
	 *  ......\n<br>
	 * )\n
	 * 
	 * @param sb - StringBuffer
	 * @param parents - 上级对象
	 * @param list - List类
	 */
	private void serializeList(StringBuffer sb, LinkedList parents, List list) {
		parents.add(list);

		String tab = getTabs(parents.size());

		// Same layout as serializeMap with '(' and ')' and no keys; elements follow the list's
		// iteration order.
		sb.append("(");
		if (!list.getClass().getName().equals(defaultListClass)) {
			sb.append(" #").append(list.getClass().getName());
		}
		Iterator ite = list.iterator();
		Object value;
		boolean firstLine = true;
		while (ite.hasNext()) {
			if (!firstLine) {
				sb.append(",");
			}
			sb.append("\n").append(tab);
			firstLine = false;
			value = ite.next();
			if (parents.contains(value)) {
				sb.append(Strings.join("@super", parents.size() - parents.indexOf(value) - 1)).append("@super");
			} else {
				serializeObject(sb, parents, value);
			}
		}
		sb.append("\n");

		parents.remove(list);
		tab = getTabs(parents.size());
		sb.append(tab).append(")");
	}

	/**
	 * 序列化Set类型的对象。 <br>
	 * 格式： <\n<br>
	 * 	字符串表示形式字段值1,\n<br>
	 * 	字符串表示形式字段值2,\n<br>
	 *  ......\n<br>
	 * >\n
	 * 
	 * @param sb - StringBuffer
	 * @param parents - 上级对象
	 * @param set - Set类
	 */
	private void serializeSet(StringBuffer sb, LinkedList parents, Set set) {
		parents.add(set);

		String tab = getTabs(parents.size());

		// Elements are written in the set's iteration order, which for a HashSet need not match
		// insertion order.
		sb.append("<");
		if (!set.getClass().getName().equals(defaultSetClass)) {
			sb.append(" #").append(set.getClass().getName());
		}
		Iterator ite = set.iterator();
		Object value;
		boolean firstLine = true;
		while (ite.hasNext()) {
			if (!firstLine) {
				sb.append(",");
			}
			sb.append("\n").append(tab);
			firstLine = false;
			value = ite.next();
			if (parents.contains(value)) {
				sb.append(Strings.join("@super", parents.size() - parents.indexOf(value) - 1)).append("@super");
			} else {
				serializeObject(sb, parents, value);
			}
		}
		sb.append("\n");

		parents.remove(set);
		tab = getTabs(parents.size());
		sb.append(tab).append(">");
	}

	/**
	 * 序列化Array类型的对象。 <br>
	 * 格式： [\n<br>
	 * 	字符串表示形式字段值1,\n<br>
	 * 	字符串表示形式字段值2,\n<br>
	 *  ......\n<br>
	 * ]\n
	 * 
	 * @param sb - StringBuffer
	 * @param parents - 上级对象
	 * @param ar - Array
	 * @param primitive - 如果是基本类型，记录类型
	 */
	private void serializeArray(StringBuffer sb, LinkedList parents, Object[] ar, boolean primitive) {
		// The array pushed is the one passed in. For primitive input that is the converted object
		// array, so later elements cannot match the original primitive array.
		parents.add(ar);

		String tab = getTabs(parents.size());

		boolean firstLine = true;
		sb.append("[");
		// Component type name of the runtime class, for example java.lang.String for String[] or
		// [Ljava.lang.String; for String[][].
		String className = ar.getClass().getComponentType().getName();
		int i;
		if (!className.equals(defaultArrayElementClass)) {
			if (!primitive) {
				String es = "";
				// For a nested array, appends one ']' per leading '[' of the descriptor, so
				// [Ljava.lang.String; becomes [Ljava.lang.String;]. The reader strips exactly
				// these trailing ']' before calling Class.forName.
				for (i = 0; i < className.length(); i++) {
					if (className.charAt(i) == '[') {
						es += "]";
					} else {
						break;
					}
				}
				if (es.length() > 0) {
					className = className + es;
				}
			} else {
				// 基本类型
				if (className.equals("java.lang.Byte")) {
					// Maps the wrapper component type of the converted array to one letter. Here L
					// stands for long, matching the reader's table; a component type not in this
					// list keeps its full name.
					className = "B";
				} else if (className.equals("java.lang.Character")) {
					className = "C";
				} else if (className.equals("java.lang.Short")) {
					className = "S";
				} else if (className.equals("java.lang.Integer")) {
					className = "I";
				} else if (className.equals("java.lang.Long")) {
					className = "L";
				} else if (className.equals("java.lang.Float")) {
					className = "F";
				} else if (className.equals("java.lang.Double")) {
					className = "D";
				} else if (className.equals("java.lang.Boolean")) {
					className = "Z";
				}
			}
			// The tag goes on the opening line after a space, for example "[ #I". An untagged
			// array is read with defaultArrayElementClass.
			sb.append(" #").append(className);
		}
		Object value;
		for (i = 0; i < ar.length; i++) {
			if (!firstLine) {
				sb.append(",");
			}
			sb.append("\n").append(tab);
			firstLine = false;
			value = ar[i];
			if (parents.contains(value)) {
				sb.append(Strings.join("@super", parents.size() - parents.indexOf(value) - 1)).append("@super");
			} else {
				serializeObject(sb, parents, value);
			}
		}
		sb.append("\n");

		parents.remove(ar);
		tab = getTabs(parents.size());
		sb.append(tab).append("]");
	}

	/****************************************************************************
	 * 反序列化对象
	 ****************************************************************************/
	
	/**
	 * 将字符串表示形式转换成对象。
	 * 
	 * @param s - String
	 * @return - 对象
	 * @throws IOException 如果字符串无效
	 */
	public Object unserializeObject(String s) throws IOException {
		// A one-slot holder carries the parsed value out of the recursive parser, whose own return
		// value is the position reached. That position is dropped here, so any text after the
		// first complete value is ignored.
		Object[] ret = new Object[1];
		unserializeObject(s, 0, s.length(), new LinkedList(), ret);
		return ret[0];
	}

	/**
	 * 将字符串表示形式转换成对象。 <br>
	 * 1) '{'开始进行Map的序列化，例如:{key1: value1, key2: value2, ...} <br>
	 * 2) '('开始进行List的序列化，例如:(value1, value2, value3, ...) <br>
	 * 3) '<'开始进行Set的序列化，例如:<value1, value2, value3, ...> <br>
	 * 4) '['开始进行数组Array的序列化，例如:[value1, value2, value3, ...] <br>
	 * 5) '@'开始，指向上级对象，例如:@super[.. {.. <...[.. {.. <.. @super] >..} <..]>..}>..]\t<br>
	 * 6) '"'开始字符串类型，例如:"string" <br>
	 * 7) '$'开始日期类类型，例如:$2012-05-02 14:33:52$ <br>
	 * 8) 'T'/'F'为布尔类型，其他为null或数值类型
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @param parents - 上级对象
	 * @param ret - 返回对象
	 * @return - 位置
	 * @throws IOException
	 */
	private int unserializeObject(String s, int pos, int end, LinkedList parents, Object[] ret) throws IOException {
		// The first non-space character before end selects one of the branches below.
		pos = skipHeadSpaceChar(s, pos, end);
		char c = s.charAt(pos);
		int endTag;
		if (c == '{') {
			pos++;
			// The matching closer is found first, and end is narrowed to just past it. The
			// container parser then sees that closer as the last character of its range and cannot
			// run past it.
			endTag = findQuoteEndChar(s, pos, end, '{', '}');
			if (endTag == -1) {
				throw new IOException("未知结束，缺少 '}'");
			}
			pos = unserializeMap(s, pos, endTag + 1, parents, ret);
		} else if (c == '(') {
			pos++;
			endTag = findQuoteEndChar(s, pos, end, '(', ')');
			if (endTag == -1) {
				throw new IOException("未知结束，缺少 ')'");
			}
			pos = unserializeList(s, pos, endTag + 1, parents, ret);
		} else if (c == '<') {
			pos++;
			endTag = findQuoteEndChar(s, pos, end, '<', '>');
			if (endTag == -1) {
				throw new IOException("未知结束，缺少 '>'");
			}
			pos = unserializeSet(s, pos, endTag + 1, parents, ret);
		} else if (c == '[') {
			pos++;
			endTag = findQuoteEndChar(s, pos, end, '[', ']');
			if (endTag == -1) {
				throw new IOException("未知结束，缺少 ']'");
			}
			pos = unserializeArray(s, pos, endTag + 1, parents, ret);
		} else if (c == '@') {
			endTag = findEndChar(s, pos, end);
			String v = s.substring(pos, endTag).trim();
			// Only whole repeats of "@super" are accepted, so lvl is always at least 1.
			if (!v.matches("(@super)+")) {
				throw new IOException("无效字符串：" + v);
			}
			// "@super" is 6 characters long. "@super@super" is 12 characters, 12/6 gives level 2,
			// and parents.get(size - 2) is the container one above the innermost open one.
			int lvl = v.length() / 6;
			// At top level parents is empty, so any back-reference there fails this check.
			if (lvl > parents.size()) {
				throw new IOException("无效父级对象：父级对象级数:" + parents.size() + ",引用级数:" + lvl);
			}
			pos = skipSeparatorChar(s, endTag, end);
			// The result is the live container that is still being filled, so cycles are rebuilt
			// by reference. For an array being read, this is its temporary list, because the array
			// itself is created only after its closer.
			ret[0] = parents.get(parents.size() - lvl);
		} else if (c == '\"') {
			pos++;
			endTag = findStringQuoteChar(s, pos, end);
			if (endTag == -1) {
				// The message shows the opening quote and up to 20 characters after it: a broken
				// string starting at index 5 shows s.substring(5, 26) followed by "...".
				throw new IOException("字符串缺少右引号：" + (pos + 20 > s.length() ? s.substring(pos - 1) : s.substring(pos - 1, pos + 20) + "..."));
			}
			String v = s.substring(pos, endTag);
			// Unescaping only after the closing quote has been found keeps an escaped quote inside
			// the value from ending the string.
			v = unescape(v);
			pos = skipSeparatorChar(s, endTag + 1, end);
			ret[0] = v;
		} else if (c == '$') {
			pos++;
			endTag = findDateQuoteChar(s, pos, end);
			if (endTag == -1) {
				throw new IOException("日期时间缺少右引号：" + (pos + 20 > s.length() ? s.substring(pos - 1) : s.substring(pos - 1, pos + 20) + "..."));
			}
			String v = s.substring(pos, endTag);
			pos = skipSeparatorChar(s, endTag + 1, end);
			// The text between the '$' signs is passed to Type.getDateTime with null as its second
			// argument.
			ret[0] = Type.getDateTime(v, null);
		} else if (c == 'T') {
			// Only the letter itself is consumed before separators are skipped.
			pos = skipSeparatorChar(s, pos + 1, end);
			ret[0] = new Boolean(true);
		} else if (c == 'F') {
			pos = skipSeparatorChar(s, pos + 1, end);
			ret[0] = new Boolean(false);
		} else {
			// Other tokens run to the next stop character and are trimmed. An empty token means
			// pos sat on a stop character, such as ':' where a value was required, and the error
			// reports that character.
			endTag = findEndChar(s, pos, end);
			String v = s.substring(pos, endTag).trim();
			if (v.length() == 0) {
				throw new IOException("无效字符串：" + c);
			}
			if ("null".equals(v)) {
				ret[0] = null;
			} else if (v.matches("[-+]?\\d+")) {
				if (v.length() < 10) {
					ret[0] = new Integer(v);
				} else {
					ret[0] = new Long(v);
				}
			} else {
				try {
					// Any other token is tried as a Double, which accepts forms such as 1.5e3.
					// Text that Double rejects becomes an IOException.
					ret[0] = new Double(v);
				} catch (Exception e) {
					throw new IOException("无效字符串：" + v);
				}
			}
			// findEndChar left pos on the stop character. Skipping separators consumes a following
			// comma but not a ':' or a closer, which the calling loops check for.
			pos = skipSeparatorChar(s, endTag, end);
		}
		return pos;
	}

	/**
	 * 反序列化Map类型的对象。
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @param parents - 上级对象
	 * @param ret - 返回对象
	 * @return - 位置
	 * @throws IOException
	 */
	private int unserializeMap(String s, int pos, int end, LinkedList parents, Object[] ret) throws IOException {
		String className = "";

		// The " #class" tag is read only when '#' is the first non-space character after '{', and
		// it runs to the end of that line.
		pos = skipHeadSpaceChar(s, pos, end);
		if (s.charAt(pos) == '#') {
			int endTag = findLineEndChar(s, pos, end);
			className = s.substring(pos + 1, endTag).trim();
			pos = skipHeadSpaceChar(s, endTag + 1, end);
		}
		if (className.length() == 0) {
			className = defaultMapClass;
		}

		Map map;
		try {
			// Common classes are built directly. Any other name is loaded through the context
			// class loader and created with its no-argument constructor. A missing class, a
			// non-Map class or a failing constructor all give a HashMap instead.
			if (className.equals("java.util.HashMap")) {
				map = new HashMap();
			} else if (className.equals("java.util.LinkedHashMap")) {
				map = new LinkedHashMap();
			} else if (className.equals("cat.util.Mapping")) {
				map = new Mapping();
			} else {
				Class clss = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
				map = (Map) clss.asSubclass(Map.class).newInstance();
			}
		} catch (Exception e) {
			map = new HashMap();
		}

		// The map is registered before any entry is parsed, so an @super inside a key or value can
		// refer to it while it is still being filled.
		parents.addLast(map);

		int endTag;
		Object[] retk = new Object[1];
		Object[] retv = new Object[1];
		while (true) {
			pos = skipHeadSpaceChar(s, pos, end);
			if (s.charAt(pos) == '}') {
				pos = skipSeparatorChar(s, pos + 1, end);
				break;
			}
			// Keys are parsed as full values: an unquoted number key comes back as Integer, Long
			// or Double, while a quoted key stays a String. Whitespace after the key is skipped
			// before ':' is required.
			endTag = skipHeadSpaceChar(s, unserializeObject(s, pos, end, parents, retk), end);
			if (s.charAt(endTag) != ':') {
				throw new IOException("无效字符：'" + s.charAt(endTag) + "' in " + (endTag + 20 > end ? s.substring(endTag, end) : s.substring(endTag, endTag + 20) + "..."));
			}
			// Parsing resumes just after the ':'. A repeated key overwrites the earlier value
			// through Map.put.
			pos = skipSeparatorChar(s, unserializeObject(s, endTag + 1, end, parents, retv), end);
			map.put(retk[0], retv[0]);
		}

		// The map is popped before returning, so siblings and later @super counts see the correct
		// depth.
		parents.removeLast();
		ret[0] = map;
		return pos;
	}

	/**
	 * 反序列化List类型的对象。
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @param parents - 上级对象
	 * @param ret - 返回对象
	 * @return - 位置
	 * @throws IOException
	 */
	private int unserializeList(String s, int pos, int end, LinkedList parents, Object[] ret) throws IOException {
		String className = "";

		pos = skipHeadSpaceChar(s, pos, end);
		if (s.charAt(pos) == '#') {
			int endTag = findLineEndChar(s, pos, end);
			className = s.substring(pos + 1, endTag).trim();
			pos = skipHeadSpaceChar(s, endTag + 1, end);
		}
		if (className.length() == 0) {
			className = defaultListClass;
		}

		List list;
		try {
			// Same tag and fallback rules as unserializeMap, with StringList and HandyList built
			// directly and ArrayList as the fallback.
			if (className.equals("java.util.ArrayList")) {
				list = new ArrayList();
			} else if (className.equals("java.util.LinkedList")) {
				list = new LinkedList();
			} else if (className.equals("cat.util.StringList")) {
				list = new StringList();
			} else if (className.equals("cat.util.HandyList")) {
				list = new HandyList();
			} else {
				Class clss = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
				list = (List) clss.asSubclass(List.class).newInstance();
			}
		} catch (Exception e) {
			list = new ArrayList();
		}

		parents.addLast(list);

		Object[] retl = new Object[1];
		while (true) {
			pos = skipHeadSpaceChar(s, pos, end);
			if (s.charAt(pos) == ')') {
				pos = skipSeparatorChar(s, pos + 1, end);
				break;
			}
			// Elements are appended in text order; duplicates and nulls are kept as read.
			pos = skipSeparatorChar(s, unserializeObject(s, pos, end, parents, retl), end);
			list.add(retl[0]);
		}

		parents.removeLast();
		ret[0] = list;
		return pos;
	}

	/**
	 * 反序列化Set类型的对象。
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @param parents - 上级对象
	 * @param ret - 返回对象
	 * @return - 位置
	 * @throws IOException
	 */
	private int unserializeSet(String s, int pos, int end, LinkedList parents, Object[] ret) throws IOException {
		String className = "";

		pos = skipHeadSpaceChar(s, pos, end);
		if (s.charAt(pos) == '#') {
			int endTag = findLineEndChar(s, pos, end);
			className = s.substring(pos + 1, endTag).trim();
			pos = skipHeadSpaceChar(s, endTag + 1, end);
		}
		if (className.length() == 0) {
			className = defaultSetClass;
		}

		Set set;
		try {
			// Same tag and fallback rules, with HashSet as the fallback.
			if (className.equals("java.util.HashSet")) {
				set = new HashSet();
			} else if (className.equals("java.util.LinkedHashSet")) {
				set = new LinkedHashSet();
			} else if (className.equals("cat.util.LinkedSet")) {
				set = new LinkedSet();
			} else {
				Class clss = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
				set = (Set) clss.asSubclass(Set.class).newInstance();
			}
		} catch (Exception e) {
			set = new HashSet();
		}

		parents.addLast(set);

		Object[] rets = new Object[1];
		while (true) {
			pos = skipHeadSpaceChar(s, pos, end);
			if (s.charAt(pos) == '>') {
				pos = skipSeparatorChar(s, pos + 1, end);
				break;
			}
			pos = skipSeparatorChar(s, unserializeObject(s, pos, end, parents, rets), end);
			// Each element is added only once it is fully built, so nested containers are hashed
			// in their final state and duplicate elements collapse to one.
			set.add(rets[0]);
		}

		parents.removeLast();
		ret[0] = set;
		return pos;
	}

	/**
	 * 将读出的数值或字符转换为数组元素的包装类型，例如Long[]中的小数值读出为Integer。
	 * 
	 * @param o - 读出的对象
	 * @param clss - 数组元素类型
	 * @return - 转换后的对象
	 */
	private static Object toElementClass(Object o, Class clss) {
		// Only Number values are converted to clss. Integer 5 read into a Long[] becomes Long 5,
		// and Integer 300 read into a Byte[] becomes 44 through byteValue. A one-character String
		// becomes a Character only for Character[]; everything else, including null, is returned
		// as read.
		if (o instanceof Number) {
			Number n = (Number) o;
			if (clss == Byte.class) {
				return Byte.valueOf(n.byteValue());
			} else if (clss == Short.class) {
				return Short.valueOf(n.shortValue());
			} else if (clss == Integer.class) {
				return Integer.valueOf(n.intValue());
			} else if (clss == Long.class) {
				return Long.valueOf(n.longValue());
			} else if (clss == Float.class) {
				return Float.valueOf(n.floatValue());
			} else if (clss == Double.class) {
				return Double.valueOf(n.doubleValue());
			}
		} else if (o instanceof String && clss == Character.class && ((String) o).length() == 1) {
			return Character.valueOf(((String) o).charAt(0));
		}
		return o;
	}

	/**
	 * 反序列化Array类型的对象。 <br>
	 * 格式： [<# type>\n<br>
	 * 	字符串表示形式字段值1,\n<br>
	 * 	字符串表示形式字段值2,\n<br>
	 *  ......\n<br>
	 * ]\n
	 * 
	 * @param s - String
	 * @param pos - 起始位置
	 * @param end - 结束位置
	 * @param parents - 上级对象
	 * @param ret - 返回对象
	 * @return - 位置
	 * @throws IOException
	 */
	private int unserializeArray(String s, int pos, int end, LinkedList parents, Object[] ret) throws IOException {
		String className = "";

		pos = skipHeadSpaceChar(s, pos, end);
		char c = s.charAt(pos);
		// With a letter tag this stays Object, so elements are gathered unchanged and converted to
		// a primitive array at the end.
		Class clss = Object.class;
		// Values 1 to 8 stand for the letters B, C, S, I, L, F, D and Z in that order; 0 means no
		// primitive conversion.
		int primitiveType = 0;
		if (c == '#') {
			int endTag = findLineEndChar(s, pos, end);
			className = s.substring(pos + 1, endTag).trim();
			pos = skipHeadSpaceChar(s, endTag + 1, end);
		}
		if (className.length() == 0) {
			className = defaultArrayElementClass;
		}
		try {
			if (className.equals("B")) {
				primitiveType = 1;
			} else if (className.equals("C")) {
				primitiveType = 2;
			} else if (className.equals("S")) {
				primitiveType = 3;
			} else if (className.equals("I")) {
				primitiveType = 4;
			} else if (className.equals("L")) {
				primitiveType = 5;
			} else if (className.equals("F")) {
				primitiveType = 6;
			} else if (className.equals("D")) {
				primitiveType = 7;
			} else if (className.equals("Z")) {
				primitiveType = 8;
			} else if (className.equals("java.lang.Object")) {
				clss = Object.class;
			} else if (className.equals("java.lang.String")) {
				clss = String.class;
			} else {
				// Counts and strips the trailing ']' the writer adds for nested arrays, so
				// "[Ljava.lang.String;]" loads the String[] class and the result is a String[][].
				int tc = 0;
				for (int i = className.length() - 1; i >= 0 && className.charAt(i) == ']'; i--) {
					tc++;
				}
				if (tc > 0) {
					className = className.substring(0, className.length() - tc);
				}
				clss = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			}
		} catch (Exception e) {
			// A name that cannot be loaded gives an Object[] result instead of an error.
			clss = Object.class;
		}

		// Elements are collected first because the array length is known only once the closer is
		// reached.
		List list = new LinkedList();

		parents.addLast(list);

		Object[] retl = new Object[1];
		while (true) {
			pos = skipHeadSpaceChar(s, pos, end);
			if (s.charAt(pos) == ']') {
				pos = skipSeparatorChar(s, pos + 1, end);
				break;
			}
			pos = skipSeparatorChar(s, unserializeObject(s, pos, end, parents, retl), end);
			list.add(toElementClass(retl[0], clss));
		}

		parents.removeLast();

		// Object and String arrays are created directly. Every other case, including the Object
		// element class used under a letter tag, goes through Array.newInstance.
		if (className.equals("java.lang.Object")) {
			ret[0] = new Object[list.size()];
		} else if (className.equals("java.lang.String")) {
			ret[0] = new String[list.size()];
		} else {
			ret[0] = Array.newInstance(clss, list.size());
		}

		// The new array is exactly list.size() long. An element that still does not fit the
		// element class makes toArray throw ArrayStoreException.
		list.toArray((Object[]) ret[0]);
		// A letter tag turns the Object[] into the matching primitive array through the Type
		// helpers with a zero default. Boolean arrays are built here instead, using
		// Type.getBoolean with false as the default.
		if (primitiveType > 0) {
			if (primitiveType == 1) {
				ret[0] = Type.toByteArray((Object[]) ret[0], (byte) 0);
			} else if (primitiveType == 2) {
				ret[0] = Type.toCharArray((Object[]) ret[0], (char) 0);
			} else if (primitiveType == 3) {
				ret[0] = Type.toShortArray((Object[]) ret[0], (short) 0);
			} else if (primitiveType == 4) {
				ret[0] = Type.toIntArray((Object[]) ret[0], 0);
			} else if (primitiveType == 5) {
				ret[0] = Type.toLongArray((Object[]) ret[0], 0L);
			} else if (primitiveType == 6) {
				ret[0] = Type.toFloatArray((Object[]) ret[0], 0.0F);
			} else if (primitiveType == 7) {
				ret[0] = Type.toDoubleArray((Object[]) ret[0], 0.0);
			} else if (primitiveType == 8) {
				Object[] objs = (Object[]) ret[0];
				boolean[] bs = new boolean[objs.length];
				for (int i = 0; i < objs.length; i++) {
					bs[i] = Type.getBoolean(objs[i], false);
				}
				ret[0] = bs;
			}
		}

		return pos;
	}

}
