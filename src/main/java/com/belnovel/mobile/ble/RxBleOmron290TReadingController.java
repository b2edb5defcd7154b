/*
 * Turns each payload into a record by parsing it as a weight-service measurement.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

class RxBleOmron290TReadingController extends RxBleOmronReadingController {

    protected RxBleOmron290TReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral peripheral) {
        super(bluetoothDevice, peripheral);
    }

    @Override
    Record parseRecord(byte[] input) {
        // This parse returns the measurement directly, unlike the blood-pressure parser, which
        // fills an object passed to it.
        return BLEStandard.WeightService.Measurement.parse(input).toRecord(bluetoothPeripheral);
    }
}
