package com.fenlavan.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>LCDPort provides methods for sending data and control commands
 * to an LCD through the native LCD driver.</p>
 *
 * <p>To use this class, you should call the open() method to open
 * the port.  Once the port is open, you can call
 * write(int b), write(byte[] b), or write(byte[] b, int off, int len)
 * to send data out the port.
 * </p>
 *
 * <p>To send control commands, call sendControl(int cmd).</p>
 *
 */
public class LCDPort
{

    /**
     * Mirrors the NativeComm port and stream codes, so values from either class can be passed to
     * the constructor.
     */
    private static final int LCD_DRIVER = NativeComm.PORT_LCD;

    private static final int STDOUT = NativeComm.STREAM_STDOUT;

    private static final int STDERR = NativeComm.STREAM_STDERR;

    private static final int LCD_DEFAULT_READ_TIMEOUT = 0;

    private int LCDHandle;

    private int PortType;

    private int StreamType;

    private boolean IsOpen = false;

    private int LCDReadTimeout = LCD_DEFAULT_READ_TIMEOUT;

    /**
     * This lowercase field is the stream code that open() hands to NativeComm.
     */
    private int streamType;

    private byte[] LCDPortWriteArray;

    /**
     * Only index 0 is used, by write(int).
     */
    private static final int LCD_PORT_ARRAY_LENGTH = 32;

    private native static void SetLCDParams (int paramNumber, byte[] b, int len);

    private LCDPort ()
    {  }

    private LCDPort (int portNum)
    {
    }

    /**
     *  Constructs a new LCDPort object, given the type of stream 
     *  to associate with the port.
     * <P>
     *  @param portNum  Must be LCD_DRIVER for accessing the LCD
     * @param stream  Must be one of STDOUT or STDERR
     * @exception IOException if the stream type is invalid
     */
    public LCDPort (int portNum, int stream) throws IOException
    {
        switch(portNum)
        {
            case LCD_DRIVER:
                 PortType = LCD_DRIVER;
        }
        // Only output streams are accepted; STDIN and other codes throw.
        if(stream == STDOUT)
        {
            streamType = STDOUT;
        }
        else if(stream == STDERR)
        {
            streamType = STDERR;
        }
        else
        {
            throw(new IOException("Invalid LCD Stream Type"));
        }
        // The write array is allocated last, so a constructor that throws leaves none behind.
        LCDPortWriteArray = new byte[LCD_PORT_ARRAY_LENGTH];
    }

    /**
     * Close the stream initialized by the LCDPort object
     *
     */
    public void close () throws IOException
    {
        // Unlike InternalSerialPort, closing a port that is not open throws.
        if(IsOpen)
        {
            NativeComm.close(LCDHandle);
            IsOpen = false;
        }
        else
        {      
            throw(new IOException("Could not close LCD port"));
        }
    }

    /**
     * Gets the size of the LCD port output buffer. This is always 1.
     * <P>
     * @return  output buffer size in bytes
     */
    public int getOutputBufferSize()
    {
       return 1;      
    }

    /**
     * Opens the LCD port and returns a new output stream writing to it.
     * <P>
     * @return  LCD port output stream
     */
    public OutputStream getOutputStream() throws IOException
    {
        // Opens first. Repeated calls reuse the one handle, so all streams share it.
        open();
        return new LCDOutputStream(this);
    }
 

    /**
     * Open the LCD port for writing, if it is not already open.
     */
    public void open()
    {
        if(!IsOpen)
        {
            // Unlike the serial port, no setHandle call follows the open.
            LCDHandle = NativeComm.open(PortType, streamType);
            IsOpen = true;
        }

    }

    /**
     * Sends a control word to the LCD.
     * <P>
     * @param ctrl integer representing a control character
     */
    public static void sendControl (int ctrl)
    {
        // Static: this goes straight to the driver, needs no open port, and is not tied to any
        // instance.
        sendControlNative(ctrl);
    }

    private native static void sendControlNative (int ctrl);

    /**
     * Requests a character of data be sent to the LCD
     */
    public static void sendData (int data)
    {
        sendDataNative(data);
    }

    private native static void sendDataNative (int data);     

    /**
     * Sets the LCD address.
     */
    public static void setAddress (int addr)
    {
        setAddressNative(addr);
    }

    private native static void setAddressNative(int addr);

    /**
     * Sets LCD parameters.
     * <P>
     * @param paramNumber the number of the parameter to set
     * @param b           A byte array containing data to send to the LCD
     * @param length      the number of bytes to send to the LCD
     * @see               LCDPort#SetLCDParams
     */
    public static void setLCDParams(int paramNumber, byte b[], int length)
    {
       SetLCDParams(paramNumber, b, length);
    } 

    /**
     * Instructs the LCD on how many lines to display.
     * <P>
     * @param lines the number of lines to display
     */
    public static void setNumberOfLines(int lines)
    {
        byte[] command_bytes = new byte[1];
        command_bytes[0] = (byte)lines;
        // Parameter number 1 carries the line count as one byte. The cast keeps only the low 8
        // bits, e.g. 258 is sent as 2.
        SetLCDParams(1, command_bytes, 1);
    } 

    /**
     * Sets the direction in which the display shifts.
     * @param shift the shift direction
     */
    public static void setShiftDirection(boolean shift)
    {
        setShiftDirectionNative(shift);
    }

    private native static void setShiftDirectionNative(boolean shift);

    /**
     * Sets the interval between display shifts.
     * <P>
     * @param num_ms Number of milliseconds before the display shifts a space
     */
    public static void setShiftInterval(int num_ms)
    {
        // the driver counts in units of 8 ms
        int count = num_ms / 8;
        // Integer division truncates: 20 ms gives 2, and anything under 8 ms gives 0.
        setShiftIntervalNative(count);
    }

    private native static void setShiftIntervalNative(int count);

    /**
     * Turns shift mode on or off.
     * <P>
     * @param mode true for shift mode on, false for off
     */
    public static void setShiftMode(boolean mode)
    {
        shiftModeNative(mode);
    }

    private native static void shiftModeNative(boolean mode);

    /**
     * Writes a single character to the LCD
     * <P>
     * @param b character to be written
     */
    public void write(int b) throws IOException
    {
        if (IsOpen)
        {
            // Serializes single-character writes, which share index 0 of the array.
            synchronized (LCDPortWriteArray) // don't want threads mucking with shared array
            {
                LCDPortWriteArray[0] = (byte)b;
                NativeComm.write(LCDHandle, LCDPortWriteArray, 0, 1);
            }    
        }
        else
           throw(new IOException("Could not write to LCD port"));
    }

    /**
     * Sends an array of bytes to the LCD port
     * <P>
     * @param b  array of bytes to write to the LCD port
     */
    public void write(byte[] b) throws IOException
    {
        if(IsOpen)
            NativeComm.write(LCDHandle, b);
        else
            throw(new IOException("Could not write to LCD port"));
    }

    /**
     * Writes some data to the LCD.
     * <P>
     * @param b array of bytes to write to the LCD
     * @param offset offset of the data within b to begin writing
     * @param len length of data from the byte array to write to the LCD
     */
    public void write(byte b[], int offset, int len) throws IOException
    {
        if(IsOpen)
            NativeComm.write(LCDHandle, b, offset, len);
        else
            throw(new IOException("Could not write to LCD port"));
    }
}
