/*
 * Parses an XML document into a tree of Config nodes. Each element's attributes go into attrs and
 * its property children into props, and every other child element becomes a sub-Config, optionally
 * of a class named by its parseClass attribute, linked back through superConfig. Text of ${name}
 * form in attribute and property values is replaced from loaderProperties first and Java system
 * properties second. Properties flagged crypto are decrypted on load and encrypted again by
 * toXMLNode. A config-path attribute merges another file into the same node after the children are
 * read, and earlier values are never overwritten, so the first declaration wins.
 */
package cat.util;

import cat.types.Type;
import cat.util.charset.Base64;
import cat.util.crypto.DES;
import cat.util.xml.DocBuilder;
import cat.util.xml.NodeFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * xml文件为配置文件的文档对象模型。
 * 
 */
public class Config implements StringTranslator {

	/** ${ 变量引用标记头 */
	private final static String VAR_HEAD = "${";
	/** 3DES加解密密钥 */
	private static byte cryptoKey[] = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };
	/**
	 * Non-greedy, so "${a}-${b}" yields two matches rather than one spanning both; each match is
	 * handed whole to translate.
	 */
	private final static Pattern VAR_PTN = Pattern.compile("\\$\\{.*?\\}"); //$NON-NLS-1$

	/**
	 * 静态加载配置文件对象，并返回对象。
	 */
	public static Config loadConfig(String configFile) throws IOException {
		return new Config(configFile);
	}

	/**
	 * 静态加载配置文件对象，并返回对象。
	 */
	public static Config loadConfig(String configFile, Map loaderProperties)
			throws IOException {
		return new Config(configFile, loaderProperties);
	}

	/**
	 * 静态加载配置文件对象，并返回对象。
	 */
	public static Config loadConfig(File configFile) throws IOException {
		return new Config(configFile);
	}

	/**
	 * 静态加载配置文件对象，并返回对象。
	 */
	public static Config loadConfig(File configFile, Map loaderProperties)
			throws IOException {
		return new Config(configFile, loaderProperties);
	}

	/**
	 * 静态加载配置文件对象，并返回对象。
	 */
	public static Config loadConfig(InputStream in) throws IOException {
		return new Config(in);
	}

	/**
	 * 静态加载配置文件对象，并返回对象。
	 */
	public static Config loadConfig(InputStream in, Map loaderProperties)
			throws IOException {
		return new Config(in, loaderProperties);
	}

	/**
	 * 解密字符串。
	 */
	public static String decryptValue(String s) {
		// The text is Base64-decoded and then 3DES-decrypted with cryptoKey; if either step
		// returns null, the input string is returned unchanged.
		byte v[] = Base64.decode(s);
		if (v != null) {
			v = DES.des3Decrypt(v, cryptoKey);
			if (v != null) {
				// Uses the platform default charset, matching the getBytes() call in encryptValue.
				s = new String(v);
			}
		}
		return s;
	}

	/**
	 * 简单加密字符串。
	 */
	public static String encryptValue(String value) {
		// Encrypts the default-charset bytes with the same cryptoKey that decryptValue uses; if
		// encryption returns null the plain value is returned, so the result alone does not show
		// whether it was encrypted.
		byte v[] = DES.des3Encrypt(value.getBytes(), cryptoKey);
		return v != null ? Base64.encode(v) : value;
	}

	/*
	 * ============= 以下为配置文件对象定义实现 =============
	 */

	protected final Set cryptoProps = new HashSet(); // 保护信息属性集合
	/**
	 * Property values from property child elements, with ${} references expanded; values of crypto
	 * properties are held here in decrypted form.
	 */
	protected final Properties props = new Properties(); // 配置属性表
	/**
	 * Attributes of this node's element, with ${} references already expanded.
	 */
	protected final Properties attrs = new Properties(); // 配置属性表
	/**
	 * Null on the root; rootConfig and getSuperConfigFile walk this link upward.
	 */
	private Config superConfig = null; // 父配置对象
	/**
	 * Set only by the File constructors; sub-configs keep it null, which makes them
	 * non-reloadable.
	 */
	private File configFile = null; // 配置文件
	/**
	 * Child configs in document order, followed by those from a config-path file or added through
	 * addConfig.
	 */
	private List configList = new ArrayList(); // 子配置对象表
	/**
	 * Passed by reference to every sub-config created while parsing, so changes to the map affect
	 * later variable expansion anywhere in that tree.
	 */
	protected Map loaderProperties = null; // 配置加载环境属性映射
	protected String name = null; // 配置名称

	/**
	 * 测试指定属性名称是否使用加密保护。
	 */
	public boolean isCryptoProperty(String name) {
		return cryptoProps.contains(name);
	}

	/**
	 * 设置指定属性名称使用加密保护。
	 */
	public void setCryptoProperty(String name) {
		cryptoProps.add(name);
	}

	/**
	 * 获取指定名称的子配置属性展开值，未找到时返回null。
	 */
	public String getProperty(String name) {
		// Reads only this node's own props; parent configs are not consulted.
		return props.getProperty(name);
	}

	/**
	 * 获取指定名称的子配置属性展开值，未找到时返回指定缺省值。
	 */
	public String getProperty(String name, String defaultValue) {
		return props.getProperty(name, defaultValue);
	}

	/**
	 * 设置指定名称的子配置属性展开值。
	 */
	public void setProperty(String name, String value) {
		props.setProperty(name, value);
	}

	/**
	 * 移除指定名称的属性。
	 */
	public String removeProperty(String name) {
		return (String) props.remove(name);
	}

	/**
	 * 测试指定名称的子配置属性展开值是否存在。
	 */
	public boolean hasProperty(String name) {
		return props.containsKey(name);
	}

	/**
	 * 获取子配置属性展开值名称迭代器。
	 */
	public Enumeration getPropertyNames() {
		return props.keys();
	}

	/**
	 * 获取子配置属性展开值名称集合。
	 */
	public Set getPropertyNameSet() {
		return props.keySet();
	}

	/**
	 * 获取配置属性展开值全集。
	 */
	public Properties getProperties() {
		// Returns the live table, so edits through it change this Config directly.
		return props;
	}

	/**
	 * 获取指定名称的配置属性，未找到时返回null。
	 */
	public String getAttribute(String name) {
		return attrs.getProperty(name);
	}

	/**
	 * 获取指定名称的配置属性，未找到时返回指定缺省值。
	 */
	public String getAttribute(String name, String defaultValue) {
		return attrs.getProperty(name, defaultValue);
	}

	/**
	 * 设置指定名称的配置属性。
	 */
	public void setAttribute(String name, String value) {
		attrs.setProperty(name, value);
	}

	/**
	 * 移除指定名称的属性。
	 */
	public String removeAttribute(String name) {
		return (String) attrs.remove(name);
	}

	/**
	 * 测试指定名称的配置属性否存在。
	 */
	public boolean hasAttribute(String name) {
		return attrs.containsKey(name);
	}

	/**
	 * 获取配置属性名称迭代器。
	 */
	public Enumeration getAttributeNames() {
		return attrs.keys();
	}

	/**
	 * 获取配置属性名称集合。
	 */
	public Set getAttributeNameSet() {
		return attrs.keySet();
	}

	/**
	 * 获取配置属性展开值全集。
	 */
	public Properties getAttributes() {
		// Returns the live table, so edits through it change this Config directly.
		return attrs;
	}

	/**
	 * Empty config with no file, name or parent; sub-configs and parseClass instances start this
	 * way and are filled in by loadFrom.
	 */
	public Config() {
	}

	public Config(String configFile) throws IOException {
		this(new File(configFile));
	}

	public Config(String configFile, Map loaderProperties) throws IOException {
		this(new File(configFile), loaderProperties);
	}

	public Config(File configFile) throws IOException {
		this(configFile, null);
	}

	public Config(File configFile, Map loaderProperties) throws IOException {
		// The canonical file is stored before loading so that getSuperConfigFile, and through it
		// relative config-path files, resolve against this file's directory.
		setConfigFile(configFile.getCanonicalFile());
		setLoaderProperties(loaderProperties);
		loadFrom(getConfigFile());
	}

	public Config(InputStream in) throws IOException {
		this(in, null);
	}

	public Config(InputStream in, Map loaderProperties) throws IOException {
		// No config file is recorded, so reload throws and relative config-path files are opened
		// as given, against the working directory.
		setLoaderProperties(loaderProperties);
		loadFrom(in);
	}

	public boolean reloadable() {
		return configFile != null;
	}

	public void reload() throws IOException {
		if (!reloadable()) {
			throw new IOException("无法重新载入配置信息"); //$NON-NLS-1$
		}
		// All tables are cleared first because loadFrom never overwrites existing keys, so stale
		// values would otherwise shadow the reread ones; name is reset so the root element's name
		// is read again, while loaderProperties and configFile are kept.
		configList.clear();
		props.clear();
		cryptoProps.clear();
		attrs.clear();
		superConfig = null;
		name = null;
		loadFrom(configFile);
	}

	public File getConfigFile() {
		return configFile;
	}

	public void setConfigFile(File file) {
		configFile = file;
	}

	public File getSuperConfigFile() {
		// Walks up the parent chain to the nearest ancestor that has a file; a node without a
		// parent answers with its own file, possibly null. Example: a child parsed from a
		// file-loaded root gets the root's file.
		return superConfig != null ? (superConfig.configFile != null ? superConfig.configFile : superConfig.getSuperConfigFile())
				: configFile;
	}

	public Config rootConfig() {
		return superConfig != null ? superConfig.rootConfig() : this;
	}

	public Config superConfig() {
		return superConfig;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map getLoaderProperties() {
		return loaderProperties;
	}

	public void setLoaderProperties(Map loaderProperties) {
		this.loaderProperties = loaderProperties;
	}

	/**
	 * 过滤字符串中以${}格式表示的变量。
	 */
	public String filterVariables(String value) {
		return Strings.replaceAll(value, VAR_PTN, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cat.util.StringTranslator#translate(java.lang.String)
	 */
	@Override
	public String translate(String s) {
		String value;
		// s is a whole VAR_PTN match; the two-character head and the closing brace are stripped
		// and the rest trimmed, so "${ user.home }" looks up "user.home".
		String name = s.substring(VAR_HEAD.length(), s.length() - 1).trim();
		// Loader properties take precedence over system properties, and a name found in neither
		// expands to an empty string rather than staying as ${...}.
		if (loaderProperties != null && loaderProperties.containsKey(name)) {
			value = Type.getString(loaderProperties.get(name), ""); //$NON-NLS-1$
		} else {
			value = System.getProperty(name);
			if (value == null) {
				value = ""; //$NON-NLS-1$
			}
		}
		return value;
	}

	/**
	 * 从文件名指定XML配置文件加载新的配置信息。
	 */
	public void loadFrom(String file) throws IOException {
		loadFrom(new File(file));
	}

	/**
	 * 从File指定XML配置文件加载新的配置信息。
	 */
	public void loadFrom(File file) throws IOException {
		// A relative path that does not exist from the working directory is retried against the
		// directory of the nearest config file up the tree; if that is also missing,
		// FileInputStream throws FileNotFoundException.
		if (!file.exists() && !file.isAbsolute() && getSuperConfigFile() != null) {
			File root = getSuperConfigFile().getParentFile();
			file = new File(root, file.getPath());
		}
		FileInputStream fi = new FileInputStream(file);
		try {
			loadFrom(fi);
		} finally {
			// Closed in finally so a parse failure does not leave the stream open.
			fi.close();
		}
	}

	/**
	 * 从XML输入流加载配置信息。
	 */
	public void loadFrom(InputStream in) throws IOException {
		Document doc;
		try {
			doc = DocBuilder.parse(in);
		} catch (IOException ioe) {
			// IOExceptions pass through unchanged; other parser failures are wrapped so callers
			// handle only IOException, keeping the original message and stack trace.
			throw ioe;
		} catch (Exception e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.setStackTrace(e.getStackTrace());
			throw ioe;
		}
		Node root = doc.getDocumentElement();
		if (root == null) {
			throw new IOException("XML配置文件不含根节点"); //$NON-NLS-1$
		}
		loadFrom(root);
	}

	/**
	 * 从XML Document的节点加载配置信息。
	 */
	public void loadFrom(Node root) throws IOException {

		// A name set before loading, such as the trimmed tag given to sub-configs, is not
		// replaced, so a config-path file never renames the node.
		if (name == null) {
			String n = root.getNodeName();

			if (n != null) {
				name = n.trim();
			}
		}

		// 加入节点属性
		Properties selfAttrs = NodeFunction.getNodeAttrs(root);
		Iterator<Object> ite=selfAttrs.keySet().iterator();
		while(ite.hasNext()){
			String key;
			// Attributes already present win, so a config-path file or a second load cannot
			// overwrite values from the first.
			if (!attrs.containsKey(key=(String)ite.next())) {
				String value = selfAttrs.getProperty(key, "");
				// Expansion runs only when the ${ marker occurs, which skips the regex pass for
				// plain values.
				if (value.indexOf(VAR_HEAD) != -1) {
					value = filterVariables(value);
				}
				attrs.put(key, value);
			}
		}

		// 加载自己以及所有子节点配置
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			String tagName;

			// Text, comment and other non-element children are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (isPropertyNode(node)) {
					loadProperty(node);
				} else if ((tagName = node.getNodeName()) != null){
					tagName = tagName.trim();
					// The optional parseClass attribute selects a Config subclass for this child
					// and may itself contain ${} references.
					String parseClass = NodeFunction.getNodeAttrValue(node, "parseClass", "");

					Config subConf;

					if (parseClass.length() > 0) {
						if (parseClass.indexOf(VAR_HEAD) != -1) {
							parseClass = filterVariables(parseClass);
						}
						// If expansion leaves the class name empty, a plain Config is used.
						if (parseClass.length() > 0) {
							try {
								// Class loading, instantiation (which needs an accessible
								// no-argument constructor) and the cast to Config all sit inside
								// the try, so any of their failures arrives as an IOException
								// carrying the original stack trace.
								Class<?> c = Class.forName(parseClass);
								subConf = (Config) c.newInstance();
							} catch (Exception e) {
								IOException ioe = new IOException(e.getMessage());
								ioe.setStackTrace(e.getStackTrace());
								throw ioe;
							}
						} else {
							subConf = new Config();
						}
					} else {
						subConf = new Config();
					}

					// Parent, name and loader map are set before loadFrom so that variable
					// expansion and relative config-path lookup inside the child already see them.
					subConf.superConfig = this;
					subConf.name = tagName;
					subConf.loaderProperties = loaderProperties;
					subConf.loadFrom(node);
					// Added only after the child is fully loaded, keeping configList in document
					// order.
					configList.add(subConf);
				}
			}
		}

		// Read from the raw attributes rather than attrs and handled after the children, so the
		// referenced file adds only keys not already defined here and appends its child elements
		// as further sub-configs; a relative path resolves against the nearest config file.
		String file = selfAttrs.getProperty("config-path", "");
		if (file.length() > 0) {
			if (file.indexOf(VAR_HEAD) != -1) {
				file = filterVariables(file);
			}
			if (file.length() > 0) {
				loadFrom(file);
			}
		}
	}

	public int getConfigCount() {
		return configList.size();
	}

	public Config getConfig(int index) {
		return (Config) configList.get(index);
	}

	public boolean hasConfig(String tag) {
		for (int i = 0; i < configList.size(); i++) {
			Config c = (Config) configList.get(i);
			// tag.equals(name) means a null tag throws while a child with a null name simply does
			// not match; the first match in list order is used.
			if (tag.equals(c.getName())) {
				return true;
			}
		}
		return false;
	}

	public Config getConfig(String tag) {
		for (int i = 0; i < configList.size(); i++) {
			Config c = (Config) configList.get(i);
			if (tag.equals(c.getName())) {
				return c;
			}
		}
		return null;
	}

	public Config[] getConfigs(String tag) {
		// Collects every child with the tag in list order and returns an empty array, never null,
		// when none match.
		List ls = new ArrayList();

		for (int i = 0; i < configList.size(); i++) {
			Config c = (Config) configList.get(i);
			if (tag.equals(c.getName())) {
				ls.add(c);
			}
		}

		Config cs[] = new Config[ls.size()];
		ls.toArray(cs);
		return cs;
	}

	public Config[] getConfigs() {
		// A new array on each call; changing it does not change configList.
		Config cs[] = new Config[configList.size()];
		configList.toArray(cs);
		return cs;
	}

	/**
	 * 获取具有指定attrName属性的相等于attrValue值的子配置对象。
	 */
	public Config getConfig(String attrName, String attrValue) {
		for (int i = 0; i < getConfigCount(); i++) {
			Config pc = (Config) configList.get(i);
			// A child lacking the attribute is compared as "", so an attrValue of "" matches it.
			if (pc.getAttribute(attrName, "").equals(attrValue)) {
				return pc;
			}
		}
		return null;
	}

	/**
	 * 获取具有指定attrName属性的匹配attrValue正则式的子配置对象。
	 */
	public Config matchesConfig(String attrName, String attrValue) {
		for (int i = 0; i < getConfigCount(); i++) {
			Config pc = (Config) configList.get(i);
			// The child's attribute is the regular expression and attrValue the input: attribute
			// "db[0-9]+" matches attrValue "db12". A missing attribute becomes the empty pattern,
			// which matches only an empty attrValue.
			if (attrValue.matches(pc.getAttribute(attrName, ""))) {
				return pc;
			}
		}
		return null;
	}

	/**
	 * 添加指定名称的空配置节点。
	 */
	public Config addConfig(String tag) {
		// The new child has no loaderProperties and no file, so ${} expansion during a later load
		// into it uses system properties only.
		Config subConfig = new Config();
		subConfig.superConfig = this;
		subConfig.setName(tag);
		configList.add(subConfig);
		return subConfig;
	}

	/**
	 * 添加指定索引位置上指定名称的空配置节点。
	 */
	public Config addConfig(int index, String tag) {
		Config subConfig = new Config();
		subConfig.superConfig = this;
		subConfig.setName(tag);
		configList.add(index, subConfig);
		return subConfig;
	}

	/**
	 * 添加子配置节点。
	 */
	public void addConfig(Config subConfig) {
		// Only the parent link is set; the child's own loaderProperties, and any other list that
		// already holds it, are left as they are.
		subConfig.superConfig = this;
		configList.add(subConfig);
	}

	/**
	 * 添加指定索引位置上子配置节点。
	 */
	public void addConfig(int index, Config subConfig) {
		subConfig.superConfig = this;
		configList.add(index, subConfig);
	}

	/**
	 * 删除指定索引位置上的子配置节点。
	 */
	public Config removeConfig(int index) {
		return (Config) configList.remove(index);
	}

	/**
	 * 删除指定名称的子配置节点。
	 */
	public Config removeConfig(String tag) {
		// Removes only the first child with the tag; removeConfigs removes all of them.
		Config conf=getConfig(tag);
		if(conf!=null){
			// Config does not override equals, so List.remove drops this exact instance.
			configList.remove(conf);
		}
		return conf;
	}

	/**
	 * 删除具有指定属性及值的子配置节点。
	 */
	public Config removeConfig(String attrName, String attrValue) {
		Config conf = getConfig(attrName, attrValue);
		if (conf != null) {
			configList.remove(conf);
		}
		return conf;
	}

	/**
	 * 删除指定名称的所有子配置节点。
	 */
	public Config[] removeConfigs(String tag) {
		Config confs[] = getConfigs(tag);

		for (int i = 0; i < confs.length; i++) {
			configList.remove(confs[i]);
		}

		return confs;
	}

	/**
	 * 清除子配置节点表。
	 */
	public void clearConfigs() {
		configList.clear();
	}

	protected boolean isPropertyNode(Node node) {
		// Protected so a subclass can treat other element names as properties; by default only
		// elements named exactly "property" qualify.
		return "property".equals(node.getNodeName());
	}

	// 加载属性值节点。
	// 如果两次属性同名, 先前声明的属性值不被后声明的属性覆盖。
	protected void loadProperty(Node node) {
		// Properties without a name are ignored, and a name already present keeps its first value.
		String propertyName = NodeFunction.getNodeAttrValue(node, "name", "").trim();

		if (propertyName.length() > 0 && !props.containsKey(propertyName)) {

			// 属性值
			String propertyValue = NodeFunction.getNodeAttrValue(node, "value", "");
			// An absent or empty value attribute falls back to the element's trimmed text, which
			// is where toXMLNode writes long or multi-line values.
			if (propertyValue.length() == 0) {
				propertyValue = NodeFunction.getNodeValue(node, "").trim();
			}
			if (propertyValue.length() > 0 && propertyValue.indexOf(VAR_HEAD) != -1) {
				propertyValue = filterVariables(propertyValue);
			}

			// 是否加密
			String propertyCrypto = NodeFunction.getNodeAttrValue(node, "crypto", "false").trim();
			if (propertyCrypto.length() > 0 && propertyCrypto.indexOf(VAR_HEAD) != -1) {
				propertyCrypto = filterVariables(propertyCrypto);
			}
			// The crypto flag defaults to false and may use ${} references; decryption runs after
			// expansion, and the name is recorded so toXMLNode encrypts the value again on output.
			if (Type.getBoolean(propertyCrypto, false)) {
				propertyValue = decryptValue(propertyValue);
				cryptoProps.add(propertyName);
			}

			// 设置属性值
			props.setProperty(propertyName, propertyValue);
		}
	}
	
	/**
	 * 生成xml格式输出。
	 */
	public boolean toXMLOutputStream(String encoding, OutputStream out, int indent) throws TransformerException {
		// Each output method builds a fresh Document from the current tree through toXMLDocument.
		return DocBuilder.xmlOutput(toXMLDocument(), encoding, out, indent);
	}

	/**
	 * 生成xml文本文件。
	 */
	public boolean toXMLFile(String encoding, File out, int indent) throws TransformerException, FileNotFoundException {
		return DocBuilder.xmlOutput(toXMLDocument(), encoding, out, indent);
	}

	/**
	 * 生成xml文本字符串。
	 */
	public String toXMLString(String encoding, int indent) throws TransformerException {
		return DocBuilder.xmlOutput(toXMLDocument(), encoding, indent);
	}

	/**
	 * 生成xml文档对象。
	 */
	public Document toXMLDocument() {
		Document doc = DocBuilder.newDocument();
		toXMLNode(doc, this);
		return doc;
	}

	/**
	 * 生成xml节点。
	 */
	public static Node toXMLNode(Node parent, Config conf) {
		String key;
		// Writes conf recursively as one element: its attributes first, then one property element
		// per prop, then each sub-config in list order.
		Node root = NodeFunction.addChildNode(parent, conf.name, "");

		Iterator<Object> ite=conf.attrs.keySet().iterator();
		while(ite.hasNext()){
			// config-path is left out so that reading the output back does not load the referenced
			// file a second time; its keys are already in this tree.
			if (!(key=(String)ite.next()).equals("config-path")) {
				String value = conf.attrs.getProperty(key);
				NodeFunction.setNodeAttrValue(root,key,value);
			}
		}

		ite=conf.props.keySet().iterator();
		while(ite.hasNext()){
			key=(String)ite.next();
			String value = conf.props.getProperty(key);
			Node node = NodeFunction.addChildNode(root,"property","");
			NodeFunction.setNodeAttrValue(node,"name",key);
			if (conf.cryptoProps.contains(key)) {
				NodeFunction.setNodeAttrValue(node,"crypto","true");
				// Crypto properties are written as encrypted Base64 with crypto="true", so
				// loadProperty decrypts them again on reading.
				value = encryptValue(value);
			}
			// Values under 100 characters with no line break go into the value attribute; anything
			// else becomes element text. Example: a 150-character value is written as text and
			// trimmed by loadProperty when read back.
			if(value.length()<100&&value.indexOf('\n')==-1&&value.indexOf('\r')==-1){
				NodeFunction.setNodeAttrValue(node,"value",value);
			} else{
				NodeFunction.setNodeValue(node,value);
			}
		}

		for (int i = 0; i < conf.configList.size(); i++) {
			Config sub = (Config) conf.configList.get(i);
			toXMLNode(root, sub);
		}

		return root;
	}
}
