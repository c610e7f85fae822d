/*
 * Checks ArrayUtils: range comparison, copies between byte and char arrays, filling, and packing
 * of short, int and long values with the most significant byte first.
 */
package com.fenlavan.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayUtilsTest
{
    @Test
    public void comparesCopiesAndFills()
    {
        byte[] a = {1, 2, 3, 4};
        byte[] b = {9, 2, 3, 7};
        // Compares two bytes from index 1, {2,3} against {2,3}, so true; from index 0, {1,2}
        // against {9,2}, so false.
        assertTrue(ArrayUtils.arrayComp(a, 1, b, 1, 2));
        assertFalse(ArrayUtils.arrayComp(a, 0, b, 0, 2));

        char[] chars = new char[3];
        ArrayUtils.arrayCopyUnequal(new byte[] {'a', (byte) 0xe9, 'c'}, 0, chars, 0, 3);
        assertArrayEquals(new char[] {'a', '\u00e9', 'c'}, chars);
        byte[] bytes = new byte[2];
        ArrayUtils.arrayCopyUnequal(new char[] {'x', '\u0141'}, 0, bytes, 0, 2);
        assertArrayEquals(new byte[] {'x', 0x41}, bytes);

        byte[] f = new byte[5];
        // Fills 3 bytes starting at index 1 and leaves both ends at 0.
        ArrayUtils.arrayFill(f, 1, 3, (byte) 7);
        assertArrayEquals(new byte[] {0, 7, 7, 7, 0}, f);
    }

    @Test
    public void packsAndUnpacksMostSignificantByteFirst()
    {
        byte[] arr = new byte[10];
        // setInt returns the array it was given and puts 0x12 first at index 1.
        assertSame(arr, ArrayUtils.setInt(arr, 1, 0x12345678));
        assertArrayEquals(new byte[] {0, 0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0, 0}, arr);
        assertEquals(0x12345678, ArrayUtils.getInt(arr, 1));
        ArrayUtils.setShort(arr, 0, (short) -2);
        assertEquals((short) -2, ArrayUtils.getShort(arr, 0));
        ArrayUtils.setLong(arr, 2, 0x0102030405060708L);
        assertEquals(0x0102030405060708L, ArrayUtils.getLong(arr, 2));
        // The long spans indices 2 to 9, overwriting part of the int, and its low byte 08 lands in
        // the last slot.
        assertEquals(8, arr[9]);
    }
}
