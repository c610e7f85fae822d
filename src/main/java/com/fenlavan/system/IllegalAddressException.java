package com.fenlavan.system;

//---------------------------
// IllegalAddressException
//---------------------------

/**
*	Thrown when an address outside the peripheral bus is accessed.
*/
public class IllegalAddressException
	extends Exception
{
	/**
	 * Instantiates an <code>IllegalAddressException</code> with error message
	 * <code>error</code>.
	 *
	 * @param error String describing the reason for the failure
	 */
	public IllegalAddressException(String error)
	{
		super(error);
	}
}
