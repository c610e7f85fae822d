package com.fenlavan.shell;

import com.fenlavan.shell.server.Session;
import com.fenlavan.shell.server.SystemInputStream;
import com.fenlavan.shell.server.SystemPrintStream;

import java.util.Hashtable;

/**
 * <p>The TINIShell interface provides the server interface to connecting
 *  clients to supply command execution, environment variables and
 *  user information.</p>
 */
public abstract class TINIShell
{
   public static final byte adminUID = -128;
   
   /**
    * Environment variables of this shell.
    * <p>
    * These environment variables are set upon construction:
    * <ul>
    * <li>CurrentDirectory - the value of the "user.dir" system property</li>
    * </ul>
    *
    */
   protected Hashtable environment = new Hashtable(15,10.0f);

   /**
    * Perform mandatory environment variable initialization for
    * the implementations of this class
    */
   public TINIShell()
   {
      environment.put(Session.CURRENT_DIRECTORY, System.getProperty("user.dir"));
   }

   /**
    * Returns the name of this shell.
    *
    * @return Name of this shell
    */
   public abstract String getName();

   /**
    * Returns the version of this shell.
    */
   public abstract String getVersion();

   /**
    * Checks if this UID belongs to an administrator, i.e. whether the
    *  administrator bit is set.
    *
    * @return True if the user is an administrator false if not
    */
   public boolean isAdmin(byte UID)
   {
	   return ((UID & ~(0x7F)) == adminUID);
   }
   
   public boolean isCurrentUserAdmin()
   {
	   return isAdmin(getCurrentUID());
   }

   /**
    * Returns the name of current user (the user that is logged in).
    *
    * @return Name of the current User
    */
   public abstract String getCurrentUserName();

   /**
    * Returns the name of the user for this UID.
    *
    * @return Name of the User
    */
   public abstract String getUserNameByUID(byte UID);

   /**
    * Returns the user id associated with this user.
    *
    * @return User ID
    */
   public abstract int getUIDByUserName(String UName);

   /**
    * Returns the user ID of current user (the user that is logged in).
    *
    * @return UID of the current User
    */
   public abstract byte getCurrentUID();

   /**
    * Returns all available user environment variables.
    *
    * @return Clone of the sessions environment
    */
   public abstract Hashtable getCurrentEnvironment();

   /**
    * <p>Returns all available system environment variables and their values.</p>
    *
    * <p>In the default implementation this is a clone of the environment
    *  set up at construction.</p>
    *
    * @return Clone of the environment
    */
   public Hashtable getSystemEnvironment()
   {
	   return (Hashtable) environment.clone();
   }

   /**
    * Returns the value of the environment variable given the key.
    *
    * @return Value of the corresponding key
    */
   public abstract String getFromCurrentEnvironment(String key);

   /**
    * Called when the user logs in with the given user name and password.
    *
    * @return The result of the login
    */
   public abstract int login(String userName, String password);
   
   public abstract void logout(Object info);

   /**
    * <p>The execute method can take in user input on any existing stream and can push output
    *  back to any existing stream.</p>
    *
    * @param command Array containing the command and its arguments.
    * @param in An InputStream for handling input.
    * @param out An OutputStream for handling output.
    * @param err An OutputStream for handling error output.
    * @param env Specific environment variables for this command.
    * @throws Exception Any exception may be thrown.
    */
   public abstract void execute(Object[] command, SystemInputStream in, SystemPrintStream out, SystemPrintStream err, Hashtable env) throws Exception;
}
