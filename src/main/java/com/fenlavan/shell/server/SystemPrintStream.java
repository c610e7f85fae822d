package com.fenlavan.shell.server;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The print stream a shell command writes its output or errors to.
 */
public class SystemPrintStream extends PrintStream
{
   /**
    * @param out the stream to write to
    */
   public SystemPrintStream(OutputStream out)
   {
      super(out);
   }
}
