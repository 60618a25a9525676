package com.evnelor.app.blemulti.component;

/**
 * CRC-8 of the frames, polynomial x^8 + x^2 + x + 1 (0x07), initial value 0.
 */
public class Crc8 {
    public static byte calcCrc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
