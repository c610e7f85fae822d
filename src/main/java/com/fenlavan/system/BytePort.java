package com.fenlavan.system;

//-------------
// BytePort
//-------------

/**
  * This class provides byte wide access to the port peripheral
  * bus located on the TINI (Tiny InterNet Interface).
  * <p>
*/
public class BytePort
{
    /* Port names */

    /** Port 5 8 bit wide device */
    public static final byte Port5		= 0x00;

    /** Function select for bytePortNative call */
    private static final byte FUNC_WRITE	= 0x00;

    /** Function select for bytePortNative call */
    private static final byte FUNC_READ	= 0x01;

    /** Port name */
    private byte portName;

    /** Three byte scratch buffer for writing. */
    private byte[] bytePortWriteArray = new byte[3];

    /** Three byte scratch buffer for reading. */
    private byte[] bytePortReadArray = new byte[3];


    //---------------------------------------------------------------
    /**
     * Can't instantiate a BytePort
     */
    private BytePort()
    {}


    //---------------------------------------------------------------
    /**
     * Upon instantiating this class, the public int portName must be
     * set.  Do this by accesing the public values of the class
     * object.  For example: new BytePort(BytePort.Port5) to access
     * PORT5.
     * <p>
     * @param portname multiplexed byte port name.
     * <p>
     */
    public BytePort(byte portname)
    {
	// The name is passed to the native call on every read and write. It is not checked here, so
	// any byte value is accepted.
	this.portName = portname;
    }


    //---------------------------------------------------------------
    /**
    * This is the native portion of the BytePort class.
    * <p>
    * @param function FUNC_READ or FUNC_WRITE
    * @param byteport the port name
    * @param data the value to write
    * <p>
    */
    private static native int bytePortNative(int function, byte byteport, int data);


    //---------------------------------------------------------------
    /**
    * Reads a value from the port.
	* <p>
	* @return the value of the port
    */
    public int read()
    {
	// A read passes 0 as the data argument. The port value comes back as the native return value.
	return bytePortNative(FUNC_READ, portName, 0);
    }


    //---------------------------------------------------------------
    /**
    * Write a value to port for the defined byte wide device
	 * <p>
	 * @param data value to write
    */
    public void write(int data)
    {
	// The native return value is discarded, so a write reports nothing back to the caller.
	bytePortNative(FUNC_WRITE, portName, data);
    }


}
