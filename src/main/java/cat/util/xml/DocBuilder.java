/*
 * Parses XML into DOM Documents and writes Documents to a stream, file or string. Each parse and
 * each new document uses a fresh DocumentBuilder set up by newBuilder. Every write goes through
 * transform, which builds an identity Transformer with the given encoding and optional
 * indentation.
 */
package cat.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DocBuilder {

	/**
	 * Parse an XML stream; comments are dropped
	 */
	public static Document parse(InputStream in) throws IOException, SAXException {
		return newBuilder().parse(in);
	}

	public static Document newDocument() {
		return newBuilder().newDocument();
	}

	/**
	 * @param indent - spaces per level, 0 for no indentation
	 * @return true when written
	 */
	public static boolean xmlOutput(Document doc, String encoding, OutputStream out, int indent) throws TransformerException {
		// Always returns true when it returns at all; a failure arrives as TransformerException.
		transform(doc, encoding, new StreamResult(out), indent);
		return true;
	}
	/**
	 * @return true when written and the file closed
	 */
	public static boolean xmlOutput(Document doc, String encoding, File file, int indent) throws TransformerException, FileNotFoundException {
		// Throws FileNotFoundException if the file cannot be created or opened.
		FileOutputStream out = new FileOutputStream(file);
		try {
			xmlOutput(doc, encoding, out, indent);
		}finally {
			// A failure to close is reported as false rather than an exception.
			try { out.close(); } catch(IOException e) { return false; }
		}
		return true;
	}
	public static String xmlOutput(Document doc, String encoding, int indent) throws TransformerException {
		StringWriter sw = new StringWriter();
		// A StringWriter holds characters, so encoding only sets the label in the XML declaration
		// and no bytes are encoded.
		transform(doc, encoding, new StreamResult(sw), indent);
		return sw.toString();
	}

	private static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Setting comments to be ignored here is what makes parse drop them.
			dbf.setIgnoringComments(true);
			// no external entities or DTDs are read; a DOCTYPE itself is still accepted
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// A parser that rejects one of these features raises ParserConfigurationException,
			// which surfaces as IllegalStateException.
			return dbf.newDocumentBuilder();
		}catch(ParserConfigurationException e) { throw new IllegalStateException(e.toString()); }
	}
	private static void transform(Document doc, String encoding, Result result, int indent) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		// indent-amount is the output property the JDK's default transformer reads for spaces per
		// level. With indent 0, whitespace is written as it stands in the DOM.
		t.setOutputProperty(OutputKeys.INDENT, indent > 0 ? "yes" : "no");
		if (indent > 0) {
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
		}
		t.transform(new DOMSource(doc), result);
	}
}
