package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Base of the callback-style pairing controllers (SCAN mode): once connected, the peripheral is
 * bonded (unless it already is), then onPeripheralBonded discovers the services and
 * onServicesDiscovered goes on.
 */
abstract class BluetoothScanningController extends BluetoothController {

    protected BluetoothScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    protected ControllerMode operation() {
        return ControllerMode.SCAN;
    }

    @Override
    public void onGattConnected(RxBleDevice device, RxBleConnection gatt, int status) {
        if (device.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            onPeripheralBonded(device, gatt);
        } else {
            createBond(device, gatt);
        }
    }
}
