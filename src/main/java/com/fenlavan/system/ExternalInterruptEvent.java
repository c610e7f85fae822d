package com.fenlavan.system;

import java.util.EventObject;

//-------------------------
// ExternalInterruptEvent
//-------------------------

/**
 * The class that defines an external interrupt event.
 *<p>
 * <b>
 * Java-DS5000-Ext-ExternalInterruptEvent
 *</b>
 */
public class ExternalInterruptEvent extends EventObject
{
        //----------------------------------------------------------------
        /**
         * Create a new external event
         *
         * @param externalInterrupt the reference to the external interrupt
         */
        public ExternalInterruptEvent ( ExternalInterrupt externalInterrupt)
        {
                // The ExternalInterrupt becomes the event source returned by getSource.
                // EventObject rejects a null source with IllegalArgumentException.
                super(externalInterrupt);
        }


}
