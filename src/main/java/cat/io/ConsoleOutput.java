/*
 * Prints to a wrapped stream (System.out by default) like PrintStream, but formats arrays as
 * bracketed, comma-separated lists instead of the default array identity text. Each array overload
 * of print and println builds that string and hands it to the matching String overload. Byte
 * arrays are rendered through Strings.toHexString, while other primitive arrays are boxed through
 * Type.toObjectArray before Strings.join. The two write overrides flush after every write while
 * autoFlush is set.
 */
package cat.io;

import cat.types.Type;
import cat.util.Strings;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class ConsoleOutput extends PrintStream {
    /**
     * Mirrors the autoFlush given to PrintStream, whose own flag is private; it starts true to
     * match the constructors that pass true without storing it.
     */
    private boolean autoFlush = true;

    public ConsoleOutput() {
        super(System.out, true);
    }

    public ConsoleOutput(OutputStream os) {
        super(os, true);
    }

    public ConsoleOutput(OutputStream os, boolean autoFlush) {
        super(os, autoFlush);
        this.autoFlush = autoFlush;
    }

    /**
     * Throws UnsupportedEncodingException when PrintStream does not recognise the encoding name.
     */
    public ConsoleOutput(OutputStream os, boolean autoFlush, String encoding) throws UnsupportedEncodingException {
        super(os, autoFlush, encoding);
        this.autoFlush = autoFlush;
    }

    public ConsoleOutput(boolean autoFlush) {
        super(System.out, autoFlush);
        this.autoFlush = autoFlush;
    }


    /**
     * A null array is passed to the inherited overload instead of being formatted, so bracket
     * output applies only to non-null arrays.
     */
    public void print(byte[] array) {
        if (array == null) {
            super.print(array);
            return;
        }
        // Bytes go through Strings.toHexString with a comma separator rather than being boxed and
        // joined like the other primitive types.
        print("[" + Strings.toHexString(array, ",") + "]");
    }

    public void print(char[] array) {
        if (array == null) {
            super.print(array);
            return;
        }
        // Boxes each char so Strings.join can treat it as an object array; the same pattern
        // repeats for short, int, long, float and double.
        print("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void print(short[] array) {
        if (array == null) {
            super.print(array);
            return;
        }
        print("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void print(int[] array) {
        if (array == null) {
            super.print(array);
            return;
        }
        print("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void print(long[] array) {
        if (array == null) {
            super.print(array);
            return;
        }
        print("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void print(float[] array) {
        if (array == null) {
            super.print(array);
            return;
        }
        print("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void print(double[] array) {
        if (array == null) {
            super.print(array);
            return;
        }
        print("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    /**
     * Object arrays need no boxing and are joined directly.
     */
    public void print(Object[] array) {
        if (array == null) {
            super.print(array);
            return;
        }
        print("[" + Strings.join(array, ",") + "]");
    }


    /**
     * The println overloads follow the print ones exactly but end the line through
     * println(String).
     */
    public void println(byte[] array) {
        if (array == null) {
            super.println(array);
            return;
        }
        println("[" + Strings.toHexString(array, ",") + "]");
    }

    public void println(char[] array) {
        if (array == null) {
            super.println(array);
            return;
        }
        println("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void println(short[] array) {
        if (array == null) {
            super.println(array);
            return;
        }
        println("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void println(int[] array) {
        if (array == null) {
            super.println(array);
            return;
        }
        println("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void println(long[] array) {
        if (array == null) {
            super.println(array);
            return;
        }
        println("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void println(float[] array) {
        if (array == null) {
            super.println(array);
            return;
        }
        println("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void println(double[] array) {
        if (array == null) {
            super.println(array);
            return;
        }
        println("[" + Strings.join(Type.toObjectArray(array), ",") + "]");
    }

    public void println(Object[] array) {
        if (array == null) {
            super.println(array);
            return;
        }
        println("[" + Strings.join(array, ",") + "]");
    }


    /**
     * Flushes after every single byte while autoFlush is set, not only at newlines.
     */
    public void write(int c) {
        super.write(c);
        if (autoFlush) {
            flush();
        }
    }

    /**
     * Same flush rule for byte ranges; with autoFlush false, flushing is left to the caller.
     */
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        if (autoFlush) {
            flush();
        }
    }

}
