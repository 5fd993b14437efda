/*
 * Checks MultiChannelOutputStream and MultiChannelWriter, which send each write to every named
 * channel. A channel whose write throws does not stop the others. Its exception is kept under its
 * key until closeErrorChannels closes the channel and removes it. The tests also cover replacing,
 * removing and closing channels by key.
 */
package cat.io;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.Test;

public class MultiChannelTest {

    /**
     * A writer whose writes always fail; closed records whether the multi-channel writer closed
     * it.
     */
    static class Broken extends Writer {
        boolean closed;
        public void write(char[] c, int off, int len) throws IOException { throw new IOException("broken"); }
        public void flush() { }
        public void close() { closed = true; }
    }

    /** One write reaches every channel; a failing channel is recorded, then dropped and closed. */
    @Test
    public void failingStreamChannelRecordedAndClosed() throws Exception {
        MultiChannelOutputStream mc = new MultiChannelOutputStream();
        ByteArrayOutputStream good = new ByteArrayOutputStream();
        final boolean[] closed = {false};
        OutputStream bad = new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("bad"); }
            public void close() { closed[0] = true; }
        };
        mc.addChannel("good", good);
        mc.addChannel("bad", bad);
        mc.write("hi".getBytes());
        // Both writes fail on bad, yet good still receives all three bytes.
        mc.write('!');
        mc.flush();
        assertEquals("hi!", good.toString());
        assertTrue(mc.hasErrors());
        assertFalse(mc.hasError("good"));
        // The recorded error is the very exception the channel threw.
        assertEquals("bad", mc.getError("bad").getMessage());
        mc.closeErrorChannels();
        assertTrue(closed[0]);
        // Closing the error channels also clears their recorded errors.
        assertFalse(mc.hasChannel("bad") || mc.hasErrors());
        assertSame(good, mc.getChannel("good"));
        // replacing a key closes the old stream; removing does not
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        mc.addChannel("good", other);
        assertEquals(1, mc.getChannels().length);
        // removeChannel hands back the stream without closing it.
        assertSame(other, mc.removeChannel("good"));
        assertFalse(mc.hasChannels());
    }

    @Test
    public void writerChannels() throws Exception {
        MultiChannelWriter mw = new MultiChannelWriter();
        StringWriter sw = new StringWriter();
        Broken broken = new Broken();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mw.addChannel("s", sw);
        mw.addChannel("b", broken);
        mw.addChannel("o", bytes); // wrapped in a buffered writer: seen after flush
        mw.write("text");
        mw.write(new char[] {'!'});
        // Nothing reaches the byte stream until a flush empties the writer that wraps it.
        assertEquals("", bytes.toString());
        mw.flush();
        assertEquals("text!", sw.toString());
        assertEquals("text!", bytes.toString());
        assertTrue(mw.hasError("b"));
        mw.closeErrorChannels();
        assertTrue(broken.closed);
        assertFalse(mw.hasChannel("b"));
        mw.closeChannel("s");
        assertNull(mw.getChannel("s"));
        assertTrue(mw.hasChannel("o"));
        // close closes and drops every remaining channel.
        mw.close();
        assertFalse(mw.hasChannels());
    }
}
