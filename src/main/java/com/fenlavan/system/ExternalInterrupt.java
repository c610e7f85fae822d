package com.fenlavan.system;

import java.util.TooManyListenersException;
import java.util.Vector;

//-------------------------
// ExternalInterrupt
//-------------------------

/**
 * Use this class to add or remove an event listener to the
 * External Interrupt.  Use setTrigger(boolean, ExternalInterruptEventListener)
 * to specifiy the trigger condition.  Use getTrigger() to find out the trigger
 * condition.
 * <p>
 *
 * <b>
 * Java-DS5000-Ext-ExternalInterrupt
 *</b>
 *<p>
 */
public class ExternalInterrupt
{
        /**
         * Constant to indicate a level triggered External Interrupt.
         *<p>
         * @see #setTrigger
         */
        public static final int TRIGGER_LEVEL = 1;

        /**
         * Constant to indicate an edge triggered External Interrupt.
         *<p>
         * @see #setTrigger
         */
        public static final int TRIGGER_EDGE  = 2;

        /**
         * Vector of eventlisteners, shared by all instances, since one dispatch thread serves them
         */
        static Vector externalInterruptListeners = new Vector(3);

        /**
         * Instance of external interrupt thread
         */
        private static ExternalInterruptThread externalInterruptThread;

        /**
         * Who owns the trigger
         */
        private static ExternalInterruptEventListener triggerOwner;

        //----------------------------------------------------------------
        /**
         * Instantiate and initialize the class
         */
        public ExternalInterrupt()
        {
                 // The listener vector is static, so the dispatch thread started for the first
                 // instance also serves the listeners added through later ones.
        }


        //----------------------------------------------------------------
        /**
         * Accept the specified ExternalInterruptEvent Listener
         *<p>
         * @param externalEventListener the external interrupt event listener
         *<p>
         * @exception  TooManyListenersException
         */
        public void addEventListener(ExternalInterruptEventListener externalEventListener)
           throws TooManyListenersException
        {
           // check parameter
           if(externalEventListener == null)
             throw new IllegalArgumentException();

           // add this listener to the vector
           externalInterruptListeners.addElement(externalEventListener);

           // check to see if thread has been instantiated
           if(externalInterruptThread == null)
           {
             // create the thread
             externalInterruptThread = new ExternalInterruptThread(
              this, externalInterruptListeners);
           }
        }

	//-----------------------------------------------------------------
	/*
	* Queries or sets the trigger condition; 0 queries
	*/
	private static native int manageTrigger(int action);


	//-----------------------------------------------------------------
	/**
	 * reports whether the trigger is level or edge triggered
    *<p>
	 * @return true if edge triggered, false if level triggered
    */
	public static boolean getTrigger()
	{
		// 0 queries without changing anything. Only a result of TRIGGER_EDGE reports edge. Any
		// other result reports level.
		if (manageTrigger(0) == TRIGGER_EDGE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


        //----------------------------------------------------------------
        /**
         * Remove the External event listener from Vector
         *<p>
         * @param externalEventListener this external interrupt event listener
         */
        public void removeEventListener(ExternalInterruptEventListener externalEventListener)
        {
           // remove the listener from the vector
           externalInterruptListeners.removeElement(externalEventListener);

           // clear trigger owner
           if(triggerOwner == externalEventListener)
           {
             // Frees the trigger for other listeners in Java bookkeeping only. manageTrigger is
             // not called, so the hardware trigger mode stays as it was.
             triggerOwner = null;
           }
        }


	//-----------------------------------------------------------------
	/**
	 * selects either level or edge triggering
    *<p>
	 * @param edgeTrigger edge trigger (true if edge, false if level
	 * @param owner listener who owns the trigger (null for no owner)
	 *<p>
	 * @exception ExternalInterruptException thrown if trigger owned
	 */
	public static void setTrigger(boolean edgeTrigger, ExternalInterruptEventListener owner)
		throws ExternalInterruptException
	{
		// check if there is no owner or is owned by same
		if( ((triggerOwner == null) || (triggerOwner == owner)) )
		{
			int value;
			// Sends TRIGGER_EDGE (2) or TRIGGER_LEVEL (1) to the native code. A value of 0 would
			// be a query.
			if(edgeTrigger)
			{
				value = TRIGGER_EDGE;
			}
			else
			{
				value = TRIGGER_LEVEL;
			}

			// attempt to set trigger
			switch( manageTrigger(value))
			{
				// The owner is recorded only after the native side accepts the change. A null
				// owner sets the mode without claiming it.
				case 0:
				{
					// success set the trigger owner
					triggerOwner = owner;
					return;
				}

				// Native codes 1 and 2 name other holders. triggerOwner is left unchanged in every
				// failure case.
				case 1:
				{
					throw new ExternalInterruptException("Trigger is owned by another process");
				}

				case 2:
				{
					 throw new ExternalInterruptException("Trigger is owned by an external serial port");
				}

				default:
				{
					throw new ExternalInterruptException("Trigger is owned");
				}
			}
		}

		// 'throw' if owned
		throw new ExternalInterruptException("Trigger is owned by another listener");
	}


}
