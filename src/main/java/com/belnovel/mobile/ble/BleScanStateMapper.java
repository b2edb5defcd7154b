/*
 * A stateless RxJava Function that translates each RxBleClient.State into the scanner's own
 * ScanState, so one instance can be applied to every emitted state.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleClient;

import io.reactivex.functions.Function;

/**
 * Maps the client's state to the scan state that the scanners act on.
 */
class BleScanStateMapper implements Function<RxBleClient.State, RxBlePeripheralScanner.ScanState> {

    @Override
    public RxBlePeripheralScanner.ScanState apply(RxBleClient.State state) {
        switch (state) {
            case BLUETOOTH_NOT_AVAILABLE:
                return RxBlePeripheralScanner.ScanState.BLUETOOTH_NOT_AVAILABLE;
            case LOCATION_PERMISSION_NOT_GRANTED:
                return RxBlePeripheralScanner.ScanState.LOCATION_PERMISSIONS_NEEDED;
            case BLUETOOTH_NOT_ENABLED:
                return RxBlePeripheralScanner.ScanState.BLUETOOTH_OFF;
            case LOCATION_SERVICES_NOT_ENABLED:
                return RxBlePeripheralScanner.ScanState.LOCATION_OFF;
            case READY:
            // READY and any state not listed above both become READY_TO_SCAN, so a library state
            // added later would be treated as ready to scan.
            default:
                return RxBlePeripheralScanner.ScanState.READY_TO_SCAN;
        }
    }
}
