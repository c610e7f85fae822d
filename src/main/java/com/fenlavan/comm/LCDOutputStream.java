/*
 * Adapts an LCDPort to OutputStream: each write and close goes straight to the wrapped port, with
 * no buffering here.
 */
package com.fenlavan.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes to an LCDPort.
 */
public class LCDOutputStream extends OutputStream
{
    LCDPort LCDPortObject;

    public LCDOutputStream(LCDPort lp)
    {
        LCDPortObject = lp;
    }

    public void close() throws IOException
    {
        LCDPortObject.close();
    }

    public synchronized void write(int ch) throws IOException
    {
        LCDPortObject.write(ch);
    }

    public synchronized void write(byte b[], int off, int len) throws IOException
    {
        // Rejects a negative len, or a range past the end of b, before any byte reaches the port.
        if( (len < 0) || (off + len > b.length) )
        {
            throw (new ArrayIndexOutOfBoundsException());
        }
        LCDPortObject.write(b, off, len);
    }
}
