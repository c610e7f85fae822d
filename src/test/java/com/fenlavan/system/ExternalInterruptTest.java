/*
 * Drives the interrupt line through a BitPort and collects the events that listeners receive in
 * blocking queues, so each check can wait with a timeout. In edge mode a clear gives an event only
 * when the line was high before, while in level mode each clear of the low line gives another one.
 * The listener passed to setTrigger owns the trigger: another listener cannot change it until the
 * owner is removed. A listener that removes itself during dispatch must not make the next listener
 * miss the event, and listeners added through a second instance are called for the same interrupt.
 */
package com.fenlavan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The interrupt line of the stand-in board is pin Port3Bit2.
 */
public class ExternalInterruptTest
{
    @Test
    public void listenerGetsEventsInEdgeAndLevelMode() throws Exception
    {
        final ExternalInterrupt interrupt = new ExternalInterrupt();
        final BlockingQueue<ExternalInterruptEvent> events = new LinkedBlockingQueue<ExternalInterruptEvent>();
        // Each event is queued, so the test can poll for it with a timeout.
        ExternalInterruptEventListener listener = events::add;
        ExternalInterruptEventListener other = ev -> { };
        BitPort line = new BitPort(BitPort.Port3Bit2);
        ExternalInterrupt second = new ExternalInterrupt();
        final BlockingQueue<ExternalInterruptEvent> secondEvents = new LinkedBlockingQueue<ExternalInterruptEvent>();
        ExternalInterruptEventListener secondListener = secondEvents::add;
        interrupt.addEventListener(listener);
        try
        {
            // Sets edge mode and makes listener the trigger's owner.
            ExternalInterrupt.setTrigger(true, listener);
            assertTrue(ExternalInterrupt.getTrigger());
            // The dispatch thread registers once started: drive the line until it sees it.
            ExternalInterruptEvent ev = null;
            // Up to 25 tries at 200 ms each give the dispatch thread about 5 seconds to start
            // seeing the line.
            for (int i = 0; i < 25 && ev == null; i++)
            {
                line.clear();
                ev = events.poll(200, TimeUnit.MILLISECONDS);
                // Setting the line high again makes the next clear a new falling edge.
                line.set();
            }
            assertNotNull(ev);
            assertSame(interrupt, ev.getSource());
            events.clear();

            line.clear();
            assertNotNull(events.poll(2, TimeUnit.SECONDS));
            // A second clear of a line that is already low is no edge, so no event may arrive
            // within 300 ms.
            line.clear();
            assertNull(events.poll(300, TimeUnit.MILLISECONDS));
            line.set();

            // In level mode, two clears in a row while the line is low each give an event.
            ExternalInterrupt.setTrigger(false, listener);
            assertFalse(ExternalInterrupt.getTrigger());
            line.clear();
            assertNotNull(events.poll(2, TimeUnit.SECONDS));
            line.clear();
            assertNotNull(events.poll(2, TimeUnit.SECONDS));
            line.set();

            try
            {
                // other did not set the trigger, so changing it must throw with the owner's
                // message.
                ExternalInterrupt.setTrigger(true, other);
                fail("trigger owned");
            }
            catch (ExternalInterruptException e)
            {
                assertEquals("Trigger is owned by another listener", e.getMessage());
            }
            // Removing the owner frees the trigger for other.
            interrupt.removeEventListener(listener);
            ExternalInterrupt.setTrigger(true, other);
            assertTrue(ExternalInterrupt.getTrigger());

            // A listener that removes itself while called makes the next one miss nothing, and a
            // listener added through a second instance is called too.
            interrupt.addEventListener(new ExternalInterruptEventListener()
            {
                public void externalInterruptEvent(ExternalInterruptEvent ev)
                {
                    // Removes itself while dispatch is still running through the listeners.
                    interrupt.removeEventListener(this);
                }
            });
            interrupt.addEventListener(listener);
            second.addEventListener(secondListener);
            events.clear();
            line.clear();
            assertNotNull(events.poll(2, TimeUnit.SECONDS));
            assertNotNull(secondEvents.poll(2, TimeUnit.SECONDS));
        }
        finally
        {
            // Removes every listener and leaves the line high, so a later test starts with no edge
            // pending.
            second.removeEventListener(secondListener);
            interrupt.removeEventListener(listener);
            interrupt.removeEventListener(other);
            line.set();
        }
    }
}
