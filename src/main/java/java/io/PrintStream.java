/*
 * Writes text forms of primitives, strings, char arrays and objects to the wrapped byte stream,
 * turning each into bytes with the platform default charset through String.getBytes. Each output
 * method catches IOException and records it in the error flag instead of throwing, and callers
 * poll checkError, which also flushes. With autoFlush on, print(String), every println and
 * write(byte[],int,int) flush after writing, while write(int) flushes only after a '\n' byte. Each
 * write sequence runs while holding this object's monitor, so the text and line terminator of one
 * call stay together against other calls on this stream.
 */
package java.io;

public class PrintStream extends FilterOutputStream
{
  /**
   * Set only by the two-argument constructor and never changed afterwards; false when the
   * one-argument constructor is used.
   */
  private boolean flush;
  /**
   * Sticky: a failed operation or setError sets it, and nothing in this class clears it again.
   */
  private boolean error;
  /**
   * Written instead of a null String or Object: the four bytes from offset 0.
   */
  private static final byte[] nullBytes = {'n', 'u', 'l', 'l'};
  /**
   * Every println ends with these two bytes, carriage return then line feed, whatever the
   * platform.
   */
  private static final byte[] newLine = {'\r', '\n'};

  public PrintStream(OutputStream out)
  {
    super(out);
  }

  public PrintStream(OutputStream out, boolean autoFlush)
  {
    super(out);
    flush = autoFlush;
  }

  /**
   * Flushes first so that a failure still pending in the wrapped stream is recorded before the
   * flag is read; the result is also true if any earlier call failed.
   */
  public boolean checkError()
  {
    try
    {
      out.flush();
    }
    catch (IOException e)
    {
      error = true;
    }
    return error;
  }

  public void close()
  {
    try
    {
      // out is closed even when its flush throws; either failure sets the flag.
      try
      {
        out.flush();
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void flush()
  {
    try
    {
      out.flush();
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(char c)
  {
    try
    {
      synchronized (this)
      {
        // No flush here even with autoFlush on; the char goes through a String, so under the
        // default charset it can become more than one byte.
        out.write(String.valueOf(c).getBytes());
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(double d)
  {
    try
    {
      synchronized (this)
      {
        out.write(Double.toString(d).getBytes());
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(float f)
  {
    try
    {
      synchronized (this)
      {
        out.write(Float.toString(f).getBytes());
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(int i)
  {
    try
    {
      synchronized (this)
      {
        out.write(Integer.toString(i).getBytes());
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(long l)
  {
    try
    {
      synchronized (this)
      {
        out.write(Long.toString(l).getBytes());
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(Object obj)
  {
    try
    {
      synchronized (this)
      {
        // A null argument prints the bytes of "null" rather than calling toString.
        if (obj == null)
          out.write(nullBytes, 0, 4);
        else
          out.write(obj.toString().getBytes());
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(String s)
  {
    try
    {
      synchronized (this)
      {
        if (s == null)
          out.write(nullBytes, 0, 4);
        else
          out.write(s.getBytes());
        // print(String) is the only print overload that honours autoFlush.
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(boolean b)
  {
    try
    {
      synchronized (this)
      {
        out.write((String.valueOf(b)).getBytes());
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void print(char[] s)
  {
    try
    {
      synchronized (this)
      {
        // The array's chars are copied into a String, so {'h','i'} prints "hi".
        out.write((String.valueOf(s)).getBytes());
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println()
  {
    try
    {
      synchronized (this)
      {
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(char x)
  {
    try
    {
      synchronized (this)
      {
        // Value and terminator are written inside one synchronized block, so println(5) emits '5',
        // '\r', '\n' as one unit relative to other calls on this PrintStream.
        out.write(String.valueOf(x).getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(double x)
  {
    try
    {
      synchronized (this)
      {
        out.write(Double.toString(x).getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(float x)
  {
    try
    {
      synchronized (this)
      {
        out.write(Float.toString(x).getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(int x)
  {
    try
    {
      synchronized (this)
      {
        out.write(Integer.toString(x).getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(long x)
  {
    try
    {
      synchronized (this)
      {
        out.write(Long.toString(x).getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(Object x)
  {
    try
    {
      synchronized (this)
      {
        if (x == null)
          out.write(nullBytes, 0, 4);
        else
          out.write(x.toString().getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(String x)
  {
    try
    {
      synchronized (this)
      {
        if (x == null)
          out.write(nullBytes, 0, 4);
        else
          out.write(x.getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(boolean x)
  {
    try
    {
      synchronized (this)
      {
        out.write(String.valueOf(x).getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void println(char[] x)
  {
    try
    {
      synchronized (this)
      {
        out.write(String.valueOf(x).getBytes());
        out.write(newLine, 0, 2);
        if (flush)
          out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  /**
   * Lets subclasses record a failure found outside the wrapped stream; checkError then reports
   * true.
   */
  protected void setError()
  {
    error = true;
  }

  public void write(int b)
  {
    try
    {
      synchronized (this)
      {
	out.write(b);
	// Single bytes flush only on a line feed, so write('\r') then write('\n') flushes once, after
	// the second byte.
	if ((b == '\n') && flush)
	  out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void write(byte[] buf, int off, int len)
  {
    try
    {
      synchronized (this)
      {
	// The bytes pass through unchanged, with no charset conversion, and are flushed whenever
	// autoFlush is on.
	out.write(buf, off, len);
	if (flush)
	  out.flush();
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }
}
