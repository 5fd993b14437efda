/*
 * Checks Logger writing to daily files and to streams. The file test expects the logger to create
 * its folder, to build the file name from a name, the current date and an extension, to stamp
 * lines with the time of day, to write stack traces after the message, and to refuse writes once
 * closed. The stream test checks level filtering on the main output and on an extra writer with
 * its own level, the optional level name, and output of the caller's location.
 */
package cat.io;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A daily file log named "<name> yyyy-MM-dd.<ext>" in a folder it creates. */
    @Test
    public void dailyFileLog() throws Exception {
        File dir = new File(tmp.getRoot(), "logs");
        // The date is taken both before and after logging, so the name check still passes if the
        // test crosses midnight.
        String before = day();
        Logger log = new Logger(dir.getPath(), "app", "txt", Logger.LOG_LEVEL_DEBUG);
        log.debug("first");
        log.error("second", new IllegalStateException("boom"));
        String name = log.getCurFileName();
        log.close();
        assertTrue(name, name.equals("app " + before + ".txt") || name.equals("app " + day() + ".txt"));
        String text = Stdio.readTextFile(new File(dir, name));
        // File lines carry only the time of day, with no level name by default, and the
        // exception's stack trace follows its message.
        assertTrue(text, text.matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] first\r?\n\\[.{12}\\] second\r?\n"
            + "java.lang.IllegalStateException: boom.*"));
        assertNull(log.getCurFileName());
        try {
            log.info("after close");
            fail();
        } catch (IllegalStateException e) {
            // expected
        }
        // With an empty name, the file name is just the date, with "log" as the default extension.
        Logger unnamed = new Logger(dir.getPath(), "", Logger.LOG_LEVEL_INFO);
        unnamed.info("no name");
        assertTrue(unnamed.getCurFileName().matches("\\d{4}-\\d\\d-\\d\\d\\.log"));
        assertTrue(new File(dir, unnamed.getCurFileName()).length() > 0);
        unnamed.close();
    }

    private static String day() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void levelsExtraWriterAndCallerInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringWriter extra = new StringWriter();
        Logger log = new Logger(out, Logger.LOG_LEVEL_WARN);
        // Adds the level name after the timestamp.
        log.setShowLogLevel(true);
        log.setExtendWriter(extra);
        // The extra writer has its own threshold, so it receives the INFO line that the WARN-level
        // main output drops.
        log.setExtendLevel(Logger.LOG_LEVEL_INFO);
        log.debug("d");
        log.info("i");
        log.warn("w");
        log.error("e", new RuntimeException("boom"));
        log.log("off", null, Logger.LOG_LEVEL_OFF);
        // Passing true writes the caller's class, method, file and line right after the level
        // name, as checked below.
        log.warn("here", true);
        String main = out.toString();
        String ext = extra.toString();
        assertFalse(main, main.contains("] INFO i") || main.contains("] DEBUG d") || main.contains("off"));
        // Stream lines carry the month and day before the time.
        assertTrue(main, main.matches("(?s)\\[\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] WARN w\r?\n.*"));
        assertTrue(main, main.contains("] ERROR e") && main.contains("java.lang.RuntimeException: boom"));
        assertTrue(main, main.contains("] WARN cat.io.LoggerTest.levelsExtraWriterAndCallerInfo(LoggerTest.java:"));
        assertTrue(ext, ext.contains("] INFO i") && ext.contains("] WARN w") && ext.contains("boom"));
        assertFalse(ext, ext.contains("DEBUG"));
        log.setLevel(Logger.LOG_LEVEL_OFF);
        log.setExtendWriter(null);
        // With the level OFF and no extra writer, nothing is written, even at ERROR.
        log.error("silent");
        assertFalse(out.toString().contains("silent"));
    }
}
