/*
 * Turns each payload into a record by parsing it as a blood-pressure measurement.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

class RxBleOmron9200TReadingController extends RxBleOmronReadingController {

    protected RxBleOmron9200TReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral peripheral) {
        super(bluetoothDevice, peripheral);
    }

    @Override
    Record parseRecord(byte[] input) {
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        // parse writes its fields into the measurement created just above, which is then converted
        // using this peripheral's settings.
        BLEStandard.BloodPressureService.Measurement.parse(input, measurement);
        return measurement.toRecord(bluetoothPeripheral);
    }
}
