package com.belnovel.mobile.ble;

/**
 * A scan could not run because of the Bluetooth or location state.
 */
class BluetoothStateException extends Exception {
    private final RxBlePeripheralScanner.ScanState state;

    BluetoothStateException(RxBlePeripheralScanner.ScanState state) {
        super("Cannot scan in state " + state);
        this.state = state;
    }

    RxBlePeripheralScanner.ScanState getState() {
        return state;
    }
}
