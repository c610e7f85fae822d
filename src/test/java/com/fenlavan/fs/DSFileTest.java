/*
 * Checks the byte records that DSFile.buildAbsolutePath returns by decoding them as a path reader
 * would. A little-endian int at offset 0 points one byte past the path's leading slash, and a
 * second int at offset 4 gives the text's length without that slash. The helpers rebuild the path,
 * name and parent from those two ints, and the test feeds absolute, relative, null-base and ".."
 * paths through them.
 */
package com.fenlavan.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Reads the records as java.io.File's getPath, getName and getParent do.
 */
public class DSFileTest
{
    private static int le(byte[] rec, int off)
    {
        // Assembles four bytes low byte first, each masked with 0xff so a negative byte does not
        // sign-extend; bytes 05 00 00 00 give 5.
        return (rec[off] & 0xff) | (rec[off + 1] & 0xff) << 8 | (rec[off + 2] & 0xff) << 16
            | (rec[off + 3] & 0xff) << 24;
    }

    private static String path(byte[] rec)
    {
        int len = le(rec, 4);
        // The stored length leaves out the leading slash, so the text starts one byte before the
        // offset and runs len + 1 bytes; length 0 stands for the root.
        return len == 0 ? "/" : new String(rec, le(rec, 0) - 1, len + 1);
    }

    private static String name(byte[] rec)
    {
        String p = path(rec);
        return p.equals("/") ? "/" : p.substring(p.lastIndexOf('/') + 1);
    }

    private static String parent(byte[] rec)
    {
        if (le(rec, 4) == 0)
            return null;
        String p = path(rec);
        int divider = p.lastIndexOf('/');
        // A divider at index 0 means the only slash is the leading one, so "/etc" has parent "/"
        // rather than "".
        return divider == 0 ? "/" : p.substring(0, divider);
    }

    @Test
    public void buildsTheRecordsThatFileReads()
    {
        // Doubled slashes, "." segments and the trailing slash are dropped, and an absolute second
        // argument ignores the base.
        byte[] abs = DSFile.buildAbsolutePath("/ignored", "/etc//net/./.tininet/");
        assertEquals('/', abs[le(abs, 0) - 1]);
        assertEquals("/etc/net/.tininet", path(abs));
        assertEquals(".tininet", name(abs));
        assertEquals("/etc/net", parent(abs));

        assertEquals("/home/a/b.txt", path(DSFile.buildAbsolutePath("/home/a", "b.txt")));
        String userDir = System.getProperty("user.dir");
        assertEquals(userDir + "/c", path(DSFile.buildAbsolutePath(null, "c")));
        byte[] up = DSFile.buildAbsolutePath("/home/a", "../x");
        assertEquals("/home/x", path(up));
        assertEquals("/home", parent(up));

        // ".." from "/etc" reaches the root, which is stored with length 0 and has no parent.
        byte[] root = DSFile.buildAbsolutePath("/etc", "..");
        assertEquals(0, le(root, 4));
        assertEquals("/", path(root));
        assertEquals("/", name(root));
        assertNull(parent(root));
        assertEquals("/", parent(DSFile.buildAbsolutePath(null, "/etc")));
    }
}
