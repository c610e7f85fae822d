package com.fenlavan.comm;

import java.io.OutputStream;

/**
 * Output stream that discards all data written to it.
 */
public class NullOutputStream extends OutputStream
{

    /**
     * Discards data. There are no bounds checks, so invalid off or len values never throw.
     */
    public void write(int ch)
    {

    }

    public void write(byte b[], int off, int len)
    {

    }
}
