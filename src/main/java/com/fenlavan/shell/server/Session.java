package com.fenlavan.shell.server;

/**
 * Names shared by the shell sessions.
 */
public class Session
{
   /**
    * Environment key of the current directory.
    */
   public static final String CURRENT_DIRECTORY = "CurrentDirectory";
}
