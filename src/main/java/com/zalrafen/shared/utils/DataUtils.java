package com.zalrafen.shared.utils;

/**
 * Byte-order helpers for the glasses message header. The plain forms are little-endian (the
 * glasses' own order); the "Swapped" forms are big-endian, the order the phone puts on the wire.
 */
public class DataUtils {

    /**
     * Masking with 0xff undoes Java's signed byte, e.g. {0x34, 0x12} gives 0x1234 = 4660.
     */
    public static int readUInt16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    public static int readUInt16Swapped(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Unsigned, so a value with the top bit set comes back positive; callers that cast it to int
     * see it negative.
     */
    public static long readUInt32(byte[] data, int offset) {
        // The 0xffL masks make the shifts long, so a top byte of 0x80 or more stays positive
        // instead of wrapping an int.
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }

    public static long readUInt32Swapped(byte[] data, int offset) {
        return ((data[offset] & 0xffL) << 24) | ((data[offset + 1] & 0xffL) << 16)
                | ((data[offset + 2] & 0xffL) << 8) | (data[offset + 3] & 0xffL);
    }

    public static byte[] shortToByteArray(short value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    public static byte[] shortToByteArraySwapped(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToByteArray(int value) {
        // Each cast keeps only the low 8 bits of its shift, e.g. 0x12345678 becomes 78 56 34 12.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] intToByteArraySwapped(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Upper-case hex of len bytes from offset, two digits per byte, no separators.
     */
    public static String byteArrayToHex(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            // The mask gives 0..255, so every byte is two digits, e.g. {0x0A, 0xFF} is "0AFF".
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
