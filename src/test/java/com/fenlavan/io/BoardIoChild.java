/*
 * Runs in a separate VM that BoardIoTest starts, exercising java.io classes and printing one
 * "label=value" line per result through show. main picks a group by args[0]: print, convert, pipe,
 * or pushback for any other value. Sink records written bytes, counts flush calls, and can be made
 * to fail every write so that error flags become visible. hex turns encoder output into text, and
 * show escapes CR, LF, control and non-ASCII chars so the parent can compare plain ASCII lines.
 */
package com.fenlavan.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Runs in the stand-in VM (stubs/board), where java.io holds the board's classes, and prints one
 * line per observation, "label=value", with CR, LF, control and non-ASCII chars escaped.
 * BoardIoTest checks the lines.
 */
public class BoardIoChild
{
    static void show(String label, Object value)
    {
        StringBuffer sb = new StringBuffer(label).append('=');
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Any char below space or above '~' becomes a backslash plus unpadded hex: CR gives
            // "\d", é gives "\e9" and € gives "\20ac".
            if (c < 0x20 || c > 0x7e)
                sb.append("\\").append(Integer.toHexString(c));
            else
                sb.append(c);
        }
        System.out.println(sb.toString());
    }

    static String hex(byte[] b)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
            sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        return sb.toString();
    }

    /** Counts flushes; fails every write once broken. */
    static class Sink extends OutputStream
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Counts flush calls that reach this stream, which shows whether a wrapper passed its
         * flush through.
         */
        int flushes;
        boolean broken;

        public void write(int b) throws IOException
        {
            if (broken)
                throw new IOException("broken");
            bytes.write(b);
        }

        public void flush()
        {
            // Only counts; nothing is buffered here, so bytes already hold everything written.
            flushes++;
        }
    }

    static void print() throws Exception
    {
        Sink sink = new Sink();
        PrintStream ps = new PrintStream(sink);
        ps.print(true);
        ps.print('c');
        ps.print(7);
        ps.print(8L);
        ps.print(1.5f);
        ps.print(2.5d);
        ps.print(new char[] {'x', 'y'});
        // Null String and null Object each print the text "null".
        ps.print((String) null);
        ps.print((Object) null);
        ps.println("end");
        ps.println(3);
        show("stream", sink.bytes.toString());
        Sink written = new Sink();
        OutputStreamWriter osw = new OutputStreamWriter(written);
        osw.write("ok");
        osw.flush();
        // Shows both whether the writer's bytes reached the sink and how many flush calls arrived.
        show("writerFlushes", written.bytes + " " + written.flushes);

        Sink auto = new Sink();
        PrintStream ap = new PrintStream(auto, true);
        ap.print(1);
        // The count is taken after print(int), after print(String) and after println, so each
        // step's autoflush is visible on its own.
        int afterInt = auto.flushes;
        ap.print("s");
        int afterString = auto.flushes;
        ap.println(2);
        show("autoflush", afterInt + "," + afterString + "," + auto.flushes);
        // From here every write throws; the PrintStream swallows the exception and checkError
        // reports it.
        auto.broken = true;
        ap.println("lost");
        show("streamError", ap.checkError());

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print(false);
        pw.print('d');
        pw.print(-4);
        pw.print((Object) null);
        pw.println((String) null);
        pw.println(6.25d);
        pw.flush();
        show("writer", sw.toString());
        // A Writer whose write always throws while flush and close do nothing, so only the write
        // failure can set the error flag.
        PrintWriter broken = new PrintWriter(new Writer()
        {
            public void write(char[] c, int off, int len) throws IOException
            {
                throw new IOException("broken");
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
        broken.println("lost");
        show("writerError", broken.checkError());
    }

    static String encode(String text, String enc) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A null encoding selects the default-encoding constructor.
        OutputStreamWriter w = enc == null ? new OutputStreamWriter(bytes) : new OutputStreamWriter(bytes, enc);
        w.write(text);
        w.close();
        return hex(bytes.toByteArray());
    }

    static String decode(byte[] bytes, String enc) throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        InputStreamReader r = enc == null ? new InputStreamReader(in) : new InputStreamReader(in, enc);
        char[] buf = new char[64];
        // One read is taken; each input here is a few bytes, well under the 64-char buffer.
        int n = r.read(buf, 0, buf.length);
        return new String(buf, 0, n);
    }

    static void convert() throws Exception
    {
        show("default", encode("a\u00e9", null) + " " + decode(new byte[] {'a', (byte) 0xe9}, null));
        // Each text holds a literal '?' beside a char the encoding lacks, so the output shows how
        // each one is written.
        show("latin1", encode("\u00e9?\u00fc\u20ac", "ISO8859_1") + " "
             + decode(new byte[] {(byte) 0xe9, '?', (byte) 0xfc}, "ISO8859-1"));
        // The decoded input ends with 0xff, which is not valid in UTF-8.
        show("utf8", encode("\u00e9\u20ac?", "UTF8") + " "
             + decode(new byte[] {(byte) 0xc3, (byte) 0xa9, (byte) 0xe2, (byte) 0x82, (byte) 0xac, '?', (byte) 0xff}, "UTF-8"));
        // 600 two-byte chars in one read; then a stream that gives one byte per read.
        byte[] utf = new byte[1200];
        for (int i = 0; i < utf.length; i += 2)
        {
            // Each pair c3 a9 is the UTF-8 form of é, so the array holds 600 chars.
            utf[i] = (byte) 0xc3;
            utf[i + 1] = (byte) 0xa9;
        }
        InputStreamReader trickle = new InputStreamReader(new ByteArrayInputStream(utf)
        {
            public int read(byte[] b, int off, int len)
            {
                // Caps every underlying read at one byte, so a two-byte char arrives only over two
                // reads.
                return super.read(b, off, Math.min(len, 1));
            }
        }, "UTF8");
        // Reports chars from one 600-char read of the whole stream, from one 4-char read of the
        // one-byte stream, and what a zero-length read returns.
        show("utf8Reads", new InputStreamReader(new ByteArrayInputStream(utf), "UTF8").read(new char[600], 0, 600)
             + " " + trickle.read(new char[4], 0, 4) + " " + trickle.read(new char[4], 0, 0));
        // In ISO 8859-15 the byte 0xa4 holds € and ¤ has no code.
        show("latin9", encode("\u20ac\u00a4", "ISO8859_15") + " " + decode(new byte[] {(byte) 0xa4}, "ISO8859-15"));
        // ASCII has no é, so both directions hit the replacement rule.
        show("ascii", encode("\u00e9", "ASCII") + " " + decode(new byte[] {(byte) 0xe9}, "US-ASCII"));
        // getEncoding reports the name each class chooses for an alias given to it.
        show("names", new OutputStreamWriter(new ByteArrayOutputStream(), "ISO8859-1").getEncoding() + " "
             + new InputStreamReader(new ByteArrayInputStream(new byte[0]), "Macintosh").getEncoding());
        try
        {
            // The catch turns either outcome into a printed line, so an unsupported encoding does
            // not end the run.
            new OutputStreamWriter(new ByteArrayOutputStream(), "EBCDIC");
            show("writerUnsupported", "none");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            show("writerUnsupported", "thrown");
        }
        try
        {
            new InputStreamReader(new ByteArrayInputStream(new byte[0]), "utf-16");
            show("readerUnsupported", "none");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            show("readerUnsupported", "thrown");
        }
    }

    static void pipe() throws Exception
    {
        // A writer thread sends "hello", flushes, waits and closes, while this thread reads until
        // -1 and then reads once more after the end.
        final PipedReader reader = new PipedReader();
        final PipedWriter writer = new PipedWriter(reader);
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    writer.write("hello");
                    writer.flush();
                    // The pause leaves the reader blocked on an empty pipe, so the end of stream
                    // has to reach a waiting read.
                    Thread.sleep(300);
                    writer.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        StringBuffer got = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1)
            got.append((char) c);
        show("piped", got + " " + reader.read());

        // A writer waiting on a full pipe fails once the reader closes.
        final PipedReader closing = new PipedReader();
        final PipedWriter blocked = new PipedWriter(closing);
        // A one-element array lets the anonymous thread report back, since it can only capture
        // final locals.
        final String[] outcome = {"blocked"};
        Thread full = new Thread()
        {
            public void run()
            {
                try
                {
                    // With no one reading, 1025 chars are more than the pipe holds, so this write
                    // blocks until the reader closes.
                    blocked.write(new char[1025], 0, 1025);
                    outcome[0] = "written";
                }
                catch (IOException e)
                {
                    outcome[0] = e.getMessage();
                }
            }
        };
        // As a daemon, a writer that stays blocked cannot keep the VM alive, and the join is
        // bounded at 2 seconds.
        full.setDaemon(true);
        full.start();
        // Gives the writer time to block before the reader closes.
        Thread.sleep(300);
        closing.close();
        full.join(2000);
        show("fullPipe", outcome[0]);
    }

    static void pushback() throws Exception
    {
        // The pushback buffer holds 2 bytes, so unreading "ab" fills it and the following
        // unread('z') must fail.
        PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(new byte[] {'c', 'd'}), 2);
        in.unread(new byte[] {'a', 'b'});
        String full;
        try
        {
            in.unread('z');
            full = "none";
        }
        catch (IOException e)
        {
            full = e.getMessage();
        }
        byte[] b = new byte[4];
        // The pushed-back bytes come first, then the stream's own "cd".
        int n = in.read(b, 0, 4);
        show("bytes", new String(b, 0, n) + " " + full + " " + in.read());
        in = new PushbackInputStream(new ByteArrayInputStream(new byte[] {'c', 'd', 'e'}), 2);
        in.unread(new byte[] {'a', 'b'});
        // skip(3) covers both pushed-back bytes and 'c', so the next read gives 'd'.
        show("skip", in.skip(3) + " " + (char) in.read());

        PushbackReader r = new PushbackReader(new StringReader("cd"), 2);
        // Single chars are unread in reverse, so 'a', pushed last, is read first.
        r.unread('b');
        r.unread('a');
        try
        {
            r.unread(new char[] {'z'});
            full = "none";
        }
        catch (IOException e)
        {
            full = e.getMessage();
        }
        char[] cb = new char[4];
        n = r.read(cb, 0, 4);
        String chars = new String(cb, 0, n);
        // After close, unread has to fail, and its message is shown.
        r.close();
        String closed;
        try
        {
            r.unread('x');
            closed = "none";
        }
        catch (IOException e)
        {
            closed = e.getMessage();
        }
        show("chars", chars + " " + full + " " + closed);
    }

    public static void main(String[] args) throws Exception
    {
        // Needs at least one argument; a missing one throws ArrayIndexOutOfBoundsException.
        if (args[0].equals("print"))
            print();
        else if (args[0].equals("convert"))
            convert();
        else if (args[0].equals("pipe"))
            pipe();
        else
            pushback();
    }
}
