/*
 * Loads XML configuration into a tree of Config nodes: ${name} variables are filled from a map or
 * system properties, crypto-marked property values are decrypted, children are pulled in from a
 * config-path file, and children are picked by regular expression. Configs are then written back
 * to XML and parsed again, with checks that the password stays encrypted in the output. A
 * properties-style IniConfig is read, changed and saved, and several kinds of bad input are
 * expected to end in IOException.
 */
package cat.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cat.util.xml.DocBuilder;
import cat.util.xml.NodeFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class ConfigTest {

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 under the temporary root, creating parent folders first, and
	 * returns the file.
	 */
	private File write(String name, String xml) throws IOException {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return f;
	}

	// a server's XML config as a caller loads it, then written back and read again
	@Test
	public void loadsIncludesDecryptsAndWritesBack() throws Exception {
		// The encrypted text is embedded below as the password's value, marked crypto.
		String enc = Config.encryptValue("s3cret");
		assertNotEquals("s3cret", enc);
		// The ip attributes are regular expressions with escaped dots, tested against addresses by
		// matchesConfig.
		write("conf/clients.xml", "<clients><property name='max' value='9'/><client id='b' ip='10\\..*'/></clients>");
		File main = write("conf/server.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<!-- server -->\n"
				+ "<server port='${port}' name='srv'>\n"
				+ " <property name='host' value='${host}'/>\n"
				+ " <property name='host' value='second'/>\n"
				+ " <property name='motd'>  hello ${who}${none}  </property>\n"
				+ " <property name='password' crypto='true' value='" + enc + "'/>\n"
				+ " <clients config-path='clients.xml'>\n"
				+ "  <client id='a' ip='127\\.0\\.0\\..*'/>\n"
				+ " </clients>\n"
				+ "</server>");
		// Variable values need not be strings: the Integer 8080 is expected to appear as the text
		// 8080.
		Map env = new HashMap();
		env.put("port", Integer.valueOf(8080));
		env.put("host", "127.0.0.1");
		env.put("who", "bob");
		// the include is found beside the file, not in the working folder
		Config c = Config.loadConfig(main.getPath(), env);

		assertEquals("server", c.getName());
		assertEquals("8080", c.getAttribute("port"));
		assertEquals("127.0.0.1", c.getProperty("host")); // the first of two wins
		assertEquals("hello bob", c.getProperty("motd")); // unknown ${none} is empty
		assertEquals("s3cret", c.getProperty("password"));
		assertTrue(c.isCryptoProperty("password"));

		// The clients node holds both what the main file gives it and what the included file adds:
		// max and client b come from the include, client a from the main file.
		Config clients = c.getConfig("clients");
		// superConfig is the direct parent; rootConfig reaches the top even from two levels down.
		assertSame(c, clients.superConfig());
		assertSame(c, clients.getConfig(0).rootConfig());
		assertEquals("9", clients.getProperty("max"));
		assertEquals(2, clients.getConfigs("client").length);
		// The first child whose ip pattern matches is returned, null when none matches.
		assertEquals("a", clients.matchesConfig("ip", "127.0.0.5").getAttribute("id"));
		assertEquals("b", clients.matchesConfig("ip", "10.1.2.3").getAttribute("id"));
		assertNull(clients.matchesConfig("ip", "192.168.0.1"));
		assertEquals("b", clients.getConfig("id", "b").getAttribute("id"));

		File out = new File(tmp.getRoot(), "out.xml");
		// Written with indent 2; the checks expect the encrypted form of the password and no
		// config-path attribute, the included client being written inline.
		assertTrue(c.toXMLFile("UTF-8", out, 2));
		String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(xml.contains(enc));
		assertFalse(xml.contains("s3cret"));
		assertFalse(xml.contains("config-path"));
		Config back = new Config(out);
		assertEquals("s3cret", back.getProperty("password"));
		assertEquals("hello bob", back.getProperty("motd"));
		assertEquals(2, back.getConfig("clients").getConfigCount());

		// reload rereads the source file, dropping the in-memory change and rebuilding the
		// included children.
		c.setProperty("host", "changed");
		c.reload();
		assertEquals("127.0.0.1", c.getProperty("host"));
		assertEquals(2, c.getConfig("clients").getConfigCount());
	}

	@Test
	public void variablesFallBackToSystemPropertiesAndSubConfigsCanBeBuilt() throws Exception {
		// enc is neither in the map nor a system property, so crypto resolves to empty and p reads
		// as plain.
		Config c = Config.loadConfig(new ByteArrayInputStream(
				"<a home='${user.home}'><property name='p' crypto='${enc}' value='plain'/></a>".getBytes()));
		assertEquals(System.getProperty("user.home"), c.getAttribute("home"));
		assertEquals("plain", c.getProperty("p"));
		assertFalse(c.isCryptoProperty("p"));
		// Text that does not decode is returned unchanged.
		assertEquals("not base64!", Config.decryptValue("not base64!"));

		Config sub = c.addConfig("b");
		sub.setAttribute("k", "v");
		c.addConfig(0, "first");
		assertEquals("first", c.getConfig(0).getName());
		assertTrue(c.hasConfig("b"));
		// Removal by attribute name and value returns the removed child.
		assertSame(sub, c.removeConfig("k", "v"));
		assertFalse(c.hasConfig("b"));
		Config re = Config.loadConfig(new ByteArrayInputStream(c.toXMLString("UTF-8", 0).getBytes("UTF-8")));
		assertEquals(1, re.getConfigCount());
		assertEquals("first", re.getConfig(0).getName());
	}

	// a processing instruction, or a doctype naming a DTD that is not there, before the root element
	@Test
	public void readsFilesWithAPrologAndTextOfOwnNodes() throws Exception {
		Config c = new Config(write("pi.xml", "<?xml version='1.0'?>\n<?xml-stylesheet type='text/xsl' href='c.xsl'?>\n"
				+ "<server port='1'><property name='p' value='v'/></server>"));
		assertEquals("1", c.getAttribute("port"));
		assertEquals("v", c.getProperty("p"));
		c = new Config(write("dtd.xml", "<?xml version='1.0'?>\n<!DOCTYPE server SYSTEM 'server.dtd'>\n"
				+ "<server port='2'><db/></server>"));
		assertEquals("2", c.getAttribute("port"));
		assertEquals(1, c.getConfigCount());

		// getNodeValue returns the element's own text x, not child b's; for the empty c it returns
		// the default.
		Node a = DocBuilder.parse(new ByteArrayInputStream("<a>x<b>y</b><c/></a>".getBytes())).getDocumentElement();
		assertEquals("x", NodeFunction.getNodeValue(a, "dv"));
		assertEquals("dv", NodeFunction.getNodeValue(a.getLastChild(), "dv"));
	}

	@Test
	public void badInputThrowsIOException() throws Exception {
		// An include naming a missing file must fail the whole load.
		File missingInclude = write("m.xml", "<a><b config-path='nowhere.xml'/></a>");
		try {
			new Config(missingInclude);
			fail();
		} catch (IOException e) {
		}
		try {
			Config.loadConfig(new ByteArrayInputStream("<a><b></a>".getBytes()));
			fail();
		} catch (IOException e) {
		}
		// A config read from a stream has no file to reload from.
		try {
			Config.loadConfig(new ByteArrayInputStream("<a/>".getBytes())).reload();
			fail();
		} catch (IOException e) {
		}
		try {
			// parseClass names a class; one that cannot be loaded is reported as IOException.
			Config.loadConfig(new ByteArrayInputStream("<a><b parseClass='no.Such'/></a>".getBytes()));
			fail();
		} catch (IOException e) {
		}
	}

	// a properties file read, changed and saved
	@Test
	public void iniConfigReadsAndSaves() throws Exception {
		// bad is not a number, so the call with a default returns 7; a missing name reads as the
		// empty string.
		File f = write("app.ini", "name=demo\nport=12\nbad=x\n");
		IniConfig ini = new IniConfig(f.getPath());
		assertEquals("demo", ini.getConfigString("name"));
		assertEquals(12, ini.getConfigInt("port"));
		assertEquals(7, ini.getConfigInt("bad", 7));
		assertEquals("", ini.getConfigString("none"));
		ini.setConfigInt("port", 13);
		// A value with a space must survive the save and the reload.
		ini.setConfigString("name", "x y");
		ini.save(f);
		IniConfig back = new IniConfig(f);
		assertEquals(13, back.getConfigInt("port"));
		assertEquals("x y", back.getConfigString("name"));
		assertEquals(3, back.ConfigNames().length);
		try {
			new IniConfig(new File(tmp.getRoot(), "none.ini"));
			fail();
		} catch (IOException e) {
		}
	}
}
