package com.fenlavan.shell.server;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The input stream a shell command reads from.
 */
public class SystemInputStream extends FilterInputStream
{
   /**
    * @param in the stream to read from
    */
   public SystemInputStream(InputStream in)
   {
      super(in);
   }
}
