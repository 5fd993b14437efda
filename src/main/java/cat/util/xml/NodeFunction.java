package cat.util.xml;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NodeFunction {

	/**
	 * @return all attributes of the node (empty if it has none)
	 */
	public static Properties getNodeAttrs(Node node) {
		Properties p = new Properties();
		NamedNodeMap attrs = node.getAttributes();
		// getAttributes is null for non-element nodes, which gives empty Properties.
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			p.setProperty(a.getNodeName(), a.getNodeValue());
		}
		return p;
	}

	public static String getNodeAttrValue(Node node, String name, String dv) {
		NamedNodeMap attrs = node.getAttributes();
		Node a = attrs == null ? null : attrs.getNamedItem(name);
		return a == null ? dv : a.getNodeValue();
	}

	/**
	 * @return the text of the node's own text and CDATA children, or dv if it has none
	 */
	public static String getNodeValue(Node node, String dv) {
		String s = null;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Only direct children count, so text inside nested elements is skipped. Text and
				// CDATA are joined: <a>x<![CDATA[y]]></a> gives "xy".
				s = s == null ? n.getNodeValue() : s + n.getNodeValue();
			}
		}
		return s == null ? dv : s;
	}

	/**
	 * Append a new element to parent (an element or a Document)
	 */
	public static Node addChildNode(Node parent, String name, String value) {
		// A Document has no owner document, so it serves as its own factory.
		Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
		Element e = doc.createElement(name);
		// A null or empty value adds no text node, leaving an empty element.
		if (value != null && value.length() > 0) {
			e.appendChild(doc.createTextNode(value));
		}
		parent.appendChild(e);
		return e;
	}

	/**
	 * node must be an Element, or the cast throws ClassCastException.
	 */
	public static void setNodeAttrValue(Node node, String name, String value) {
		((Element) node).setAttribute(name, value);
	}

	public static void setNodeValue(Node node, String value) {
		// setTextContent replaces every child, elements included, with one text node.
		node.setTextContent(value);
	}
}
