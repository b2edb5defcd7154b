/*
 * Adds no behavior of its own and passes the BLE device and peripheral straight to the base
 * reading controller.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

class BloodPressureReadingController extends BluetoothReadingController{

    protected BloodPressureReadingController(RxBleDevice bleDevice, BluetoothPeripheral thePeripheral){
        super(bleDevice, thePeripheral);
    }
}
