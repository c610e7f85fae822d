package com.fenlavan.comm;

/**
 * The CanFrame class
 * <p>
 * This class is a container for a CAN frame.  A CAN frame contains not only
 * the actual data buffer, but also parameters describing its size, ID,
 * frame type and message center.
 */
public class CanFrame {

  /** 
   * The 29-bit CAN ID for the frame.  This is only 11 bits for Base frame
   * format.
   */
  public int ID;
  /** 
   * If true, this is an Extended frame (29-bit CAN ID), otherwise this is a
   * Base frame (11-bit CAN ID)
   */
  public boolean extendedID = false;
  /** 
   * Indicates which Message Center on the controller this frame is associated
   * with.  On transmit, this specifies which MC is transmitted over, and on
   * receive, this indicates which MC received the message.
   */
  public int messageCenter;
  /** 
   * Set to true if this is a remote frame, indicating that it's a request for
   * the owner of the indicated 'ID' to send their data in response.
   */
  public boolean remoteFrameRequest = false;
  /** The data buffer associated with the CAN frame */
  public byte[] data = new byte[8];
  /** Length of the data bytes in the frame (may be from 0 to 8 bytes) */
  public int length;
    
  /**
   * Creates a CanFrame object with default values.
   */
  public CanFrame() {
  }
  
  /**
   * Creates a CanFrame object with the specified contents.
   * 
   * @param   ID       the CAN message ID for this frame
   * @param   extendedID   if the frame has 11bit ID or 29bit ID.
   * @param   buf      the data buffer for this frame
   * @param   length   the length of data, from 0 to 8.
   */
  public CanFrame(int ID, boolean extendedID, byte[] buf, int length) {
    // If length is negative, above 8, or above buf.length, the copy below throws and construction
    // fails. messageCenter defaults to 0 and remoteFrameRequest to false.
    this.ID = ID;
    this.extendedID = extendedID;
    // Only length bytes are copied; buf itself is not kept, so later changes to it do not affect
    // this frame.
    System.arraycopy(buf,0,this.data,0,length);
    this.length = length;
  }
  
  /** Returns the data buffer for this frame
   * (The length of the actual data is indicated by getLength())
   * @return the data buffer, which is not null. */
  public byte[] getData() {
    // Returns the internal array, not a copy. Writes through it change this frame, and bytes past
    // getLength() may hold leftovers.
    return data;
  }
  
  /**
   * Indicates whether this is (or was) a CAN Extended (29-bit ID) frame.
   * @return true if this frame is an Extended frame, otherwise this is
   * a Base frame (which uses an 11-bit ID).
   */
  public boolean getExtendedID() {
    return extendedID;
  }
  
  /**
   * Gets the CAN ID for this frame.
   * @return the ID for this frame
   */
  public int getID() {
    return ID;
  }
  
  /**
   * Returns the length of valid data in the data array (or which will be placed
   * in the data array for transmit frames)
   * @return an integer from 0 to 8.
   */
  public int getLength() {
    return length;
  }
  
  /**
   * Returns the message center this frame is associated with or is being sent
   * over.
   * @return an integer indicating the message center ID
   */
  public int getMessageCenter() {
    return messageCenter;
  }
  
  /**
   * Returns true if this frame is a remote frame request.  A remote frame request
   * indicates the frame's ID and indicates that the intended recipient of the 
   * message is to send some values back.
   * @return true if this frame is part of a remote request, otherwise it is not.
   */
  public boolean getRemoteFrameRequest() {
    return remoteFrameRequest;
  }
  
  /**
   * Copies the given bytes into the data buffer and sets the length to match.
   * @param buf new data buffer
   */
  public void setData(byte[] buf) {
    synchronized(this) {
      // arraycopy checks bounds before copying, so a buf longer than data throws with both data
      // and length unchanged. A null buf throws NullPointerException.
      System.arraycopy(buf,0,this.data,0,buf.length);
      this.length = buf.length;
    }
  }
  
  /**
   * Specifies whether this is an extended frame or a base frame.
   * @param extendedID if true, this is an Extended Frame (29-bit ID), otherwise 
   * this is a Base Frame (11-bit ID)
   */
  public void setExtendedID(boolean extendedID) {
    this.extendedID = extendedID;
  }
  
  /**
   * Sets the ID for this frame.
   * @param ID the new frame ID
   */
  public void setID(int ID) {
    this.ID = ID;
  }
  
  /**
   * Specifies how big data should be.
   * @param length the length of a send. From 0 to 8.
   */
  public void setLength(int length) {
    // Lengths above 8 are refused because data holds 8 bytes and sends copy exactly length bytes
    // from it.
    if (length > 8)
      throw new ArrayIndexOutOfBoundsException();
    this.length = length;
  }
  
  /**
   * Sets which message center this message will be sent over.
   * @param MC the Message Center ID to transmit over
   */
  public void setMessageCenter(int MC) {
    messageCenter = MC;
  }
 
  /**
   * Specifies if this is a remote frame request or not.
   * @param RTR true if this is a remote frame request, otherwise false.
   */
  public void setRemoteFrameRequest(boolean RTR) {
    remoteFrameRequest = RTR;
  }
}
