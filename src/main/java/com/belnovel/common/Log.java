package com.belnovel.common;

/**
 * The SDK's logger: writes to android.util.Log under one tag. Debug lines (d) are written only by
 * a logger made with debug on; info, warnings and errors are always written.
 */
public class Log {
    private static final String TAG = "BelnovelMobile";

    private final boolean debug;

    public Log(boolean debug) {
        this.debug = debug;
    }

    public void d(String message) {
        if (debug) {
            android.util.Log.d(TAG, String.valueOf(message));
        }
    }

    /**
     * Logs the bytes as hex, e.g. "0A FF 01".
     */
    public void d(byte[] bytes) {
        if (debug) {
            android.util.Log.d(TAG, toHex(bytes));
        }
    }

    public void i(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public void w(String message) {
        android.util.Log.w(TAG, String.valueOf(message));
    }

    public void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public void e(Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(message), throwable);
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
