/*
 * Runs BoardIoChild in a child VM through stubs/board, once per group, and compares its lines with
 * the expected ones. run builds the command, waits up to 60 seconds and kills the whole process
 * tree on timeout. It then reads the merged output, requires exit status 0 and splits the text on
 * CR LF. Expected lines use show's escapes, so "\d\a" stands for a CR LF the child printed inside
 * a value.
 */
package com.fenlavan.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The board's java.io classes run in a child VM started through stubs/board (surefire's VM cannot
 * take them); BoardIoChild prints what it sees, one "label=value" line each, ending in CR LF.
 */
public class BoardIoTest
{
    /** Runs stubs/board with args and gives the lines it printed; it must exit with status 0. */
    public static String[] run(String... args) throws Exception
    {
        String[] command = new String[args.length + 1];
        command[0] = "stubs/board";
        System.arraycopy(args, 0, command, 1, args.length);
        // Merging stderr into stdout puts any stack trace the child prints into the failure
        // message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (!p.waitFor(60, TimeUnit.SECONDS))
        {
            // Descendants are killed first, so a VM started by stubs/board does not outlive the
            // script.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
            fail("the child VM did not end");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int c; (c = in.read()) != -1; )
            out.write(c);
        // The child's whole output is the message, so a failed exit shows what it printed.
        assertEquals(out.toString(), 0, p.exitValue());
        // ISO-8859-1 maps each byte to one char, and split drops the empty string after the last
        // CR LF.
        return out.toString("ISO-8859-1").split("\r\n");
    }

    @Test
    public void printStreamAndPrintWriter() throws Exception
    {
        // The print and println results appear with their line ends escaped as "\d\a".
        assertArrayEquals(new String[] {
            "stream=truec781.52.5xynullnullend\\d\\a3\\d\\a",
            "writerFlushes=ok 1",
            "autoflush=0,1,2",
            "streamError=true",
            "writer=falsed-4nullnull\\d\\a6.25\\d\\a",
            "writerError=true"}, run(BoardIoChild.class.getName(), "print"));
    }

    @Test
    public void encodingsAndTheirQuestionMarkRules() throws Exception
    {
        // The "names" line expects canonical names, ISO8859_1 and MacRoman, for the aliases the
        // child passed in.
        assertArrayEquals(new String[] {
            "default=61e9 a\\e9",
            "latin1=e900fc3f \\e9\\0\\fc",
            "utf8=c3a9e282ac00 \\e9\\20ac\\0?",
            "utf8Reads=600 1 0",
            "latin9=a43f \\20ac",
            "ascii=3f ?",
            "names=ISO8859_1 MacRoman",
            "writerUnsupported=thrown",
            "readerUnsupported=thrown"}, run(BoardIoChild.class.getName(), "convert"));
    }

    @Test
    public void pipedReaderEndsWhenWriterCloses() throws Exception
    {
        // The second line expects the blocked writer's IOException message after the reader
        // closed.
        assertArrayEquals(new String[] {"piped=hello -1", "fullPipe=Stream Closed"}, run(BoardIoChild.class.getName(), "pipe"));
    }

    @Test
    public void pushbackGivesUnreadDataFirst() throws Exception
    {
        // "Buffer Is Full" is the message of an unread into a full pushback buffer.
        assertArrayEquals(new String[] {
            "bytes=abcd Buffer Is Full -1",
            "skip=3 d",
            "chars=abcd Buffer Is Full Stream Closed"}, run(BoardIoChild.class.getName(), "pushback"));
    }
}
