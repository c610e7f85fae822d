package com.fenlavan.comm;

/**
 * This class provides a wrapper around the native library for the on-chip CAN
 * controllers on some ultiChips.
 * <P><B>
 * Attempts to use this class on an ultraControllers that do not possess
 * CAN controllers will provide undefined results.
 */
public class CanBus
{
  /**  Specifies that you want the first CAN controller.  */
  public final static byte CANBUS0 = 0;
  /**  Specifies that you want the second CAN controller.  */
  public final static byte CANBUS1 = 1;

  /**
   * Set once in the constructor and passed as the first argument of every native call; CANBUS0 and
   * CANBUS1 select controller 0 or 1.
   */
  private byte portNum;
  /**
   * Every public operation except autoAnswerRemoteFrameRequest checks this first. open() sets it
   * only after the native open succeeds, and close() clears it only after the native close
   * succeeds.
   */
  private boolean isOpen = false;

  /**
   * Reused by every send on this object. Bytes 0-7 hold the header and bytes 8-15 hold up to 8
   * data bytes, so each send overwrites the previous frame's contents.
   */
  private byte transmitArray[] = new byte[16];
  /**
   * Filled by the native receive calls in the same 16-byte layout that send() writes and
   * parseFrame() reads.
   */
  private byte receiveArray[] = new byte[16];

  // native library index of the functions we plan to call
  private static final int
    CMD_Open = 0,
	CMD_Close = 1,
	CMD_EnableController = 2,
	CMD_DisableController = 3,
	CMD_ResetController = 4,
	CMD_SetBaudRatePrescaler = 5,
	CMD_SetSJW = 6,
	CMD_SetSMP = 7,
	CMD_SetTSEG1 = 8,
	CMD_SetTSEG2 = 9,
	CMD_SetMediaIDMask = 10,
	CMD_SetMediaIDArbitration = 11,
	CMD_Set11BitGlobalIDMask = 12,
	CMD_Set29BitGlobalIDMask = 13,
	CMD_Set29BitMC15IDMask = 14,
	CMD_GetTXErrorCount = 15,
	CMD_GetRXErrorCount = 16,
	CMD_SetSiestaMode = 17,
	CMD_EnableTransmit = 18,
	CMD_DisableTransmit = 19,
	CMD_EnableMessageCenter = 20,
	CMD_DisableMessageCenter = 21,
	CMD_Set11BitMCArbitrationID = 22,
	CMD_Set29BitMCArbitrationID = 23,
	CMD_SetMCWriteOverEnable = 24,
	CMD_SetMCRXTXMode = 25,
	CMD_SetMCIDMaskEnable = 26,
	CMD_SetMCMediaIDMaskEnable = 27,
	CMD_SetAutoAnswerRFR = 28,
	CMD_Receive = 29,
	CMD_ReceivePoll = 30,
	CMD_SendFrame = 31,
	CMD_SetReceiveQueueLimit = 32,
	CMD_FramesAvailable = 33,
	CMD_SetTransmitQueueLimit = 34;

  // errors values the native code can return
  private static final int
  	ERROR_BUSOFF					=	-1,
	ERROR_TIMEOUT					=	-2,
	ERROR_OPEN_ALREADYOPEN			=	-3,
	ERROR_CLOSE_NOTOWNER			=	-4,
	ERROR_PORT_ENABLED				=	-5,
	ERROR_ALLOCATION_ERROR			=	-6,
	ERROR_BIT_STUFF					=	-7,
	ERROR_FORMAT					=	-8,
	ERROR_TRANSMIT_NO_ACK			=	-9,
	ERROR_BIT_ONE					=	-10,
	ERROR_BIT_ZERO					=	-11,
	ERROR_CRC						=	-12,
	ERROR_COUNT_EXCEEDED			=	-13,
	ERROR_PORT_DISABLED				=	-14;

  // the native call to do any CAN communication with
  private static native int canNative(int portNum, int cmd,
                                      int iVal, byte pbVal[]);

  // not for outside use; a port number is required
  private CanBus()
  {}

  /**
   * Creates a new CanBus object.
   * This will call open() as well as resetController().
   * @param   portnum  the CanBus controller to create (either CANBUS0
   *                   or CANBUS1).
   * @exception  CanBusException if the CAN controller cannot be opened.
   */
  public CanBus(byte portnum) throws CanBusException
  {
    // The port must be stored before open(), because open() passes it to the native call.
    this.portNum = portnum;
    // If open() throws code 10, construction fails and no reset is attempted.
    open();
    // This must follow open(), since resetController() calls checkOpen(). The reset leaves the
    // controller disabled, so callers still need enableController() or enableControllerPassive()
    // before any traffic flows.
    resetController();
  }

  /**
   * Not supported; always throws a CanBusException.
   *
   * @param messageCenter the message center which will respond to the specified Remote Frame Request
   * @param ID the ID of the remote frame request that will trigger this auto answer
   * @param data the value that would be used as the auto answer to remote frame request with the specified ID.
   */
  public void autoAnswerRemoteFrameRequest(int messageCenter,int ID,byte[] data) throws CanBusException {
    // Throws code 0 whether or not the controller is open, and never reaches native code.
    throw new CanBusException("Don't use CanBus:autoAnswerRemoteFrameRequest()",0);
  }

  // throws if the controller has not been opened
  private void checkOpen() throws CanBusException {
    // Code 9 is shared with the not-open branches of receive, receivePoll and send.
    if (isOpen == false)
      throw new CanBusException("Controller not open", 9);
  }

  /**
   * Closes the CAN controller.
   */
  public void close() throws CanBusException
  {
    // only close it if it's open
    if (isOpen) {
      // A negative native result throws code 11 and leaves isOpen true, so close() can be called
      // again.
      if (canNative(portNum, CMD_Close, 0, null) < 0)
        throw new CanBusException("Cannot close CAN Controller", 11);
      isOpen = false;
    }
  }

  /**
   * Disables the main CAN controller.
   * This should only be used after a full and complete system shutdown
   * or to disable the controller while changing important bus parameters.
   * Use the enableController() method to enable the controller.
   */
  public void disableController() throws CanBusException {
    checkOpen();

    byte pbVal[] = new byte[4];
    // no output parameter required
    canNative(portNum, CMD_DisableController, 0, pbVal);
  }

  /**
   * Disables the specified message center
   * Each message center can be disabled independently from all others
   * regardless of its current mode of operation.
   *
   * @param messageCenter the MessageCenter that will be disabled in this call
   */
  public void disableMessageCenter(int messageCenter) throws CanBusException {
    checkOpen();

    // The message center travels in the integer argument; pbVal carries no input.
    byte pbVal[] = new byte[4];
    // no output parameter required
    canNative(portNum, CMD_DisableMessageCenter, messageCenter, pbVal);
  }

  /**
   * Enables the main CAN controller.
   * This should only be used after a reset or system bootup.
   */
  public void enableController() throws CanBusException {
    checkOpen();

    // Transmit is enabled before the controller, so the controller joins the bus able to send.
    // This also undoes the DisableTransmit left by enableControllerPassive().
    byte pbVal[] = new byte[4];

    // I enable transmits immediately when enabling the bus
    canNative(portNum, CMD_EnableTransmit, 0, pbVal);

    // no output parameter required
    canNative(portNum, CMD_EnableController, 0, pbVal);
  }

  /**
   * Enables the CAN controller in Passive bus state (it does not transmit).
   * This mode should be used during the very early stages of initialization,
   * so that no data gets transmitted out during the configuration process.
   * Use the enableController() method to resume normal bus operation.
   */
  public void enableControllerPassive() throws CanBusException
  {
    checkOpen();

    // Transmit is disabled before the controller is enabled, so no frame can go out between the
    // two calls.
    byte pbVal[] = new byte[4];
    // transmits stay disabled in passive mode
    canNative(portNum, CMD_DisableTransmit, 0, pbVal);
    // no output parameter required
    canNative(portNum, CMD_EnableController, 0, pbVal);
  }

  /**
   * Enables the specified message center with default values.
   *
   * @param messageCenter the MessageCenter that will be enabled in this call
   */
  public void enableMessageCenter(int messageCenter) throws CanBusException {
    checkOpen();

    byte pbVal[] = new byte[4];

    canNative(portNum, CMD_EnableMessageCenter, messageCenter, pbVal);
  }


  // bus error retrieval is not implemented; always returns 0
  private int getLastBusError() throws CanBusException
  {
    checkOpen();

    return 0;
  }

  /**
   * Gets the counter for received errors on the CAN controller
   * @returns The 8-bit error counter value
   */
  public int getRXErrorCount() throws CanBusException {
    checkOpen();

    byte pbVal[] = new byte[4];

    // The native return value is passed through as is, with no range check or error mapping here.
    return (canNative(portNum, CMD_GetRXErrorCount, 0, pbVal));
  }

  /**
   * Gets the counter for transmit errors on the CAN controller
   * @returns The 8-bit error counter value
   */
  public int getTXErrorCount() throws CanBusException
  {
    checkOpen();

    byte pbVal[] = new byte[4];

    return (canNative(portNum, CMD_GetTXErrorCount, 0, pbVal));
  }

  /**
   * Opens the CanBus object
   * The native library handles ensuring that this function does indeed
   * open the bus. This should typically not be called by user code.
   * @exception CanBusException is thrown if the controller could not be opened.
   * The user should call enableController() after that function returns, to
   * enable proper bus operation.
   */
  public void open() throws CanBusException
  {
    // only open it if it's not open
    if (isOpen == false) {
      // Any negative result counts as failure. Because isOpen is set only on success, a second
      // open() after a successful one makes no native call.
      if (canNative(portNum, CMD_Open, 0, null) < 0)
        throw new CanBusException( "Cannot open CAN Controller", 10);
      isOpen = true;
    }
  }

  // parse the frame
  private void parseFrame(CanFrame frame, byte[] temparr)
  {
    // parse the data out of the array
    frame.messageCenter = (temparr[0] & 0xff);
    // Java bytes are signed, so only values 1..127 read as true. Both 0 and values with the top
    // bit set read as false.
    frame.remoteFrameRequest = (temparr[1] > 0);
    frame.extendedID = (temparr[2] > 0);
    // Bytes 3..6 form the ID with the most significant byte first; for example, 00 00 01 23 gives
    // 0x123. Masking each byte with 0xff stops sign extension from corrupting the higher bits.
    int tempint = ((temparr[3] & 0xff) << 24);
    tempint |= ((temparr[4] & 0xff) << 16);
    tempint |= ((temparr[5] & 0xff) << 8);
    tempint |= (temparr[6] & 0xff);
    frame.ID = tempint;
    // The mask yields 0..255. frame.data holds 8 bytes unless replaced, so a larger length makes
    // the copy below throw IndexOutOfBoundsException.
    frame.length = temparr[7] & 0xff;

    // Only length bytes are copied; bytes of frame.data past length keep their old values.
    System.arraycopy(temparr,8,frame.data,0,frame.length);
  }

   /**
    * Receive a CanFrame object over the CAN controller.  This call stops code
    * execution until a frame is received or until an error occurs.
    *
    * @param frame  the CanFrame object which should be initalized before the call
    *        may be used as an output parameter.
    * @see com.fenlavan.comm.CanFrame CanFrame
    */
  public void receive(CanFrame frame) throws CanBusException {

    if (isOpen) {
      byte temparr[] = receiveArray;
      // Blocks in native code. A positive result means receiveArray holds a frame; a result of 0
      // returns normally and leaves frame unchanged.
      int retVal = canNative(portNum, CMD_Receive, 0, temparr);

      if (retVal > 0) {
        parseFrame(frame,temparr);
      }
      else if (retVal < 0) {
        // Bus-off and disabled-controller both map to code 8. Any other negative value maps to
        // code 0, with the raw value included in the message.
        if (retVal == ERROR_BUSOFF)
          throw new CanBusException("Receive Failed: BusOff",8);
        else if (retVal == ERROR_PORT_DISABLED)
          throw new CanBusException("Receive Failed: Controller Disabled",8);
        else
          throw new CanBusException("failed in receive " + retVal,0);
      }
    }
    else
      throw new CanBusException( "Controller not open", 9);
  }

  /**
   * Retrieves the number of frames available in the receive queue
   * @returns the number of frames available in the receive queue
   */
  public int receiveFramesAvailable() throws CanBusException {
    checkOpen();

    byte pbVal[] = new byte[4];

    // the count is returned in the first byte
    canNative(portNum, CMD_FramesAvailable, 0, pbVal);
    // The mask keeps counts of 128..255 from turning negative.
    return pbVal[0] & 0xFF;
  }

 /**
  * Receive a CanFrame object over the CAN controller.  If the receive queue
  * is empty, this function will return immediately to the caller.
  *
  * @param frame  the CanFrame object which should be initalized before the call
  *        may be used as an output parameter if the return value is true.
  *        If the return value is false then this object may or may not be
  *        valid.
  *
  * @return
  * true if there was a message successfully received into frame<BR>
  * false if no message has yet been received
  *
  * @see com.fenlavan.comm.CanFrame CanFrame
  * @see #receiveFramesAvailable receiveFramesAvailable
  */
  public boolean receivePoll(CanFrame frame) throws CanBusException {
    if (isOpen) {
      byte temparr[] = receiveArray;
      // Returns at once. A result of 0 means nothing was queued, and frame is left as it was.
      int retVal = canNative(portNum, CMD_ReceivePoll, 0, temparr);
      if (retVal > 0) {
        parseFrame(frame,temparr);
        // succeeded
        return true;
      }
      else if (retVal < 0) {
        if (retVal == ERROR_BUSOFF)
          throw new CanBusException("ReceivePoll Failed: BusOff",8);
        else if (retVal == ERROR_PORT_DISABLED)
          throw new CanBusException("Receive Failed: Controller Disabled",8);
        else
          throw new CanBusException("failed in receive " + retVal,0);
      }
      // if we got here retVal == 0 and no data was read
      return false;
    }
    else
      throw new CanBusException( "Controller not open", 9);
  }

  /**
   * Performs a Hard-Reset on the main CAN controller.
   * This erases all internal configuration settings and returns the controller
   * to a controller-disabled state. It does not close the controller, but it
   * has the same effect.
   * The user should eventually call enableController()
   * after all desired bits are set on the CAN controller.
   * This function does not actually erase flash or other permanent memory.
   */
  public void resetController() throws CanBusException {
    checkOpen();

    byte pbVal[] = new byte[4];
    // no output parameter required
    canNative(portNum, CMD_ResetController, 0, pbVal);
  }

  // this does all the data conversion required for both send methods
  private void send(
        int messageCenter, int ID, boolean extendedID,
        boolean remoteFrameRequest, int dataLength, byte[] data)
        throws CanBusException {

    if (isOpen) {
      // send it out
      //   the byte array I send to native
      byte temparr[] = transmitArray;
      // copy all the data into the array
      temparr[0] = (byte) messageCenter;
      if (remoteFrameRequest)
        temparr[1] = (byte) 1;
      else
        temparr[1] = (byte) 0;

      if (extendedID)
        temparr[2] = (byte) 1;
      else
        temparr[2] = (byte) 0;

      // The ID goes into bytes 3..6 most significant first, the layout parseFrame() reads back;
      // for example, 0x1ABCDEF0 gives 1A BC DE F0.
      temparr[3] = (byte) (ID >>> 24);
      temparr[4] = (byte) (ID >>> 16);
      temparr[5] = (byte) (ID >>> 8);
      temparr[6] = (byte) ID;

      // Only the low 8 bits of dataLength are stored. The copy below throws
      // IndexOutOfBoundsException if dataLength is negative, exceeds 8 (the array holds 16 bytes),
      // or exceeds data.length. In that case the header bytes have already been overwritten.
      temparr[7] = (byte) dataLength;
      System.arraycopy(data,0,temparr,8,dataLength);

      // The message center is sent both in byte 0 and as the integer argument.
      int retVal = canNative(portNum, CMD_SendFrame, messageCenter, temparr);
      if (retVal < 0) {
        // Mapping: bus-off gives code 8, no ack 3, bit one 4, bit zero 5. Any other negative value
        // gives code 0, with the raw value in the message.
        if (retVal == ERROR_BUSOFF)
	  throw new CanBusException("Send Failed: BusOff",8);
	else if (retVal == ERROR_TRANSMIT_NO_ACK)
	  throw new CanBusException("Send Failed: No Ack",3);
	else if (retVal == ERROR_BIT_ONE)
	  throw new CanBusException("Send Failed: Bit One",4);
	else if (retVal == ERROR_BIT_ZERO)
	  throw new CanBusException("Send Failed: Bit Zero",5);
	else
 	  throw new CanBusException("failed in send " + retVal,0);
      }
    }
    else
      throw new CanBusException( "Controller not open", 9);
  }

  /**
   * Sends a CAN data frame over the CAN controller.  This call stops code
   * execution until a frame is successfully sent or until this message center
   * become DISABLED, FULL.  The FULL status is only possible when the
   * writeover option of the selected message center is not set.
   *
   * @param ID the arbitration id this frame will be sent as
   *        If extendedID is true, must be 29 bits, otherwise 11.
   * @param extendedID true if a 29-bit ID
   * @param data the 8 byte data this frame will send
   */
  public void sendDataFrame(int ID, boolean extendedID, byte[] data)
            throws CanBusException
  {
    // Always uses message center 0 and data.length as the frame length, so data must hold at most
    // 8 bytes. A null data array throws NullPointerException.
    send(0, ID, extendedID, false, data.length, data);
  }

 /**
  * Sends a CAN frame over the CAN controller.  This call stops code
  * execution until a frame is successfully sent or until this message center
  * become DISABLED, FULL.  The FULL status is only possible when the
  * writeover option of the selected message center is not set.
  *
  * @param frame  the CanFrame object which should contain a frame to send.
  *        The frame parameters are not affected by this call.
  *
  * @see com.fenlavan.comm.CanFrame CanFrame
  */
  public void sendFrame(CanFrame frame) throws CanBusException
  {
    // The length comes from frame.length, not frame.data.length. The frame is only read.
    send(frame.messageCenter,frame.ID,frame.extendedID,frame.remoteFrameRequest,frame.length,frame.data);
  }

  /**
   * Sends a CAN remote frame request over the CAN controller.  This call stops code
   * execution until a frame is successfully sent or until this message center
   * become DISABLED, FULL.  The FULL status is only possible when the
   * writeover option of the selected message center is not set.
   *
   * @param ID the arbitration id this frame will be sent as
   *        If extendedID is true, must be 29 bits, otherwise 11.
   * @param extendedID true if a 29-bit ID
   * @param data the 8 byte data this frame will send as an expected reply
   */
  public void sendRemoteFrameRequest(int ID, boolean extendedID, byte[] data) throws CanBusException {
    // Same path as sendDataFrame but with the remote-request flag set; the bytes of data are still
    // copied into the outgoing frame.
    send(0,ID,extendedID,true,data.length,data);
  }

  /**
   * Sets the global 11-bit ID mask.
   * Each message center can be set individually to enable or disable the
   * use of this global mask or of the private message center ID mask.
   * <p>
   * @param mask The 11-bit ID mask...
   *  For each bit on: message must match corresponding bit to pass<br>
   *  For each bit off: corresponding bit ignored
   */
  public void set11BitGlobalIDMask(int mask) throws CanBusException {
    checkOpen();

    byte temparr[] = new byte[4];
    // The mask goes to native code as four bytes, most significant first; for example, 0x7FF gives
    // 00 00 07 FF. The same layout is used by every mask and arbitration-ID setter.
    temparr[0] = (byte) (mask >>> 24);
    temparr[1] = (byte) (mask >>> 16);
    temparr[2] = (byte) (mask >>> 8);
    temparr[3] = (byte) mask;

    // no output parameter required
    canNative(portNum, CMD_Set11BitGlobalIDMask, 0, temparr);
  }

  /**
   * Sets the 11-bit Message Center Arbitration ID.
   * Each message center can be set to enable or disable the use for ID
   * masking on a per-message-center basis.
   * <p>
   * @param messageCenter the messageCenter to which this ID is applied
   * @param ID The 11-bit ID value...
   */
  public void set11BitMessageCenterArbitrationID(int messageCenter, int ID) throws CanBusException
  {
    checkOpen();

    byte temparr[] = new byte[4];
    // Same four-byte layout as the masks; the message center travels in the integer argument.
    temparr[0] = (byte) (ID >>> 24);
    temparr[1] = (byte) (ID >>> 16);
    temparr[2] = (byte) (ID >>> 8);
    temparr[3] = (byte) ID;

    // no output parameter required
    canNative(portNum, CMD_Set11BitMCArbitrationID, messageCenter, temparr);
  }

  /**
   * Sets the global 29-bit ID mask.
   * Each message center can be set individually to enable or disable the
   * use of this global mask or of the private message center ID mask.
   * <p>
   *
   * @param mask  The 29-bit Global ID mask...
   *   For each bit on: message must match corresponding bit to pass<br>
   *   For each bit off: corresponding bit ignored<br>
   */
  public void set29BitGlobalIDMask(int mask) throws CanBusException
  {
    checkOpen();

    byte temparr[] = new byte[4];
    temparr[0] = (byte) (mask >>> 24);
    temparr[1] = (byte) (mask >>> 16);
    temparr[2] = (byte) (mask >>> 8);
    temparr[3] = (byte) mask;

    // no output parameter required
    canNative(portNum, CMD_Set29BitGlobalIDMask, 0, temparr);
  }

  /**
   * Sets the global 29-bit ID mask for message center 15<br>
   * <p>
   * @param mask  The 29-bit Global ID mask...
   *   For each bit on: message must match corresponding bit to pass<br>
   *   For each bit off: corresponding bit ignored<br>
   */
  public void set29BitMessageCenter15IDMask(int mask) throws CanBusException
  {
    checkOpen();

    byte temparr[] = new byte[4];
    // Message center 15 is implied by the command, so the integer argument stays 0.
    temparr[0] = (byte) (mask >>> 24);
    temparr[1] = (byte) (mask >>> 16);
    temparr[2] = (byte) (mask >>> 8);
    temparr[3] = (byte) mask;

    // no output parameter required
    canNative(portNum, CMD_Set29BitMC15IDMask, 0, temparr);
  }

  /**
   * Sets the 29-bit Message Center Arbitration ID.
   * Each message center can be set to enable or disable the use for
   * ID masking on a per-message-center basis.<br>
   * <p>
   * @param messageCenter the messageCenter to which this ID is applied
   * @param ID The 29-bit ID value
   */
  public void set29BitMessageCenterArbitrationID(int messageCenter, int ID)
      throws CanBusException {
    checkOpen();

    byte temparr[] = new byte[4];
    temparr[0] = (byte) (ID >>> 24);
    temparr[1] = (byte) (ID >>> 16);
    temparr[2] = (byte) (ID >>> 8);
    temparr[3] = (byte) ID;

    // no output parameter required
    canNative(portNum, CMD_Set29BitMCArbitrationID, messageCenter, temparr);
  }

  /**
   * Sets the Baud Rate Prescaler.
   * Sets the BRP register for the CAN Controller.
   * <p>
   * This call is typically used as follows: <br>
   * CanBus.disableController(); <br>
   * CanBus.setSampleRate(3); <br>
   * CanBus.setBaudRatePrescaler(x); <br>
   * CanBus.enableController(); <br>
   * <P>
   * @param prescaler Value to prescale baud rate by
   */
  public void setBaudRatePrescaler(int prescaler) throws CanBusException {
    checkOpen();

    // The range is checked before any native call, so a rejected value leaves the controller
    // untouched. The exception is unchecked, not a CanBusException.
    if ((prescaler < 0) || (prescaler > 255))
      throw new IllegalArgumentException("Argument out of range.");

    byte pbVal[] = new byte[4];
    pbVal[0] = (byte) prescaler;
    // no output parameter required
    canNative(portNum, CMD_SetBaudRatePrescaler, 0, pbVal);
  }

  // not supported
  private void setMediaIDArbitration(int value) throws CanBusException {
    throw new CanBusException("Don't use CanBus:setMediaIDArbitration()",0);
  }

  // not supported
  private void setMediaIDMask(int mask) throws CanBusException {
    throw new CanBusException("Don't use CanBus:setMediaIDMask()",0);
  }

  // not supported
  private void setMessageCenterMediaIDMaskEnable(
                   int messageCenter, boolean maskEnable)
				       throws CanBusException {
    throw new CanBusException("Don't use CanBus:setMessageCenterMediaIDMaskEnable()",0);
  }

  /**
   * Enable Message Center 11-bit ID reception masking.
   * <p>
   * @param messageCenter the message center to act upon
   * @param maskEnable true    ID acceptance masking is enabled<br>
   *                   false   ID acceptance masking is disabled
   */
  public void setMessageCenterMessageIDMaskEnable(
               int messageCenter, boolean maskEnable) throws CanBusException {
    checkOpen();

    byte temparr[] = new byte[4];
    // The native command reads the flag from byte 0 as 1 or 0; the same convention applies to
    // write-over.
    if (maskEnable)
      temparr[0] = (byte) 1;
    else
      temparr[0] = (byte) 0;

    // no output parameter required
    canNative(portNum, CMD_SetMCIDMaskEnable, messageCenter, temparr);
  }

  /**
   * Sets messageCenter1..14 to RX mode.
   * <p>
   * @param messageCenter the message center to act upon
   */
  public void setMessageCenterRXMode(int messageCenter) throws CanBusException {
    checkOpen();
    byte temparr[] = new byte[4];
    // RX and TX share one command: 0 in byte 0 selects RX and 1 selects TX.
    temparr[0] = 0;

    // no output parameter required
    canNative(portNum, CMD_SetMCRXTXMode, messageCenter, temparr);
  }

  /**
   * Sets messageCenter1..14 to TX mode.
   * <p>
   * @param messageCenter the message center to act upon
   */
  public void setMessageCenterTXMode(int messageCenter)
					throws CanBusException {
    checkOpen();

    // Message center 15 is refused for TX mode only; setMessageCenterRXMode has no such check.
    if (messageCenter == 15)
      throw new IllegalArgumentException("Argument out of range.");

    byte temparr[] = new byte[4];
    temparr[0] = (byte) 1;

    // no output parameter required
    canNative(portNum, CMD_SetMCRXTXMode, messageCenter, temparr);
  }

  /**
   * Sets write over mode of selected message center.
   * <p>
   * @param messageCenter the message center to act upon
   * @param writeover    true write over enabled<br>
   *                     false write over disabled
   */
  public void setMessageCenterWriteOverEnable(
               int messageCenter, boolean writeover) throws CanBusException {
    checkOpen();

    byte temparr[] = new byte[4];
    if (writeover)
      temparr[0] = 1;
    else
      temparr[0] = 0;

    // no output parameter required
    canNative(portNum, CMD_SetMCWriteOverEnable, messageCenter, temparr);
  }

  /**
   * Sets the receive queue limit.
   * @param numframes the maximum number of messages to allow
   */
  public void setReceiveQueueLimit(int numframes) throws CanBusException {
    checkOpen();

    // The limit must fit in one unsigned byte, 0..255, because only pbVal[0] carries it.
    if ((numframes >= 256) || (numframes < 0))
      throw new IllegalArgumentException("Argument out of range.");

    byte pbVal[] = new byte[4];
    // A negative native result is reported as an allocation failure with code 12;
    // setTransmitQueueLimit behaves the same way.
    pbVal[0] = (byte) numframes;

    // no output parameter required
    if (canNative(portNum, CMD_SetReceiveQueueLimit, 0, pbVal) < 0)
      throw new CanBusException("Could not allocate queue", 12);
  }

 /**
  * Sets the CAN sampling rate.
  * One-time sampling is suggested for short baud rate pulses relative to
  * the bit sample clock.  Three-time sampling is suggested for longer baud
  * rate pulses relative to the bit sample clock.
  * <p>
  *
  * @param sampleRate   1: Bit Sampled Once<br>
  *                     3: Bit Sampled Three Times
  */
  public void setSampleRate(int sampleRate) throws CanBusException
  {
    checkOpen();

    // Only the two sampling modes, 1 and 3, are accepted; the value goes to native code unchanged
    // in byte 0.
    if ((sampleRate != 1) && (sampleRate != 3))
      throw new IllegalArgumentException("Argument out of range.");

    byte temparr[] = new byte[4];
    temparr[0] = (byte) sampleRate;

    // no output parameter required
    canNative(portNum, CMD_SetSMP, 0, temparr);
  }

  /**
  * Place the bus in SIESTA mode.
  */
  public void setSiestaMode() throws CanBusException {
    checkOpen();

    byte pbVal[] = new byte[4];
    // no output parameter required
    canNative(portNum, CMD_SetSiestaMode, 0, pbVal);
  }

  /**
  * Sets the maximum number of time quanti a CAN bit can be lengthened
  * or shortened during resynchronization.<br>
  * <p>
  * Used only after setSampleRate() and setBaudRatePrescaler().<br>
  * <p>
  * @param jumpWidth  The jump width, from 1 to 4
  */
  public void setSynchronizationJumpWidth(int jumpWidth) throws CanBusException {
    checkOpen();

    if ((jumpWidth < 1) || (jumpWidth > 4))
      throw new IllegalArgumentException("Argument out of range.");

    byte pbVal[] = new byte[4];
    pbVal[0] = (byte) jumpWidth;
    // no output parameter required
    canNative(portNum, CMD_SetSJW, 0, pbVal);

  }

  /**
   * Sets the number of time slots on the CAN bit that are used for
   * the propagation and phase buffer segments following synchronization.<br>
   * <p>
   * @param tseg1 The value should be between 2 and 16.
   */
  public void setTSEG1(int tseg1) throws CanBusException {
    checkOpen();

    if ((tseg1 < 2) || (tseg1 > 16))
      throw new IllegalArgumentException("Argument out of range.");

    byte pbVal[] = new byte[4];
    pbVal[0] = (byte) tseg1;
    // no output parameter required
    canNative(portNum, CMD_SetTSEG1, 0, pbVal);
  }

  /**
   * Sets the number of time slots on the CAN bit that are used for
   * the second phase buffer segment following synchronization.<br>
   * <p>
   *
   * @param tseg2  The value should be between 0x02 and 0x08.
   */
  public void setTSEG2(int tseg2) throws CanBusException {
    checkOpen();

    if ((tseg2 < 2) || (tseg2 > 8))
      throw new IllegalArgumentException("Argument out of range.");

    byte pbVal[] = new byte[4];
    pbVal[0] = (byte) tseg2;
    // no output parameter required
    canNative(portNum, CMD_SetTSEG2, 0, pbVal);
  }

  /**
   * Sets the transmit queue limit.
   * @param numframes the maximum number of messages to allow
   */
  public void setTransmitQueueLimit(int numframes) throws CanBusException
  {
    checkOpen();

    if ((numframes >= 256) || (numframes < 0))
      throw new IllegalArgumentException("Argument out of range.");

    byte pbVal[] = new byte[4];
    pbVal[0] = (byte) numframes;

    // no output parameter required
    if (canNative(portNum, CMD_SetTransmitQueueLimit, 0, pbVal) < 0)
      throw new CanBusException("Could not allocate queue", 12);
  }
}
