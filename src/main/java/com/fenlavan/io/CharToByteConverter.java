package com.fenlavan.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts characters to bytes in one of the supported encodings. A character that cannot be
 * converted becomes '?', and a '?' in the text becomes a zero.
 */
public class CharToByteConverter
{
    /**
     * The supported encodings: the listed name, the charset that does the work, then the names
     * and aliases that select it.
     */
    static final String[][] ENCODINGS = {
        {"US-ASCII", "US-ASCII", "ASCII", "ANSI_X3.4-1968", "IBM367", "ISO646-US", "ISO-IR-6"},
        {"ISO8859_1", "ISO-8859-1", "ISO8859-1"},
        {"ISO8859_2", "ISO-8859-2", "ISO8859-2"},
        {"ISO8859_4", "ISO-8859-4", "ISO8859-4"},
        {"ISO8859_5", "ISO-8859-5", "ISO8859-5"},
        {"ISO8859_7", "ISO-8859-7", "ISO8859-7"},
        {"ISO8859_13", "ISO-8859-13", "ISO8859-13"},
        {"ISO8859_15", "ISO-8859-15", "ISO8859-15"},
        {"MacRoman", "x-MacRoman", "Macintosh"},
        {"UTF-8", "UTF-8", "UTF8"}
    };

    private String name;

    private CharsetEncoder encoder;

    /**
     * Finds the row of ENCODINGS for a name or alias.
     *
     * @return the row, or null if the name is not supported
     */
    static String[] findEncoding(String enc)
    {
        for (int i = 0; i < ENCODINGS.length; i++)
        {
            // Column 1 is the charset, not a name the caller may give.
            for (int j = 0; j < ENCODINGS[i].length; j++)
            {
                if ((j != 1) && ENCODINGS[i][j].equals(enc))
                    return ENCODINGS[i];
            }
        }
        return null;
    }

    private CharToByteConverter(String[] encoding)
    {
        name = encoding[0];
        encoder = Charset.forName(encoding[1]).newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith(new byte[] {(byte) '?'});
    }

    /**
     * @param enc the name or an alias of a supported encoding
     * @return a converter for the encoding, or null if it is not supported
     */
    public static CharToByteConverter getConverter(String enc)
    {
        String[] encoding = findEncoding(enc);
        return encoding == null ? null : new CharToByteConverter(encoding);
    }

    /**
     * @return the listed name of the encoding
     */
    public String getName()
    {
        return name;
    }

    /**
     * Converts the chars from srcStart to srcEnd into dst from dstStart, at most up to dstEnd.
     *
     * @return the number of bytes written
     */
    public int convert(char[] src, int srcStart, int srcEnd, byte[] dst, int dstStart, int dstEnd)
    {
        char[] chars = new char[srcEnd - srcStart];
        for (int i = 0; i < chars.length; i++)
        {
            char c = src[srcStart + i];
            chars[i] = (c == '?') ? 0 : c;
        }
        ByteBuffer out = ByteBuffer.wrap(dst, dstStart, dstEnd - dstStart);
        encoder.reset();
        encoder.encode(CharBuffer.wrap(chars), out, true);
        encoder.flush(out);
        return out.position() - dstStart;
    }
}
