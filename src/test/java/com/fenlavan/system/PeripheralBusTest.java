/*
 * Checks the bus peripherals. DataPort reads and writes addresses up to 0xFFFFFF, moving through
 * consecutive addresses or, in FIFO mode, staying on one. BitPort and BytePort view the same port
 * pins, and a BitPort can also work on a DataPort's byte. I2CPort talks to a memory device at
 * 0xA0, where the first byte of a write sets the memory address. Out-of-range addresses, offsets
 * and stretch values must throw.
 */
package com.fenlavan.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PeripheralBusTest
{
    @Test
    public void dataPortSequentialAndFifoAccess() throws Exception
    {
        DataPort port = new DataPort(0x100000);
        // A single write and read hit the same address.
        port.write(0x5A);
        assertEquals(0x5A, port.read());
        // Writes 2, 3, 4 to 0x100000 through 0x100002; the latch then holds the last byte written,
        // 4.
        port.write(new byte[] {1, 2, 3, 4}, 1, 3);
        assertEquals(4, port.readLatch());
        byte[] got = new byte[3];
        assertEquals(3, port.read(got, 0, 3));
        assertArrayEquals(new byte[] {2, 3, 4}, got);

        // In FIFO mode every byte goes to 0x100000, so the last write, 9, is what three reads
        // return, while 0x100001 still holds 3.
        port.setFIFOMode(true);
        port.write(new byte[] {7, 8, 9}, 0, 3);
        port.read(got, 0, 3);
        assertArrayEquals(new byte[] {9, 9, 9}, got);
        assertEquals(3, new DataPort(0x100001).read());

        try
        {
            // 0x1000000 is one past the highest address, 0xFFFFFF.
            new DataPort(0x1000000).read();
            fail("address past the bus");
        }
        catch (IllegalAddressException e)
        {
        }
        try
        {
            // A two-byte sequential write starting at 0xFFFFFF would reach 0x1000000.
            new DataPort(0xFFFFFF).write(new byte[2], 0, 2);
            fail("sequential write past the bus");
        }
        catch (IllegalAddressException e)
        {
        }
        port.setStretchCycles(DataPort.STRETCH10);
        try
        {
            // 8 is not an accepted stretch value.
            port.setStretchCycles((byte) 8);
            fail("stretch 8");
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    @Test
    public void bitAndBytePortsShareThePins() throws Exception
    {
        BitPort bit3 = new BitPort(BitPort.Port5Bit3);
        BytePort port5 = new BytePort(BytePort.Port5);
        // Pins read 1 at first, so clearing bit 3 leaves the port at 0xF7, binary 11110111.
        assertEquals(1, bit3.read());
        bit3.clear();
        assertEquals(0, bit3.read());
        assertEquals(0xF7, port5.read());
        bit3.set();
        // 0x0F clears bit 7 and sets bit 0; 0xFF then puts the pins back to all high.
        port5.write(0x0F);
        assertEquals(0, new BitPort(BitPort.Port5Bit7).read());
        assertEquals(1, new BitPort(BitPort.Port5Bit0).read());
        port5.write(0xFF);

        DataPort data = new DataPort(0x200000);
        data.write(0x81);
        // Set bit 1 on 0x81 gives 0x83, and clearing bit 7 then gives 0x03.
        BitPort bits = new BitPort(data);
        bits.set(1);
        assertEquals(0x83, data.read());
        bits.clear(7);
        assertEquals(0x03, data.read());
        // A second DataPort writes the same address, and the BitPort reads the new value, 0x10, so
        // it keeps no copy of its own.
        new DataPort(0x200000).write(0x10);
        assertEquals(1, bits.readBit(4));
        assertEquals(0, bits.readBit(0));
        assertEquals(0x10, bits.readLatch());
    }

    @Test
    public void i2cMemoryDevice() throws Exception
    {
        I2CPort i2c = new I2CPort();
        i2c.setAddress((byte) 0xA0);
        // The count of 4 includes the memory address byte 0x10, and 'a', 'b', 'c' go to 0x10
        // through 0x12.
        assertEquals(4, i2c.write(new byte[] {0x10, 'a', 'b', 'c'}, 0, 4));
        // A write of just an address byte moves the device to 0x11 without storing data.
        i2c.write(new byte[] {0x11}, 0, 1);
        byte[] got = new byte[3];
        // 'b' and 'c' land at indices 1 and 2, and index 0 stays 0.
        assertEquals(2, i2c.read(got, 1, 2));
        assertArrayEquals(new byte[] {0, 'b', 'c'}, got);

        i2c.setAddress((byte) 0x42);
        // With no device at 0x42, read returns -1.
        assertEquals(-1, i2c.read(got, 0, 1));
        try
        {
            // Offset 2 plus length 2 runs past the 3-byte buffer.
            i2c.read(got, 2, 2);
            fail("past the buffer");
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
        try
        {
            i2c.write(got, -1, 1);
            fail("negative offset");
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
        try
        {
            // 0x1000000 as the SCL address is past the bus, so the write must throw.
            new I2CPort(0x1000000, (byte) 1, 0x300000, (byte) 2).write(got, 0, 1);
            fail("SCL past the bus");
        }
        catch (IllegalAddressException e)
        {
        }
    }
}
