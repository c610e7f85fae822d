package com.fenlavan.system;

import com.fenlavan.comm.NullInputStream;
import com.fenlavan.comm.NullOutputStream;
import com.fenlavan.comm.TINISerialPort;

import java.io.IOException;
import java.io.PrintStream;

//---------
// Debug
//---------

/**
 * This class contains methods
 * to perform diagnostics functions such
 * as to display messages
 * and internal data of interest to the developer
 * <p>
 *<b>
 * Java-DS5000-Ext-Debug
 *</b>
 */
public class Debug
{
    /** Flag saying if the default streams have been set, or reset */
	public static boolean defaultStreams;

	/** The serial port used for the default streams */
	private static TINISerialPort serialPort = null;


	//----------------------------------------------------------------------
	/** array to construct and send hex integer data, ending in CR LF */
	private static final byte[] decBytes = new byte[10];

	/**
	 * Slots 0..7 take intDump's hex digits. The CR LF in slots 8 and 9 never change, so hexDump
	 * can write them without holding the decBytes lock.
	 */
	static
	{
		decBytes[8] = (byte)'\r';
		decBytes[9] = (byte)'\n';
	}


    //---------------------------------------------------------------------
    /** array to construct byte values in ASCII hex values */
    private static byte[] ascii = new byte[3];

	/**
	 * The space in slot 2 separates each two-digit byte in hexDump output.
	 */
	static
	{
		// space character
		ascii[2] = 0x20;
	}

    //---------------------------------------------------------------------
    /** Hexadecimal values */
    final static byte[] hex = "0123456789ABCDEF".getBytes();


	//---------------------------------------------------------------------
	/**
	 * Can't instantiate a Debug
    */
	private Debug()
	{}


	//---------------------------------------------------------------------
	/**
	 * Sends one byte to the debug output.
	 *
	 * @param b the byte to send
	 */
	public static void debugDump(int b)
	{
		// call the local only dump
		dump(b);
	}


	//---------------------------------------------------------------------
	/**
	 * Sends the bytes of the passed in String to the debug output.
    *
	 * @param out the String to send, must not be null
	 */
	public static void debugDump(String out)
	{
		// A null String throws NullPointerException in dump's getBytes call.
		dump(out);
	}


	//---------------------------------------------------------------------
	/**
	* Sends the specified data to the debug output.
    *
	 * @param arr	the data array to send
    * @param length the length of the array to send
    *
	 */
	public static void debugDump(byte[] arr, int length)
	{
		// length is passed straight to native code without checking it against arr.length.
		dump(arr, length);
	}


	//---------------------------------------------------------------------
	/**
    * Provides the interface to the underlying hardware.
    *
    * @param bytearray array to send to the serial port
    * @param length up to the length to send to the serial port
    *
	 */
	private static native void debugDumpBytesNative(byte[] bytearray, int length);


   //---------------------------------------------------------------------
   /**
    * Provides the interface to the underlying hardware.
    *
    * @param data the byte to send
    *
    * @return success of the native call
    */
   private static native boolean debugDumpNative(int data);


	//---------------------------------------------------------------------
	/**
	* Sends one byte to the debug output.
	* @param b to send
	*/
	public static void dump(int b)
	{
        // dump the one byte out
        debugDumpNative(b);
	}


	//---------------------------------------------------------------------
	/**
	* Sends the bytes of the passed in String to the debug output.
    *
	 * @param out the String to send, must not be null
	 */
	public static void dump(String out)
	{
		// get the array
		byte[] arr = out.getBytes();

		// dump the byte buffer
		debugDumpBytesNative(arr, arr.length);
	}


	//---------------------------------------------------------------------
	/**
	* Sends the specified data to the debug output.
    *
	 * @param arr	the data array to send
    * @param length the length of the array to send
    *
	 */
	public static void dump(byte[] arr, int length)
	{

		// call the interal dump
		debugDumpBytesNative(arr, length);
	}


	//---------------------------------------------------------------------
	/**
	* Uses the presently set default stream to dump the integer in hex
    *
	* @param i the integer to print in hex values
	*
	*/
	public static void hexDump(int i)
	{
		// Prints to whatever System.out currently is, which may be the null stream after
		// resetDefaultStreams.
		hexDump(System.out, i);
	}


	//---------------------------------------------------------------------
	/**
	* Dumps out the four bytes of the specified integer, least significant
	* first, in HEX ASCII display format to the specified PrintStream,
	* followed by CR LF.
    *
	 * @param out the stream to print to
	 * @param i the int to display
	 *
	 */
	public static void hexDump(PrintStream out, int i)
	{
		// construct image of bits
		byte[] intBytes = {(byte)(i & 0xFF),
		                   (byte)((i >>> 8) & 0xFF),
		                   (byte)((i >>> 16) & 0xFF),
		                   (byte)((i >>> 24) & 0xFF)};
		// Least significant byte first, so 0x12345678 prints as "78 56 34 12 " followed by CR LF.
		hexDump(out, intBytes);
	}


	//---------------------------------------------------------------------
	/**
	* Dumps out the specified data in 8 bit HEX ASCII display format to
	* the specified PrintStream, followed by CR LF.
    *
	 * @param out the stream to print to
	 * @param b	the data array to display
	 *
	 */
	public static void hexDump(PrintStream out, byte[] b)
	{
		// ascii is shared static scratch, so concurrent dumps would otherwise interleave digits.
		synchronized(ascii)
		{
			for(int i = 0; i < b.length; i++)
			{
				// A negative byte sign-extends on the shift, so & 0xF is required. For example,
				// (byte)0xA5 >> 4 is -6, and -6 & 0xF gives 0xA.
				ascii[0] = hex[(b[i] >> 4) & 0xF];
				ascii[1] = hex[b[i] & 0xF];
				out.write(ascii, 0, ascii.length);
			}

			// line terminator
			out.write(decBytes, 8, 2);
		}
	}


    //---------------------------------------------------------------------
    /**
     * Uses the presently set default stream to dump the byte array in hex
     *
     * @param b	the data array to display
     *
     */
    public static void hexDump(byte[] b)
    {
		hexDump(System.out, b);
    }


    //---------------------------------------------------------------------
    /**
    * Dumps out the specified data in 8 bit HEX ASCII display format to
    * System.out, followed by CR LF.
	 *
	 * @param arr	the data array to display
	 * @param length the number of bytes to display: must be less
	 * then or equal to array length.
    *
    */
	public static void hexDump(byte[] arr, int length)
	{
		// length must not exceed arr.length, or ArrayIndexOutOfBoundsException is thrown.
		synchronized(ascii)
		{
			for(int i = 0; i < length; i++)
			{
				ascii[0] = hex[((arr[i] >> 4) & 0xF)];
				ascii[1] = hex[(arr[i] & 0xF)];
				System.out.write(ascii, 0, ascii.length);
			}

			// line terminator
			System.out.write(decBytes, 8, 2);
		}
	}


   //---------------------------------------------------------------------
   /**
    * Quick dump of an integer value in 8 hex ascii characters
	 * followed by CR LF.
    *
	 * @param iVal the value to display
    *
	 */
	public static void intDump(int iVal)
	{
		synchronized(decBytes)
		{
			int loopIndex;
			// Fills digits from the right, so 0x1A becomes "0000001A".
			for(loopIndex = 0; loopIndex < 8; loopIndex++)
			{
				decBytes[7 - loopIndex] = hex[(iVal & 0xf)];
				// Exactly eight nibbles are taken, so sign bits shifted in from the arithmetic
				// shift are never printed. For example, -1 prints as FFFFFFFF.
				iVal >>= 4;
			}

			// digits and line terminator
			System.out.write(decBytes, 0, decBytes.length);
		}
	}



    //-------------------------------------------------------------------
    /**
    * Reset the default streams to null streams and close the
    * serial port, if one was opened.
    */
    public static void resetDefaultStreams()
    {
	 	// Null streams let later print calls succeed and discard their output rather than failing.
	 	System.setIn(new NullInputStream());
		PrintStream nullOut = new PrintStream(new NullOutputStream());
		System.setOut(nullOut);
		// out and err share one PrintStream.
		System.setErr(nullOut);

		defaultStreams = false;

        // The streams are swapped before the port is closed, so System.out and System.err no
        // longer point at it.
        if (serialPort != null)
        {
            serialPort.close();
            serialPort = null;
        }
    }


	//-------------------------------------------------------------------
	/**
    * Redefine the default streams to use serial port "serial0"
    * at 115200 bps.
    */
    public static void setDefaultStreams()
    {
        setDefaultStreams("serial0", 115200);
    }


	//-------------------------------------------------------------------
	/**
    * Redefine the default streams to use the named serial port.
    *
    * @param name name of the serial port
    * @param baudRate baud rate of the serial port
    */
    public static void setDefaultStreams(String name, int baudRate)
    {
		// only done when the current task is the init task
		if(TINIOS.isCurrentTaskInit())
		{
			// Any IOException from the close, open or setBaudRate calls falls back to null
			// streams. Callers not on the init task get no change and no error.
			try
			{
				 // close the old serial port if present
				 if(Debug.serialPort != null)
					  Debug.serialPort.close();

				 // open the serial port
				 Debug.serialPort = new TINISerialPort(name);
				 Debug.serialPort.setBaudRate(baudRate);
				 System.setIn(Debug.serialPort.getInputStream());
				 // out and err get separate PrintStreams over the same serial output stream.
				 System.setOut(new java.io.PrintStream(Debug.serialPort.getOutputStream()));
				 System.setErr(new java.io.PrintStream(Debug.serialPort.getOutputStream()));
     
				 // set the flag
				 Debug.defaultStreams = true;
			}
	 		catch(java.io.IOException e)
			{
				 // open failed  replace with null streams so that we
				 // don't cause a null pointer exception every time
				 // we try and use one of the print methods
				 resetDefaultStreams();
			}
		}
	}


	//-------------------------------------------------------------------
	/**
	 * Set whether native code prints verbose debugging information.
	 * @param enabled true if verbose printing on, false if off
	 */
	public static void setNativeVerboseDebugSpew(boolean enabled)
	{
		// Only forwards the flag to native code and keeps no state in Java.
		setNativeVerboseDebugSpewNative(enabled);
	}


	//-----------------------------------------------------------------
	/**
	 * The native hook to set the native code verbose debugging
	 */
	private static native void setNativeVerboseDebugSpewNative(boolean enabled);

}
