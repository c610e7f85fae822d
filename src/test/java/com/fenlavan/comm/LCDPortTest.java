/*
 * Points the LCD at a temporary file through the board.lcd property and checks the file's text
 * after each write, address move and clear, then what a closed port and an input stream type do.
 * The file holds one line per display row, each ending in a newline.
 */
package com.fenlavan.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class LCDPortTest
{
    @Test
    public void textShowsOnTheDisplay() throws Exception
    {
        File display = File.createTempFile("lcd", ".txt");
        System.setProperty("board.lcd", display.getPath());
        try
        {
            LCDPort lcd = new LCDPort(NativeComm.PORT_LCD, NativeComm.STREAM_STDOUT);
            OutputStream out = lcd.getOutputStream();
            LCDPort.sendControl(0x01);
            out.write("Hello".getBytes());
            LCDPort.sendData('!');
            assertEquals("Hello!\n\n", new String(Files.readAllBytes(display.toPath())));
            // Address 0x40 moves output to the second row; address 0x01 then puts 'J' over the
            // first row's second character, turning Hello! into HJllo!.
            LCDPort.setAddress(0x40);
            out.write("line two".getBytes());
            LCDPort.setAddress(0x01);
            out.write('J');
            assertEquals("HJllo!\nline two\n", new String(Files.readAllBytes(display.toPath())));
            LCDPort.sendControl(0x01);
            assertEquals("\n\n", new String(Files.readAllBytes(display.toPath())));

            // Closing the stream closes the port itself, so the later write and close both throw
            // IOException.
            out.close();
            try
            {
                lcd.write('x');
                fail("write on a closed port");
            }
            catch (IOException e)
            {
            }
            try
            {
                lcd.close();
                fail("close on a closed port");
            }
            catch (IOException e)
            {
            }
            try
            {
                new LCDPort(NativeComm.PORT_LCD, NativeComm.STREAM_STDIN);
                fail("input stream type");
            }
            catch (IOException e)
            {
                assertEquals("Invalid LCD Stream Type", e.getMessage());
            }
        }
        finally
        {
            System.clearProperty("board.lcd");
            display.delete();
        }
    }
}
