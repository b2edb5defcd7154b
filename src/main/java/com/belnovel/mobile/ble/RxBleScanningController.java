package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

/**
 * SCAN-mode controller. Its pairing bonds the device through createRxBond, which hands bonding to
 * RxBondReceiver, and yields no records; parseRecord always returns null.
 */
class RxBleScanningController extends RxBleController {

    protected RxBleScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    Observable<RxBleDevice> createRxBond(RxBleDevice device) {
        return RxBondReceiver.asObservable(device);
    }

    @Override
    Observable<Record> prepareRxDevice(RxBleDevice device) {
        return createRxBond(device).ignoreElements().toObservable();
    }

    @Override
    Record parseRecord(byte[] values) {
        return null;
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }
}
