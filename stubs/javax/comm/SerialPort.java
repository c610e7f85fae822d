// Stand-in for the javax.comm API, which no package registry serves: only the members that
// TINISerialPort, TININativeThread and the example use.
package javax.comm;

/**
 * A serial port: its name and the values of its settings.
 */
public abstract class SerialPort
{
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;

    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;

    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_RTSCTS_IN = 1;
    public static final int FLOWCONTROL_RTSCTS_OUT = 2;
    public static final int FLOWCONTROL_XONXOFF_IN = 4;
    public static final int FLOWCONTROL_XONXOFF_OUT = 8;

    /** The name of the port */
    protected String name;

    /**
     * Closes the port.
     */
    public void close()
    {
    }
}
