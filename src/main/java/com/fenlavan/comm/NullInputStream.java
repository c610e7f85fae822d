package com.fenlavan.comm;

import java.io.InputStream;

/**
 * Input stream that is always at its end.
 */
public class NullInputStream extends InputStream
{
    public int read()
    {
        return -1;
    }
}
