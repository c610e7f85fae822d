package java.io;

import com.fenlavan.io.ByteToCharConverter;
import com.fenlavan.system.ArrayUtils;

/**
 * An InputStreamReader is a bridge from byte streams to character streams: It reads
 * bytes from an InputStream and converts them into characters using the
 * given platform's default character encoding or a character encoding
 * specified by name. 
 * The Character encodings supported are as follows.<br><br>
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
 * If a character cannot be converted, a '?' will be returned in its place,
 * unless it is a '?' in the original conversion table, in which case
 * a  zero will be returned.
 */

public class InputStreamReader extends Reader
{
    /**
     * The stream from which bytes are read
     */
    private InputStream in;

    /**
     * The size of the byte buffer
     */
    private final static int defaultByteBufferSize = 512;

    /**
     * A buffer to hold the bytes read before conversion
     */
    private byte[] convbuf;

    /**
     * A class to handle the conversion
     */
    private ByteToCharConverter converter;

    /**
     * Used to read one character only
     */
    private char cbuf[] = new char[1];

    /**
     * Create an InputStreamReader that uses the default character encoding.
     * @param in the InputStream from which bytes are read
     */
    public InputStreamReader(InputStream in)
    {
	// With no converter, each byte becomes one char.
	this.in = in;
	convbuf = new byte[defaultByteBufferSize];
    }

    /**
     * Create an InputStreamReader that uses the named character encoding.
     * @param in the InputStream from which bytes are read
     * @param enc the name of a supported character encoding
     * @exception UnsupportedEncodingException If the named encoding is not
     * supported.
     */
    public InputStreamReader(InputStream in, String enc) 
	throws UnsupportedEncodingException
    {
	// A failed lookup returns null, which is turned into the checked exception before any other
	// field is set.
	converter = ByteToCharConverter.getConverter(enc);

	if(converter == null)
	    throw new UnsupportedEncodingException();

	this.in = in;
	convbuf   = new byte[defaultByteBufferSize];
    }

    /**
     * Converts the bytes in src to characters and stores them in dst.
     * @param src The input bytes
     * @param srcOffset The start offset of the byte array to use
     * @param dst The output characters 
     * @param dstOffset The start offset of the character array to use 
     * @param length The number of characters to convert
     */
    private static void arrayConverter(byte[] src, int srcOffset, char dst[],
				       int dstOffset, int length)
    {
	// Widens each byte to one char, one for one, so length bytes give length chars.
	ArrayUtils.arrayCopyUnequal(src, srcOffset, dst, dstOffset, length);
    }

    /**
     * Close the stream.
     */
    public void close() throws IOException
    {
	synchronized (lock) 
	{
	    // in doubles as the open flag, so a second close does nothing.
	    if(in != null) 
	    {
		in.close();
		in = null;
		convbuf = null;
	    }
	}
    }

    /**
     * Return the name of the character encoding being used by this stream.
     * @return  The historical name of the character encoding being used by this
     * stream.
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
     * Read a single char. Reading is accomplished by reading one byte and 
     * converting it into a char.  If an error occurs while converting the 
     * byte into a char, this method will return '?' in place of the original 
     * character, unless the original character was '?', in which case this 
     * method will return a 0.
     * @return The character read, or -1 if the end of stream has been reached
     */
    public int read() throws IOException
    {
	// This guards the shared one-char buffer; the lock itself is taken inside
	// read(char[],int,int). A char is 0 to 65535, so it cannot be mistaken for -1.
	synchronized(cbuf)
	{
	    return read(cbuf, 0, 1) == -1 ? -1 : cbuf[0];
	}
    }

    /**
     * Read characters into an array.  Reading is accomplished by reading 
     * the bytes and converting each of them into a char.  If an error 
     * occurs while converting a byte into a char, this method will return 
     * '?' in place of the original character, unless the original character
     * (encoded in ascii) was 63, in which case this method will return a 0.
     *
     * @param cbuf Destination buffer
     * @param off Offset at which to start storing characters
     * @param len    Maximum number of characters to read
     *
     * @return The number of characters read, or -1 if the end of the 
     *         stream has been reached
     */
    public int read(char cbuf[], int off, int len) throws IOException
    {
	// The converter path takes an end offset, not a count.
	if (converter != null) 
	{
	    return readWithConverter(cbuf, off, off+len);
	    
	}
	else
	{
	    
	    synchronized (lock)
	    {
		int bytestogo = len;
		int index = off;
		int totalbytesread = 0;
	
		
		// The first read may block. Later reads happen only while bytes are available, so a call
		// returns what is on hand rather than waiting for len chars. Each read is capped at 512
		// bytes, the size of convbuf.
		while(totalbytesread == 0 || in.available() != 0)
		{
		    int bytesread;
		    if (bytestogo > defaultByteBufferSize)
		    {
			bytesread = in.read(convbuf, 0, defaultByteBufferSize);
		    }
		    else
		    {
			bytesread = in.read(convbuf, 0, bytestogo);
		    }
		    // -1 is returned only when the stream ends before any byte.
		    if (bytesread < 0)
		    {
			if (totalbytesread > 0)
			{
			    return totalbytesread;
			}
			else
			{
			    return -1;
			}
		    }
		    
		    arrayConverter(convbuf, 0, cbuf, index, bytesread);

		    totalbytesread += bytesread;
		    bytestogo -= bytesread;
		    index += bytesread;

		    // With len 0, the first read asks for 0 bytes and the method returns 0 here.
		    if (bytesread <= 0 || bytestogo <= 0)
		    {
			// Expected that bytestogo previously was <= 0 if bytesread=0
			return totalbytesread;
		    }
		}

		return totalbytesread;
	    }
	}
    }
    
    /**
     * Read characters into an array using the converter.  If an error 
     * occurs while converting a byte into a char, this method will return 
     * '?' in place of the original character, unless the original character
     * (encoded in ascii) was 63, in which case this method will return a 0.
     *
     * @param cbuf Destination buffer
     * @param off Offset at which to start storing characters
     * @param endOff Offset at which to stop storing characters
     *
     * @return The number of characters read, or -1 if the end of the 
     *         stream has been reached
     */
    private int readWithConverter(char cbuf[], int off, int endOff) throws IOException
    {
	int converted = 0;
	synchronized (lock)
	{
	    /**
	     * If the last read did not convert all the data,
	     * then try to convert the data now.
	     */
	    try
	    {
		// Drains what the converter kept from the previous call, such as an incomplete multi-byte
		// sequence, before reading more.
		converted = converter.flush(cbuf, off, endOff);
	    }
	    catch (CharConversionException e)
	    {
		// Illegal byte sequence found, nothing converted
		converted = 0;
	    }
	    
	    int len = endOff - off;
	    int bytesRead = 0;
	    while (len > converted)
	    {
		int toGo = len-converted;
		// Bytes requested equal the chars still wanted, capped at convbuf. Multi-byte encodings
		// may yield fewer chars than bytes read.
		if (toGo > convbuf.length)
		{
		    toGo = convbuf.length;
		}
		
		bytesRead = in.read(convbuf, 0, toGo);
		if (bytesRead < 0)
		{
		    break;
		}
		
		converted += converter.convert(convbuf, 0,          bytesRead,
					       cbuf,    off+converted, endOff);
		// A short read means no more bytes are on hand now, so the loop stops rather than block,
		// unless bytes came but no char yet, as when they end inside a multi-byte sequence.
		if (bytesRead < toGo && (converted > 0 || bytesRead == 0))
		{
		    break;
		}
	    }
	    // -1 is returned only when the stream ended before any char was converted.
	    if (converted <= 0 && bytesRead < 0)
	    {
		return -1;
	    }

	    return converted;
	}
    }

    /**
     * Tells whether this stream is ready to be read.
     * @return True if the next read() is guaranteed not to block for input.
     * @exception IOException I/O problem
     */
    public boolean ready() throws IOException
    {
	synchronized (lock)
	{
	    // Only bytes in the underlying stream count; chars held in the converter are not
	    // considered.
	    return(in.available() > 0);
	}
    }
}
