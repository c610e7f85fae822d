/*
 * Routes every port operation through a few native entry points. open returns an integer handle,
 * and callers pass that handle to available, read, write, ioctl and close. Reads, writes and ioctl
 * all go through one native call, chosen by an operation code. InternalSerialPort and LCDPort keep
 * the handle and refuse reads and writes until open has set it.
 */
package com.fenlavan.comm;

class NativeComm 
{

	public static final int STREAM_COMMAND     = 0;
    public static final int STREAM_STDIN       = 1;
	public static final int STREAM_STDOUT      = 2;
	public static final int STREAM_STDERR      = 3;
	public static final int STREAM_GENERIC     = 4;

	private static final int WRITE = 0;
	private static final int READ = 1;
	private static final int IOCTL = 2;

	public static final int PORT_SERIAL0 = 0;
	public static final int PORT_SERIAL1 = 1;
	public static final int PORT_LCD     = 2;
    public static final int PORT_SERIAL2 = 3;
    public static final int PORT_SERIAL3 = 4;


	private static native int io_openNative(int device, int fd);
    private static native int io_closeNative(int fd);
    private static native int io_ioctlNative(int cmd, int fd, byte buf[], int start, int len, int timeout, boolean peekFlag);
	private static native int io_availableNative(int fd);
    private static native void setHandleNative(int fd);



    protected static int available(int fd)
    {
        return io_availableNative(fd);
    }
	protected static int close(int fd)
	{
		return io_closeNative(fd);
	}
	protected static int open(int device, int stream)
	{
		return io_openNative(device, stream);
	}
	/**
	 * Reads into the whole buffer. An empty buffer returns 0 without a native call. The flag
	 * reaches the native layer inverted.
	 */
	protected static int read(int fd, byte[] buf, int timeout, boolean peekFlag)
	{
		if(buf.length != 0)
			return io_ioctlNative(READ, fd, buf, 0, buf.length, timeout, !peekFlag);
		else
			return 0;
	}
	/**
	 * A zero len returns 0 without a native call. InternalSerialPort passes its receiveTimeout
	 * flag as peekFlag, so the native side receives its negation.
	 */
	protected static int read(int fd, byte[] buf, int start, int len, int timeout, boolean peekFlag)
	{
		if(len != 0)
			return io_ioctlNative(READ, fd, buf, start, len, timeout, !peekFlag);
		else
			return 0;
	}
	/**
	 * Empty buffers are skipped. The native result is discarded, and the wait value matches
	 * InternalSerialPort.SERIAL_DEFAULT_READ_TIMEOUT.
	 */
	protected static void write(int fd, byte[] buf)
	{
		if(buf.length != 0)
			io_ioctlNative(WRITE, fd, buf, 0, buf.length, 0x3fffffff, true);
	}
	protected static void write(int fd, byte[] buf, int start, int len)
	{
		if(len != 0)
			io_ioctlNative(WRITE, fd, buf, start, len, 0x3fffffff, true);
	}
	protected static int ioctl(int fd, byte[] buf, int start, int len, int timeout)
	{
			return io_ioctlNative(IOCTL, fd, buf, start, len, timeout, true);
	}
    /**
     * InternalSerialPort.open calls this right after opening a handle; LCDPort.open does not.
     */
    public static void setHandle(int fd)
    {
        setHandleNative(fd);
    }
}
