/*
 * Formats values as characters and hands them to a wrapped Writer; the OutputStream constructors
 * wrap the stream in an OutputStreamWriter, so character encoding happens in that writer rather
 * than here. As in the byte-stream printer, failures are swallowed into a sticky error flag that
 * checkError reads, println appends "\r\n", and autoFlush flushes after print(String) and after
 * each println. None of the write overloads flush, not even for '\n'. String writes are first
 * copied into a new char array outside the lock, and only the hand-off to out is synchronized.
 */
package java.io;

public class PrintWriter extends Writer
{
  /**
   * Every piece of output goes to this Writer; the OutputStream constructors fill it with a new
   * OutputStreamWriter, and the Writer constructors store their argument as is.
   */
  private Writer out;
  /**
   * False unless a two-argument constructor passed true.
   */
  private boolean flush;
  /**
   * Once set by a failed call or by setError, it stays true.
   */
  private boolean error;
  private static final char[] nullChars = {'n', 'u', 'l', 'l'};
  private static final char[] newLine = {'\r', '\n'};

  public PrintWriter(OutputStream out)
  {
    // The stream is reachable only through this writer, so flush and close reach it by way of the
    // OutputStreamWriter.
    this.out = new OutputStreamWriter(out);
  }

  public PrintWriter(OutputStream out, boolean autoFlush)
  {
    this.out = new OutputStreamWriter(out);
    flush = autoFlush;
  }

  public PrintWriter(Writer out)
  {
    this.out = out;
  }

  public PrintWriter(Writer out, boolean autoFlush)
  {
    this.out = out;
    flush = autoFlush;
  }

  /**
   * Flushing before reading the flag makes a failure still buffered in out show up in the result.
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
        // The char is passed to write(int) as a single UTF-16 code unit; no flush even with
        // autoFlush.
        out.write(c);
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
        out.write(Double.toString(d));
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
        out.write(Float.toString(f));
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
        out.write(Integer.toString(i));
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
        out.write(Long.toString(l));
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
        // A null argument prints the chars of "null" rather than calling toString.
        if (obj == null)
          out.write(nullChars, 0, 4);
        else
          out.write(obj.toString());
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
          out.write(nullChars, 0, 4);
        else
          out.write(s);
        // Only this print overload flushes under autoFlush.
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
        out.write(String.valueOf(b));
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
        // The whole array is written, its length taken from s itself.
        out.write(s, 0, s.length);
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
        // The terminator is always the two chars '\r' and '\n'.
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
        // The char becomes a one-char String and is copied again by write(String) before reaching
        // out.
        out.write(String.valueOf(x));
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
        out.write(Double.toString(x));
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
        out.write(Float.toString(x));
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
        out.write(Integer.toString(x));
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
        out.write(Long.toString(x));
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
          out.write(nullChars, 0, 4);
        else
          out.write(x.toString());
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
          out.write(nullChars, 0, 4);
        else
          out.write(x);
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
        out.write(String.valueOf(x));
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
        // Calls this class's write(char[],int,int) rather than out.write, and that method catches
        // IOException itself, so a failure there only sets the flag and the terminator is still
        // attempted.
        write(x, 0, x.length);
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

  protected void setError()
  {
    error = true;
  }

  public void write(int c)
  {
    try
    {
      synchronized (this)
      {
        // No autoFlush check here, unlike PrintStream.write(int), which flushes after a '\n' byte.
        out.write(c);
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void write(String s)
  {
    try
    {
      // The string is copied into an array of exactly its length before the lock is taken; "abc"
      // becomes a three-char array written from offset 0.
      int len = s.length();
      char[] charr = new char[len];
      s.getChars(0, len, charr, 0);
      synchronized (this)
      {
        out.write(charr, 0, len);
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void write(String s, int off, int len)
  {
    try
    {
      // Copies chars off through off+len-1 of s, so off 2 and len 3 on "abcdef" give "cde"; a
      // range outside s throws from getChars, and that exception is not caught here.
      char[] charr = new char[len];
      s.getChars(off, off + len, charr, 0);
      synchronized (this)
      {
        out.write(charr, 0, len);
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void write(char[] buf)
  {
    try
    {
      synchronized (this)
      {
        // Writes the whole array from offset 0, the same as write(buf, 0, buf.length) on this
        // class.
        out.write(buf, 0, buf.length);
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }

  public void write(char[] buf, int off, int len)
  {
    try
    {
      synchronized (this)
      {
        out.write(buf, off, len);
      }
    }
    catch (IOException e)
    {
      error = true;
    }
  }
}
