package com.fenlavan.comm;

import com.fenlavan.system.TINIOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * This class is an implementation of <i>javax.comm.SerialPort</i>
 * on the TINI, which provides access to the serial ports on the <b>DS80C400</b>.
 * <p>
 * For ports 2 and 3 the TINIOS method <i>setExternalSerialPortEnable(port, serEn)</i>
 * has to allow this port for it to be used.
 *
 * @see javax.comm.SerialPort
 * @see com.fenlavan.system.TINIOS#setExternalSerialPortEnable(int, boolean)
 */
public class TINISerialPort extends SerialPort
{
   /**
    * Port number 0 to 3, taken from the name. Most methods branch on it: ports 0 and 1 go through
    * InternalSerialPort, ports 2 and 3 through SerExt_deviceIOControlNative.
    */
   int portNum;
   InternalSerialPort serialPortIn = null;
   InternalSerialPort serialPortOut = null;
   /**
    * Starts as 0, which equals PORT_STATE_CLOSED, until open() sets it to PORT_STATE_OPEN; most
    * public methods throw IllegalStateException while it is closed.
    */
   int portState;
   int PORT_STATE_CLOSED = 0;
   final int PORT_STATE_OPEN = 1;
   InputStream inputStream;
   OutputStream outputStream;


   /**
    * At most one listener at a time; addEventListener throws TooManyListenersException while this
    * is set.
    */
   SerialPortEventListener eventListener;

   /**
    * Created by addNotification only when a notification is turned on while a listener is
    * registered; cleared by removeEventListener.
    */
   TININativeThread tiniNativeThread;

   /**
    * Flag values for the ENABLENOTIFY call. They are narrowed to a byte when sent, so each must
    * fit in 8 bits.
    */
   static final int NOTIFY_ON_CARRIER_DETECT      = 0x00000001<<0;
   static final int NOTIFY_ON_CTS                 = 0x00000001<<1;
   static final int NOTIFY_ON_DSR                 = 0x00000001<<2;
   static final int NOTIFY_ON_PARITY_ERROR        = 0x00000001<<3;
   static final int NOTIFY_ON_RI                  = 0x00000001<<4;
   static final int NOTIFY_ON_OVERRUN_ERROR       = 0x00000001<<5;
   static final int NOTIFY_ON_OUTPUT_EMPTY        = 0x00000001<<6;
   static final int NOTIFY_ON_FRAMING_ERROR       = 0x00000002<<6;
   static final int NOTIFY_ON_BREAK_INTERRUPT     = 0x00000002<<6;
   static final int NOTIFY_ON_DATA_AVAILABLE      = 0x00000002<<6;

   int inputBufferSize = 1;
   int outputBufferSize = 1024;

   /**
    * These record the last value passed to each notifyOn method, whether or not a listener is
    * registered.
    */
   boolean requestedNotifyOnDataAvailable;
   boolean requestedNotifyOnOutputEmpty;
   boolean requestedNotifyOnCTS;
   boolean requestedNotifyOnDSR;
   boolean requestedNotifyOnRingIndicator;
   boolean requestedNotifyOnCarrierDetect;
   boolean requestedNotifyOnOverrunError;
   boolean requestedNotifyOnParityError;
   boolean requestedNotifyOnFramingError;
   boolean requestedNotifyOnBreakInterrupt;

   private int threshold = 1;
   /**
    * 0x3FFFFFFF is 1,073,741,823 ms, about 12.4 days; this is what getReceiveTimeout reports while
    * the timeout is disabled.
    */
   private final static int DEFAULT_SERIAL_READ_TIMEOUT = 0x3FFFFFFF;
   private int receiveTimeout = DEFAULT_SERIAL_READ_TIMEOUT;
   private int flowControl = SerialPort.FLOWCONTROL_NONE;
   /**
    * Built once by getPortNames() and then shared; callers get this same array, so writing into it
    * changes the names for every later lookup.
    */
   private static String[] portNames;

   // Action codes passed to SerExt_deviceIOControlNative
   private static final int DEVICE_IO_DISPATCH_GETBAUDRATE      = 0;
   private static final int DEVICE_IO_DISPATCH_SETBAUDRATE      = 1;
   private static final int DEVICE_IO_DISPATCH_GETADDRESS       = 2;
   private static final int DEVICE_IO_DISPATCH_SETADDRESS       = 3;
   private static final int DEVICE_IO_DISPATCH_GETBUFFERSIZE    = 4;
   private static final int DEVICE_IO_DISPATCH_SETBUFFERSIZE    = 5;
   private static final int DEVICE_IO_DISPATCH_GETDTR           = 6;
   private static final int DEVICE_IO_DISPATCH_SETDTR           = 7;
   private static final int DEVICE_IO_DISPATCH_GETRTS           = 8;
   private static final int DEVICE_IO_DISPATCH_SETRTS           = 9;
   private static final int DEVICE_IO_DISPATCH_GETCTS           = 10;
   private static final int DEVICE_IO_DISPATCH_GETDSR           = 11;
   private static final int DEVICE_IO_DISPATCH_GETRI            = 12;
   private static final int DEVICE_IO_DISPATCH_GETCD            = 13;
   private static final int DEVICE_IO_DISPATCH_GETENABLED       = 14;
   private static final int DEVICE_IO_DISPATCH_SETENABLED       = 15;
   private static final int DEVICE_IO_DISPATCH_GETBITS          = 16;
   private static final int DEVICE_IO_DISPATCH_SETBITS          = 17;
   private static final int DEVICE_IO_DISPATCH_ENABLENOTIFY     = 18;
   private static final int DEVICE_IO_DISPATCH_SETFIFOTRIGGER   = 19;

   /**
    * For ports 2 and 3 the rate is 230400 divided by the divisor, e.g. 230400 / 24 = 9600 and
    * 230400 / 768 = 300.
    */
   private static final int DIVISOR_230400      = 1;
   private static final int DIVISOR_115200      = 2;
   private static final int DIVISOR_57600       = 4;
   private static final int DIVISOR_38400       = 6;
   private static final int DIVISOR_19200       = 12;
   private static final int DIVISOR_9600        = 24;
   private static final int DIVISOR_4800        = 48;
   private static final int DIVISOR_2400        = 96;
   private static final int DIVISOR_1200        = 192;
   private static final int DIVISOR_600         = 384;
   private static final int DIVISOR_300         = 768;


   /**
    * Prevent construction.
    */
   private TINISerialPort()
   {
   }

   /**
    * Creates a new serial port object.
    *
    * @param name Name of serial port to access whose names can be found via
    *             calling <i>javax.comm.CommPortIdentifier.getPortIdentifiers()</i>
    * @exception IllegalArgumentException Initialize with a name other than those
    *            returned by getPortNames().
    */
   public TINISerialPort(String name)
   {
      // A null name throws NullPointerException from equals; any name not in getPortNames() falls
      // through to the IllegalArgumentException below.
      String[] localPortNames = getPortNames();
      for (int i = 0; i < localPortNames.length; i++)
      {
         if ( name.equals(localPortNames[i]) )
         {
            this.name = name;
            // The port number is the last character of the name minus '0', so "serial2" gives 2;
            // this relies on every name ending in a single digit 0 to 3.
            portNum = localPortNames[i].charAt(localPortNames[i].length() - 1) - '0';
            // The port is opened inside the constructor, so a disabled external port or a port
            // already owned makes construction fail with IllegalStateException.
            open();
            return;
         }
      }
      // Invalid name
      throw new IllegalArgumentException("port " + name + " is not a "
                                         + "valid port name");
   }

   /**
    * This is a catch-all method for executing any action on the
    * serial port.
    *
    * @param action the action to perform
    * @param param the byte array, contents depends on action. must include a portnum
    *
    * @return the integer returned depends on action
    */
   private static native int SerExt_deviceIOControlNative(int action,
                                                          byte[] param);

   /**
    * Registers a SerialPortEventListener object to listen for SerialPortEvents.
    * <p>
    *
    * @param listener   the object to be notified of events.
    * @exception java.util.TooManyListenersException
    *                   If one calls <i>addEventListener</i> a second time while
    *                   the first is still in place, this exception is thrown.
    * @exception IllegalStateException If the serial port has been closed.
    *
    * @see javax.comm.SerialPort#addEventListener
    * @see javax.comm.SerialPortEventListener
    */
   public void addEventListener(SerialPortEventListener listener)
                                                throws TooManyListenersException
   {
      // A closed port cannot take a listener, even though close() has already removed the old one.
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      // A null listener is stored as-is, which leaves the slot free for a later call.
      if (eventListener != null)
         throw new TooManyListenersException();

      eventListener = listener;
   }


   /**
    * Every native parameter array starts with the port number byte; here it is followed by the
    * on/off byte and the flag byte.
    */
   private void addNotification(boolean on, byte flag)
   {
      byte[] param = new byte[3];

      param[0] = (byte) (portNum & 0xff);
      param[1] = on ? (byte) 1 : (byte) 0;
      param[2] = flag;

      SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_ENABLENOTIFY, param);

      // The event thread is started only when turning a notification on, only with a listener
      // registered, and only once. Calling notifyOn before addEventListener enables the driver
      // flag but starts no thread.
      if(on && eventListener != null && tiniNativeThread == null)
         tiniNativeThread = new TININativeThread(this);
   }


   /**
    * Closes this serial port, freeing it for other applications to use.
    *
    * @see javax.comm.SerialPort#close
    */
   public void close()
   {
      // A second close, or a close on a port that never opened, returns here with no effect.
      if (portState != PORT_STATE_OPEN)
         return;
      try
      {
         super.close();
         // The state is set to closed before the listener and ownership are released, so
         // concurrent callers of the checked methods start getting IllegalStateException early.
         portState = PORT_STATE_CLOSED;
         removeEventListener();
         // Clears the native ownership flag so isOwned(name) is false and a new TINISerialPort for
         // this name can open.
         setOwned(portNum, false);

         serialPortIn.close();
         serialPortOut.close();
      }
      catch (IOException e)
      {
      }

   }


   /**
    * The TINIOS native serial port driver does not yet have the capability of Framing
    * reported by this method, thus this method is a no-op
    *
    * @see javax.comm.SerialPort#disableReceiveFraming
    */
   public void disableReceiveFraming()
   {
   }


   /**
    * Disables the blocking read mode for the InputStream associated with this port.
    *
    * @see javax.comm.SerialPort#disableReceiveThreshold
    * @see com.fenlavan.comm.SerialInputStream#disableReceiveThreshold
    */
   public void disableReceiveThreshold()
   {
      try {
         // The stream is obtained lazily and cached, so this method, getInputStream and the
         // threshold calls all act on the same SerialInputStream.
         if (inputStream == null)
            inputStream = serialPortIn.getInputStream();
      }
      catch(IOException e)
      {
         // If the stream cannot be obtained, the threshold is left unchanged and no error is
         // reported.
         return;
      }
      // 1 is the same value the field starts with, so getReceiveThreshold reports 1 both before
      // any threshold call and after disabling.
      threshold = 1;
      ((SerialInputStream) inputStream).disableReceiveThreshold();
   }


   /**
    * Disables the Receive Timeout which means reads block until threshold reached.
    *
    * @see javax.comm.SerialPort#disableReceiveTimeout
    * @see com.fenlavan.comm.SerialInputStream#setReceiveTimeout
    */
   public void disableReceiveTimeout()
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      // The field is set to the large default rather than 0, so getReceiveTimeout never returns 0
      // after disabling.
      receiveTimeout = DEFAULT_SERIAL_READ_TIMEOUT;
      serialPortIn.disableReceiveTimeout();
   }


   /**
    * The TINIOS native serial port driver does not yet have the capability of Framing
    * reported by this method to enable, thus this method throws an UnsupportedCommOperationException
    *
    * @param f the Framing character to use
    * @see javax.comm.SerialPort#enableReceiveFraming
    */
   public void enableReceiveFraming(int f) throws UnsupportedCommOperationException
   {
      throw new UnsupportedCommOperationException();
   }


   /**
    * Enables the blocking read mode for the InputStream
    *
    * @param t the threshold value to use
    * @exception UnsupportedCommOperationException
    * @exception IllegalStateException if the input stream cannot be obtained
    *
    * @see javax.comm.SerialPort#enableReceiveThreshold
    * @see #disableReceiveThreshold
    * @see #getReceiveThreshold
    * @see com.fenlavan.comm.SerialInputStream#enableReceiveThreshold
    */
   public void enableReceiveThreshold(int t) throws UnsupportedCommOperationException
   {
      try {
         if (inputStream == null)
            inputStream = serialPortIn.getInputStream();
      }
      catch(IOException e)
      {
         // Unlike disableReceiveThreshold, a failure to get the stream is reported, as
         // IllegalStateException.
         throw new IllegalStateException("Unable to get inputstream");
      }
      threshold = t;
      ((SerialInputStream) inputStream).enableReceiveThreshold(t);
   }


   /**
    * Enables the receive timeout
    *
    * @param rcvTimeout number of milliseconds to wait for byte
    * @exception UnsupportedCommOperationException
    *
    * @see javax.comm.SerialPort#enableReceiveTimeout
    * @see com.fenlavan.comm.SerialInputStream#enableReceiveTimeout
    * @see com.fenlavan.comm.SerialInputStream#setReceiveTimeout
    */
   public void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      // Timeout mode is switched on before the value is set; the cached receiveTimeout changes
      // only after both calls return.
      serialPortIn.enableReceiveTimeout();
      serialPortIn.setReceiveTimeout(rcvTimeout);
      receiveTimeout = rcvTimeout;
   }


   /**
    * Returns the current baud rate of the serial port.
    *
    * @return value of the current baud rate can be -1 if an invalid baud has
    * somehow been set -- should not happen
    *
    * @see javax.comm.SerialPort#getBaudRate
    */
   public int getBaudRate()
   {
      // Ports 0 and 1 report a SPEED_* code; they never run at 230400. Ports 2 and 3 report the
      // raw divisor.
      if(portNum < 2)
      {
         switch(serialPortIn.getBaudRate())
         {
            case InternalSerialPort.SPEED_300:
               return 300;
            case InternalSerialPort.SPEED_600:
               return 600;
            case InternalSerialPort.SPEED_1200:
               return 1200;
            case InternalSerialPort.SPEED_2400:
               return 2400;
            case InternalSerialPort.SPEED_4800:
               return 4800;
            case InternalSerialPort.SPEED_9600:
               return 9600;
            case InternalSerialPort.SPEED_19200:
               return 19200;
            case InternalSerialPort.SPEED_38400:
               return 38400;
            case InternalSerialPort.SPEED_57600:
               return 57600;
            case InternalSerialPort.SPEED_115200:
               return 115200;
         }
      }
      else
      {
         // An unrecognised divisor, e.g. one written through setDivisor with a value not in the
         // table, falls through to -1.
         switch(SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETBAUDRATE,
                                             new byte[] {(byte) (portNum & 0xff)}))
         {
            case DIVISOR_300:
               return 300;
            case DIVISOR_600:
               return 600;
            case DIVISOR_1200:
               return 1200;
            case DIVISOR_2400:
               return 2400;
            case DIVISOR_4800:
               return 4800;
            case DIVISOR_9600:
               return 9600;
            case DIVISOR_19200:
               return 19200;
            case DIVISOR_38400:
               return 38400;
            case DIVISOR_57600:
               return 57600;
            case DIVISOR_115200:
               return 115200;
            case DIVISOR_230400:
               return 230400;
         }
      }

      //should NEVER get here, but if it does then somewhere an unsupported
      //baud has been set accidentally
      return -1;
   }


   /**
    * Gets the Carrier Detect state
    *
    * @return <i>TRUE</i> if the CD (Carrier Detect) line is on; <i>FALSE</i> if it's off.
    */
   public boolean getCD()
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      return SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETCD,
                                              new byte[] {(byte) (portNum & 0xff)}) != 0;
   }


   /**
    * Gets the Clear To Send (CTS) control signal to determine whether it's on.
    *
    * @return <i>true</i> if the CTS line is on, <i>false</i> if it's off.
    *
    * exception IllegalStateException if the serial port is closed.
    */
   public boolean getCTS()
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      return SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETCTS,
                                              new byte[] {(byte) (portNum & 0xff)}) != 0;
   }


   /**
    * Gets the Data Set Ready (DSR) control signal to determine whether it's on.
    *
    * @return <i>TRUE</i> if the DSR line is on; <i>FALSE</i> if it's off.
    */
   public boolean getDSR()
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      // Only ports 2 and 3 query the modem lines natively; ports 0 and 1 always report false for
      // DSR, DTR, RI and RTS.
      if(portNum > 1)
      {
         return SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETDSR,
                                             new byte[] {(byte) (portNum & 0xff)}) != 0;
      }

      return false;
   }


   /**
    * Gets the Data Terminal Ready (DTR) control signal to determine whether it's on.
    *
    * @return <i>TRUE</i> if the DTR line is on; <i>FALSE</i> if it's off.
    */
   public boolean getDTR()
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      if(portNum > 1)
      {
         return SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETDTR,
                                             new byte[] {(byte) (portNum & 0xff)}) != 0;
      }
      return false;
   }


   /**
    * Returns the number of data bits used in sending and receiving data.
    *
    * @return the number of data bits
    *
    * @see javax.comm.SerialPort#DATABITS_5
    * @see javax.comm.SerialPort#DATABITS_6
    * @see javax.comm.SerialPort#DATABITS_7
    * @see javax.comm.SerialPort#DATABITS_8
    */
   public int getDataBits()
   {
      // Unlike most getters, this does not check portState.
      int retVal = SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETBITS,
                                                new byte[] {(byte) (portNum & 0xff)});

      // The bits byte matches what setBitParameters writes: bits 0-1 word length (0 is 5 bits, 3
      // is 8 bits), bit 2 the extra stop-bit flag, bit 3 parity enable, bits 4-5 parity type. For
      // example 8 data bits, 1 stop bit, even parity is 0x03 | 0x08 | 0x10 = 0x1B.
      switch(retVal & 0x03)     // mask for Data Bits
      {
         case 0:
            return 5;
         case 1:
            return 6;
         case 2:
            return 7;
         case 3:
            return 8;
      }

      //should NEVER get here
      return 8;
   }


   /**
    * Gets the current flow control mode (bitwise or combination of flow control
    * modes).
    *
    * @see javax.comm.SerialPort#setFlowControlMode
    */
   public int getFlowControlMode()
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      return getFlowControlNative(portNum);
   }

   private static native int getFlowControlNative(int port);

   /**
    * Gets the iButton serial port's input buffer size
    *
    * @return InputBufferSize
    */
   public int getInputBufferSize()
   {
      // The size is read back from the driver on every call; it is not cached in this object.
      return SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETBUFFERSIZE,
                                          new byte[] {(byte) (portNum & 0xff)});
   }


   /**
    * Gets the input stream of the serial port to read from the iButton.
    *
    * @return   an InputStream bound to the iButton serial port.
    * @exception java.io.IOException If the input stream is closed.
    *
    * @see java.io.InputStream
    */
   public InputStream getInputStream() throws IOException
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      if (inputStream == null)
         inputStream = serialPortIn.getInputStream();

      return inputStream;
   }


   /**
    * Returns the iButton serial port's current output buffer size
    *
    * @return OutputBufferSize
    */
   public int getOutputBufferSize()
   {
      // This is always the initial 1024, since setOutputBufferSize ignores its argument.
      return outputBufferSize;
   }


   /**
    * Gets the output stream for writing data to this iButton serial port.
    *
    * @return   An OutputStream bound to the correct serial port.
    * @exception java.io.IOException If the output stream is closed.
    *
    * @see java.io.OutputStream
    */
   public OutputStream getOutputStream() throws IOException
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      if (outputStream == null)
      {
          outputStream = serialPortOut.getOutputStream();
      }

      return outputStream;
   }

   native static int getOwned(int portNum);


   /**
    *  Get the currently configured parity setting.
    *  This method will return one of the following values from the
    *  SerialPort class: PARITY_NONE, PARITY_ODD, PARITY_EVEN,
    *  PARITY_MARK, PARITY_SPACE.
    *
    *
    * @return parity
    *
    * @see javax.comm.SerialPort#PARITY_NONE
    * @see javax.comm.SerialPort#PARITY_EVEN
    * @see javax.comm.SerialPort#PARITY_ODD
    * @see javax.comm.SerialPort#PARITY_MARK
    * @see javax.comm.SerialPort#PARITY_SPACE
    */
   public int getParity()
   {
      int retVal = SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETBITS,
                                                new byte[] {(byte) (portNum & 0xff)});

      // With bit 3 clear, the parity type bits are ignored and PARITY_NONE is returned.
      if((retVal & 0x08) == 0)     // mask for Parity enabled
         return PARITY_NONE;

      // Type 0 is odd, 1 even, 2 mark, 3 space, the same encoding setBitParameters writes with
      // 0x00, 0x10, 0x20 and 0x30.
      switch((retVal & 0x30) >>> 4)     // mask for Parity type
      {
         case 0:
            return PARITY_ODD;
         case 1:
            return PARITY_EVEN;
         case 2:
            return PARITY_MARK;
         case 3:
            return PARITY_SPACE;
      }

      //should NEVER get here
      return PARITY_NONE;
   }


   /**
    * Obtain the names of the serial port devices.
    * <p>
    * serial0 and serial1 are always enabled.
    * <p>
    * serial2 and serial3 are port options, i.e. they
    * are software enabled before they are used.
    *
    *
    * @return the array of string that names the serial devices
    * @see com.fenlavan.system.TINIOS#getExternalSerialPortEnable(int)
    * @see com.fenlavan.system.TINIOS#setExternalSerialPortEnable(int, boolean)
    */
   static String[] getPortNames()
   {
      if( portNames == null )
      {
         portNames = new String[4];
         portNames[0] = "serial0";
         portNames[1] = "serial1";
         portNames[2] = "serial2";
         portNames[3] = "serial3";
      }

      return portNames;
   }

   /**
    * Gets the current state of the Ring Indicate (RI) control signal
    * to determine whether it's in use.
    *
    * @return <i>true</i> if it's on, <i>false</i> if it's off
    */
   public boolean getRI()
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      if(portNum > 1)
      {
         return SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETRI,
                                             new byte[] {(byte) (portNum & 0xff)}) != 0;
      }

      return false;
   }


   /**
    * Gets the Request To Send (RTS) control signal to determine whether it's on.
    *
    * @return <i>TRUE</i> if the RTS line is on; <i>FALSE</i> if it's off.
    */
   public boolean getRTS()
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      if(portNum > 1)
      {
         return SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETRTS,
                                             new byte[] {(byte) (portNum & 0xff)}) != 0;
      }

      return false;
   }


   /**
    * The TINIOS native serial port driver does not yet have the capability of Framing
    * reported by this method, thus this method returns -1
    *
    * @see javax.comm.SerialPort#getReceiveFramingByte
    * @see #enableReceiveFraming
    */
   public int getReceiveFramingByte()
   {
      return -1;
   }


   /**
    * Gets the current number of bytes that must be contained in the
    * receive buffer before the buffer is transfered to the input stream
    *
    * @return threshold
    * @see #disableReceiveThreshold
    * @see com.fenlavan.comm.SerialInputStream#disableReceiveThreshold
    * @see javax.comm.SerialPort#getReceiveThreshold
    */
   public int getReceiveThreshold()
   {
      // Reports the value cached by the last enable or disable call, not a value read from the
      // stream.
      return threshold;
   }


   /**
    * Gets the Receive Timeout.
    *
    * @return The number of milliseconds of the current Receive Timeout.
    * @see com.fenlavan.comm.SerialInputStream#setReceiveTimeout
    */
   public int getReceiveTimeout()
   {
      return receiveTimeout;
   }


   /**
    * Gets the number of stop bits used in sending and receiving data.
    *
    * @return the number of stop bits
    *
    * @see javax.comm.SerialPort#STOPBITS_1
    * @see javax.comm.SerialPort#STOPBITS_2
    * @see javax.comm.SerialPort#STOPBITS_1_5
    *
    */
   public int getStopBits()
   {
      int retVal = SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_GETBITS,
                                                new byte[] {(byte) (portNum & 0xff)});

      // With bit 2 clear the port uses one stop bit. With it set, word-length code 0 (5 data bits)
      // is reported as 1.5 stop bits and every other code as 2.
      if((retVal & 0x04) == 0)     // mask for stop bits != 2
         return STOPBITS_1;

      switch(retVal & 0x03)     // mask for stop bits == 2
      {
         case 0:     // 1.5 stop bits
            return STOPBITS_1_5;

         default:
            return STOPBITS_2;
      }
   }


   /**
    * Test the carrier detect value.
    *
    * @return A boolean value indicating the status of the carrier detect line
    * @see javax.comm.SerialPort#getCD
    */
   public boolean isCD()
   {
      return getCD();
   }


   /**
    * Test the clear to send data line to see if the signal is asserted.
    *
    * @return A boolean value indicating the status of the CTS line
    *
    * @see javax.comm.SerialPort#getCTS
    */
   public boolean isCTS()
   {
      return getCTS();
   }


   /**
    *  Test the data set ready signal to see if asserted.
    * @return a boolean value indicating the status of the DSR line
    *
    * @see javax.comm.SerialPort#getDSR
    */
   public boolean isDSR()
   {
      return getDSR();
   }


   /**
    * Test the data terminal ready line to see if signal is asserted.
    *
    * @return A boolean value indicating the status of the DTR line
    *
    * @see javax.comm.SerialPort#getDTR
    */
   public boolean isDTR()
   {
      return getDTR();
   }


   /**
    * Maps a name to its port digit the same way the constructor does; any nonzero native result
    * counts as owned. An unknown name throws IllegalArgumentException.
    */
   static boolean isOwned(String portName)
   {
      String[] localPortNames = getPortNames();
      for (int i = 0; i < localPortNames.length; i++)
      {
         if ( portName.equals(localPortNames[i]) )
         {
            return (getOwned(localPortNames[i]
               .charAt(localPortNames[i].length() - 1) - '0') != 0);
         }
      }
      // Invalid name
      throw new IllegalArgumentException("port " + portName + " is not a "
                                         + "valid port name");
   }


   /**
    * Test the ring indicate line to see if set.
    *
    * @return A boolean value indicating the status of the RI line
    *
    * @see javax.comm.SerialPort#getRI
    */
   public boolean isRI()
   {
      return getRI();
   }


   /**
    * Test the request to send line to see if in use.
    *
    *
    * @see javax.comm.SerialPort#getRTS
    */
   public boolean isRTS()
   {
      return getRTS();
   }


   /**
    * The TINIOS native serial port driver does not yet have the capability of Framing
    * reported by this method, thus this method returns false
    *
    * @see javax.comm.SerialPort#isReceiveFramingEnabled
    */
   public boolean isReceiveFramingEnabled()
   {
      return false;
   }


   /**
    * Indicates whether blocking reads are enabled.
    *
    * @return <i>TRUE</i> if is on, <i>FALSE</i> if it's off.
    * @see #enableReceiveThreshold
    * @see #disableReceiveThreshold
    * @see #getReceiveThreshold
    * @see com.fenlavan.comm.SerialInputStream#isReceiveThresholdEnabled
    * @see javax.comm.SerialPort#isReceiveThresholdEnabled
    */
   public boolean isReceiveThresholdEnabled()
   {
      try {
         if (inputStream == null)
            inputStream = serialPortIn.getInputStream();
      }
      catch(IOException e)
      {
         return false;
      }
      // If the stream cannot be obtained this reports false rather than throwing.
      return ((SerialInputStream) inputStream).isReceiveThresholdEnabled();
   }


   /**
    * Indicates whether reads are will wait for a timeout.
    *
    * @return <i>TRUE</i> if it's on; <i>FALSE</i> if it's off.
    * @see javax.comm.SerialPort#isReceiveTimeoutEnabled
    */
   public boolean isReceiveTimeoutEnabled()
   {
      // Read from the internal port, unlike getReceiveTimeout, which returns the cached field.
      return serialPortIn.isReceiveTimeoutEnabled();
   }


   /**
    * Enables or disables notification of break interrupt events.
    *
    * @see javax.comm.SerialPort#notifyOnBreakInterrupt
    */
   public void notifyOnBreakInterrupt(boolean enable)
   {
      requestedNotifyOnBreakInterrupt = enable;
      addNotification(enable, (byte)NOTIFY_ON_BREAK_INTERRUPT);
   }


   /**
    * Enables or disables notification of CTS changes.
    *
    * @see javax.comm.SerialPort#notifyOnCTS
    */
   public void notifyOnCTS(boolean enable)
   {
      requestedNotifyOnCTS = enable;
      addNotification(enable, (byte)NOTIFY_ON_CTS);
   }


   /**
    * Enables or disables notification of carrier detect changes.
    *
    * @see javax.comm.SerialPort#notifyOnCarrierDetect
    */
   public void notifyOnCarrierDetect(boolean enable)
   {
      requestedNotifyOnCarrierDetect = enable;
      addNotification(enable, (byte)NOTIFY_ON_CARRIER_DETECT);
   }


   /**
    * Enables or disables notification of DSR changes.
    * <p>
    * Note: this is dependent on this port having a DSR pin
    *
    * @see javax.comm.SerialPort#notifyOnDSR
    */
   public void notifyOnDSR(boolean enable)
   {
      requestedNotifyOnDSR = enable;
      addNotification(enable, (byte)NOTIFY_ON_DSR);
   }


   /**
    * See method doc in {@link javax.comm.SerialPort}
    *
    * @param enable  Whether to enable notification or not
    *
    * @see javax.comm.SerialPort#notifyOnDataAvailable
    */
   public void notifyOnDataAvailable(boolean enable)
   {
      requestedNotifyOnDataAvailable = enable;
      addNotification(enable, (byte)NOTIFY_ON_DATA_AVAILABLE);
   }


   /**
    * Enables or disables notification of framing errors.
    *
    * @see javax.comm.SerialPort#notifyOnFramingError
    */
   public void notifyOnFramingError(boolean enable)
   {
      requestedNotifyOnFramingError = enable;
      addNotification(enable, (byte)NOTIFY_ON_FRAMING_ERROR);
   }


   /**
    * Enables or disables notification when the output buffer is empty.
    *
    * @see javax.comm.SerialPort#notifyOnOutputEmpty
    */
   public void notifyOnOutputEmpty(boolean enable)
   {
      requestedNotifyOnOutputEmpty = enable;
      addNotification(enable, (byte)NOTIFY_ON_OUTPUT_EMPTY);
   }


   /**
    * Enables or disables notification of overrun errors.
    *
    * @see javax.comm.SerialPort#notifyOnOverrunError
    */
   public void notifyOnOverrunError(boolean enable)
   {
      requestedNotifyOnOverrunError = enable;
      addNotification(enable, (byte)NOTIFY_ON_OVERRUN_ERROR);
   }


   /**
    * Enables or disables notification of parity errors.
    *
    * @see javax.comm.SerialPort#notifyOnParityError
    */
   public void notifyOnParityError(boolean enable)
   {
      requestedNotifyOnParityError = enable;
      addNotification(enable, (byte)NOTIFY_ON_PARITY_ERROR);
   }


   /**
    * Enables or disables notification of ring indicator changes.
    * <p>
    * Note: this is dependent on this port having a RI pin
    *
    * @see javax.comm.SerialPort#notifyOnRingIndicator
    */
   public void notifyOnRingIndicator(boolean enable)
   {
      requestedNotifyOnRingIndicator = enable;
      addNotification(enable, (byte)NOTIFY_ON_RI);
   }


   /**
    * Opens the input and output streams.
    *
    * @exception IllegalStateException serial port is disabled or Port Owned by Unknown Application
    *
    */
   private void open()
   {
      try {
         // Ports 2 and 3 must be enabled through TINIOS.setExternalSerialPortEnable before they
         // can be opened; ports 0 and 1 skip this check.
         if((portNum > 1) && (TINIOS.getExternalSerialPortEnable(portNum) == false))
            throw new IllegalStateException("serial port is disabled");

         //Check whether the port is currently owned.
         if(isOwned(name))
            throw new IllegalStateException("Port Owned by Unknown Application");

         // Ownership is checked before any internal port is created, so a refused open leaves
         // nothing to close.
         serialPortIn = new InternalSerialPort(portNum, InternalSerialPort.STDIN);
         serialPortOut = new InternalSerialPort(portNum, InternalSerialPort.STDOUT);

         //Mark Port as Owned
         setOwned(portNum, true);

         // The state must be open before the two stream calls, because both throw
         // IllegalStateException on a closed port. Fetching them here caches the streams that
         // later getters return.
         portState = PORT_STATE_OPEN;
         getInputStream();
         getOutputStream();
      }
      catch(IOException ignore)
      {
      }
   }


   /**
    * Remove the serial port's registered event listener
    *
    * @see javax.comm.SerialPort#removeEventListener
    */
   synchronized public void removeEventListener()
   {
      // Synchronized, and the thread is stopped before its reference is dropped. close() calls
      // this, so closing also ends event delivery.
      if(tiniNativeThread != null)
         tiniNativeThread.stopEventListener();
      tiniNativeThread = null;
      eventListener = null;
   }


   /**
    * Sends a break of <i>duration</i> milliseconds on the line
    *
    * @param millis the number of milliseconds to send the break condition.
    * @see javax.comm.SerialPort#sendBreak
    */
   public void sendBreak(int millis)
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      // The port number is narrowed to a byte for the native call.
      sendBreakNative((byte) (portNum & 0xff), millis);
   }

   private static native void sendBreakNative(byte portNum, int millis);


   /**
    * Sets the serial port's baud rate.
    *
    * @param baud  The new baud rate.
    * @see javax.comm.SerialPort#setBaudRate
    */
   public void setBaudRate(int baud)
   {
      if(portNum < 2)
      {
         // For ports 0 and 1 any exception from the internal port is discarded here.
         // setSerialPortParams calls the internal port directly, so there it reaches the caller.
         try {serialPortIn.setBaudRate(baud);} catch (Exception e) {}
         return;
      }

      // Only 300 to 115200 map to a divisor; any other rate leaves the current divisor in place.
      // 230400 can be set only through setDivisor(1).
      switch(baud)
      {
         case 300:
            setDivisor(DIVISOR_300);
            break;

         case 600:
            setDivisor(DIVISOR_600);
            break;

         case 1200:
            setDivisor(DIVISOR_1200);
            break;

         case 2400:
            setDivisor(DIVISOR_2400);
            break;

         case 4800:
            setDivisor(DIVISOR_4800);
            break;

         case 9600:
            setDivisor(DIVISOR_9600);
            break;

         case 19200:
            setDivisor(DIVISOR_19200);
            break;

         case 38400:
            setDivisor(DIVISOR_38400);
            break;

         case 57600:
            setDivisor(DIVISOR_57600);
            break;

         case 115200:
            setDivisor(DIVISOR_115200);
            break;

      }
   }


   /**
    * Sets the word length, stop bits, and parity of the usart.
    *
    * @param  dataBits     The number of data bits. The four values for
    *                      the number of data bits are <i>JavaCommConstants.DATABITS_xx</i>
    * @param  stopBits     The number of stop bits. Three possible values
    *                      <i>JavaCommConstants.STOPBITS_xx</i>
    * @param  parity       The bit paritiy. Five possible values
    *                      <i>JavaCommConstants.PARITY_xxxx</i>
    * @exception UnsupportedCommOperationException
    *                      If any of the parameters contain an
    *                      invalid value.
    * @see javax.comm.SerialPort#setSerialPortParams
    */
   public void setBitParameters(int dataBits, int stopBits, int parity)
   throws UnsupportedCommOperationException
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      // All checks happen before the single native write at the end, so a rejected combination
      // leaves the current settings untouched.
      int bitComposite = 0;

      switch (dataBits)
      {
         case 5:
            // Ports 0 and 1 accept only 7 or 8 data bits.
            if(portNum < 2)
               throw new UnsupportedCommOperationException("invalid dataBits");

            bitComposite |= 0x00;
            break;

         case 6:
            if(portNum < 2)
               throw new UnsupportedCommOperationException("invalid dataBits");

            bitComposite |= 0x01;
            break;

         case 7:
            bitComposite |= 0x02;
            break;

         case 8:
            bitComposite |= 0x03;
            break;

         default:
            throw new UnsupportedCommOperationException("invalid dataBits");
      }

      switch (stopBits)
      {
         case STOPBITS_1:
            bitComposite |= 0x00;
            break;

         // 1.5 stop bits share the 0x04 flag with two stop bits, and getStopBits reads it back as
         // 1.5 only when the word length is 5 bits.
         case STOPBITS_1_5:     // falls through to set the stop bit flag
            if(portNum < 2)
               throw new UnsupportedCommOperationException("invalid stopBits");

         case STOPBITS_2:
            // On ports 0 and 1, two stop bits are allowed only with 7 data bits.
            if(dataBits == 8)
            {
               if(portNum < 2)
                  throw new UnsupportedCommOperationException("invalid stopBits");
            }

            bitComposite |= 0x04;
            break;

         default:
            throw new UnsupportedCommOperationException("invalid stopBits");
      }

      switch (parity)
      {
         case PARITY_NONE:
            // On ports 0 and 1, 7 data bits without parity needs 2 stop bits, while 7 data bits
            // with odd or even parity needs 1 stop bit.
            if(dataBits == 7)
            {
               if((stopBits == STOPBITS_1) && (portNum < 2))
                  throw new UnsupportedCommOperationException("7,1,NONE not supported");
            }

            bitComposite |= 0x00;
            break;

         case PARITY_ODD:
            if(dataBits == 7)
            {
               if((stopBits == STOPBITS_2) && (portNum < 2))
                  throw new UnsupportedCommOperationException("7,2,ODD not supported");
            }

            bitComposite |= 0x08;
            bitComposite |= 0x00;
            break;

         case PARITY_EVEN:
            if(dataBits == 7)
            {
               if((stopBits == STOPBITS_2) && (portNum < 2))
                  throw new UnsupportedCommOperationException("7,2,EVEN not supported");
            }

            bitComposite |= 0x08;
            bitComposite |= 0x10;
            break;

         case PARITY_MARK:
            // Mark and space parity are accepted only on ports 2 and 3.
            if(portNum < 2)
               throw new UnsupportedCommOperationException("invalid parity");

            bitComposite |= 0x08;
            bitComposite |= 0x20;
            break;

         case PARITY_SPACE:
            if(portNum < 2)
               throw new UnsupportedCommOperationException("invalid parity");

            bitComposite |= 0x08;
            bitComposite |= 0x30;
            break;

         default:
            throw new UnsupportedCommOperationException("invalid parity");
      }

      // desired configuration is now in bitComposite
      SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_SETBITS,
                                   new byte[] {(byte) (portNum & 0xff),
                                               (byte) (bitComposite & 0xff)});
   }


   /**
    * Sets the Data Terminal Ready (DTR) control signal to <i>on</i> or <i>off</i>.
    *
    * @param state  set the control signal.
    *               A true value turns it on.  A false
    *               value turns it off.
    * @see javax.comm.SerialPort#setDTR
    */
   public void setDTR(boolean state)
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      // The state is sent as 1 or 0 for any port number, though getDTR reads the line only on
      // ports 2 and 3.
      SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_SETDTR,
                                   new byte[] {(byte) (portNum & 0xff),
                                               (byte) (state ? 1 : 0)});
   }


   /**
    * This method sets the iButton serial port divisor.
    *
    * There is a 230400 baud limit on the iButton for internal or external,
    * using divisors less than 1 will probably result in garbage.
    *
    * @param divisor     the divisor to use
    *
    */
   public void setDivisor(int divisor)
   {
      // The divisor goes out little-endian in two bytes, e.g. 768 becomes 0x00, 0x03. Only the low
      // 16 bits are kept, and no range check is made here.
      SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_SETBAUDRATE,
                                   new byte[] {(byte) (portNum & 0xff),
                                               (byte) (divisor & 0xff),
                                               (byte) ((divisor >>> 8) & 0xff)});
   }


   /**
    * Set the flow control mode bit mask. Notice here that only the SerialPort
    * constants can be used. No multiple bit selection is allowed! You can
    * pass a number of byte of flow control parameter, but the result might be
    * unexpected!
    *
    *
    * @param flowC bitwise mask of the following values:
    * <i>FLOWCONTROL_NONE, FLOWCONTROL_XONXOFF_IN, FLOWCONTROL_XONXOFF_OUT,
    * FLOWCONTROL_RTSCTS_IN, FLOWCONTROL_RTSCTS_OUT </i>
    * <p>
    * Note: on ports 2 and 3 only <i>FLOWCONTROL_NONE</i>,
    * 		OR
    * 		<i>FLOWCONTROL_RTSCTS_IN</i>
    * 		OR
    * 		<i>FLOWCONTROL_RTSCTS_OUT</i>
    * 		OR
    * 		<i>FLOWCONTROL_RTSCTS_IN combined with FLOWCONTROL_RTSCTS_OUT</i>
    * 		are valid choices
    *
    * @exception UnsupportedCommOperationException
    *
    * @see javax.comm.SerialPort#setFlowControlMode
    * @see javax.comm.SerialPort#FLOWCONTROL_NONE
    * @see javax.comm.SerialPort#FLOWCONTROL_RTSCTS_IN
    * @see javax.comm.SerialPort#FLOWCONTROL_RTSCTS_OUT
    * @see javax.comm.SerialPort#FLOWCONTROL_XONXOFF_IN
    * @see javax.comm.SerialPort#FLOWCONTROL_XONXOFF_OUT
    */
   public void setFlowControlMode(int flowC) throws UnsupportedCommOperationException
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      if(portNum > 1)
      {
         // In javax.comm, RTSCTS_IN | RTSCTS_OUT is 1 | 2 = 3, and the XON/XOFF flags are 4 and 8,
         // so any mask containing them exceeds 3 and is rejected.
         if (flowC > (FLOWCONTROL_RTSCTS_IN | FLOWCONTROL_RTSCTS_OUT))
            throw new UnsupportedCommOperationException("XONXOFF not supported");

         flowControl = flowC;
         setFlowControlNative(portNum, flowC);
      }
      else
      {
         // Ports 0 and 1 pass the mask to the driver without any check.
         flowControl = flowC;
         setFlowControlNative(portNum, flowC);
      }
   }

   private static native void setFlowControlNative(int port, int flowC);

   /**
    * Sets the Input Buffer Size. Input buffer size is an integer that
    * tells the underlying driver how many bytes of data to buffer off the
    * port before the system can access them.
    *
    * @param size  Size of the buffer to use for input
    */
   public void setInputBufferSize(int size)
   {
      // The size is sent little-endian as 16 bits, e.g. 1024 becomes 0x00, 0x04; anything above
      // 65535 loses its high bits.
      SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_SETBUFFERSIZE,
                                   new byte[] {(byte) (portNum & 0xff),
                                               (byte) (size & 0xff),
                                               (byte) ((size >>> 8) & 0xff)});
   }


   /**
    * Requests an Output Buffer Size. This driver ignores the requested size.
    *
    * @param size  Size of the buffer to use for output
    * @see javax.comm.SerialPort#setOutputBufferSize
    */
   public void setOutputBufferSize(int size)
   {
   }

   /**
    * The ownership flag is kept natively per port number rather than per object, which is how one
    * instance learns that another has the port open.
    */
   native static void setOwned(int portNum, boolean owned);


   /**
    * Sets the Request To Send (RTS) control signal to <i>on</i> or <i>off</i>.
    *
    * @param state     To turn the RTS on, pass a value of <i>TRUE</i>; to turn it
    * off, pass a <i>FALSE</i>.
    * @see javax.comm.SerialPort#setRTS
    */
   public void setRTS(boolean state)
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_SETRTS,
                                   new byte[] {(byte) (portNum & 0xff),
                                               (byte) (state ? 1 : 0)});
   }


   /**
    * This method sets the iButton serial port receive FIFO trigger level.
    *
    * This will set the length of received bytes to trigger an interrupt.
    * In the case of a 16550, this will cause the interrupt at
    * either 1, 4, 8 or 14 bytes in the receive FIFO
    *
    * @param  trigger        the byte count to use as the trigger
    *
    */
   public void setRcvFifoTrigger(int trigger)
   {
      // Only the low 8 bits of the trigger are sent; the driver decides which trigger levels it
      // supports.
      SerExt_deviceIOControlNative(DEVICE_IO_DISPATCH_SETFIFOTRIGGER,
                                   new byte[] {(byte) (portNum & 0xff),
                                               (byte) (trigger & 0xff)});
   }


   /**
    * Sets all the Serial port's parameters in one call.
    *
    * @param  b            The baud rate when transmitting and receiving data.
    * @param  databits     The number of data bits. The four values for the number
    * of data bits are <i>JavaCommConstants.DATABITS_xx</i>
    * @param  stopbits     The number of stop bits. Three possible values
    * <i>JavaCommConstants.STOPBITS_xx</i>
    * @param  parity       The bit paritity. Five possible values
    * <i>JavaCommConstants.PARITY_xxxx</i>
    * @exception UnsupportedCommOperationException
    * @see javax.comm.SerialPort#setSerialPortParams
    */
   public void setSerialPortParams(int b, int databits, int stopbits, int parity)
   throws UnsupportedCommOperationException
   {
      if (portState == PORT_STATE_CLOSED)
         throw new IllegalStateException("serial port is closed");

      // On ports 0 and 1 the internal port is called directly, so an unsupported rate surfaces as
      // an exception instead of being discarded as in setBaudRate.
      if(portNum < 2)
         serialPortIn.setBaudRate(b);
      else
         setBaudRate(b);

      // The baud rate is applied first, so if the bit parameters are rejected the new rate stays
      // in effect.
      setBitParameters(databits, stopbits, parity);
   }

}
