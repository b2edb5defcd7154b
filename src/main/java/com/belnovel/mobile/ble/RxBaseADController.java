/*
 * Shared GATT helpers for A&D controllers. writeTime finds the 0x2A08 characteristic on the given
 * connection and writes the current time to it. subscribeForReadings finds the peripheral's
 * configured characteristic, sets up indications on it and flattens the nested observable into a
 * plain stream of payloads. Subclasses chain these after service discovery.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Base controller class for A&D devices, provides methods for writing the current time and subscribing to readings
 */

abstract class RxBaseADController extends RxBleController {
    protected RxBaseADController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    Observable<byte[]> subscribeForReadings(final RxBleDevice peripheralDevice, final RxBleConnection rxBleConnection) {
        return findRxCharacteristic(rxBleConnection, CompatBluetoothUuid.getUUIDfromString(bluetoothPeripheral.getCharacteristicUUID()))
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

                        // setupRxIndication emits an observable of indication payloads rather than
                        // the payloads themselves.
                        return setupRxIndication(peripheralDevice, rxBleConnection, bluetoothGattCharacteristic);
                    }

                })
                .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> observable) {
                        // Unwrapping the inner observable lets each indicated payload flow
                        // downstream as its own byte array.
                        return observable;
                    }
                });
    }

    Observable<byte[]> writeTime(final RxBleDevice peripheralDevice, final RxBleConnection rxBleConnection){
        return findRxCharacteristic(rxBleConnection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A08"))
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

                        // The current time is read when the characteristic is found, so the value
                        // written matches the moment of the write, not when the chain was built.
                        return writeRxCharacteristic(peripheralDevice, rxBleConnection,
                                bluetoothGattCharacteristic, BLEStandard.CurrentTimeService.getCurrentTime());
                    }
                });
    }
}
