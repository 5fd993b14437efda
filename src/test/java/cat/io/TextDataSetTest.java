/*
 * Checks TextDataSet loading delimited text files into rows and columns and saving them back. The
 * tests cover the header and trim flags of the four-argument constructor and the defaults of the
 * shorter constructors. They also cover changing the separator and header flag before saving, and
 * loading an empty file.
 */
package cat.io;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextDataSetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the rows as lists of cell strings, for comparing whole tables.
     */
    private static List rows(TextDataSet ds) {
        return ds.toObjectListList();
    }

    /** Delimited text with a header row read into a DataSet, written back and read again. */
    @Test
    public void headerRowTrimmedAndSavedBack() throws Exception {
        File f = tmp.newFile("t.csv");
        Stdio.writeTextFile(f, "id, name \n1, a \n2,b\n");
        // The arguments are the separator, then the header-row and trim flags, both on here: "id,
        // name " gives "id" and "name".
        TextDataSet ds = new TextDataSet(f, ",", true, true);
        assertArrayEquals(new String[] {"id", "name"}, ds.getColumnNames());
        assertEquals("a", ds.cell("name", 0).get());
        assertEquals(Arrays.asList(Arrays.asList("1", "a"), Arrays.asList("2", "b")), rows(ds));

        ds.cell("name", 1).set("c");
        File out = new File(tmp.getRoot(), "out.csv");
        ds.saveTo(out.getPath());
        String sep = System.getProperty("line.separator");
        // The saved text has no spaces because the values were trimmed on load, and each line ends
        // with the platform separator.
        assertEquals("id,name" + sep + "1,a" + sep + "2,c" + sep, Stdio.readTextFile(out));
        TextDataSet again = new TextDataSet(out.getPath(), ",", true, true);
        assertEquals(Arrays.asList(Arrays.asList("1", "a"), Arrays.asList("2", "c")), rows(again));
    }

    @Test
    public void withoutHeaderUntrimmedAndDefaults() throws Exception {
        File f = tmp.newFile("t.txt");
        Stdio.writeTextFile(f, "x, y\n1,2,3\n");
        // The two-argument form reads no header and does no trimming, so " y" keeps its space.
        TextDataSet ds = new TextDataSet(f, ",");
        assertEquals(3, ds.getColumnCount()); // grows with the widest line
        assertArrayEquals(new String[] {"col1", "col2", "col3"}, ds.getColumnNames());
        assertEquals(" y", ds.cell(1, 0).get());
        // The first line has only two cells, so its third cell is null.
        assertNull(ds.cell(2, 0).get());
        assertEquals("3", ds.cell(2, 1).get());

        Stdio.writeTextFile(f, "a\tb\n 1 \t2\n");
        // The one-argument form splits on tabs, takes the first line as a header, and trims " 1 "
        // to "1".
        TextDataSet tabs = new TextDataSet(f);
        assertArrayEquals(new String[] {"a", "b"}, tabs.getColumnNames());
        assertEquals(Arrays.asList(Arrays.asList("1", "2")), rows(tabs));
        tabs.setIncludeColumnName(false);
        tabs.setColumnSeparator(";");
        tabs.saveTo(f);
        assertEquals("1;2" + System.getProperty("line.separator"), Stdio.readTextFile(f));
        tabs.setColumnSeparator("|"); // taken as text, not as a pattern
        tabs.saveTo(f);
        // Saving and loading with '|' keeps the two cells apart, which a regex split on '|' would
        // not.
        tabs.loadFrom(f);
        assertEquals(Arrays.asList(Arrays.asList("1", "2")), rows(tabs));

        Stdio.writeTextFile(f, "");
        tabs.setIncludeColumnName(true);
        tabs.loadFrom(f);
        // An empty file read with a header expected yields no rows and no columns.
        assertEquals(0, tabs.getRowCount());
        assertEquals(0, tabs.getColumnCount());
    }
}
