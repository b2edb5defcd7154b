/*
 * Reads blood pressure measurements using the BLEStandard Measurement parser. After connecting and
 * discovering services, it looks up the characteristic given by the peripheral's 16-bit code and
 * runs the parent's characteristic action on it. Each packet becomes a Measurement and then a
 * Record, and short packets and invalid measurements are dropped. The flow ends on the disconnect
 * signal and fails when the reading timeout passes without a record. It treats a disconnect with
 * one particular state value as a normal end.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.ble.BLEStandard.BloodPressureService.Measurement;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

class RxBloodPressureReadingController extends RxBleReadingController {
        protected RxBloodPressureReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
            super(rxBleDevice, bluetoothPeripheral);
        }

        @Override
        Record parseRecord(byte[] bytes) {
            return null;
        }

        /**
         * Rejects null and any packet under 5 bytes, so a 4-byte packet is dropped before
         * Measurement.parse sees it.
         */
        @Override
        protected Boolean isValidBytes(byte[] bytes) {
            return bytes != null && bytes.length >= 5;
        }

        /**
         * Measurement.parse fills the new instance in place, and its isValid result later decides
         * whether a Record is made.
         */
        Measurement parseMeasurement(byte[] bytes) {
            Measurement measurement = new Measurement();
            Measurement.parse(bytes, measurement);
            return measurement;
        }

        @Override
        Observable<Record> prepareRxDevice(final RxBleDevice rxDevice) {
            return connectRxGatt(rxDevice, false).flatMap(new Function<RxBleConnection, Observable<Record>>() {
                @Override
                public Observable<Record> apply(final @NonNull RxBleConnection rxConnection) throws Exception {
                    // The timeout fails the chain if the gap before or between Records exceeds the
                    // reading interval in seconds. The takeUntil after it ends the chain cleanly
                    // on the disconnect signal.
                    return discoverRxServices(rxDevice, rxConnection)
                            .flatMap(new Function<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {
                                @Override
                                public Observable<BluetoothGattCharacteristic> apply(@NonNull RxBleDeviceServices rxBleDeviceServices) throws Exception {
                                    // The peripheral's 16-bit characteristic code is expanded to a
                                    // full UUID before the lookup.
                                    return findRxCharacteristic(rxConnection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid());
                                }
                            })
                            .flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                                @Override
                                public Observable<byte[]> apply(@NonNull BluetoothGattCharacteristic rxCharacteristic) throws Exception {
                                    // doRxCharacteristicAction supplies the raw packets, and every
                                    // step after it runs once per packet.
                                    return doRxCharacteristicAction(rxDevice, rxConnection, rxCharacteristic);
                                }
                            })
                            .filter(new Predicate<byte[]>() {
                                @Override
                                public boolean test(@NonNull byte[] bytes) throws Exception {
                                    return isValidBytes(bytes);
                                }
                            })
                            .map(new Function<byte[], Measurement>() {
                                @Override
                                public Measurement apply(@io.reactivex.annotations.NonNull byte[] bytes) throws Exception {
                                    return parseMeasurement(bytes);
                                }
                            })
                            .filter(new Predicate<Measurement>() {
                                @Override
                                public boolean test(@io.reactivex.annotations.NonNull Measurement measurement) throws Exception {
                                    return measurement.isValid();
                                }
                            })
                            .map(new Function<Measurement, Record>() {
                                @Override
                                public Record apply(@io.reactivex.annotations.NonNull Measurement measurement) throws Exception {
                                    return measurement.toRecord(bluetoothPeripheral);
                                }
                            })
                            .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS)
                            .takeUntil(disconnectSubject);
                }
            })
            .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends Record>>() {
                @Override
                public ObservableSource<? extends Record> apply(@NonNull Throwable throwable) throws Exception {
                    // Only a disconnect whose state field equals 19 becomes an empty, normal end.
                    // Any other disconnect or error, including the reading timeout, is passed on.
                    if (throwable instanceof BleDisconnectedException && ((BleDisconnectedException) throwable).state == 19) {
                        return Observable.empty();
                    } else {
                        return Observable.error(throwable);
                    }
                }
            });
        }
}
