package com.belnovel.mobile.ble;

/**
 * Extends Throwable directly, so catch blocks for Exception will not catch it.
 */
class RxBleException extends Throwable {

    public RxBleException(BluetoothError error) {
        super();
    }
}
