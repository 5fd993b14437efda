package cat.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static File write(File f, String s) throws IOException {
		// Missing parent folders are created, so nested paths such as sub/b.txt can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void zipWrittenAppendedToAndExtracted() throws Exception {
		File src = tmp.newFolder("docs");
		write(new File(src, "a.txt"), "alpha");
		write(new File(src, "sub/b.txt"), "beta");
		File zip = new File(tmp.getRoot(), "out.zip");
		ZipFileWriter w = new ZipFileWriter(zip);
		// The folder keeps its own name under the prefix, giving root/docs/....
		w.addFile(src, "root");
		w.addFile("gamma".getBytes("UTF-8"), "c.txt");
		w.addFile("old".getBytes("UTF-8"), "old/d.txt");
		w.close();

		// true opens the existing archive to add to it, and its entries are kept.
		w = new ZipFileWriter(zip, true);
		assertEquals(new HashSet(Arrays.asList("root/docs/a.txt", "root/docs/sub/b.txt", "c.txt", "old/d.txt")), w.names());
		w.addFile("GAMMA".getBytes("UTF-8"), "c.txt"); // replaces the kept entry
		w.addFile("delta".getBytes("UTF-8"), "new/e.txt");
		// A name ending in "/" removes every entry under that folder.
		w.deleteFile("old/");
		w.close();
		String[] left = tmp.getRoot().list();
		Arrays.sort(left);
		assertEquals("[docs, out.zip]", Arrays.toString(left)); // the old archive set aside is gone

		ZipFileReader r = new ZipFileReader(zip);
		assertEquals(new HashSet(Arrays.asList("root/docs/a.txt", "root/docs/sub/b.txt", "c.txt", "new/e.txt")), r.names());
		assertEquals("GAMMA", new String(r.extract("c.txt"), "UTF-8"));
		// A missing entry gives null here, but an IOException when extracting to a folder below.
		assertNull(r.extract("nothing.txt"));
		File out = tmp.newFolder("out");
		// An empty prefix extracts every entry.
		r.extract("", out);
		assertEquals("alpha", read(new File(out, "root/docs/a.txt")));
		assertEquals("beta", read(new File(out, "root/docs/sub/b.txt")));
		assertEquals("delta", read(new File(out, "new/e.txt")));
		try {
			r.extract("nothing.txt", out);
			fail();
		} catch (IOException e) {
		}
		r.close();
		try {
			// After close, every read throws IOException.
			r.names();
			fail("closed");
		} catch (IOException e) {
		}
	}

	@Test
	public void folderEntriesAndUnsafeNames() throws Exception {
		// a zip as zip tools write it: folder entries of their own
		File zip = new File(tmp.getRoot(), "tool.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		String[][] entries = {{"dir/", ""}, {"dir/a.txt", "A"}, {"dir/sub/", ""}, {"dir/sub/b.txt", "B"}, {"top.txt", "T"}, {"../evil.txt", "E"}};
		for (int i = 0; i < entries.length; i++) {
			zos.putNextEntry(new ZipEntry(entries[i][0]));
			zos.write(entries[i][1].getBytes("UTF-8"));
		}
		zos.close();
		ZipFileReader r = new ZipFileReader(zip);
		File out = tmp.newFolder("x");
		// Only entries under "dir/" are written, and they keep the "dir/" part of their path.
		r.extract("dir/", out);
		assertEquals("A", read(new File(out, "dir/a.txt")));
		assertEquals("B", read(new File(out, "dir/sub/b.txt")));
		assertFalse(new File(out, "top.txt").exists());
		// A folder entry has no stream.
		assertNull(r.getInputStream("dir/"));
		try {
			// A name that climbs out of the target folder is refused, and nothing is written
			// beside that folder.
			r.extract("../evil.txt", out);
			fail();
		} catch (IOException e) {
			assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		}
		r.close();
	}
}
