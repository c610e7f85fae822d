package com.fenlavan.io;

import java.io.CharConversionException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts bytes to characters in one of the supported encodings. A byte sequence that cannot be
 * converted becomes '?', and a '?' byte becomes a zero. An incomplete multi-byte sequence at the
 * end of the input, and chars that did not fit in the output, are kept for the next call.
 */
public class ByteToCharConverter
{
    private String name;

    private CharsetDecoder decoder;

    /** Bytes of an incomplete sequence, waiting for the rest */
    private byte[] pendingBytes = new byte[0];

    /** Converted chars that did not fit in the output */
    private StringBuffer pendingChars = new StringBuffer();

    private ByteToCharConverter(String[] encoding)
    {
        name = encoding[0];
        decoder = Charset.forName(encoding[1]).newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith("?");
    }

    /**
     * @param enc the name or an alias of a supported encoding
     * @return a converter for the encoding, or null if it is not supported
     */
    public static ByteToCharConverter getConverter(String enc)
    {
        String[] encoding = CharToByteConverter.findEncoding(enc);
        return encoding == null ? null : new ByteToCharConverter(encoding);
    }

    /**
     * @return the listed name of the encoding
     */
    public String getName()
    {
        return name;
    }

    /**
     * Converts the bytes from srcStart to srcEnd into dst from dstStart, at most up to dstEnd.
     *
     * @return the number of chars written
     */
    public int convert(byte[] src, int srcStart, int srcEnd, char[] dst, int dstStart, int dstEnd)
        throws CharConversionException
    {
        byte[] bytes = new byte[pendingBytes.length + srcEnd - srcStart];
        System.arraycopy(pendingBytes, 0, bytes, 0, pendingBytes.length);
        for (int i = pendingBytes.length; i < bytes.length; i++)
        {
            byte b = src[srcStart + i - pendingBytes.length];
            bytes[i] = (b == '?') ? 0 : b;
        }
        ByteBuffer in = ByteBuffer.wrap(bytes);
        CharBuffer out = CharBuffer.allocate(bytes.length + 1);
        decoder.decode(in, out, false);
        pendingBytes = new byte[in.remaining()];
        in.get(pendingBytes);
        out.flip();
        pendingChars.append(out.toString());
        return flush(dst, dstStart, dstEnd);
    }

    /**
     * Hands out the chars that an earlier convert could not place, into dst from dstStart, at
     * most up to dstEnd.
     *
     * @return the number of chars written
     */
    public int flush(char[] dst, int dstStart, int dstEnd) throws CharConversionException
    {
        int count = Math.min(pendingChars.length(), Math.max(0, dstEnd - dstStart));
        pendingChars.getChars(0, count, dst, dstStart);
        pendingChars.delete(0, count);
        return count;
    }
}
