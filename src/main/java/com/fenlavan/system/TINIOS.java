package com.fenlavan.system;

//---------
// TINIOS
//---------

/**
 * Calls into the operating system: users, tasks and the external serial ports.
 */
public class TINIOS
{
	/**
	 * Can't instantiate a TINIOS
	 */
	private TINIOS()
	{}

	/**
	 * @return the user id of the current user
	 */
	public static native byte getCurrentUID();

	/**
	 * @return the id of the current task
	 */
	public static native int getTaskID();

	/**
	 * @param taskID the task in question
	 * @return the user id of the owner of the task
	 */
	public static native int getOwnerIDByTaskID(int taskID);

	/**
	 * @return true if the current task is the init task
	 */
	public static native boolean isCurrentTaskInit();

	/**
	 * @return true if the administrator bit 0x80 of the current user id is set
	 */
	public static boolean isCurrentUserAdmin()
	{
		return (getCurrentUID() & 0x80) != 0;
	}

	/**
	 * @param port the serial port number, 0 to 3
	 * @return true if the port may be used
	 */
	public static native boolean getExternalSerialPortEnable(int port);

	/**
	 * Allows or forbids the use of serial port 2 or 3.
	 *
	 * @param port the serial port number, 2 or 3
	 * @param enable true to allow the port
	 */
	public static native void setExternalSerialPortEnable(int port, boolean enable);
}
