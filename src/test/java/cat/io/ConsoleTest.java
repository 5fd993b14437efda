/*
 * Drives Console with scripted input streams and checks what it writes. A helper runs the
 * console's loop on its own thread and requires the loop to end by itself once the input is used
 * up. One test covers variables, %name% expansion, commands added by reflection and the error
 * messages. Another covers the built-in commands, a default command for unmatched input, running a
 * shell script and the exit prompt. A last test checks that ConsoleInput reads a long without
 * losing digits.
 */
package cat.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleTest {

    /**
     * These are the targets registered by reflection. hello receives the console itself. upper
     * receives only the argument, stores it upper-cased in seen, and throws on an empty argument.
     */
    public static class Commands {
        public void hello(Console console, String arg) {
            console.getOutput().println("Hello " + arg + "!");
        }

        public void upper(String arg) throws Exception {
            if (arg.length() == 0) throw new Exception("no argument");
            seen = arg.toUpperCase();
        }

        String seen;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void run(Console console) throws Exception {
        // The daemon thread and bounded join turn a console that never returns into a test failure
        // instead of a hung test run.
        Thread t = new Thread(console::run);
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse("run() ends at end of input", t.isAlive());
    }

    /** A Console on given streams runs commands added by reflection until its input ends. */
    @Test
    public void runsCommandsUntilEndOfInput() throws Exception {
        // The lines in turn set a variable, expand it, call upper, try an unknown command, use
        // "%%" as a literal percent, leave "%x" unterminated, and end with an empty line.
        String in = "set name=World\nhello %name%\nupper abc\nbogus 1\nhello 100%%\nhello %x\n\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Console console = new Console(new ByteArrayInputStream(in.getBytes("UTF-8")), 64, "UTF-8", out, true, "UTF-8");
        Commands cmds = new Commands();
        console.addCommand("hello", cmds, "hello", "greets");
        console.addCommand("upper", cmds, "upper");
        run(console);
        String text = out.toString("UTF-8");
        assertEquals("World", console.getEnv("name"));
        assertTrue(text, text.contains("Hello World!"));
        assertEquals("ABC", cmds.seen);
        assertTrue(text, text.contains("无效命令: bogus 1"));
        assertTrue(text, text.contains("Hello 100%!"));
        assertTrue(text, text.contains("通配符%使用不正确"));
        assertTrue(text, text.endsWith(">"));
    }

    @Test
    public void builtInsAndDefaultCommand() throws Exception {
        File dir = tmp.newFolder("sub");
        new File(dir, "f.txt").createNewFile();
        File script = new File(dir, "run.sh"); // more output than a pipe holds, then the system's HOME and a console variable
        Stdio.writeTextFile(script, "#!/bin/sh\nhead -c 100000 /dev/zero\necho \"$HOME $a\" > out.txt\n");
        script.setExecutable(true);
        // "zzz q" matches no command, so the whole line goes to the default command upper. quit is
        // answered "n", so the console keeps running. "exit y" then ends it, so "hello never" must
        // not run.
        String in = "cd " + dir.getPath() + "\ndir\nls\nset a=1\nenvs\nexec run.sh\nhelp\ncd nowhere\nzzz q\nquit\nn\nexit y\nhello never\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Console console = new Console(new ByteArrayInputStream(in.getBytes("UTF-8")), 64, "UTF-8", out, true, "UTF-8");
        Commands cmds = new Commands();
        console.addCommand("hello", cmds, "hello", "greets");
        console.setDefaultCommand(cmds, "upper");
        console.setShowPath(true);
        run(console);
        String text = out.toString("UTF-8");
        assertEquals(dir.getCanonicalFile(), console.getCWD());
        assertTrue(text, text.contains(dir.getCanonicalPath() + ">"));
        assertTrue(text, text.contains("f.txt"));
        assertTrue(text, text.contains("cwd=" + dir.getCanonicalPath()));
        assertTrue(text, text.contains("a=1"));
        assertTrue(text, text.contains("hello               \t:greets"));
        assertTrue(text, text.contains("不存在"));
        assertEquals("ZZZ Q", cmds.seen);
        assertTrue(text, text.contains("确定要退出本控制台吗"));
        assertFalse(text, text.contains("Hello never"));
        File made = new File(dir, "out.txt");
        // Polls for up to ten seconds, because the script may still be running after run()
        // returns.
        for (int i = 0; i < 100 && made.length() == 0; i++) Thread.sleep(100);
        // Shows that the child process gets the system environment plus the console variable set
        // with "set a=1".
        assertEquals(System.getenv("HOME") + " 1\n", Stdio.readTextFile(made));
    }

    @Test
    public void readLongKeepsEveryDigit() throws Exception {
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly; any path through
        // double would yield ...992.
        assertEquals(9007199254740993L, new ConsoleInput(new StringReader("9007199254740993\n")).readLong());
    }
}
