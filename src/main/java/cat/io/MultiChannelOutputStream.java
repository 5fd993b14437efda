/*
 * Copies every byte written to it onto a list of keyed output streams, called channels, so one
 * write reaches all of them in the order they were added. Every method locks the channel list, so
 * adds, removals and writes from different threads are serialized. A channel that throws during
 * write or flush is neither dropped nor rethrown; its exception is stored under its key, where
 * getError and hasErrors can report it and closeErrorChannels can later remove and close the
 * failed channels.
 */
package cat.io;

import cat.types.Type;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiChannelOutputStream
    extends OutputStream
{
  /**
   * Channels in insertion order; this list is also the monitor that guards both itself and the
   * error map.
   */
  private ArrayList outs = new ArrayList();
  /**
   * Maps a channel key to the last Throwable its stream threw in write or flush, until the key is
   * re-added, removed or closed.
   */
  private Map errs = new HashMap();

  /**
   * Pairs a stream with the key used to find, replace or remove it; keys are matched with
   * Type.objectEquals.
   */
  private class ChannelOutputStream
  {
    public final Object key;
    public final OutputStream out;

    ChannelOutputStream(Object key, OutputStream out)
    {
      this.key = key;
      this.out = out;
    }
  }

  public MultiChannelOutputStream()
  {
    super();
  }

  public void addChannel(final OutputStream out)
  {
    // The stream is its own key, so lookups must pass that same stream object.
    addChannel(out, out);
  }

  /**
   * A key already in use is replaced: its old entry is removed and the old stream closed, unless
   * it is the very object being added again, which stays open.
   */
  public void addChannel(final Object key, final OutputStream out)
  {
    synchronized (this.outs)
    {
      Iterator ite = this.outs.iterator();

      while (ite.hasNext())
      {
        ChannelOutputStream cw = (ChannelOutputStream)ite.next();

        if (Type.objectEquals(key, cw.key))
        {
          ite.remove();

          OutputStream old = cw.out;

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
      this.outs.add(new ChannelOutputStream(key, out));
      // Re-adding a key discards its recorded error.
      this.errs.remove(key);
    }
  }

  public OutputStream getChannel(final Object key)
  {
    synchronized (this.outs)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelOutputStream cw = (ChannelOutputStream)this.outs.get(i);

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
    synchronized (this.outs)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelOutputStream cw = (ChannelOutputStream)this.outs.get(i);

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
    synchronized (this.outs)
    {
      return !this.outs.isEmpty();
    }
  }

  /**
   * Detaches the channel without closing it and returns its stream, which the caller must then
   * close; null when no key matches.
   */
  public OutputStream removeChannel(final Object key)
  {
    synchronized (this.outs)
    {
      this.errs.remove(key);

      Iterator ite = this.outs.iterator();

      while (ite.hasNext())
      {
        ChannelOutputStream cw = (ChannelOutputStream)ite.next();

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
   * Unlike removeChannel this closes the matched stream, swallows close failures and drops the
   * key's error entry.
   */
  public void closeChannel(final Object key)
  {
    synchronized (this.outs)
    {
      Iterator ite = this.outs.iterator();

      while (ite.hasNext())
      {
        ChannelOutputStream cw = (ChannelOutputStream)ite.next();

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
  public OutputStream[] getChannels()
  {
    synchronized (this.outs)
    {
      OutputStream[] ws = new OutputStream[this.outs.size()];

      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelOutputStream cw = (ChannelOutputStream)this.outs.get(i);
        ws[i] = cw.out;
      }

      return ws;
    }
  }

  public Throwable getError(final Object key)
  {
    synchronized (this.outs)
    {
      return (Throwable)this.errs.get(key);
    }
  }

  public boolean hasError(final Object key)
  {
    synchronized (this.outs)
    {
      return this.errs.containsKey(key);
    }
  }

  public boolean hasErrors()
  {
    synchronized (this.outs)
    {
      return !this.errs.isEmpty();
    }
  }

  /**
   * Each channel gets the byte even if an earlier one failed, because failures only update the
   * error map; this method never throws IOException.
   */
  @Override
  public void write(final int b)
  {
    synchronized (this.outs)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelOutputStream cw = (ChannelOutputStream)this.outs.get(i);

        try
        {
          cw.out.write(b);
        }
        catch (InterruptedIOException e)
        {
          // Restores the thread's interrupt flag; interruption is not recorded as a channel error.
          Thread.currentThread().interrupt(); // 设置中断
        }
        catch (Throwable e)
        {
          // Catching Throwable records runtime exceptions too, replacing any earlier error for
          // this key.
          this.errs.put(cw.key, e);
        }
      }
    }
  }

  @Override
  public void write(byte[] b, int off, int len)
  {
    synchronized (this.outs)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelOutputStream cw = (ChannelOutputStream)this.outs.get(i);

        try
        {
          cw.out.write(b, off, len);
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

  @Override
  public void flush()
  {
    synchronized (this.outs)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelOutputStream cw = (ChannelOutputStream)this.outs.get(i);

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
   * Closes each stream, ignoring IOException, then empties the channel list and error map;
   * channels can be added again afterwards.
   */
  @Override
  public void close()
  {
    synchronized (this.outs)
    {
      for (int i = 0; i < this.outs.size(); i++)
      {
        ChannelOutputStream cw = (ChannelOutputStream)this.outs.get(i);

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
    synchronized (this.outs)
    {
      if (!this.errs.isEmpty())
      {
        Iterator ite = this.errs.keySet().iterator();
        Object key;
        Iterator ite2;
        ChannelOutputStream cw;

        while (ite.hasNext())
        {
          key = ite.next();
          ite2 = this.outs.iterator();

          while (ite2.hasNext())
          {
            cw = (ChannelOutputStream)ite2.next();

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
