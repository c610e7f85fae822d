// Stand-in for the javax.comm API, which no package registry serves: only the members that
// TINISerialPort, TININativeThread and the example use.
package javax.comm;

import java.util.EventListener;

/**
 * Receives the events of a serial port.
 */
public interface SerialPortEventListener extends EventListener
{
    public void serialEvent(SerialPortEvent ev);
}
