package com.fenlavan.comm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads from an InternalSerialPort. With a receive threshold on, a block read
 * returns once that many bytes (or len, if smaller) have come, or when a wait runs out.
 */
public class SerialInputStream extends InputStream
{
    InternalSerialPort SerialPortObject;

    private boolean thresholdEnabled = false;

    private int threshold = 1;

    public SerialInputStream(InternalSerialPort sp)
    {
        SerialPortObject = sp;
    }

    public int available() throws IOException
    {
        return SerialPortObject.available();
    }

    /**
     * Closes the shared port, which affects every stream obtained from it.
     */
    public void close() throws IOException
    {
        SerialPortObject.close();
    }

    public void disableReceiveThreshold()
    {
        thresholdEnabled = false;
    }

    public void enableReceiveThreshold(int thresh)
    {
        threshold = thresh;
        thresholdEnabled = true;
    }

    public boolean isReceiveThresholdEnabled()
    {
        return thresholdEnabled;
    }

    public int read() throws IOException
    {
        return SerialPortObject.read();
    }

    public int read(byte b[], int off, int len) throws IOException
    {
        if( (len < 0) || (off < 0) || (off + len > b.length) )
        {
            throw (new ArrayIndexOutOfBoundsException());
        }
        if (!thresholdEnabled)
            return SerialPortObject.read(b, off, len);

        int wanted = Math.min(threshold, len);
        int count = 0;
        // Each port read waits for at least one byte; a read of 0 means its wait ran out.
        while (count < wanted)
        {
            int n = SerialPortObject.read(b, off + count, len - count);
            if (n <= 0)
                break;
            count += n;
        }
        return count;
    }
}
