/*
 * Declares, with no implementation, what a concrete port must supply: open and close, input and
 * output streams, buffer sizes and a receive timeout. The abstract methods that change buffer
 * sizes or the timeout declare javax.comm's UnsupportedCommOperationException, so a subclass may
 * refuse them.
 */
package com.fenlavan.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.UnsupportedCommOperationException;

public abstract class InternalCommPort
{
    public abstract void close()
        throws IOException;

    /**
     * Switching the timeout on or off is separate from setting its length through
     * setReceiveTimeout.
     */
    public abstract void disableReceiveTimeout()
                 throws UnsupportedCommOperationException;

    public abstract void enableReceiveTimeout()
                 throws UnsupportedCommOperationException;

    public abstract int getInputBufferSize();

    public abstract InputStream getInputStream()
        throws IOException;

    public abstract int getOutputBufferSize();

    public abstract OutputStream getOutputStream()
        throws IOException;

    public abstract boolean isReceiveTimeoutEnabled();
        
    public abstract void open()
                 throws IOException;

    /**
     * Sizes set here have matching getters that a subclass can use to report them.
     */
    public abstract void setInputBufferSize(int n)
                 throws UnsupportedCommOperationException;

    public abstract void setOutputBufferSize(int n)
                 throws UnsupportedCommOperationException;

    public abstract void setReceiveTimeout(int millis)
                 throws UnsupportedCommOperationException;
}
