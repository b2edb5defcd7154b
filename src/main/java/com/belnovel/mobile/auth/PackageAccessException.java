package com.belnovel.mobile.auth;

/**
 * Thrown when the app's licence does not grant a feature it uses. Unchecked: a scan callback
 * (BluetoothPeripheralController.performOperation) lets it through without declaring it.
 */
public class PackageAccessException extends RuntimeException {
    public PackageAccessException(String message) {
        super(message);
    }
}
