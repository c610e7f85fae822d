/*
 * Checks Debug's output paths. The board.debug property names a file that the raw dump calls write
 * to. hexDump and intDump print formatted lines to System.out. setDefaultStreams rebinds the
 * System streams to serial0 only when board.task is 1, and resetDefaultStreams ends that binding.
 * Each test restores the properties and System streams it changed in finally, so other tests see
 * the usual streams.
 */
package com.fenlavan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.fenlavan.comm.TINISerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class DebugTest
{
    @Test
    public void bytesReachTheDebugPort() throws Exception
    {
        File port = File.createTempFile("debug", ".txt");
        System.setProperty("board.debug", port.getPath());
        try
        {
            Debug.dump('A');
            Debug.debugDump("BC");
            // The count of 2 writes only 'D' and 'E'.
            Debug.debugDump(new byte[] {'D', 'E', 'F'}, 2);
            assertEquals("ABCDE", new String(Files.readAllBytes(port.toPath())));
        }
        finally
        {
            System.clearProperty("board.debug");
            port.delete();
        }
    }

    @Test
    public void dumpsPrintTheirFormatsToSystemOut()
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try
        {
            // An int is printed low byte first, each byte followed by a space, with a CR LF at the
            // end of each call.
            Debug.hexDump(0x12345678);
            Debug.hexDump(new byte[] {(byte) 0xA5, 1, 2}, 2);
            // intDump writes eight upper-case hex digits with zero padding, so -1 gives FFFFFFFF.
            Debug.intDump(0x1A);
            Debug.intDump(-1);
        }
        finally
        {
            System.setOut(saved);
        }
        assertEquals("78 56 34 12 \r\nA5 01 \r\n0000001A\r\nFFFFFFFF\r\n", out.toString());
    }

    @Test
    public void defaultStreamsGoToSerial0OnTheInitTaskOnly() throws Exception
    {
        InputStream savedIn = System.in;
        PrintStream savedOut = System.out;
        PrintStream savedErr = System.err;
        try
        {
            // Task 2 leaves System.out untouched.
            System.setProperty("board.task", "2");
            Debug.setDefaultStreams();
            assertSame(savedOut, System.out);

            System.setProperty("board.task", "1");
            Debug.setDefaultStreams();
            assertNotSame(savedOut, System.out);
            System.out.print("hi");
            System.out.flush();
            byte[] echo = new byte[2];
            // serial0 returns what is written to it, so the two bytes printed come back on
            // System.in.
            assertEquals(2, System.in.read(echo, 0, 2));
            assertEquals("hi", new String(echo));

            Debug.resetDefaultStreams();
            // After the reset, System.in reports end of stream at once.
            assertEquals(-1, System.in.read());
            // Opening serial0 again must not throw once the defaults are reset.
            new TINISerialPort("serial0").close();
        }
        finally
        {
            System.clearProperty("board.task");
            System.setIn(savedIn);
            System.setOut(savedOut);
            System.setErr(savedErr);
        }
    }
}
