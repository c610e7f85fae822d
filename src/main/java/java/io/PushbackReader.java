/*
 * Gives a Reader the same push-back scheme for chars: chars pushed back fill buf from pos to its
 * end and are read before any from the wrapped reader, last unread first. Reads, ready and unread
 * synchronize on the inherited lock object. close sets the closed flag, empties the buffer and
 * closes the wrapped reader; every later unread then throws, while reads go straight to the
 * wrapped reader.
 */
package java.io;

public class PushbackReader extends FilterReader
{
  private char[] buf;
  private int pos;
  /**
   * Set only by close and never cleared.
   */
  private boolean closed;

   public PushbackReader(Reader in)
   {
      super(in);
      buf = new char[1];
      pos = 1;
   }

   public PushbackReader(Reader in, int size)
   {
      super(in);
      buf = new char[size];
      pos = size;
   }

   public void close() throws IOException
   {
      closed = true;
      // Resetting pos drops any chars still pushed back.
      pos = buf.length;
      in.close();
   }

   public boolean markSupported()
   {
      return false;
   }

   public int read() throws IOException
   {
      synchronized (lock)
      {
	if (pos != buf.length)
	  return buf[pos++] & 0xFFFF;
	else
	  return in.read();
      }
   }

   public int read(char[] cbuf, int off, int len) throws IOException
   {
      synchronized (lock)
      {
	int amountInBuffer = buf.length - pos;
	if (amountInBuffer > 0)
	{
	   if (len < amountInBuffer)
	     amountInBuffer = len;
	   System.arraycopy(buf, pos, cbuf, off, amountInBuffer);
	   pos += amountInBuffer;
	   off += amountInBuffer;
	   len -= amountInBuffer;
	}
	int amountRead = 0;
	if (len > 0)
	{
	   amountRead = in.read(cbuf, off, len);
	   if (amountRead == -1)
	   {
	     // End of the wrapped reader yields -1 only when no pushed-back chars were copied in this
	     // call.
	     if (amountInBuffer == 0)
	       return -1;
	     return amountInBuffer;
	   }
	}
	return amountRead + amountInBuffer;
      }
   }

   public boolean ready() throws IOException
   {
      synchronized (lock)
      {
	// Pushed-back chars make the reader ready regardless of the wrapped reader.
	if (pos == buf.length)
	  return in.ready();
	return true;
      }
   }

   public void unread(int c) throws IOException
   {
      synchronized (lock)
      {
	if (closed)
	  throw new IOException("Stream Closed");
	if (pos == 0)
	  throw new IOException("Buffer Is Full");
	// pos moves down one, so this char is the next one read.
	buf[--pos] = (char) c;
      }
   }

   public void unread(char[] cbuf) throws IOException
   {
      synchronized (lock)
      {
	if (closed)
	  throw new IOException("Stream Closed");
	int len = cbuf.length;
	if ((pos < len) || closed)
	  throw new IOException("Buffer Is Full");
	// cbuf[0] lands at the new pos and is read first, keeping the array's order.
	int start = pos - len;
	System.arraycopy(cbuf, 0, buf, start, len);
	pos -= len;
      }
   }

   public void unread(char[] cbuf, int off, int len) throws IOException
   {
      synchronized (lock)
      {
	if (closed)
	  throw new IOException("Stream Closed");
	if ((pos < len) || closed)
	  throw new IOException("Buffer Is Full");
	int start = pos - len;
	System.arraycopy(cbuf, off, buf, start, len);
	pos -= len;
      }
   }
}
