package com.zalrafen.shared.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Byte orders of the frame header: "Swapped" is big-endian (what the phone sends), plain is
 * little-endian.
 */
public class DataUtilsTest {

    @Test
    public void swappedIsBigEndianAndPlainIsLittleEndian() {
        byte[] magic = DataUtils.shortToByteArraySwapped((short) 0xDEAD);
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD}, magic);
        assertArrayEquals(new byte[] {(byte) 0xAD, (byte) 0xDE}, DataUtils.shortToByteArray((short) 0xDEAD));
        assertEquals(0xDEAD, DataUtils.readUInt16Swapped(magic, 0));
        // Reading the same bytes the other way round swaps them: DE AD gives 0xADDE.
        assertEquals(0xADDE, DataUtils.readUInt16(magic, 0));

        byte[] length = DataUtils.intToByteArraySwapped(0x01020304);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, length);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, DataUtils.intToByteArray(0x01020304));
        assertEquals(0x01020304L, DataUtils.readUInt32Swapped(length, 0));
        // 01 02 03 04 read little-endian gives 0x04030201.
        assertEquals(0x04030201L, DataUtils.readUInt32(length, 0));

        // unsigned: the readers' (int) cast turns a length with the top bit set negative, which they reject
        byte[] huge = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
        assertEquals(0xFFFFFFFEL, DataUtils.readUInt32Swapped(huge, 0));
        assertEquals(-2, (int) DataUtils.readUInt32Swapped(huge, 0));
        // Hex digits come out upper-case and in array order.
        assertEquals("DEAD", DataUtils.byteArrayToHex(magic, 0, 2));
    }
}
