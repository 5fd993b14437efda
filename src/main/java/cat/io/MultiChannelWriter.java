/*
 * Copies every character or string written to it onto a list of keyed writers, called channels, so
 * one write reaches all of them in the order they were added. Every method synchronizes on the
 * inherited Writer lock, which the no-argument Writer constructor sets to this object, so adds,
 * removals and writes from different threads are serialized. A channel that throws during write or
 * flush stays in the list and its exception is not rethrown; the error is stored under its key for
 * getError and hasErrors, and closeErrorChannels later removes and closes every failed channel.
 */
package cat.io;

import cat.types.Type;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiChannelWriter
    extends Writer
{
  /**
   * Channels in insertion order, guarded by the inherited lock together with the error map.
   */
  private ArrayList outs = new ArrayList();
  /**
   * Maps a channel key to the last Throwable its writer threw in write or flush, until the key is
   * re-added, removed or closed.
   */
  private Map errs = new HashMap();

  /**
   * Pairs a writer with the key used to find, replace or remove it; keys are matched with
   * Type.objectEquals.
   */
  private class ChannelWriter
  {
    public final Object key;
    public final Writer out;

    ChannelWriter(Object key, Writer out)
    {
      this.key = key;
      this.out = out;
    }
  }

  public MultiChannelWriter()
  {
    super();
  }

  /**
   * The stream becomes the key while the stored channel is a wrapping writer, so getChannel with
   * this stream returns the wrapper, not the stream.
   */
  public void addChannel(final OutputStream out)
  {
    addChannel(out, out);
  }

  /**
   * Wraps the stream in a BufferedWriter over an OutputStreamWriter using the platform default
   * charset; characters reach the stream only when the buffer fills, on flush or on close.
   */
  public void addChannel(final Object key, final OutputStream out)
  {
    this.addChannel(key, new BufferedWriter(new OutputStreamWriter(out)));
  }

  /**
   * The writer is its own key, so lookups must pass that same writer object.
   */
  public void addChannel(final Writer out)
  {
    addChannel(out, out);
  }

  /**
   * A key already in use is replaced: its old entry is removed and the old writer closed, unless
   * it is the very object being added again, which stays open.
   */
  public void addChannel(final Object key, final Writer out)
  {
    synchronized (this.lock)
    {
      Iterator ite = this.outs.iterator();

      while (ite.hasNext())
      {
        ChannelWriter cw = (ChannelWriter)ite.next();

        if (Type.objectEquals(key, cw.key))
        {
          ite.remove();

          Writer old = cw.out;

          if (old != out)
          {
            try
            {
              old.close();
            }
            catch (InterruptedIOException e)
            {
              Thread.currentThread().interrupt(); // 设置中断
            }
            catch (IOException ignore)
            {
              // ignore
            }
          }

          break;
        }
      }

      // The new entry is appended, so a replaced channel moves to the end of the write order.
      this.outs.add(new ChannelWriter(key, out));
      // Re-adding a key discards its recorded error.
      this.errs.remove(key);
    }
  }

  public Writer getChannel(final Object key)
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelWriter cw = (ChannelWriter)this.outs.get(i);

        if (Type.objectEquals(key, cw.key))
        {
          return cw.out;
        }
      }

      return null;
    }
  }

  public boolean hasChannel(final Object key)
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelWriter cw = (ChannelWriter)this.outs.get(i);

        if (Type.objectEquals(key, cw.key))
        {
          return true;
        }
      }

      return false;
    }
  }

  public boolean hasChannels()
  {
    synchronized (this.lock)
    {
      return !this.outs.isEmpty();
    }
  }

  /**
   * Detaches the channel without closing it and returns its writer, which the caller must then
   * close; null when no key matches.
   */
  public Writer removeChannel(final Object key)
  {
    synchronized (this.lock)
    {
      this.errs.remove(key);

      Iterator ite = this.outs.iterator();

      while (ite.hasNext())
      {
        ChannelWriter cw = (ChannelWriter)ite.next();

        if (Type.objectEquals(key, cw.key))
        {
          ite.remove();
          return cw.out;
        }
      }

      return null;
    }
  }

  /**
   * Unlike removeChannel this closes the matched writer, swallows close failures and drops the
   * key's error entry.
   */
  public void closeChannel(final Object key)
  {
    synchronized (this.lock)
    {
      Iterator ite = this.outs.iterator();

      while (ite.hasNext())
      {
        ChannelWriter cw = (ChannelWriter)ite.next();

        if (Type.objectEquals(key, cw.key))
        {
          ite.remove();

          try
          {
            cw.out.close();
          }
          catch (InterruptedIOException e)
          {
            Thread.currentThread().interrupt(); // 设置中断

            continue;
          }
          catch (IOException ignore)
          {
            continue;
          }

          break;
        }
      }

      this.errs.remove(key);
    }
  }

  /**
   * Returns a fresh array in write order that callers can iterate without holding the lock.
   */
  public Writer[] getChannels()
  {
    synchronized (this.lock)
    {
      Writer[] ws = new Writer[this.outs.size()];

      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelWriter cw = (ChannelWriter)this.outs.get(i);
        ws[i] = cw.out;
      }

      return ws;
    }
  }

  public Throwable getError(final Object key)
  {
    synchronized (this.lock)
    {
      return (Throwable)this.errs.get(key);
    }
  }

  public boolean hasError(final Object key)
  {
    synchronized (this.lock)
    {
      return this.errs.containsKey(key);
    }
  }

  public boolean hasErrors()
  {
    synchronized (this.lock)
    {
      return !this.errs.isEmpty();
    }
  }

  /**
   * Each channel gets the character even if an earlier one failed, because failures only update
   * the error map; this method never throws IOException.
   */
  @Override
  public void write(final int c)
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelWriter cw = (ChannelWriter)this.outs.get(i);

        try
        {
          cw.out.write(c);
        }
        catch (InterruptedIOException e)
        {
          // Restores the thread's interrupt flag; interruption is not recorded as a channel error.
          Thread.currentThread().interrupt(); // 设置中断
        }
        catch (Throwable e)
        {
          // Catching Throwable records runtime exceptions too, such as an out-of-range offset,
          // replacing any earlier error for this key.
          this.errs.put(cw.key, e);
        }
      }
    }
  }

  @Override
  public void write(final char[] buf, final int off, final int len)
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelWriter cw = (ChannelWriter)this.outs.get(i);

        try
        {
          cw.out.write(buf, off, len);
        }
        catch (InterruptedIOException e)
        {
          Thread.currentThread().interrupt(); // 设置中断
        }
        catch (Throwable e)
        {
          this.errs.put(cw.key, e);
        }
      }
    }
  }

  /**
   * Delegates with the whole array; a null array throws NullPointerException here, before any
   * channel is touched.
   */
  @Override
  public void write(final char[] buf)
  {
    this.write(buf, 0, buf.length);
  }

  @Override
  public void write(final String s, final int off, final int len)
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelWriter cw = (ChannelWriter)this.outs.get(i);

        try
        {
          cw.out.write(s, off, len);
        }
        catch (InterruptedIOException e)
        {
          Thread.currentThread().interrupt(); // 设置中断
        }
        catch (Throwable e)
        {
          this.errs.put(cw.key, e);
        }
      }
    }
  }

  /**
   * Delegates with the whole string so each channel receives it in one call; a null string throws
   * NullPointerException before the lock is taken.
   */
  @Override
  public void write(final String text)
  {
    this.write(text, 0, text.length());
  }

  /**
   * Flushing matters for channels added as OutputStreams, whose buffered wrappers hold written
   * text until flushed.
   */
  @Override
  public void flush()
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelWriter cw = (ChannelWriter)this.outs.get(i);

        try
        {
          cw.out.flush();
        }
        catch (InterruptedIOException e)
        {
          Thread.currentThread().interrupt();
        }
        catch (Throwable e)
        {
          this.errs.put(cw.key, e);
        }
      }
    }
  }

  /**
   * Closes each writer, which also flushes buffered wrappers, ignoring IOException, then empties
   * the channel list and error map; channels can be added again afterwards.
   */
  @Override
  public void close()
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelWriter cw = (ChannelWriter)this.outs.get(i);

        try
        {
          cw.out.close();
        }
        catch (InterruptedIOException e)
        {
          Thread.currentThread().interrupt(); // 设置中断
        }
        catch (IOException ignore)
        {
          // ignore
        }
      }

      this.outs.clear();
      this.errs.clear();
    }
  }

  /**
   * For each key with a recorded error, removes its channel from the list and closes it, then
   * clears the whole error map.
   */
  public void closeErrorChannels()
  {
    synchronized (this.lock)
    {
      if (!this.errs.isEmpty())
      {
        Iterator ite = this.errs.keySet().iterator();
        Object key;
        Iterator ite2;
        ChannelWriter cw;

        while (ite.hasNext())
        {
          key = ite.next();
          ite2 = this.outs.iterator();

          while (ite2.hasNext())
          {
            cw = (ChannelWriter)ite2.next();

            if (Type.objectEquals(key, cw.key))
            {
              ite2.remove();

              try
              {
                cw.out.close();
                break;
              }
              catch (InterruptedIOException e)
              {
                Thread.currentThread().interrupt(); // 设置中断
              }
              catch (IOException ignore)
              {
                // ignore
              }
            }
          }
        }

        this.errs.clear();
      }
    }
  }
}
