package com.fenlavan.system;

//------------------------------
// ExternalInterruptException
//------------------------------

/**
*	This class provides failure information in the external interrupt system.
 *
 * <b>
 * Java-DS5000-Ext-ExternalInterruptException
 *</b>
*/
public class ExternalInterruptException
	extends Exception
{
	/**
    * Instantiates a <code> externalInterruptException </code> with 
    * error message <code>error</code>.
    *
    * @param error String describing the reason for the failure
	 */
	public ExternalInterruptException(String error)
	{
		// The message is available through getMessage.
		super(error);
	}


	/**
	 * Instantiates a <code> externalInterruptException </code>
    */
	public ExternalInterruptException()
	{
		// No message is set, so getMessage returns null.
		super();
	}


}
