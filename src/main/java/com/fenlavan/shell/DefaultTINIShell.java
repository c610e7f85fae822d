package com.fenlavan.shell;

import com.fenlavan.shell.server.SystemInputStream;
import com.fenlavan.shell.server.SystemPrintStream;
import com.fenlavan.system.TINIOS;

import java.util.Hashtable;

/**
 * DefaultTINIShell is a simple implementation of the basic requirements of the
 *  <code>TINIShell</code> interface.
 * <p>
 * This class provides a basic functionality which interfaces with TINIOS
 *  but doesn't have a concept of separate users.  All user names are the
 *  same following the pattern:
 * <p>
 * <ul>
 * <li>login = current UID</li>
 * <li>getCurrentUserName = root</li>
 * <li>getUserNameByUID = root</li>
 * <li>getCurrentUID = owner ID of the current task</li>
 * <li>getUIDByUserName = 128</li>
 * <li>getCurrentEnvironment<br>
 *      a clone of the shell environment</li>
 * </ul>
 * <p>
 * Calling the execute method with a command name will result in "Command not found."
 *  with all other arguments ignored.
 * </p>
 *
 * @see com.fenlavan.shell.server.SystemInputStream
 * @see com.fenlavan.shell.server.SystemPrintStream
 * @see TINIShell
 */
public class DefaultTINIShell extends TINIShell
{
   /**
    * Always returns "slushLite"
    */
   public String getName()
   {
      return "slushLite";
   }

   /**
    * Always returns "1.0"
    */
   public String getVersion()
   {
      return "1.0";
   }

   /**
    * Executes a command given the arguments provided in <code>commandLine</code>,
    *  the <code>SystemInputStream</code> <code>in</code>, the
    *  <code>SystemPrintStream</code> <code>out</code>, and a
    *  <code>SystemPrintStream</code> <code>err</code>.
    * <p>
    * This method will always print "Command not found." followed by a new line
    *  to <code>err</code>.  All other arguments in this method are ignored.
    *
    * @param commandLine An <code>Object</code> array of command line commands and
    *   keys i.e. new Object[] {"ls","-l"}.
    * @param in A <code>SystemInputStream</code> connected to the input features
    *   to the terminal.
    * @param out A <code>SystemPrintStream</code> connected to the output features
    *   to the terminal.
    * @param err A <code>SystemPrintStream</code> connected to the output features
    *   to the terminal.
    * @param env The environment for this command.
    *
    * @throws Exception Any exception may be thrown from this method.
    */
   public void execute(Object[] commandLine, SystemInputStream in, SystemPrintStream out, SystemPrintStream err, Hashtable env) throws Exception
   {
      err.println("Command not found.");
   }

   /**
    * Always returns <code>TINIOS.getOwnerIDByTaskID(TINIOS.getTaskID())</code>
    * @return <code>TINIOS.getOwnerIDByTaskID(TINIOS.getTaskID())</code>
    */
   public byte getCurrentUID() {
      return (byte) TINIOS.getOwnerIDByTaskID(TINIOS.getTaskID());
   }

   /**
    * Always returns "root" regardless of the input.
    *
    * @param uid - input, unused
    * @return "root" in all cases
    */
   public String getUserNameByUID(byte uid) { return "root"; }

   /**
    * Always 128.
    *
    * @param username Unused
    * @return 128
    */
   public int getUIDByUserName(String username) {
      return 128;
   }

   /**
    * Always returns "root".
    *
    * @return "root" always.
    */
   public String getCurrentUserName()
   {
      return "root";
   }

   /**
    * Returns a clone of the environment variables.
    *
    * @return Environment variables for currently running session.
    */
   public Hashtable getCurrentEnvironment()
   {
      return (Hashtable) environment.clone();
   }

   /**
    * Accepts any login regardless of input.
    *
    * @param userName - unused
    * @param password - unused
    *
    * @return The current UID as an unsigned value
    */
   public int login(String userName, String password)
   {
      return getCurrentUID() & 0xff;
   }

   /**
    * Returns the value of an environment variable.
    *
    * @param key Name of the environment variable
    * @return The value, or an empty string if the variable is not set
    */
   public String getFromCurrentEnvironment(String key)
   {
      String val = (String) environment.get(key);
	  if(val == null)
		  return "";
      return val;
   }

   /**
    * Does nothing.
    */
   public void logout(Object info){
   }
}
