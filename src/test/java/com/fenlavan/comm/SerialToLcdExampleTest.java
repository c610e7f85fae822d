/*
 * Runs the SerialToLcd example through BoardIoTest with the LCD mapped to a temporary file, then
 * checks the last printed line and that the text filled the first display row with the second row
 * empty.
 */
package com.fenlavan.comm;

import static org.junit.Assert.assertEquals;

import com.fenlavan.io.BoardIoTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SerialToLcdExampleTest
{
    @Test
    public void exampleEchoesALineOntoTheLcd() throws Exception
    {
        File display = File.createTempFile("lcd", ".txt");
        try
        {
            String[] lines = BoardIoTest.run("-Dboard.lcd=" + display, "examples/SerialToLcd.java", "on the board");
            assertEquals("Read back over serial1: on the board", lines[lines.length - 1]);
            assertEquals("on the board\n\n", new String(Files.readAllBytes(display.toPath())));
        }
        finally
        {
            display.delete();
        }
    }
}
