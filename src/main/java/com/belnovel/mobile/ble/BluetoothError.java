/*
 * Each constant carries a fixed English message, returned by getMessage, for showing or logging a
 * failed Bluetooth operation.
 */
package com.belnovel.mobile.ble;

/**
 * The ways a Bluetooth operation can fail, as reported to the listeners.
 */
public enum BluetoothError {
    PairingFailure("The peripheral could not be paired."),
    BluetoothTurnedOff("Bluetooth is turned off or not available."),
    InvalidPermissions("The Bluetooth or location permissions are missing, or location services are off."),
    NoUser("No valid user is set for the session."),
    INVALID_LICENSE("The license does not grant access to Bluetooth peripherals."),
    Cancelled("The operation was cancelled."),
    ConnectionTimeout("The peripheral could not be found or connected to in time."),
    CommunicationFailure("Communication with the peripheral failed."),
    NoReading("The peripheral sent no readings.");

    /**
     * The message is the only data a constant holds, so callers should compare the constants
     * themselves rather than match on the text.
     */
    private final String message;

    BluetoothError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
