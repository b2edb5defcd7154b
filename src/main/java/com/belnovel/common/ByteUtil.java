package com.belnovel.common;

public class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Copies from's bytes over the start of into (as many as both hold), e.g. a command template
     * into a message buffer.
     */
    public static void setByteArray(byte[] into, byte[] from) {
        System.arraycopy(from, 0, into, 0, Math.min(into.length, from.length));
    }

    /**
     * The byte as an unsigned value, 0 to 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }
}
