/*
 * Checks TINISerialPort against each port's loopback wiring: written bytes come back on the input
 * stream, control lines set on one side show on the other, and changes reach a registered listener
 * as SerialPortEvents. Each test closes its port in finally, and a test that enables serial2 or
 * serial3 through TINIOS disables it again there, so the next test finds it off. The second test
 * checks which opens and settings are refused, and with which exception.
 */
package com.fenlavan.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlavan.system.TINIOS;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

import org.junit.Test;

/**
 * Each port of the stand-in board is wired TX to RX, RTS to CTS and DTR to DSR and CD.
 */
public class TINISerialPortTest
{
    @Test
    public void bytesWrittenComeBackWithTimeoutAndThreshold() throws Exception
    {
        TINISerialPort port = new TINISerialPort("serial1");
        try
        {
            port.setSerialPortParams(9600, 8, 1, SerialPort.PARITY_NONE);
            port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
            assertEquals(9600, port.getBaudRate());
            assertEquals(8, port.getDataBits());
            assertEquals(SerialPort.STOPBITS_1, port.getStopBits());
            assertEquals(SerialPort.PARITY_NONE, port.getParity());
            assertEquals(SerialPort.FLOWCONTROL_RTSCTS_IN, port.getFlowControlMode());

            final OutputStream out = port.getOutputStream();
            InputStream in = port.getInputStream();
            out.write("hello".getBytes());
            byte[] buf = new byte[16];
            // With no timeout or threshold, one block read is expected to return all five bytes
            // already written.
            assertEquals("hello", new String(buf, 0, in.read(buf, 0, buf.length)));

            // Nothing is left to read, so read() waits out the 300 ms timeout and returns -1; the
            // check only requires 250 ms of that wait.
            port.enableReceiveTimeout(300);
            long start = System.currentTimeMillis();
            assertEquals(-1, in.read());
            assertTrue(System.currentTimeMillis() - start >= 250);

            port.disableReceiveTimeout();
            // With threshold 4 and a 16-byte buffer, SerialInputStream wants min(4, 16) = 4 bytes:
            // its first port read gets "ab", then the loop reads again through the writer's 300 ms
            // pause for "cd", so the call returns 4, not 2.
            port.enableReceiveThreshold(4);
            Thread writer = new Thread()
            {
                public void run()
                {
                    try
                    {
                        out.write("ab".getBytes());
                        Thread.sleep(300);
                        out.write("cd".getBytes());
                    }
                    catch (Exception e)
                    {
                    }
                }
            };
            writer.start();
            assertEquals(4, in.read(buf, 0, buf.length));
            assertEquals("abcd", new String(buf, 0, 4));
            writer.join();
        }
        finally
        {
            port.close();
        }
    }

    @Test
    public void portsAndSettingsAreRefusedAsTheCodeSays() throws Exception
    {
        TINISerialPort port = new TINISerialPort("serial1");
        try
        {
            new TINISerialPort("serial1");
            fail("second open");
        }
        catch (IllegalStateException e)
        {
            assertEquals("Port Owned by Unknown Application", e.getMessage());
        }
        try
        {
            // serial1 refuses 1200 baud, 5 data bits, 2 stop bits and mark parity, though serial2
            // below accepts 300 baud, 5 bits, 1.5 stop bits and mark parity.
            assertRefused(port, 1200, 8, 1, SerialPort.PARITY_NONE);
            assertRefused(port, 9600, 5, 1, SerialPort.PARITY_NONE);
            assertRefused(port, 9600, 8, 2, SerialPort.PARITY_NONE);
            assertRefused(port, 9600, 8, 1, SerialPort.PARITY_MARK);
        }
        finally
        {
            port.close();
        }
        try
        {
            new TINISerialPort("serial9");
            fail("unknown name");
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            // serial2 cannot be opened until TINIOS enables it.
            new TINISerialPort("serial2");
            fail("serial2 not enabled");
        }
        catch (IllegalStateException e)
        {
            assertEquals("serial port is disabled", e.getMessage());
        }

        TINIOS.setExternalSerialPortEnable(2, true);
        TINISerialPort external = new TINISerialPort("serial2");
        try
        {
            external.setSerialPortParams(300, 5, SerialPort.STOPBITS_1_5, SerialPort.PARITY_MARK);
            assertEquals(300, external.getBaudRate());
            assertEquals(5, external.getDataBits());
            assertEquals(SerialPort.STOPBITS_1_5, external.getStopBits());
            assertEquals(SerialPort.PARITY_MARK, external.getParity());
            try
            {
                // serial2 takes those settings but refuses XON/XOFF input flow control.
                external.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN);
                fail("XON/XOFF on serial2");
            }
            catch (UnsupportedCommOperationException e)
            {
            }
        }
        finally
        {
            external.close();
            TINIOS.setExternalSerialPortEnable(2, false);
        }
    }

    /**
     * Passes only if setSerialPortParams throws UnsupportedCommOperationException; fail's
     * AssertionError is not caught, and its message names the four accepted values.
     */
    private static void assertRefused(TINISerialPort port, int baud, int data, int stop, int parity)
    {
        try
        {
            port.setSerialPortParams(baud, data, stop, parity);
            fail(baud + "," + data + "," + stop + "," + parity);
        }
        catch (UnsupportedCommOperationException e)
        {
        }
    }

    /**
     * Waits up to 5 s for the next event; if none comes, poll returns null and the next line fails
     * with NullPointerException, and events must come in the asserted order.
     */
    private static void assertEvent(BlockingQueue<SerialPortEvent> events, int type, boolean oldValue,
                                    boolean newValue) throws InterruptedException
    {
        SerialPortEvent ev = events.poll(5, TimeUnit.SECONDS);
        assertEquals(type, ev.getEventType());
        assertEquals(oldValue, ev.getOldValue());
        assertEquals(newValue, ev.getNewValue());
    }

    @Test
    public void controlLinesAndEventsReachTheListener() throws Exception
    {
        TINIOS.setExternalSerialPortEnable(3, true);
        TINISerialPort port = new TINISerialPort("serial3");
        try
        {
            final BlockingQueue<SerialPortEvent> events = new LinkedBlockingQueue<SerialPortEvent>();
            // The queue carries events from whichever thread delivers them to the test thread,
            // where assertEvent waits.
            port.addEventListener(events::add);
            port.notifyOnDataAvailable(true);
            port.notifyOnCTS(true);
            port.notifyOnDSR(true);
            port.notifyOnCarrierDetect(true);
            port.notifyOnBreakInterrupt(true);

            port.getOutputStream().write('x');
            assertEvent(events, SerialPortEvent.DATA_AVAILABLE, false, false);
            port.setRTS(true);
            assertEvent(events, SerialPortEvent.CTS, false, true);
            assertTrue(port.getCTS());
            // DTR is wired to both DSR and CD, so one change yields a DSR event and then a CD
            // event.
            port.setDTR(true);
            assertEvent(events, SerialPortEvent.DSR, false, true);
            assertEvent(events, SerialPortEvent.CD, false, true);
            assertTrue(port.getDSR());
            assertTrue(port.getCD());
            port.sendBreak(10);
            assertEvent(events, SerialPortEvent.BI, false, true);
            port.setRTS(false);
            assertEvent(events, SerialPortEvent.CTS, true, false);
            assertFalse(port.getCTS());

            // The thread is read before removeEventListener, which is expected to end it within 2
            // s; adding a listener again starts a new one, which close is expected to end too.
            Thread thread = port.tiniNativeThread;
            port.removeEventListener();
            thread.join(2000);
            assertFalse(thread.isAlive());

            port.addEventListener(events::add);
            port.notifyOnCTS(true);
            thread = port.tiniNativeThread;
            port.close();
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
        finally
        {
            port.close();
            TINIOS.setExternalSerialPortEnable(3, false);
        }
    }
}
