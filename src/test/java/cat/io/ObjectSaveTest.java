/*
 * Checks ObjectSave's saving and restoring of serializable objects and what it returns on failure.
 * Saving reports success as a boolean, and restoring yields null when it fails, as the assertions
 * expect. One test starts a second JVM inside a temporary folder, so that main saves and restores
 * under a bare file name relative to that folder.
 */
package cat.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectSaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Saves and restores under a bare file name, in the current folder of the JVM that runs it. */
    public static void main(String[] args) {
        // The output "true [1, a]" means saving succeeded and restoring returned the list.
        System.out.print(ObjectSave.saveObject(new ArrayList(Arrays.asList(1, "a")), "saved.obj"));
        System.out.print(" " + ObjectSave.restoreObject("saved.obj"));
    }

    /** An object saved to a bare file name (no folder) is restored from it. */
    @Test
    public void bareFileNameInCurrentFolder() throws Exception {
        // Builds the child JVM's classpath from the locations that hold ObjectSave and this test
        // class.
        String cp = new File(ObjectSave.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            + File.pathSeparator
            + new File(ObjectSaveTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File java = new File(System.getProperty("java.home"), "bin/java");
        // The working directory is the temporary folder, so "saved.obj" is created there. Stderr
        // is merged into the output so that a failure shows up in out.
        Process p = new ProcessBuilder(java.getPath(), "-cp", cp, ObjectSaveTest.class.getName())
            .directory(tmp.getRoot()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals("true [1, a]", out);
        assertTrue(new File(tmp.getRoot(), "saved.obj").isFile());
    }

    @Test
    public void foldersMissingFilesAndBadData() throws Exception {
        File deep = new File(tmp.getRoot(), "a/b/o.bin");
        // Saving creates the missing folders a/b.
        assertTrue(ObjectSave.saveObject("x", deep));
        assertEquals("x", ObjectSave.restoreObject(deep.getPath()));
        assertFalse(ObjectSave.saveObject(null, deep));
        // A null object or one that is not serializable gives false, not an exception.
        assertFalse(ObjectSave.saveObject(new Object(), deep)); // not serializable
        assertNull(ObjectSave.restoreObject(new File(tmp.getRoot(), "none")));
        File junk = tmp.newFile("junk");
        new FileOutputStream(junk).close();
        // An empty file holds no object, so restore returns null.
        assertNull(ObjectSave.restoreObject(junk));
        // a folder where a file is needed
        assertFalse(ObjectSave.saveObject("y", tmp.newFolder("dir")));
    }
}
