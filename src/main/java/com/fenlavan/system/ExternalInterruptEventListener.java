package com.fenlavan.system;

import java.util.EventListener;

//---------------------------------
// ExternalInterruptEventListener
//---------------------------------

/**
 * The listener interface for external interrupt events.
 */
public interface ExternalInterruptEventListener extends EventListener
{
        /**
         * Called when the external interrupt fires.
         *
         * @param ev the event, whose source is the ExternalInterrupt
         */
        public void externalInterruptEvent(ExternalInterruptEvent ev);
}
