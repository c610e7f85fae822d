// Stand-in for the javax.comm API, which no package registry serves: only the members that
// TINISerialPort, TININativeThread and the example use.
package javax.comm;

/**
 * Thrown when a port cannot apply a setting.
 */
public class UnsupportedCommOperationException extends Exception
{
    public UnsupportedCommOperationException()
    {
        super();
    }

    public UnsupportedCommOperationException(String message)
    {
        super(message);
    }
}
