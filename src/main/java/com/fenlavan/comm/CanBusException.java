package com.fenlavan.comm;

/**
 * Thrown by CanBus when the CAN controller reports an error. The code tells which error it was.
 */
public class CanBusException extends Exception
{
    /** The error code given by CanBus */
    private int code;

    /**
     * @param message description of the failure
     * @param code the error code
     */
    public CanBusException(String message, int code)
    {
        super(message);
        this.code = code;
    }

    /**
     * @return the error code
     */
    public int getCode()
    {
        return code;
    }
}
