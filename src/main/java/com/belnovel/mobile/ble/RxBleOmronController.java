/*
 * Provides helpers that look up and subscribe to specific characteristics on an open connection,
 * or write the current time to one. Each subscription helper emits an inner stream of payloads and
 * turns a failed subscription setup into an empty stream, so a device without that
 * characteristic's feature does not end the read.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

abstract class RxBleOmronController extends RxBleController {


    protected RxBleOmronController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    /**
     * Only the notification setup is guarded; if looking up the characteristic itself fails, that
     * error still propagates.
     */
    protected Observable<Observable<byte[]>> registerBattery(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(
                connection,
                CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A19").getUuid()
        )
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
                        return setupRxNotification(device, connection, characteristic)
                                .onErrorResumeNext(Observable.<Observable<byte[]>>empty());
                    }
                });
    }

    /**
     * The 16-bit code comes from the peripheral configuration, and the characteristic is
     * subscribed with indications rather than notifications.
     */
    protected Observable<Observable<byte[]>> registerMeasurement(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(
                connection,
                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid()
        )
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
                        return setupRxIndication(device, connection, characteristic)
                                .onErrorResumeNext(Observable.<Observable<byte[]>>empty());
                    }
                });
    }

    /**
     * Subscribes by UUID string with no separate lookup, so any error from the setup yields an
     * empty stream.
     */
    Observable<Observable<byte[]>> registerTime(final RxBleDevice device, final RxBleConnection connection) {
        return setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A2B").toString())
                .onErrorResumeNext(Observable.<Observable<byte[]>>empty());
    }

    Completable writeTime(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(
                connection,
                CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A2B").getUuid()
        )
                .flatMapCompletable(new Function<BluetoothGattCharacteristic, CompletableSource>() {
                    @Override
                    public CompletableSource apply(BluetoothGattCharacteristic characteristic) {
                        // The value written is whatever characteristic.getValue() holds after
                        // setCurrentTime has been applied to the characteristic.
                        BLEStandard.CurrentTimeService.setCurrentTime(characteristic);
                        // Write errors are swallowed and the emitted bytes are ignored, so the
                        // Completable completes whether or not the write succeeded; only a failed
                        // lookup makes it error.
                        return writeRxCharacteristic(device, connection, characteristic, characteristic.getValue())
                                .onErrorResumeNext(Observable.<byte[]>empty())
                                .ignoreElements();
                    }
                });
    }

}
