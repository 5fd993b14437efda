/*
 * Reads console input line by line on top of BufferedReader, with constructors for standard input,
 * any byte stream (optionally with a charset name) or any Reader. readString is plain readLine.
 * Each numeric reader consumes one whole line and parses it after trimming, throwing EOFException
 * at end of input and NumberFormatException for text that is not a number.
 */
package cat.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * <h2>ConsoleInput类</h2>
 * <p>输入流</p>
 */
public
class ConsoleInput extends BufferedReader
{
    /**
     * Uses the platform default charset, as do all byte-stream constructors without an encoding
     * name.
     */
    public ConsoleInput()
    {
        super(new InputStreamReader(System.in));
    }

    public ConsoleInput(int bufferSize)
    {
        super(new InputStreamReader(System.in),bufferSize);
    }

    public ConsoleInput(InputStream is)
    {
        super(new InputStreamReader(is));
    }

    public ConsoleInput(InputStream is,int bufferSize)
    {
        super(new InputStreamReader(is),bufferSize);
    }

    public ConsoleInput(InputStream is, int bufSize, String encode)
        throws UnsupportedEncodingException
    {
        super(new InputStreamReader(is,encode),bufSize);
    }

    public ConsoleInput(Reader reader)
    {
        super(reader);
    }

    public ConsoleInput(Reader reader,int bufferSize)
    {
        super(reader,bufferSize);
    }

    /**
     * 读取一个字符串
     *
     * @return String
     * @throws IOException
     */
    public String readString()
        throws IOException
    {
        return readLine();
    }

    /**
     * 读取一个数
     *
     * @return Double
     * @throws IOException
     */
    public Double readNumber()
        throws IOException
    {
        String s = readString();
        if (s == null)
        {
            throw new EOFException();
        }
        // Parsed by Double, so forms such as '1e3' and ' 2.5 ' are accepted.
        return new Double(s.trim());
    }

    /**
     * 读取一个int整数
     *
     * @return int
     * @throws IOException
     */
    public int readInt()
        throws IOException
    {
        // Drops the fraction toward zero, e.g. '-2.7' gives -2; values beyond int range clamp to
        // the int limits.
        return readNumber().intValue();
    }

    /**
     * 读取一个long整数
     *
     * @return long
     * @throws IOException
     */
    public long readLong()
        throws IOException
    {
        String s = readString();
        if (s == null)
        {
            throw new EOFException();
        }
        try
        {
            // Tries an exact long first so large values keep full precision; only on failure does
            // it fall back to Double, e.g. '3.9' gives 3.
            return Long.parseLong(s.trim());
        }
        catch (NumberFormatException ex)
        {
            return new Double(s.trim()).longValue();
        }
    }

    /**
     * 读取一个double值
     *
     * @return double
     * @throws IOException
     */
    public double readDouble()
        throws IOException
    {
        // Auto-unboxes the Double returned by readNumber.
        return readNumber();
    }
}
