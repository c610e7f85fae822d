package com.fenlavan.system;

//----------
// BitPort
//----------

/**
  * This class provides access to single bits of the port peripheral
  * bus located on the TINI (Tiny InterNet Interface), either through
  * named bit ports or through a DataPort.
  * <p>
*/
public class BitPort
{
    /* Bit port names */

    /** Port 5 Bit[7..0] byte select for clear(), set(), read() methods */
    public static final byte Port5Bit0 = 0;

    /** Port 5 Bit[7..0] byte select for clear(), set(), read() methods */
    public static final byte Port5Bit1 = 1;

    /** Port 5 Bit[7..0] byte select for clear(), set(), read() methods */
    public static final byte Port5Bit2 = 2;

    /** Port 5 Bit[7..0] byte select for clear(), set(), read() methods */
    public static final byte Port5Bit3 = 3;

    /** Port 5 Bit[7..0] byte select for clear(), set(), read() methods */
    public static final byte Port5Bit4 = 4;

    /** Port 5 Bit[7..0] byte select for clear(), set(), read() methods */
    public static final byte Port5Bit5 = 5;

    /** Port 5 Bit[7..0] byte select for clear(), set(), read() methods */
    public static final byte Port5Bit6 = 6;

    /** Port 5 Bit[7..0] byte select for clear(), set(), read() methods */
    public static final byte Port5Bit7 = 7;

    /** Port 3 Bit[0..5] byte select for clear(), set(), read() methods */
    public static final byte Port3Bit0 = 8;

    /** Port 3 Bit[0..5] byte select for clear(), set(), read() methods */
    public static final byte Port3Bit1 = 9;

    /** Port 3 Bit[0..5] byte select for clear(), set(), read() methods */
    public static final byte Port3Bit2 = 10;

    /** Port 3 Bit[0..5] byte select for clear(), set(), read() methods */
    public static final byte Port3Bit3 = 11;

    /** Port 3 Bit[0..5] byte select for clear(), set(), read() methods */
    public static final byte Port3Bit4 = 12;

    /** Port 3 Bit[0..5] byte select for clear(), set(), read() methods */
    public static final byte Port3Bit5 = 13;

    /** Ethernet controller EESK bit */
    public static final byte ETH_EESK = 14;

    /** Ethernet controller EEDO bit */
    public static final byte ETH_EEDO = 15;

    /** Ethernet controller IO ports */
    public static final byte ETH_IOS0 = 16;

    /** Ethernet controller IO ports */
    public static final byte ETH_IOS1 = 17;

    /** Ethernet controller IO ports */
    public static final byte ETH_IOS2 = 18;

    /** Function select for bitPortNative call */
    private static final byte FUNC_SETBIT	= 0x00;

    /** Function select for bitPortNative call */
    private static final byte FUNC_CLEARBIT	= 0x01;

    /** Function select for bitPortNative call */
    private static final byte FUNC_READBIT	= 0x02;

    /** Data port reference for set, clear, and readBit */
    private DataPort dataPortObject;

    /** Bit Port name (must provide static named java byte, see above) */
    private byte bitPortName;

    /** Construct an empty array that can be used when to perform actions
      * without having to allocate a new array in the code.
      *
      * This is a two byte array, the first byte is the function name
      * of the native portion of the code.
      *
      * The second is the port number.
      */
    private byte[] bitPortArray = new byte[2];

    /** Hold the present latchValue */
    public int latchValue;

    /**
     * Can't instantiate a BitPort without specifying a Java, static named byte bitPortName
     * <p>
     */
    private BitPort()
    {}


    //-------------------------------------------------------------------
    /**
     * Upon instantiating this class, the public int bitPortName must be
     * set.  Do this by accessing the public values of the class
     * object.  For example: new BitPort(BitPort.Port5Bit0) to access
     * bit 0 of PORT5.
     * <p>
     * @param bitname multiplexed bit port name.
     * <p>
     */
    public BitPort(byte bitname)
    {
		// Instances built this way have no DataPort, so set(int), clear(int) and readBit(int) need
		// the DataPort constructor; only set(), clear() and read() work on a named bit.
		this.bitPortName = bitname;
    }


    //---------------------------------------------------------------------
    /**
     * This version of BitPort gives access to the bits of a DataPort
     * through the set(int), clear(int), readBit(int) and readLatch(int)
     * methods.
     * <p>
	 * @param port a DS390 DataPort
     * <p>
     */
    public BitPort(DataPort port)
    {
		// Seeds the latch from the DataPort's last written value, so the first set(int) or
		// clear(int) writes back the bits that DataPort last wrote instead of zeroing them.
		this.dataPortObject = port;

		// initialize
		latchValue = dataPortObject.readLatch();
    }


    //--------------------------------------------------------------------
    /**
    * This is the native portion of the BitPort class.
    * The first array byte selects the function, the second the port.
    * <p>
    */
	private static native int bitPortNative(byte bitData[]);


    //-------------------------------------------------------------------
    /**
    * Clears (zeros) the named bit. Upon completion,
    * the latchValue will hold the value last written.
    * <p>
    */
    public void clear()
    {
        // sync two pieces of code that each use the same array buffer
		synchronized(bitPortArray)
		{
			// first set the latch value
			latchValue = 0;

			// before making the native call, fill in the function
			// name and port number.
			bitPortArray[0] = FUNC_CLEARBIT;
			// The second byte carries the bit name constant (0..18) that selects which pin the
			// native code drives.
			bitPortArray[1] = bitPortName;

			// now we are ready to write our data.
			bitPortNative(bitPortArray);
		}
    }


    //-------------------------------------------------------------------
    /**
    * Clears (zeros) the bit at position in the latched register,
    * without reading from 'Port', then write the latched bit value
    * back to 'Port'. The first bit is zero, that is,
    * bit[msb..lsb] = bit[31..0].
    *
    * @param bitpos bit position in the Data Port to clear
    * <p>
    */
    public void clear(int bitpos)
    throws IllegalAddressException
    {
        // modify the latched value
        latchValue &= ~(1 << bitpos);

        // write out the latch value
        dataPortObject.write(latchValue);
    }


    //-------------------------------------------------------------------
    /**
    * Reads the value of the named bit.
    * <p>
    * @return int the value returned by the native read
    */
    public int read()
    {
		// The lock belongs to this instance's scratch array, so it only keeps two threads using
		// the same BitPort from overwriting each other's function and name bytes before the native
		// call.
		synchronized(bitPortArray)
		{
			// before making the native call, fill in the function
			// name and port number.
			bitPortArray[0] = FUNC_READBIT;
			// Same layout as set() and clear(): function byte first, bit name second.
			bitPortArray[1] = bitPortName;

			// now we are ready to read our data.
			return bitPortNative(bitPortArray);
		}
    }


    //-------------------------------------------------------------------
    /**
    * Read bit in the position 'bitpos', in the input register on 'Port'.
    * The first bit is zero, that is, bit[msb..lsb] = bit[31..0].
    * The value read will be stored in the latched register.
    * <p>
    * @param bitpos The bit to read.
    * <p>
    * @return int The value of the bit read in the bit[0] position of
    * the return value
    */
    public int readBit(int bitpos)
    throws IllegalAddressException
    {
        // assume another process or interrupt had mucked
        // with the latch value before yourself
        latchValue = dataPortObject.read();
        // The whole byte is read from the port and replaces latchValue, so a later set(int) or
        // clear(int) writes back what was read. For example, reading 0xA5 with bitpos 2 returns
        // (0xA5 >>> 2) & 1 = 1.
        return ((latchValue >>> bitpos) & 1);
    }


    //-------------------------------------------------------------------
    /**
    * Return the last written latch register value
    * <p>
    * @return int The value of the latch register.
    */
    public int readLatch()
    {
	// For a named bit this is 1 or 0 as left by set() or clear(). For a DataPort instance it is
	// the last value written, or the last value read by readBit.
	return latchValue;
    }


    //-------------------------------------------------------------------
    /**
    * Return the bit in the last written latch register value at the
    * position in the latched register. the first bit is zero, that
    * is, bit[msb..lsb] = bit[31..0].
    * <p>
    * @param bitpos The bit to read from the latch register.
    * <p>
    * @return int The value of the bit read in the bit[0] position of
    * the return value.
    */
    public int readLatch(int bitpos)
    {
        // No port access. Java uses only the low five bits of the shift count, so bitpos 32 reads
        // bit 0.
        return ((latchValue >>> bitpos) & 1);
    }


    //-------------------------------------------------------------------
    /**
    * Sets (ones) the named bit. Upon completion the
    * latchValue will hold the value last written.
    * <p>
    */
    public void set()
    {
        // sync two pieces of code that each use the same array buffer
		synchronized(bitPortArray)
		{
			// first set the latch value
			latchValue = 1;

			// before making the native call, fill in the function
			// name and port number.
			bitPortArray[0] = FUNC_SETBIT;
			// The name byte is refilled on every call because the array is shared scratch space,
			// not fixed per operation.
			bitPortArray[1] = bitPortName;

			// now we are ready to write our data.
			bitPortNative(bitPortArray);
		}
    }


    //-------------------------------------------------------------------
    /**
    * Assert bit to a logic '1' at the position in the latched register.
    * The first bit is zero, that is, bit [msb..lsb] = bit [31..0].
    *
    * @param bitpos The bit to assert.
    * <p>
    */
    public void set(int bitpos)
    throws IllegalAddressException
    {
        // modify the latched value
        latchValue |= 1 << bitpos;

        // write out the latch value
        dataPortObject.write(latchValue);
    }
}
