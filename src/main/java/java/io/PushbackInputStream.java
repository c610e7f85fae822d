/*
 * Lets a caller push bytes back so that the next reads return them before anything from the
 * wrapped stream. Pushed-back bytes occupy buf from pos to its end; pos starts at buf.length for
 * an empty buffer, moves down on unread and up on read, so the byte unread last is read first.
 * Capacity is fixed when the stream is built, one byte by default, and unread throws IOException
 * once pos would drop below zero. Every method except markSupported synchronizes on this object.
 */
package java.io;

public class PushbackInputStream extends FilterInputStream
{
  protected byte[] buf;
  protected int pos;

   public PushbackInputStream(InputStream in)
   {
      super(in);
      buf = new byte[1];
      // pos equal to buf.length means nothing is pushed back.
      pos = 1;
   }

   public PushbackInputStream(InputStream in, int size)
   {
      super(in);
      buf = new byte[size];
      pos = size;
   }

   public int available() throws IOException
   {
      synchronized (this)
      {
	// Counts the bytes still pushed back plus whatever the wrapped stream reports.
	return buf.length - pos + in.available();
      }
   }

   public boolean markSupported()
   {
      return false;
   }

   public int read() throws IOException
   {
      synchronized (this)
      {
	if (pos != buf.length)
	  return buf[pos++] & 0xFF;
	else
	  return in.read();
      }
   }

   public int read(byte[] b, int off, int len) throws IOException
   {
      synchronized (this)
      {
	 int amountInBuffer = buf.length - pos;
	 if (amountInBuffer > 0)
	 {
	    // Buffered bytes are copied first; with 2 buffered and len 5, both are copied and only 3
	    // are requested from in.
	    if (len < amountInBuffer)
	      amountInBuffer = len;
	    System.arraycopy(buf, pos, b, off, amountInBuffer);
	    pos += amountInBuffer;
	    off += amountInBuffer;
	    len -= amountInBuffer;
	 }
	 int amountRead = 0;
	 if (len > 0)
	 {
	    amountRead = in.read(b, off, len);
            if (amountRead == -1)
            {
              // With 2 buffered bytes copied and in at end of stream, the result is 2; -1 comes
              // back only when nothing was copied.
              if (amountInBuffer == 0)
	        return -1;
              return amountInBuffer;
            }
	 }
	 return amountRead + amountInBuffer;
      }
   }

   public long skip(long n) throws IOException
   {
      synchronized (this)
      {
	 // Pushed-back bytes are skipped first, and only the rest in the wrapped stream.
	 long amountInBuffer = buf.length - pos;
	 // With 3 buffered and n 5, pos moves past all 3 and in.skip(2) is added; a negative n skips
	 // nothing and returns 0.
	 if (n < amountInBuffer)
	   amountInBuffer = n < 0 ? 0 : n;
	 pos += (int) amountInBuffer;
	 if (n > amountInBuffer)
	   return amountInBuffer + in.skip(n - amountInBuffer);
	 return amountInBuffer;
      }
   }

   public void unread(int b) throws IOException
   {
      synchronized (this)
      {
	if (pos == 0)
	  throw new IOException("Buffer Is Full");
	buf[--pos] = (byte) b;
      }
   }

   public void unread(byte[] b) throws IOException
   {
      synchronized (this)
      {
	int len = b.length;
	if (pos < len)
	  throw new IOException("Buffer Is Full");
	// The bytes are placed so b[0] sits at the new pos, so unread({1,2}) then read() gives 1 and
	// then 2.
	int start = pos - len;
	System.arraycopy(b, 0, buf, start, len);
	pos -= len;
      }
   }

   public void unread(byte[] b, int off, int len) throws IOException
   {
      synchronized (this)
      {
	if (pos < len)
	  throw new IOException("Buffer Is Full");
	int start = pos - len;
	System.arraycopy(b, off, buf, start, len);
	pos -= len;
      }
   }
}
