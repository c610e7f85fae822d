package com.fenlavan.system;

//--------------
// ArrayUtils
//--------------

/**
 * A collection of natively implemented array utility functions.
 * <p>
 */
public class ArrayUtils
{
    /**
     * Can't instantiate a ArrayUtils
     */
    private ArrayUtils()
    {}


    /**
     * Compares two arrays.
     * <p>
     * @param arr1 the first array to compare.
     * @param off1 the starting position for the first array
     * @param arr2 the second array to compare.
     * @param off2 the starting position for the second array
     * @param len the length to of the arrays to compare.
     * <p>
     * @return true if arrays are equal, false if not equal
     */
    public static native boolean arrayComp(Object arr1, int off1, Object arr2, int off2, int len);


    /**
    * Copies one array to another. This is useful for copying the
    * components of arrays without having to resort to the array
    * assignment mechanism.
    * <p>
    * @param src ANY Java array.
    * @param spos The starting position of src.
    * @param dst ANY Java array.
    * @param dpos The starting position of dst.
    * @param length The number of elements to copy from src to dst.
    * <P>
    */
    public static native void arrayCopyUnequal(Object src, int spos, Object dst, int dpos, int length);


    /**
     * Fills an array of bytes with a specified value.
     * <p>
     * @param arr the byte array to fill.
     * @param off the starting offset.
     * @param len the length to fill in the array
     * @param val the fill value to place in the array
     * <p>
     */
    public static native void arrayFill(byte arr[], int off, int len, byte val);


    /**
    * Returns an integer read from arr starting at off.
    * <p>
    * @param arr byte array.
    * @param off The byte offset in 'arr'.
    * <p>
    * @return Integer of 32 bits
    */
    public static native int getInt(byte[] arr, int off);


    /**
    * Returns a long read from arr starting at off.
    * <p>
    * @param arr byte array.
    * @param off The byte offset in 'arr'.
    * <p>
    * @return Long of 64 bits
    */
    public static native long getLong(byte[] arr, int off);


    /**
    * Returns a short read from arr starting at off.
    * <p>
    * @param arr byte array.
    * @param off The byte offset in 'arr'.
    * <p>
    * @return Short of 16 bits
    */
    public static native short getShort(byte[] arr, int off);


    /**
    * Stores an integer into arr starting at off.
    * This returns the array given. This is
    * useful for inline assignment in other calls
    * <p>
    * @param arr byte array.
    * @param off The byte offset in 'arr'.
    * @param val the value to store.
    * <p>
    * @return the array given
    */
    public static native byte[] setInt(byte[] arr, int off, int val);


    /**
    * Stores a long into arr starting at off.
    * This returns the array given. This is
    * useful for inline assignment in other calls
    * <p>
    * @param arr byte array.
    * @param off The byte offset in 'arr'.
    * @param val the value to store.
    * <p>
    * @return the array given
    */
    public static native byte[] setLong(byte[] arr, int off, long val);


    /**
    * Stores a short into arr starting at off.
    * This returns the array given. This is
    * useful for inline assignment in other calls
    * <p>
    * @param arr byte array.
    * @param off The byte offset in 'arr'.
    * @param val the value to store.
    * <p>
    * @return the array given
    */
    public static native byte[] setShort(byte[] arr, int off, short val);

}
