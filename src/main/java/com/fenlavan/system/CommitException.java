package com.fenlavan.system;

//------------------
// CommitException
//------------------

/**
*	This class provides failure information from the committing of a transaction.
 *
*<b>
*Java-DS5000-Ext-CommitException
*</b>
*/
public class CommitException
	extends Exception
{
	/**
	 * Instantiates a <code>CommitException</code> with error message 
    * <code>error</code>.
    *
    * @param error String describing the reason for the failure
	 */
	public CommitException(String error)
	{
		// The message is available through getMessage.
		super(error);
	}


	/**
	 * Instantiates a <code>CommitException</code>
	 */
	public CommitException()
	{
		// No message is set, so getMessage returns null.
		super();
	}


}
