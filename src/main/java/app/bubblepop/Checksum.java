/*
 * Computes the CRC-32 of data[offset, offset+length). A 256-entry table for the reflected
 * polynomial 0xedb88320 is built on first call. Each byte is then folded in, starting from all
 * ones, and the result is inverted.
 */
package app.bubblepop;

import multime.MultiME;

/**
 * The CRC-32 that PNG chunks carry (ISO 3309 polynomial, as in zlib).
 */
public final class Checksum {

    static {
        MultiME.classLoaded("app.bubblepop.Checksum");
    }

    private static int[] table;

    public static long compute(byte[] data, int offset, int length) {
        if (table == null) {
            int[] t = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                t[n] = c;
            }
            table = t;
        }
        int crc = 0xffffffff;
        for (int i = offset; i < offset + length; ++i) {
            crc = table[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        // The mask returns the 32-bit result as a non-negative long.
        return ~crc & 0xffffffffL;
    }
}
