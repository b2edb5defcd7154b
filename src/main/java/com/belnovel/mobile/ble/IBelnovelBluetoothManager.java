package com.belnovel.mobile.ble;

import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Entry points for pairing, reading and scanning peripherals. Each one returns the controller
 * running that operation.
 */
interface IBelnovelBluetoothManager {
    BluetoothController pair(BluetoothPeripheral peripheral, String userSuppliedId, PeripheralPairListener peripheralPairListener) throws PackageAccessException, InvalidUserException;

    BluetoothController read(BluetoothPeripheral peripheral, String userId, PeripheralReadListener peripheralReadListener) throws PackageAccessException, InvalidUserException;

    ScanningController scan(@SuppressWarnings("SameParameterValue") BluetoothPeripheral bluetoothType, PeripheralScanListener listener) throws InvalidUserException, PackageAccessException;

    /**
     * Takes the peripheral type key, not a peripheral instance.
     */
    void cancelOperationsForPeripheral(int peripheralTypeKey);

    RxBlePeripheralScanner getPeripheralScanner();

    RxBackgroundPeripheralScanner getBackgroundPeripheralScanner();

    interface PeripheralPairListener {
        void onBonded(String userId, BluetoothPeripheral peripheralType);

        void onError(String userId, BluetoothPeripheral peripheralType, BelnovelBluetoothError e);
    }


    interface PeripheralScanListener {
        void onPeripheralScan(BluetoothPeripheral peripheralType, String userId);

        void onError(BluetoothPeripheral peripheralType, BelnovelBluetoothError e);
    }

    interface PeripheralReadListener {
        /**
         * Called once a read completes with the records it collected.
         */
        void onRecords(String userId, BluetoothPeripheral bluetoothPeripheral, List<Record> records);

        @SuppressWarnings("unused")
        void onError(String userId, BluetoothPeripheral peripheralType, BelnovelBluetoothError e);
    }
}
