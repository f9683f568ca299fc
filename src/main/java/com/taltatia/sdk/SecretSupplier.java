package com.taltatia.sdk;

/**
 * Assembles the HMAC-SHA256 key that AccountSyncProvider shares with the maker's trusted callers.
 */
public final class SecretSupplier {

    private static final byte[] PART_A = {
            0x5a, 0x13, (byte) 0xc7, 0x2e, 0x71, (byte) 0x9b, 0x04, (byte) 0xe8,
            0x3d, (byte) 0xa6, 0x58, 0x1f, (byte) 0xb2, 0x67, (byte) 0x90, 0x0c,
            (byte) 0xd4, 0x29, 0x7e, (byte) 0x85, 0x16, (byte) 0xfb, 0x42, 0x6a
    };

    private SecretSupplier() {
    }

    /** Part A followed by part B; null when part B is missing. */
    public static byte[] getHmacKey(byte[] partB) {
        if (partB == null || partB.length == 0) {
            return null;
        }
        byte[] key = new byte[PART_A.length + partB.length];
        System.arraycopy(PART_A, 0, key, 0, PART_A.length);
        System.arraycopy(partB, 0, key, PART_A.length, partB.length);
        return key;
    }
}
