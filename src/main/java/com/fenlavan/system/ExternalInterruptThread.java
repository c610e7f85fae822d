package com.fenlavan.system;

import java.util.Vector;

//-------------------------
// ExternalInterruptThread
//-------------------------

/*
 * External Interrupt Thread waits for external interrupts from the
 * native layer and dispatches them to the registered listeners.
 */
class ExternalInterruptThread extends Thread
{
        // vector of register eventlisteners
        Vector listeners;

        // associated external interrupt
        ExternalInterrupt externalInterrupt;

        //----------------------------------------------------------------
        /**
         * Instantiate a new external interrupt thread
         *
         *@param externalInterrupt the reference to external interrupt event
         *@param listeners vector of registered external interrupt event listeners
         */
        ExternalInterruptThread ( ExternalInterrupt externalInterrupt, Vector listeners)
        {
           // This is the Vector all ExternalInterrupt instances share, not a copy, so listeners
           // added or removed later are seen by the dispatch loop.
           this.listeners = listeners;
           this.externalInterrupt = externalInterrupt;

           // set as daemon thread
           setDaemon(true);

           // start the thread
           start();
        }


        //-----------------------------------------------------------------
        /*
         * SerExt_RegisterExternalInterrupt registers for external
         * interrupts with the native layer
         */
        private native int SerExt_RegisterExternalInterrupt();


        //-----------------------------------------------------------------
        /*
         * ExtIntWaitForEvent returns upon the receipt of an EXTINT
         */
        private native void ExtIntWaitForEvent();


        //----------------------------------------------------------------
        /**
         * Dispatch events
         */
        public void run()
        {
           // A positive result ends the thread before any wait, and no events are ever dispatched.
           if(SerExt_RegisterExternalInterrupt() > 0)
           {
             // registration failed
             return;
           }

           // Loops forever. Being a daemon, the thread does not keep the VM alive.
           while(true)
           {
             // wait for the event to occur
             ExtIntWaitForEvent();

             // Inform all the listeners. A copy is walked, so a listener removed meanwhile, by
             // itself or by another thread, shifts no index under the loop.
             Vector current = (Vector)listeners.clone();
             for(int i = 0; i < current.size(); i++)
             {
               // Each listener gets a new event object.
               ExternalInterruptEventListener listener = (ExternalInterruptEventListener)
                 current.elementAt(i);

               // send the event
               listener.externalInterruptEvent(new ExternalInterruptEvent(externalInterrupt));
             }
           }
        }
}
