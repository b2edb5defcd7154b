/*
 * Declares the Bluetooth manager's entry points for pairing, reading and scanning a peripheral,
 * along with the listener callbacks each one uses. Pairing and reading take a MAC address and
 * return a `BluetoothController`, and scanning returns a `ScanningController`. Each listener
 * receives either its result or a `BelnovelBluetoothError`.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import java.util.List;

interface IBelnovelBluetoothManager {
    /**
     * Either `PackageAccessException` or `InvalidUserException` can be thrown before any
     * controller is returned.
     */
    BluetoothController pair(BluetoothPeripheral peripheral, String macAddress, PeripheralPairListener peripheralPairListener) throws PackageAccessException, InvalidUserException;

    /**
     * Results arrive through `PeripheralReadListener.onRecords`, and failures through its
     * `onError`.
     */
    BluetoothController read(BluetoothPeripheral peripheral, String macAddress, PeripheralReadListener peripheralReadListener) throws PackageAccessException, InvalidUserException;

    ScanningController scan(@SuppressWarnings("SameParameterValue") BluetoothPeripheral peripheral, PeripheralScanListener listener) throws InvalidUserException, PackageAccessException;

    /**
     * Peripherals are selected by an integer type key, not by address.
     */
    void cancelOperationsForPeripheral(int peripheralTypeKey);

    RxBlePeripheralScanner getPeripheralScanner();

    RxBackgroundPeripheralScanner getBackgroundPeripheralScanner();

    /**
     * Called with the MAC address and peripheral type, either on bonding or on failure.
     */
    interface PeripheralPairListener {
        void onBonded(String macAddress, BluetoothPeripheral peripheralType);

        void onError(String macAddress, BluetoothPeripheral peripheralType, BelnovelBluetoothError e);
    }


    /**
     * Reports the address of a matching peripheral found by a scan.
     */
    interface PeripheralScanListener {
        void onPeripheralScan(BluetoothPeripheral peripheralType, String macAddress);

        void onError(BluetoothPeripheral peripheralType, BelnovelBluetoothError e);
    }

    interface PeripheralReadListener {
        /**
         * Delivers the records read from the peripheral at the given address.
         */
        void onRecords(String macAddress, BluetoothPeripheral bluetoothPeripheral, List<Record> records);

        @SuppressWarnings("unused")
        void onError(String macAddress, BluetoothPeripheral peripheralType, BelnovelBluetoothError e);
    }
}
