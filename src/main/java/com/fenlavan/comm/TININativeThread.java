/*
 * Runs a daemon thread that blocks in a native wait on the port's number and turns each returned
 * reason code into a SerialPortEvent for the port's listener. The low byte of the code picks the
 * event type. Each type fires only when the port's matching requestedNotifyOn flag is set. The
 * thread starts itself in the constructor and loops until stopEventListener clears the volatile
 * flag.
 */
package com.fenlavan.comm;

import javax.comm.SerialPortEvent;

class TININativeThread extends Thread
{
    private volatile boolean eventListenerEnabled;
    private TINISerialPort tiniSerialPort;
    private SerialPortEvent serialPortEvent;

    private TININativeThread()
    {

    }


    public TININativeThread(TINISerialPort tsp)
    {
        tiniSerialPort = tsp;
        eventListenerEnabled = true;
        setDaemon(true);
        start();
    }

    /**
     * Bits 8 to 15 of reason set the event's old value and bits 16 to 23 its new value, each true
     * when non-zero; for example, 0x010003 gives old false and new true.
     */
    public void fireEvent(int etype, int reason)
    {
        serialPortEvent = new SerialPortEvent(tiniSerialPort, etype, (reason & 0xff00) != 0, (reason & 0xff0000) != 0);
        tiniSerialPort.eventListener.serialEvent(serialPortEvent);
    }

    public void run()
    {
        int reason;
        while(eventListenerEnabled)
        {
            // Any exception, including one thrown by the listener, is swallowed and the loop waits
            // again.
            try
            {
                reason = waitOnSerialNative(tiniSerialPort.portNum);
                // DATA_AVAILABLE and PE pass 0, so both of their values are false. Codes outside 1
                // to 10 fire nothing.
                switch (reason & 0xff)
                {
                    case 1:
                        if(tiniSerialPort.requestedNotifyOnDataAvailable)
                            fireEvent(SerialPortEvent.DATA_AVAILABLE, 0);
                        break;
                    case 2:
                        if(tiniSerialPort.requestedNotifyOnOutputEmpty)
                             fireEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY, reason);
                        break;
                    case 3:
                        if(tiniSerialPort.requestedNotifyOnCTS)
                             fireEvent(SerialPortEvent.CTS, reason);
                        break;
                    case 4:
                        if(tiniSerialPort.requestedNotifyOnDSR)
                             fireEvent(SerialPortEvent.DSR, reason);
                        break;
                    case 5:
                        if(tiniSerialPort.requestedNotifyOnRingIndicator)
                             fireEvent(SerialPortEvent.RI, reason);
                        break;
                    case 6:
                        if(tiniSerialPort.requestedNotifyOnCarrierDetect)
                             fireEvent(SerialPortEvent.CD, reason);
                        break;
                    case 7:
                        if(tiniSerialPort.requestedNotifyOnOverrunError)
                             fireEvent(SerialPortEvent.OE, reason);
                        break;
                    case 8:
                        if(tiniSerialPort.requestedNotifyOnParityError)
                             fireEvent(SerialPortEvent.PE, 0);
                        break;
                    case 9:
                        if(tiniSerialPort.requestedNotifyOnFramingError)
                             fireEvent(SerialPortEvent.FE,reason);
                        break;
                    case 10:
                        if(tiniSerialPort.requestedNotifyOnBreakInterrupt)
                             fireEvent(SerialPortEvent.BI,reason);
                        break;
                }
            }
            catch(Exception e){ }
        }
        
    }

    /**
     * The flag is read only between waits, so the interrupt is sent as well as the flag being
     * cleared.
     */
    void stopEventListener()
    {
        eventListenerEnabled = false;
        interrupt();
    }
    private native static int waitOnSerialNative(int portNum);
}
