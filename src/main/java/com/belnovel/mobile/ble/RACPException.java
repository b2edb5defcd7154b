/*
 * Unchecked exception that keeps the raw bytes tied to a failure next to the usual message and
 * cause; every constructor stores the given array reference as is.
 */
package com.belnovel.mobile.ble;

public class RACPException extends RuntimeException{
    private final byte[] bytes;

    public RACPException(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public RACPException(String message, byte[] bytes) {
        super(message);
        this.bytes = bytes;
    }

    public RACPException(String message, Throwable cause, byte[] bytes) {
        super(message, cause);
        this.bytes = bytes;
    }

    public RACPException(Throwable cause, byte[] bytes) {
        super(cause);
        this.bytes = bytes;
    }
}
