package com.evnelor.app.blemulti.util;

/**
 * Conversions between values and the sensor's bytes. Every multi-byte value is little-endian.
 */
public class ByteUtil {

    public static byte[] int2bytes(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    public static byte[] short2bytes(short v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    /**
     * Any length up to 4 bytes, unsigned: a single byte 0x22 gives 34.
     */
    public static int bytes2int(byte[] bytes) {
        int v = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            v |= (bytes[i] & 0xFF) << (8 * i);
        }
        return v;
    }

    public static byte[] float2bytes(float f) {
        return int2bytes(Float.floatToIntBits(f));
    }

    public static float bytes2float(byte[] bytes) {
        return Float.intBitsToFloat(bytes2int(bytes));
    }

    /**
     * "303a" gives {0x30, 0x3a}; an odd last digit is dropped.
     */
    public static byte[] hexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Lower-case hex digits, two a byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
