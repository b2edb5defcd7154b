// Stand-in for the AppsFlyer SDK's logger (com.appsflyer.AFLogger); not the AppsFlyer SDK.
package com.appsflyer;

/**
 * Logs the SDK's failures to android.util.Log and keeps the last one.
 */
public final class AFLogger {

    private static volatile String lastMessage;
    private static volatile Throwable lastThrowable;

    private AFLogger() {
    }

    /**
     * Logs an error with its cause.
     */
    public static void AFInAppEventType(String message, Throwable throwable) {
        lastMessage = message;
        lastThrowable = throwable;
        android.util.Log.e("AppsFlyer", String.valueOf(message), throwable);
    }

    public static String getLastMessage() {
        return lastMessage;
    }

    public static Throwable getLastThrowable() {
        return lastThrowable;
    }
}
