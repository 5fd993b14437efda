/*
 * Checks Stdio's file helpers inside a temporary folder. One test copies, writes, appends and
 * searches files, and reads them line by line and through file URLs. Another covers copies that
 * would recurse into themselves, copies onto the same file or into a folder, failures on missing
 * sources, and clearing and deleting folders. The last checks dated and unique file creation, the
 * extension helpers, and bounded stream reads.
 */
package cat.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StdioTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns paths relative to base, sorted so that search order does not matter. Folders end in
     * '/' because File.toURI adds one for existing directories.
     */
    private static List<String> names(List files, File base) {
        List<String> r = new ArrayList<>();
        for (Object f : files) r.add(base.toURI().relativize(((File) f).toURI()).getPath());
        Collections.sort(r);
        return r;
    }

    /** A folder copied into a sibling whose name starts with its own, then searched and read line by line. */
    @Test
    public void copySearchAndReadByLine() throws Exception {
        File root = tmp.getRoot();
        File a = new File(root, "a");
        // Copying to a path under a missing folder creates a/x first.
        Stdio.copyFile(new File(tmp.newFile("src.txt").getPath()), new File(a, "x/f.txt")); // creates a/x
        Stdio.writeTextFile(new File(a, "x/f.txt"), "l1\nl2\n");
        // true appends, so the file now holds l1, l2 and l3.
        Stdio.writeTextFile(new File(a, "x/f.txt").getPath(), "l3\n", true);
        Stdio.writeFile(new File(a, "b.bin"), new byte[] {1, 2});
        // "ab" starts with "a" but is not inside it, so this must not count as an overlapping
        // copy. The folder lands as ab/a.
        Stdio.copyFile(a.getPath(), new File(root, "ab").getPath());
        File ab = new File(root, "ab");
        // A null filter lists files only, not folders.
        assertEquals(List.of("a/b.bin", "a/x/f.txt"), names(Stdio.searchFiles(ab, null), ab));
        FileFilter txtOrDir = f -> f.isDirectory() || f.getName().endsWith(".txt");
        assertEquals(List.of("a/x/f.txt"), names(Stdio.searchFiles(ab, txtOrDir), ab));
        // A filter that rejects folders still finds f.txt, so the filter is not used to prune the
        // walk.
        assertEquals(List.of("a/x/f.txt"), names(Stdio.searchFiles(ab, f -> f.getName().endsWith(".txt")), ab));
        assertEquals(List.of("a/x/"), names(Stdio.searchDirs(ab, (d, n) -> n.equals("x")), ab));

        List<String> lines = new ArrayList<>();
        assertEquals(3, Stdio.readFileByLine(new File(ab, "a/x/f.txt"), "UTF-8", lines::add));
        assertEquals(List.of("l1", "l2", "l3"), lines);
        // The callback returns false on "q", which stops the read. The count includes that line,
        // so it is 2.
        assertEquals(2, Stdio.readStreamByLine(new ByteArrayInputStream("p\nq\nr".getBytes()), l -> !l.equals("q")));
        URL url = new File(ab, "a/x/f.txt").toURI().toURL();
        // The same rule applies here: the first line returns false, so the count is 1.
        assertEquals(1, Stdio.readUrlByLine(url, l -> false));
        assertEquals("l1\nl2\nl3\n", new String(Stdio.readURL(url, 1, 0)));
        assertArrayEquals(new byte[] {1, 2}, Stdio.readFile(new File(ab, "a/b.bin")));
    }

    @Test
    public void copyOverlapsAndFileTargets() throws Exception {
        File a = tmp.newFolder("a");
        File sub = tmp.newFolder("a", "sub");
        // Copying a folder onto itself, into its own subfolder, or to a not-yet-existing path
        // inside that subfolder must each fail with the overlap message.
        for (File dst : new File[] {a, sub, new File(sub, "deeper")}) {
            try {
                Stdio.copyFile(a, dst);
                fail(dst.getPath());
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("重叠递归复制"));
            }
        }
        File f = new File(sub, "f.txt");
        Stdio.writeTextFile(f, "data");
        // When source and target are the same, there is no error and the content is unchanged.
        Stdio.copyFile(f, f); // onto itself: left as it is
        // A folder target receives the file under its own name.
        Stdio.copyFile(f, tmp.getRoot()); // into a folder, same name
        assertEquals("data", Stdio.readTextFile(new File(tmp.getRoot(), "f.txt").getPath()));
        try {
            Stdio.copyFile(new File(a, "missing"), tmp.getRoot());
            fail();
        } catch (IOException e) {
            // expected
        }
        try {
            Stdio.readURL(new File(a, "missing").toURI().toURL(), 2, 0);
            fail();
        } catch (IOException e) {
            // expected, after the retry
        }
        Stdio.clearDir(a);
        assertEquals(0, a.list().length);
        // Deletes the whole tree, including the root folder itself.
        Stdio.removeFile(tmp.getRoot().getPath());
        assertFalse(tmp.getRoot().exists());
    }

    @Test(timeout = 10000)
    public void namesAndStreams() throws Exception {
        File dir = tmp.getRoot();
        String before = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File daily = Stdio.createDailyFile(dir, "p", ".s");
        assertTrue(daily.isFile());
        // The name is the prefix, 20 digits and the suffix. Digits 1..8 are the date, which is
        // also the folder's name.
        assertTrue(daily.getName(), daily.getName().matches("p\\d{20}\\.s"));
        assertEquals(daily.getName().substring(1, 9), daily.getParentFile().getName());
        // Compared with the date taken before the call, to allow for crossing midnight.
        assertTrue(daily.getName().substring(1, 9).compareTo(before) >= 0);
        // Yearly folders have 4-character names and hourly folders 10.
        assertEquals(4, Stdio.createYearlyFile(dir, "y", "").getParentFile().getName().length());
        assertEquals(10, Stdio.createHourlyFile(dir, "h", "").getParentFile().getName().length());
        File slice = Stdio.createTimesliceFile(dir, "t", ".x");
        // Timeslice files go straight into dir, with no dated subfolder.
        assertEquals(dir, slice.getParentFile());
        assertTrue(slice.getName().matches("t\\d{20}\\.x"));
        File u1 = Stdio.createUniqueFile(dir, "u", ".tmp");
        File u2 = Stdio.createUniqueFile(dir, "u", ".tmp");
        assertTrue(u1.isFile() && u2.isFile() && !u1.equals(u2));
        // Unique names are the prefix followed by hex digits.
        assertTrue(u1.getName().matches("u[0-9a-fA-F]+\\.tmp"));

        // Extensions include the dot, and a dot in a folder name is not taken as an extension.
        assertEquals(".txt", Stdio.getExtName("a.b/c.txt"));
        assertEquals("", Stdio.getExtName("a.b/c"));
        // The backslash is treated as a separator, so the name "c" has no extension.
        assertEquals("a.b\\c", Stdio.removeExtName("a.b\\c"));
        assertEquals("x/y.log", Stdio.changeExtName("x/y.txt", "log"));
        // changeExtName replaces an existing extension or adds a new one, supplying the dot if it
        // is missing.
        assertEquals("x/y.log", Stdio.changeExtName("x/y", ".log"));

        byte[] data = new byte[10000];
        data[9999] = 9;
        // The 9 at the last index shows the read goes all the way to the end.
        assertArrayEquals(data, Stdio.readStream(new ByteArrayInputStream(data)));
        assertArrayEquals(new byte[] {0, 0}, Stdio.readStream(new ByteArrayInputStream(data), 2));
        // The limit caps the length; a shorter stream gives what it has, and a limit of 0 gives
        // nothing.
        assertEquals(1, Stdio.readStream(new ByteArrayInputStream(new byte[] {5}), 4).length);
        assertEquals(0, Stdio.readStream(new ByteArrayInputStream(data), 0).length);
    }
}
