package com.fenlavan.system;

/**
 * Every read and write goes through the single native call, which receives all of this instance's
 * fields.
 */
public class I2CPort
{
    private static final byte FUNC_WRITE = 0;
    private static final byte FUNC_READ = 1;

    private static final byte I2CDEFAULT = 0;
    private static final byte I2CMAPPEDIO = 1;

    // Stretch times: defaults to zero
    /**
     * Set no clock stretch on I2C.
     */
    public static final byte STRETCH0 = 0;
    /**
     * Set one clock stretch on I2C.
     */
    public static final byte STRETCH1 = 1;
    /**
     * Set two clock stretches on I2C.
     */
    public static final byte STRETCH2 = 2;
    /**
     * Set three clock stretches on I2C.
     */
    public static final byte STRETCH3 = 3;
    /**
     * Set seven clock stretches on I2C.
     */
    public static final byte STRETCH7 = 4;
    /**
     * Set eight clock stretches on I2C.
     */
    public static final byte STRETCH8 = 5;
    /**
     * Set nine clock stretches on I2C.
     */
    public static final byte STRETCH9 = 6;
    /**
     * Set ten clock stretches on I2C.
     */
    public static final byte STRETCH10 = 7;

    /**
     * Set the number of stretch cycles to the specified value.
     * (defaults to 0)
     */
    public byte stretchCycles = STRETCH0;

    /**
     * These public fields are read on every transfer, so a change takes effect on the next read or
     * write.
     */
    public byte slaveAddress;
    public byte clockDelay;

    private byte I2CType;

    public int SCLAddress;
    public byte SCLMask;
    public int SDAAddress;
    public byte SDAMask;
   
    //Constructors -----------------------------------------------------------

    /**
     * Create a reference to the built-in I2C controller.
     *
     * @see <tt>#setAddress</tt>
     */
    public I2CPort()
    {
        // The SCL and SDA fields stay zero here. They are still passed on every transfer,
        // alongside the default type.
        I2CType = I2CDEFAULT;
    }

    /**
     * Create a mapped I2C controller reference to any two ports or port pins.
     *
     * @param  SCLAddr  address of the clock line
     * @param  SCLmask  bit mask of the SCL pin
     * @param  SDAAddr  address of the data line
     * @param  SDAmask  bit mask of the SDA pin
     */
    public I2CPort(int SCLAddr, byte SCLmask, int SDAAddr, byte SDAmask)
    {
        I2CType = I2CMAPPEDIO;
        SCLAddress = SCLAddr;
        SCLMask = SCLmask;
        SDAAddress = SDAAddr;
        SDAMask = SDAmask;
    }

    /**
     * Get the number of stretch cycles.
     * (defaults to 0)
     *
     * @return stretchCycles
     */
    public int getStretchCycles()
    {
        // This returns the stored code, so after STRETCH7 it yields 4.
        return stretchCycles;
    }

    // this method is eventually what the read and writes map to
    private native static int i2cportNative(int type, int function,
        int address, int clockDelay, int SCLAddress, int SCLMask, int SDAAddress,
        int SDAMask, int stretch, int offset, int length, byte[] barr)
        throws IllegalAddressException;

    /**
     * Read a block of bytes from the I2C and copy them to the specified array.
     *
     * @param  barr  the buffer into which bytes are read
     * @param  off   offset into the buffer to begin reading bytes (zero-based)
     * @param  len   number of bytes to read
     *
     * @return the value returned by the native read
     *
     * @throws IllegalAddressException if the native layer rejects the address
     */
    public int read(byte[] barr, int off, int len) throws IllegalAddressException
    {
        // The bounds are checked here because the native call indexes barr directly. With
        // barr.length 8, off 6 and len 2 pass but len 3 throws. A len of zero passes, and a null
        // barr throws NullPointerException.
        if ((len < 0) || (off < 0) || (len + off) > barr.length)
            throw new ArrayIndexOutOfBoundsException();

        // Byte fields widen with sign extension, so a slave address of 0xA0 reaches the native
        // call as -96. stretchCycles is passed as a code, not a count.
        return i2cportNative(I2CType, FUNC_READ, slaveAddress, clockDelay,
            SCLAddress, SCLMask, SDAAddress, SDAMask, stretchCycles, off, len, barr);
    }

    /**
     * Set the slave address for this connection.
     *
     * @param  address the 8-bit address of the slave including read/write bit.
     */
    public void setAddress(byte address)
    {
        slaveAddress = address;
    }

    /**
     * Set the delay between bits on the i2c bus.
     *
     * @param  delay
     */
    public void setClockDelay(byte delay)
    {
        clockDelay = delay;
    }

    /**
     * Set the number of stretch cycles to the specified value.
     * (defaults to 0)
     *
     * @param  stretch  number of stretch cycles to use
     * @throws IllegalArgumentException  if stretch is an invalid value
     */
    public void setStretchCycles(byte stretch) throws IllegalArgumentException
    {
        // The range is over the codes 0 to 7, not over stretch counts: STRETCH7 is code 4 and
        // STRETCH10 is code 7.
        if(stretch < STRETCH0 || stretch > STRETCH10)
            throw new IllegalArgumentException("Invalid stretch value.");

        stretchCycles = stretch;
    }

    /**
     * Write an array of bytes to the i2c bus.
     *
     * @param  barr  the buffer to write
     * @param  off   offset into the buffer to begin writing bytes (zero-based)
     * @param  len   number of bytes to write
     *
     * @return the value returned by the native write
     *
     * @throws  IllegalAddressException  if the native layer rejects the address
     */
    public int write(byte[] barr, int off, int len) throws IllegalAddressException
    {
        if ((len < 0) || (off < 0) || (len + off) > barr.length)
            throw new ArrayIndexOutOfBoundsException();

        return i2cportNative(I2CType, FUNC_WRITE, slaveAddress, clockDelay,
                   SCLAddress, SCLMask, SDAAddress, SDAMask, stretchCycles, off, len, barr);
    }
}
