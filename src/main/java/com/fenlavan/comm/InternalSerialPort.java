package com.fenlavan.comm;

import java.io.IOException;

/**
 *  Serial port interface that uses the generic NativeComm
 *  class to send low-level serial port control commands to the
 *  serial device drivers.
 */

class InternalSerialPort extends InternalCommPort
{
    
    /**
     *  Identifies the first serial port
     *   @see #InternalSerialPort(int,int)
     */
    public static final int SERIAL0 = 0;
    /**
     *  Identifies the second serial port
     *   @see #InternalSerialPort(int,int)
     */
    public static final int SERIAL1 = 1;
    /**
     *  Identifies the third serial port
     */
    public static final int SERIAL2 = 2;
    /**
     *  Identifies the fourth serial port
     */
    public static final int SERIAL3 = 3;
    
    /**
     *  Serial port command stream type value.
     *   @see #InternalSerialPort(int,int)
     */
    public static final int COMMAND = NativeComm.STREAM_COMMAND;
    /**
     *  Serial port stdin stream type value.
     *   @see #InternalSerialPort(int,int)
     */
    public static final int STDIN = NativeComm.STREAM_STDIN;
    /**
     *  Serial port stdout stream type value.
     *   @see #InternalSerialPort(int,int)
     */
    public static final int STDOUT = NativeComm.STREAM_STDOUT;
    /**
     *  Serial port stderr stream type value.
     *   @see #InternalSerialPort(int,int)
     */
    public static final int STDERR = NativeComm.STREAM_STDERR;
    /**
     *  Serial port generic stream type value.
     *   @see #InternalSerialPort(int,int)
     */
    public static final int GENERIC = NativeComm.STREAM_GENERIC;
    
    /**
     * Serial port speed of 300 baud
     */
    public static final int SPEED_300 = 1;
    /**
     * Serial port speed of 600 baud
     */
    public static final int SPEED_600 = 2;
    /**
     * Serial port speed of 1200 baud
     */
    public static final int SPEED_1200 = 3;
    /**
     * Serial port speed of 2400 baud
     */
    public static final int SPEED_2400 = 4;
    /**
     * Serial port speed of 4800 baud
     */
    public static final int SPEED_4800 = 5;
    /**
     * Serial port speed of 9600 baud
     */
    public static final int SPEED_9600 = 6;
    /**
     * Serial port speed of 19200 baud
     */
    public static final int SPEED_19200 = 7;
    /**
     * Serial port speed of 38400 baud
     */
    public static final int SPEED_38400 = 8;
    /**
     * Serial port speed of 57600 baud
     */
    public static final int SPEED_57600 = 9;
    /**
     * Default serial port speed of 115200 baud
     */
    public static final int SPEED_115200 = 10;
    
    /**
     * Serial port speed of 230400 baud
     */
    private static final int SPEED_230400 = 11;
    
    /**
     * This constant is the default time that the serial port
	 * will wait for data
     */
    public static final int SERIAL_DEFAULT_READ_TIMEOUT = 0x3fffffff;
    
    
    /**
     * Handle returned by NativeComm.open. It is only meaningful while IsOpen is true.
     */
    private int SerialHandle;
    
    private int PortType;
    
    private int StreamType;
    
    /**
     * Holds a SPEED_* code, not bits per second. getBaudRate returns this code, e.g. 6 after
     * setBaudRate(9600).
     */
    private int baudRate = SPEED_115200;
    
    private boolean IsOpen = false;
    
    /**
     * Passed with every read. It is reset to the default by disableReceiveTimeout.
     */
    private int SerialReadTimeout = SERIAL_DEFAULT_READ_TIMEOUT;
    
    private boolean receiveTimeout = false;
    
    /**
     * Each port instance has its own one-byte staging arrays, used by read() and write(int). They
     * also serve as the locks for those methods. Only index 0 is ever used.
     */
    private byte[] SerialPortWriteArray;
    
    private byte[] SerialPortReadArray;
    
    private int SERIAL_PORT_ARRAY_LENGTH = 1024;
    
    private int SERIAL_PORT_READ_ARRAY_LENGTH = 1024;
    
    
    private native static void SetSerBaud(int port, int baud);

    InternalSerialPort()
    {
        
    }

    InternalSerialPort(int portnum)
    {
    }

    /**
     *  Constructs a new SerialPort object, given the specified serial port
     *  number and the type of stream to associate with the port. When a 
     *  serial port object is constructed, its timeout for receive is 
     *  disabled and the timeout duration is set to SERIAL_DEFAULT_READ_TIMEOUT.
     * <P>
     *  @param  port  Must be one of SERIAL0, SERIAL1, SERIAL2 or SERIAL3
     * @param  stream  Must be one of STDIN, STDOUT or STDERR
     * @exception IOException if the port number or stream type is invalid
     */
    public InternalSerialPort(int port, int stream) throws IOException
    {
        // Maps the public SERIALn numbers to NativeComm port codes. These are not equal from
        // SERIAL2 on (SERIAL2 -> 3, SERIAL3 -> 4), because NativeComm.PORT_LCD takes the value 2.
        switch (port)
        {
            case SERIAL0:
                PortType = NativeComm.PORT_SERIAL0;
                break;
            case SERIAL1:
                PortType = NativeComm.PORT_SERIAL1;
                break;
            case SERIAL2:
                PortType = NativeComm.PORT_SERIAL2;
                break;
            case SERIAL3:
                PortType = NativeComm.PORT_SERIAL3;
                break;
            default:
                throw (new IOException("Invalid Serial Port Number"));
        }
        // Only STDIN, STDOUT and STDERR are accepted. COMMAND and GENERIC, though defined above,
        // are rejected here.
        if (stream == STDIN)
            StreamType = NativeComm.STREAM_STDIN;
        else
        if (stream == STDOUT)
            StreamType = NativeComm.STREAM_STDOUT;
        else
        if (stream == STDERR)
            StreamType = NativeComm.STREAM_STDERR;
        else
            throw (new IOException("Invalid Serial Stream Type"));
        
        SerialPortReadArray = new byte[SERIAL_PORT_READ_ARRAY_LENGTH];
        SerialPortWriteArray = new byte[SERIAL_PORT_ARRAY_LENGTH];
    }
    

    
    
    /**
     *  Returns the number of bytes available in the serial port buffer for reading.
     * <P>
     * @return  the number of bytes available
     *
     */
    public int available()
    {
        return NativeComm.available(SerialHandle);
    }

    /**
     * Closes the serial port if it is open.
     * @exception  IOException 
     */
    public void close() throws IOException
    {
        // Closing an already closed port does nothing. The handle value is kept but not used again
        // until open.
        if (IsOpen)
        {
            NativeComm.close(SerialHandle);
            IsOpen = false;
        }
    }

    /**
     *  Disables receive timeouts when reading data from streams and resets
     *  the timeout duration to SERIAL_DEFAULT_READ_TIMEOUT.
     * <P>
     * @see InternalSerialPort#isReceiveTimeoutEnabled
     */
    public void disableReceiveTimeout()
    {
        receiveTimeout = false;
        // The duration set by setReceiveTimeout is lost here. Re-enabling uses
        // SERIAL_DEFAULT_READ_TIMEOUT until a new timeout is set.
        SerialReadTimeout = SERIAL_DEFAULT_READ_TIMEOUT;
    }

    /**
     *
     * Enables receive timeouts from streams.
     * <P>
     * @see InternalSerialPort#disableReceiveTimeout
     * @see InternalSerialPort#isReceiveTimeoutEnabled
     */
    public void enableReceiveTimeout() throws javax.comm.UnsupportedCommOperationException
    {
        // Only the flag changes; the current duration is kept.
        receiveTimeout = true;
    }

    /**
     * Gets the current baud rate associated for the serial port.
     * <P>
     * @return  Current baud rate value, defined by SPEED_* constants
     */
    public int getBaudRate()
    {
        return baudRate;
    }

    /**
     * Gets the size of the serial port input buffer. This is always 1.
     * <P>
     * @return  input buffer size in bytes
     */
    public int getInputBufferSize()
    {
        return 1;
    }

    /**
     * Opens the serial port and returns a new input stream reading from it.
     * <P>
     * @return  serial port input stream
     */
    public java.io.InputStream getInputStream() throws java.io.IOException
    {
        // Both stream getters open the port first. Repeated calls reuse the single handle, so
        // every stream shares it.
        open();
        return new SerialInputStream(this);
    }

    /**
     * Gets the size of the serial port output buffer. This is always 1.
     * <P>
     * @return  output buffer size in bytes
     */
    public int getOutputBufferSize()
    {
        return 1;
    }

    /**
     * Opens the serial port and returns a new output stream writing to it.
     * <P>
     * @return  serial port output stream
     */
    public java.io.OutputStream getOutputStream() throws java.io.IOException
    {
        open();
        return new SerialOutputStream(this);
    }

    /**
     * Indicates whether or not the receive time out option is enabled for this
     * object. It is disabled until enableReceiveTimeout() is called.
     * <P>
     * @return  receive timeout enabled value
     *
     */
    public boolean isReceiveTimeoutEnabled()
    {
        return receiveTimeout;
    }

    /**
     * Open the serial port for reading and writing, if it is not already open.
     */
    public void open()
    {
        if (!IsOpen)
        {
            // The handle must exist before it is passed to the native layer with setHandle.
            SerialHandle = NativeComm.open(PortType, StreamType);
            NativeComm.setHandle(SerialHandle);
            IsOpen = true;
        }
    }

    /**
     * Reads the next single byte of data from the input stream of the serial 
     * port.
     * <P>
     * @return the next byte of data, or -1 if no byte was read
     * @exception IOException if the port is not open
     *
     */
    public int read() throws java.io.IOException
    {
        if (IsOpen)
        {
            int retval;
            // Serializes concurrent single-byte reads on this port, because they all share index 0
            // of the read array.
            synchronized (SerialPortReadArray) // don't want threads mucking with our array
            {
                // receiveTimeout arrives as NativeComm.read's peekFlag parameter, which passes its
                // inverse to the native call.
                retval = NativeComm.read(SerialHandle, SerialPortReadArray,
                        0, 1, SerialReadTimeout, receiveTimeout);
                // Masking keeps the byte in 0..255, so a received 0xFF returns 255 rather than -1.
                // A zero count means nothing was read and maps to -1.
                return retval != 0 ? (SerialPortReadArray[0] & 0xff)
                        : -1;
            }
        }
        else
            throw (new IOException("Could not read from serial port"));
    }

    /**
     * Reads the next set of data bytes from the input stream of the serial 
     * port.
     * <P>
     * @param b array of bytes to read off stream
     * @param off offset into the array to place first byte read
     * @param len maximum number of bytes to read into the array
     * @return  the number of bytes read
     * @exception IOException if the port is not open
     *
     */
    public int read(byte b[], int off, int len) throws java.io.IOException
    {
        if (IsOpen)
        {
            // A len of 0 returns 0 without reaching the native layer.
            return NativeComm.read(SerialHandle, b, off, len,
                    SerialReadTimeout, receiveTimeout);
        }
        else
            throw (new IOException("Could not read from serial port"));
    }

    /**
     * Sets the baud rate which will be used by the serial port.
     * <P>
     * @param  baud  serial port baud rate in bits per second (300 to 230400)
     */
    public void setBaudRate(int baud) throws javax.comm.UnsupportedCommOperationException
    {
        // Every case that does not throw overwrites this initial value.
        int tiniBaudRate = SPEED_115200;
        
        // Translates bits per second into a SPEED_* code. Any other rate throws before the port is
        // checked.
        switch (baud)
        {
        case 300: tiniBaudRate = SPEED_300;
            break;
        case 600: tiniBaudRate = SPEED_600;
            break;
        case 1200: tiniBaudRate = SPEED_1200;
            break;
        case 2400: tiniBaudRate = SPEED_2400;
            break;
        case 4800: tiniBaudRate = SPEED_4800;
            break;
        case 9600: tiniBaudRate = SPEED_9600;
            break;
        case 19200: tiniBaudRate = SPEED_19200;
            break;
        case 38400: tiniBaudRate = SPEED_38400;
            break;
        case 57600: tiniBaudRate = SPEED_57600;
            break;
        case 115200: tiniBaudRate = SPEED_115200;
            break;
        case 230400: tiniBaudRate = SPEED_230400;
            break;
        default:
            throw (new javax.comm.UnsupportedCommOperationException("unsupported baud rate"));
        }
        
        /*
        * Each port only supports a subset of speeds.  Check 
        * to ensure that the requested speed is supported.
        */
        switch (PortType) {
        // PORT_SERIAL2 and PORT_SERIAL3 reach the default and throw.
        case NativeComm.PORT_SERIAL0:
            // Port 0 accepts 300 to 115200; 230400 is rejected.
            if (tiniBaudRate < SPEED_300 || tiniBaudRate > SPEED_115200) {
            throw (new javax.comm.UnsupportedCommOperationException("Invalid baud rate"));
            }
            // The native call takes a zero-based index: SPEED_300 (1) becomes 0, SPEED_115200 (10)
            // becomes 9. baudRate changes only after the native call.
            SetSerBaud(0, tiniBaudRate - 1);
            baudRate = tiniBaudRate;
            break;
        case NativeComm.PORT_SERIAL1:
            // Port 1 accepts 2400 to 115200 only; e.g. 1200 throws.
            if (tiniBaudRate < SPEED_2400 || tiniBaudRate > SPEED_115200) {
            throw (new javax.comm.UnsupportedCommOperationException("Invalid baud rate"));
            }
            SetSerBaud(1, tiniBaudRate - 1);
            baudRate = tiniBaudRate;
            break;
        default:
            throw (new javax.comm.UnsupportedCommOperationException());
        }        
    }

    /**
     * Changing the input buffer size is not supported.
     * <P>
     * @param b  input buffer size in bytes
     * @exception javax.comm.UnsupportedCommOperationException always
     *
     */
    public void setInputBufferSize(int b) throws javax.comm.UnsupportedCommOperationException
    {
        throw (new javax.comm.UnsupportedCommOperationException());
    }

    /**
     * Sets the number of data bits used by the serial port.
     * <P>
     * @param numbits number of bits count, 7, 8 and 9 bits are valid
     *
     */
    public void setNumberBits(int numbits) throws javax.comm.UnsupportedCommOperationException
    {
        // Only 7, 8 and 9 pass. The native call takes no port or handle argument.
        if ((numbits < 7) || (numbits > 9))
            throw new javax.comm.UnsupportedCommOperationException();
        setNumberBitsNative(numbits);
    }

    private static native void setNumberBitsNative(int numbits);
    
    /**
     * Changing the output buffer size is not supported.
     * <P>
     * @param b  output buffer size in bytes
     * @exception javax.comm.UnsupportedCommOperationException always
     */
    public void setOutputBufferSize(int b) throws javax.comm.UnsupportedCommOperationException
    {
        throw (new javax.comm.UnsupportedCommOperationException());
    }

    /**
     * Sets the timeout for receive operations.
     * <P>
     * @param  timeout  receive timeout in milliseconds, must not be negative
     */
    public void setReceiveTimeout(int timeout) throws javax.comm.UnsupportedCommOperationException
    {
        // Zero is allowed. This sets the duration only and does not enable timeouts.
        if (timeout < 0)
            throw (new javax.comm.UnsupportedCommOperationException("Timeout < 0"));
        SerialReadTimeout = timeout;
    }

    /**
     * Writes a single byte to the serial port.
     * <P>
     * @param b single byte to write
     * @exception IOException if the port is not open
     *
     */
    public void write(int b) throws java.io.IOException
    {
        if (IsOpen)
        {
            // Serializes single-byte writes, which share index 0 of the write array.
            synchronized (SerialPortWriteArray) // don't want threads mucking with shared array
            {
                SerialPortWriteArray[0] = (byte)b;
                NativeComm.write(SerialHandle, SerialPortWriteArray, 0, 1);
            }
        }
        else
            throw (new IOException("Could not write to serial port"));

    }

    /**
     * Writes an array of bytes to the serial port.
     * <P>
     * @param b  array of bytes to write
     * @exception IOException if the port is not open
     *
     */
    public void write(byte b[]) throws java.io.IOException
    {
        // An empty array makes no native call.
        if (IsOpen)
            NativeComm.write(SerialHandle, b);
        else
            throw (new IOException("Could not write to serial port"));

    }

    /**
     * Writes a subset of the specified array of bytes to the serial port.
     * <P>
     * @param b  array of bytes to write
     * @param off offset into byte array
     * @param len length of subset to write
     * @exception IOException if the port is not open
     *
     */
    public void write(byte b[], int off, int len) throws java.io.IOException
    {
        if (IsOpen)
            NativeComm.write(SerialHandle, b, off, len);
        else
            throw (new IOException("Could not write to serial port"));
    }
}
