/*
 * Opens CANBUS0 and CANBUS1 on one bus and checks what one controller sends against what the other
 * receives, then which failures raise CanBusException with which code. Each test closes both
 * controllers in finally, so a failing assertion still frees them for the next test; the first
 * test enables the controllers only after configuring them and their message centers.
 */
package com.fenlavan.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * CANBUS0 and CANBUS1 share one simulated bus on the stand-in board.
 */
public class CanBusTest
{
    /**
     * Both controllers get the same values; the global masks 0x7FF and 0x1FFFFFFF have all 11 and
     * all 29 ID bits set.
     */
    private static void configure(CanBus bus) throws CanBusException
    {
        bus.setBaudRatePrescaler(3);
        bus.setSampleRate(3);
        bus.setSynchronizationJumpWidth(1);
        bus.setTSEG1(13);
        bus.setTSEG2(2);
        bus.set11BitGlobalIDMask(0x7FF);
        bus.set29BitGlobalIDMask(0x1FFFFFFF);
        bus.setReceiveQueueLimit(8);
    }

    /**
     * Arrays.copyOf trims the frame's buffer to getLength() bytes, so only the bytes the frame
     * carries are compared, and an empty array checks a zero length.
     */
    private static void assertFrame(CanFrame f, int id, boolean ext, boolean rfr, int mc, byte[] data)
    {
        assertEquals(id, f.getID());
        assertEquals(ext, f.getExtendedID());
        assertEquals(rfr, f.getRemoteFrameRequest());
        assertEquals(mc, f.getMessageCenter());
        assertEquals(data.length, f.getLength());
        assertArrayEquals(data, Arrays.copyOf(f.getData(), f.getLength()));
    }

    /**
     * The exception's message is the failure text, so a wrong code also shows what CanBus
     * reported.
     */
    private static void assertCode(int code, CanBusException e)
    {
        assertEquals(e.getMessage(), code, e.getCode());
    }

    /**
     * Center 1 of b takes standard ID 0x123 and center 2 takes extended ID 0x1ABCDEF0; frames are
     * expected in send order, each tagged with its center.
     */
    @Test
    public void framesSentByOneControllerArriveAtTheOther() throws Exception
    {
        CanBus a = new CanBus(CanBus.CANBUS0);
        CanBus b = new CanBus(CanBus.CANBUS1);
        try
        {
            configure(a);
            configure(b);
            b.set11BitMessageCenterArbitrationID(1, 0x123);
            b.setMessageCenterRXMode(1);
            b.setMessageCenterMessageIDMaskEnable(1, true);
            b.setMessageCenterWriteOverEnable(1, true);
            b.enableMessageCenter(1);
            b.set29BitMessageCenterArbitrationID(2, 0x1ABCDEF0);
            b.setMessageCenterRXMode(2);
            b.enableMessageCenter(2);
            a.setMessageCenterTXMode(1);
            a.enableController();
            b.enableController();

            a.sendDataFrame(0x123, false, new byte[] {1, 2, 3});
            a.sendRemoteFrameRequest(0x1ABCDEF0, true, new byte[0]);
            // ID 0x55 matches no enabled center of b, yet it is expected to arrive with message
            // center 15.
            a.sendFrame(new CanFrame(0x55, false, new byte[] {9, 8, 7, 6, 5, 4, 3, 2}, 8));
            assertEquals(3, b.receiveFramesAvailable());

            CanFrame f = new CanFrame();
            b.receive(f);
            assertFrame(f, 0x123, false, false, 1, new byte[] {1, 2, 3});
            assertTrue(b.receivePoll(f));
            assertFrame(f, 0x1ABCDEF0, true, true, 2, new byte[0]);
            b.receive(f);
            assertFrame(f, 0x55, false, false, 15, new byte[] {9, 8, 7, 6, 5, 4, 3, 2});
            assertFalse(b.receivePoll(f));
            assertEquals(0, b.receiveFramesAvailable());

            // With center 1 disabled, the same ID 0x123 is expected at center 15 too.
            b.disableMessageCenter(1);
            a.sendDataFrame(0x123, false, new byte[] {4});
            b.receive(f);
            assertEquals(15, f.getMessageCenter());
        }
        finally
        {
            a.close();
            b.close();
        }
    }

    /**
     * Expected codes: 10 for opening an open controller, 3 for an unacknowledged send, 8 for
     * receiving while disabled, 0 for a passive send, 9 after close.
     */
    @Test
    public void errorsAsCanBusMapsThem() throws Exception
    {
        CanBus a = new CanBus(CanBus.CANBUS0);
        CanBus b = new CanBus(CanBus.CANBUS1);
        try
        {
            try
            {
                new CanBus(CanBus.CANBUS0);
                fail("second open");
            }
            catch (CanBusException e)
            {
                assertCode(10, e);
            }
            // b is still disabled, so nothing acknowledges a's frame; one such failure is expected
            // to leave a TX error count of 8.
            a.enableController();
            try
            {
                a.sendDataFrame(1, false, new byte[] {1});
                fail("no other node");
            }
            catch (CanBusException e)
            {
                assertEquals("Send Failed: No Ack", e.getMessage());
                assertCode(3, e);
            }
            assertEquals(8, a.getTXErrorCount());
            try
            {
                b.receive(new CanFrame());
                fail("receive while disabled");
            }
            catch (CanBusException e)
            {
                assertCode(8, e);
            }

            b.enableController();
            // In passive mode the send fails and b, now enabled, receives nothing.
            a.enableControllerPassive();
            try
            {
                a.sendDataFrame(1, false, new byte[] {1});
                fail("passive send");
            }
            catch (CanBusException e)
            {
                assertCode(0, e);
            }
            assertEquals(0, b.receiveFramesAvailable());

            // Out-of-range values raise IllegalArgumentException, not CanBusException: TSEG2 9,
            // sample rate 2 (configure's 3 is accepted) and TX mode on center 15.
            try
            {
                a.setTSEG2(9);
                fail("TSEG2 9");
            }
            catch (IllegalArgumentException e)
            {
            }
            try
            {
                a.setSampleRate(2);
                fail("sample rate 2");
            }
            catch (IllegalArgumentException e)
            {
            }
            try
            {
                a.setMessageCenterTXMode(15);
                fail("TX mode on 15");
            }
            catch (IllegalArgumentException e)
            {
            }

            b.close();
            try
            {
                b.receivePoll(new CanFrame());
                fail("poll when closed");
            }
            catch (CanBusException e)
            {
                assertCode(9, e);
            }
            try
            {
                b.setTSEG1(4);
                fail("setting when closed");
            }
            catch (CanBusException e)
            {
                assertCode(9, e);
            }
        }
        finally
        {
            a.close();
            b.close();
        }
    }
}
