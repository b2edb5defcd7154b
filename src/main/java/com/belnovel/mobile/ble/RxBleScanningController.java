package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

/**
 * SCAN-mode controller. parseRecord always returns null, and createRxBond hands bonding to
 * RxBondReceiver.
 */
class RxBleScanningController extends RxBleController {

    protected RxBleScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    Observable<RxBleDevice> createRxBond(RxBleDevice device) {
        return RxBondReceiver.asObservable(device);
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
