/*
 * Adapts an InternalSerialPort to OutputStream by handing writes and close to the port. The port
 * must be open first, as getOutputStream ensures, or writes throw IOException.
 */
package com.fenlavan.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes to an InternalSerialPort.
 */
public class SerialOutputStream extends OutputStream
{
    InternalSerialPort SerialPortObject;

    private SerialOutputStream()
    {

    }

    public SerialOutputStream(InternalSerialPort sp)
    {
        SerialPortObject = sp;
    }

    public void close() throws IOException
    {
        SerialPortObject.close();
    }

    private void open() throws IOException
    {
        SerialPortObject.open();
    }

    public synchronized void write(int ch) throws IOException
    {
        SerialPortObject.write(ch);
    }

    /**
     * Checks the range before the port sees it; for example, off 8 and len 4 on a 10-byte array
     * throws.
     */
    public synchronized void write(byte b[], int off, int len) throws IOException
    {
        if( (len < 0) || (off + len > b.length) )
        {
            throw (new ArrayIndexOutOfBoundsException());
        }
        SerialPortObject.write(b, off, len);
    }
}
