package com.fenlavan.system;

//-----------------
// DataPort
//-----------------

/**
  * This class provides access to the port peripheral bus located on
  * the TINI (Tiny InterNet Interface) through addressed data ports.
  * <p>
  *<b>
  * Java-DS5000-Ext-DataPort
  *</b>
*/
public class DataPort
{
    /* Stretch port names */

    /** 0 dataport access adds 0 cycles to one processor cycles */
    public static final byte STRETCH0	= 0x00;

    /** 1 dataport access adds 1 cycles to one processor cycles */
    public static final byte STRETCH1	= 0x01;

    /** 2 dataport access adds 2 cycles to one processor cycles */
    public static final byte STRETCH2	= 0x02;

    /** 3 dataport access adds 3 cycles to one processor cycles */
    public static final byte STRETCH3	= 0x03;

    /** 7 dataport access adds 7 cycles to one processor cycles */
    public static final byte STRETCH7	= 0x04;

    /** 8 dataport access adds 8 cycles to one processor cycles */
    public static final byte STRETCH8	= 0x05;

    /** 9 dataport access adds 9 cycles to one processor cycles */
    public static final byte STRETCH9	= 0x06;

    /** 10 dataport access adds 10 cycles to one processor cycles */
    public static final byte STRETCH10	= 0x07;


    /** Function select for dataPortNative call */
    private static final byte FUNC_WRITE_FIFO	= 0x00;

    /** Function select for dataPortNative call */
    private static final byte FUNC_READ_FIFO	= 0x01;

    /** Function select for dataPortNative call */
    private static final byte FUNC_WRITE_SEQUENTIAL	= 0x02;

    /** Function select for dataPortNative call */
    private static final byte FUNC_READ_SEQUENTIAL	= 0x03;

    /** address a dataport instance represents */
    public int address;

    /** selects FIFO or SEQUENTIAL mode for array access */
    public boolean useFIFOAccess = false;

    /** Hold the present latchValue */
    public int latchValue;

    /** passed to native code, stretches signals */
    public byte stretchCycles = STRETCH0;

    /** reading native function to optimize memory allocations */
    private byte[] dataPortReadArray = new byte[1];

    /** writing native function to optimize memory allocations */
    private byte[] dataPortWriteArray = new byte[1];


    //--------------------------------------------------------------------
    /**
     * Instantiates a DataPort without an address. Use setAddress(int)
     * before accessing the port.
     */
    public DataPort()
    {}


    //--------------------------------------------------------------------
    /**
     * Instantiates a DataPort for the given address.
     * For example: new DataPort(0x0700001) to access
     * eight bits of data located at 0x0700001.
     * <p>
     * @param addr address to instantiate the dataport to
     * <p>
     */
    public DataPort(int addr)
    {
	// No access is made here. A bad address surfaces as IllegalAddressException on the first read
	// or write.
	this.address = addr;
    }


    //--------------------------------------------------------------------
    /*
     * This is the native portion of the DataPort class.
     *
     * @param funcName type of acess
     * @param portAddr integer of the address to access
     * @param stretch stretch size of the signal
     * @param off offset into the array to access
     * @param len number of bytes to access
     * @param data data to write out or buffer to read into,
     * depending on the function type
     */
    private static native int dataPortNative(int funcName, int portAddr, 
													 int stretch, int off,
													 int len, byte data[])
		throws IllegalAddressException;


    //--------------------------------------------------------------------
    /**
     * Get the dataport address.
     *<p>
     * @return the address as an integer
     */
    public int getAddress()
    {
	return this.address;
    }


    //--------------------------------------------------------------------
    /**
     * Get the dataport access setting.
     *<p>
     * @return true if the accessed dataport is in FIFO mode
     */
    public boolean getFIFOMode()
    {
	return this.useFIFOAccess;
    }


    //--------------------------------------------------------------------
    /**
     * Get the stretch value
     *<p>
     * @return the number of stretch cycles of byte access the dataport possesses
     */
    public int getStretchCycles()
    {
	// Returns the encoded value, for example 4 for STRETCH7, not the number of added cycles.
	return this.stretchCycles;
    }


    //--------------------------------------------------------------------
    /**
    * Reads ONE byte of data from the data port.  This method explicitly does
    * a sequential read.
    * <p>
    * @return the contents of the data port as an integer.
    */
    public int read()
    throws IllegalAddressException
    {
		// synchronize to the read data array
		synchronized(dataPortReadArray)
		{
			// use the native call to read a single byte
			// into the array.
			dataPortNative(FUNC_READ_SEQUENTIAL, this.address,
						   this.stretchCycles, 0, 1, this.dataPortReadArray);

			// mask to translate the signed java value back
			// into an unsigned byte
			return (this.dataPortReadArray[0] & 0x000000ff);
		}
    }


    //--------------------------------------------------------------------
    /**
    * Reads in data from the data port, in FIFO or sequential mode
    * as set by setFIFOMode.
    * <p>
    * @param arr java byte array to read into
    * @param off offset into the byte array
	 * @param len number of bytes to read
    *<p>
    @return the number of bytes requested
    */
    public int read(byte arr[], int off, int len)
    throws IllegalAddressException
    {
		// check to see if the dataport has been set for FIFO access mode
		if(useFIFOAccess)
		{
			// No lock on this path, because it uses the caller's array rather than a shared
			// buffer. The mode is read per call from useFIFOAccess.
			dataPortNative(FUNC_READ_FIFO, address, stretchCycles, off, len, arr);
		}
		else
		{
			dataPortNative(FUNC_READ_SEQUENTIAL, address, stretchCycles, off, len, arr);
		}

		// Returns the requested len. The native result is discarded, so this is not a count of
		// bytes actually transferred.
		return len;
    }


    //--------------------------------------------------------------------
    /**
    * Return the last written latch register value.
    * <p>
    * @return int latchValue from last write access
    */
    public int readLatch()
    {
		// Reflects only writes through this object. read() does not update it, and it is not reset
		// when the address changes.
		return latchValue;
    }


    //--------------------------------------------------------------------
    /**
     * Set the dataport address.
     *<p>
     * @param addr as an integer
     */
    public void setAddress(int addr)
    {
	// latchValue and the FIFO and stretch settings carry over to the new address.
	this.address = addr;
    }


    //--------------------------------------------------------------------
    /**
     * Set the dataport access to seqential or FIFO mode.
     *<p>
     * @param fifo true for FIFO access false for seqential access
     */
    public void setFIFOMode(boolean fifo)
    {
	this.useFIFOAccess = fifo;
    }


    //--------------------------------------------------------------------
    /**
     * Set the stretch value
     *<p>
     * @param stretch should be a value like DataPort.STRETCH?, where ? is 0 - 3, or 7-10
     * These cycles should be thought of as added clock cycles to a normal byte dataport
     * access.
     */
    public void setStretchCycles(final byte stretch)
	throws IllegalArgumentException
    {
	// Bounds are the encoded values 0..7, not cycle counts, so STRETCH10 (0x07) is accepted while
	// a literal 10 throws.
	if (stretch >= STRETCH0 && stretch <= STRETCH10)
	    this.stretchCycles = stretch;
	else
	   throw new IllegalArgumentException("Invalid stretch value.");
    }


    //-------------------------------------------------------------------
    /**
    * Write a value to port. The value is also saved to latchValue, so that
    * set and clear methods can modify the port value without having to
    * read it back from the port.
    * <p>
	 * @param wr_data data to write out
    */
    public void write(int wr_data)
    throws IllegalAddressException
    {
		// sync on the data array
		synchronized(dataPortWriteArray)
		{
			// set the latch
			latchValue = wr_data;

			// set the data array
			dataPortWriteArray[0] = (byte)wr_data;

			// Always one sequential byte from offset 0, whatever the FIFO setting. Only the low 8
			// bits are sent, while latchValue keeps the full int.
			dataPortNative(FUNC_WRITE_SEQUENTIAL, address, stretchCycles, 0, 1, 
								dataPortWriteArray);
		}
    }


    //-------------------------------------------------------------------
    /**
    * Write out a set of bytes to the data port, in FIFO or sequential
    * mode as set by setFIFOMode. The last byte written is saved to
    * latchValue.
    * <p>
    * @param arr array of bytes to write out
    * @param off offset into the byte array to start writing out
	 * @param len number of bytes to write out
    */
    public void write(byte arr[], int off, int len)
    throws IllegalAddressException
    {
		// set the latch
		if(len > 0)
			latchValue = arr[len + off - 1] & 0xff;

		// check to see if FIFO mode is to be used
		if(useFIFOAccess)
		{
			// The latch was already set to arr[off + len - 1], for example arr[4] for off 2 and
			// len 3, before this call. It stays changed if the call throws. A len of 0 leaves it
			// untouched.
			dataPortNative(FUNC_WRITE_FIFO, address, stretchCycles, off, len, arr);
		}
		else
		{
			dataPortNative(FUNC_WRITE_SEQUENTIAL, address, stretchCycles, off, len, arr);
		}
    }


}
