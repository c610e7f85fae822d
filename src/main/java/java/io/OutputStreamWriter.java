package java.io;

import com.fenlavan.io.CharToByteConverter;
import com.fenlavan.system.ArrayUtils;

/**
 * An OutputStreamWriter is a bridge from character streams to byte streams: 
 * It writes characters using a specified character encoding and converts them 
 * into bytes. If no character encoding has been specified,
 * then the platforms default encoding is used. 
 * The Supported Character encodings are as follows.<br><br>
 *
 * Name (alias list)		<br>
 *<ul>
 *<li>US-ASCII (ASCII,ANSI_X3.4-1968,IBM367,ISO646-US,ISO-IR-6,US-ASCII)
 *<li>ISO8859_1 (ISO8859-1)
 *<li>ISO8859_2 (ISO8859-2)
 *<li>ISO8859_4 (ISO8859-4)
 *<li>ISO8859_5 (ISO8859-5)
 *<li>ISO8859_7 (ISO8859-7)
 *<li>ISO8859_13 (ISO8859-13)
 *<li>ISO8859_15 (ISO8859-15)
 *<li>MacRoman (MacRoman, Macintosh)
 *<li>UTF-8 (UTF8)
 *</ul>
 * The encoding supported also depend on the targeted tini platform.
 * <br>
 *
 * If a character cannot be converted, a '?' will be sent in its place.
 * A '?' in the original text will be sent as a zero.
 */

public class OutputStreamWriter extends Writer
{
    /**
     * The stream to which the bytes go
     */
    private OutputStream out;

    /**
     * The default size of the byte buffers used with possible subclasses
     * of CharToByteConverter. If a character cannot be translated it may
     * become three or more characters.
     */
    private final static int defaultByteBufferSize = 512;

    /**
     * Buffer for storing converted bytes for conversion of character arrays
     */
    private byte[] convbuf;

    /**
     * Buffer for storing converted bytes, 
     * specially for flushing single characters 
     */
    private byte[] flushBuffer;

    /**
     * A buffer used to store input from a character. This buffer
     * is used to allow conversion of a character onto three or
     * more bytes.
     */
    private char[] charbuf = new char[1];

    /**
     * Not used.
     */
    private int currentIndex;

    /**
     * The amount of bytes that has to be sent when flush() is called.
     */
    private int flushIndex;

    /**
     * Specifies the conversion to use.
     */
    private CharToByteConverter converter;

    /**
     * Create an OutputStreamWriter that uses the default character encoding.
     * @param out An OutputStream
     */
    public OutputStreamWriter(OutputStream out)
    {
	// Writer(Object) makes out the lock, so this writer's synchronization shares the stream's
	// monitor.
	super(out);
	this.out = out;
	flushBuffer = new byte[defaultByteBufferSize];
	// convbuf holds up to three bytes per char, so a 512-char chunk can become 1536 bytes.
	convbuf     = new byte[3 * defaultByteBufferSize];
    }
    
    /**
     * Create OutputStreamWriter that uses the named character encoding.
     * @param out An OutputStream to write a byte array.
     * @param enc Character encoding to use.
     * @exception UnsupportedEncodingException if the named encoding 
     *            is not supported.
     */
    public OutputStreamWriter(OutputStream out, String enc) 
	throws UnsupportedEncodingException
    {
	super(out);
	
	converter = CharToByteConverter.getConverter(enc);

	if(converter == null)
	    throw new UnsupportedEncodingException();
	
	this.out = out;
	flushBuffer = new byte[defaultByteBufferSize];
	convbuf   = new byte[3 * defaultByteBufferSize];

    }

    /**
     * Converts the characters in src to bytes and stores them in dst.
     * @param src The input characters
     * @param srcOffset The start offset of the character array to use
     * @param dst The output bytes 
     * @param dstOffset The start offset of the byte array to use 
     * @param length The number of characters to convert
     */
    private static void arrayConverter(char[] src, int srcOffset, byte[] dst, 
				       int dstOffset, int length)
    {
	// Narrows each char to one byte, one for one.
	ArrayUtils.arrayCopyUnequal(src, srcOffset, dst, dstOffset, length);
    }

    /**
     * Close the stream.
     */
    public void close() throws IOException
    {
	synchronized (lock) 
	{
	    if(out != null) 
	    {
		// Pending bytes are pushed before the stream closes. A second close does nothing, since
		// out is then null.
		flush();    
		out.close();
		out = null;
		convbuf = null;
		flushBuffer = null;
	    }
	}
    }

    /**
     * Flush the stream.
     */
    public void flush() throws IOException
    {
	synchronized (lock) 
	{
	    // This writes the buffered bytes to out, then flushes out so they are delivered.
	    out.write(flushBuffer, 0, flushIndex);
	    flushIndex = 0;
	    out.flush();
	}
    }

    /**
     * Returns the name of the character encoding being used by this stream.
     * @return The historical name of the character encoding being used by this
     *         stream.
     */
    public String getEncoding()
    {
	if(converter == null)
	{
	    return System.getProperty("file.encoding");
	}

	return converter.getName();
    }

    /**
     * Writes a single character to the Writer. Writing is accomplished by 
     * converting the character into a byte and writing that byte. If an error 
     * occurs while converting the character into a byte, this method will 
     * write '?' in place of the original character, unless the original 
     * character (encoded in ascii) was 63, in which case this method will 
     * write a 0 instead.
     * @param c - Character to be written.
     */
    public void write(int c) throws IOException
    {
	synchronized(lock)
	{
	    // Only the low 16 bits of c are kept.
	    charbuf[0]=(char)c;
	    write(charbuf,0,1);
	}
    }
    
    /**
     * Writes a substring of the given string to the output stream.
     * @param str String to be written
     * @param off Offset from which to start writing characters
     * @param len Number of characters to write
     */
    public void write(String str, int off, int len) throws IOException
    {
	// The substring is copied to a temporary array. off and len follow the bounds of
	// String.getChars.
	char[] cbuf = new char[len];

	str.getChars(off,off + len,cbuf,0);

	write(cbuf,0,len);
    }

    /**
     * Writes a portion of the given character array to the Writer. 
     * Writing is accomplished by converting the characters into bytes 
     * and writing those bytes. If an error occurs while converting the 
     * characters into bytes, this method will write '?' in place of 
     * the original characters, unless the original characters (encoded 
     * in ascii) were 63, in which case this method will write 0's instead.
     *
     * @param cbuf Array of characters
     * @param off  Offset from which to start writing characters
     * @param len Number of characters to write
     */
    public void write(char[] cbuf, int off, int len) throws IOException
    {
	int left = len;
	int bytesToSend = 0;

	synchronized (lock)
	{
	    while(left > 0)
	    {
		// Chars go in chunks of at most 512, so the converted bytes fit convbuf.
		int thistime = 
		    left > defaultByteBufferSize ? defaultByteBufferSize : left;
		
		if(converter == null)
		{
		    arrayConverter(cbuf, off, convbuf, 0, thistime);
		    bytesToSend += thistime;
		}
		else
		{
		    // The converter is given 3*thistime bytes of room, matching the size of convbuf.
		    bytesToSend = 
			converter.convert(cbuf, off, off + thistime,
					  convbuf, 0, 3 * thistime);
		}

		int bytesSent = 0;
		
		// Bytes move into flushBuffer, which is pushed to out each time it fills. Anything left
		// stays there until flush or close.
		while(bytesToSend > 0)
		{
		    int available = (defaultByteBufferSize - flushIndex);
		    int toCopy = bytesToSend > available ? 
			available : bytesToSend;

		    System.arraycopy(convbuf,
				     bytesSent,
				     flushBuffer, 
				     flushIndex,
				     toCopy);
		    
		    flushIndex += toCopy;
		    bytesToSend -= toCopy;
		    bytesSent += toCopy;
		    
		    if (flushIndex == defaultByteBufferSize)
		    {
			flush();
		    }
  		}

		left -= thistime;
		off += thistime;
	    }
	}
    }
}
