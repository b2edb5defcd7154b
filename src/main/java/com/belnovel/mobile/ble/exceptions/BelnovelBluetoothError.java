package com.belnovel.mobile.ble.exceptions;

import com.belnovel.mobile.ble.BluetoothError;

/**
 * Carries a {@link BluetoothError} through Rx error paths and listener callbacks.
 */
public class BelnovelBluetoothError extends Exception {
    private final BluetoothError error;

    public BelnovelBluetoothError(BluetoothError error) {
        super(error.getMessage());
        this.error = error;
    }

    public BluetoothError getError() {
        return error;
    }
}
