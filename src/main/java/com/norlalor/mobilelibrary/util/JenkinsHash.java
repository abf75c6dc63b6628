package com.norlalor.mobilelibrary.util;

/**
 * Bob Jenkins' one-at-a-time hash, as an unsigned 32-bit value.
 */
public class JenkinsHash {

    /**
     * Never 0, which ImageHelper takes as "no decoder": a hash of 0 is returned as 1.
     */
    public long hash(byte[] key) {
        int h = 0;
        for (byte b : key) {
            h += (b & 0xff);
            h += (h << 10);
            h ^= (h >>> 6);
        }
        h += (h << 3);
        h ^= (h >>> 11);
        h += (h << 15);
        long result = h & 0xffffffffL;
        return result == 0 ? 1 : result;
    }
}
