package com.belnovel.mobile.ble;

import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;

/**
 * Carries its BluetoothError, so handleThrowable reports that error to the listener.
 */
class RxBleException extends BelnovelBluetoothError {

    public RxBleException(BluetoothError error) {
        super(error);
    }
}
