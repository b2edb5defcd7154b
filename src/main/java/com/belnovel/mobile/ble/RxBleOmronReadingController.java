/*
 * Reads measurement records from a device over an Rx GATT connection. prepareRxDevice connects,
 * subscribes to the time, battery and measurement registrations together, and once all three are
 * ready streams only the measurement bytes: invalid packets are dropped, each remaining packet is
 * parsed into a Record, and invalid records are dropped. The reading fails with a timeout if
 * packets stop arriving for the peripheral's reading interval, and the whole stream stops when
 * disconnectSubject emits. parseRecord and the validity checks are inherited or left to
 * subclasses, so they decide how packets become records.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

abstract class RxBleOmronReadingController extends RxBleOmronController {

    protected RxBleOmronReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.READ;
    }

    @Override
    Observable<Record> prepareRxDevice(final RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection establishedConnection) {
                        // zip subscribes to all three registrations at once and fires only after
                        // each has delivered one item; the combiner keeps the measurement stream
                        // and discards the time and battery ones, so those two must each emit
                        // before any measurement is read.
                        return Observable.zip(
                                registerTime(device, establishedConnection),
                                registerBattery(device, establishedConnection),
                                registerMeasurement(device, establishedConnection),

                                new Function3<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(Observable<byte[]> timeObservable, Observable<byte[]> batteryObservable, Observable<byte[]> measurementObservable) {
                                            return measurementObservable;
                                    }
                                }
                                )
                            .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                                @Override
                                public Observable<byte[]> apply(Observable<byte[]> measurementObservable) {
                                    // Flattens the chosen stream so each measurement packet
                                    // becomes its own item downstream.
                                    return measurementObservable;
                                }
                            })
                                .filter(new Predicate<byte[]>() {
                                    @Override
                                    public boolean test(byte[] bytes) {
                                        // Packets failing the byte check are dropped before
                                        // parsing, so parseRecord only ever sees arrays that
                                        // passed it.
                                        return isValidBytes(bytes);
                                    }
                                })
                                .map(new Function<byte[], Record>() {
                                    @Override
                                    public Record apply(byte[] bytes) {
                                        // Each surviving packet becomes exactly one Record; a
                                        // record rejected by isValidRecord is dropped rather than
                                        // failing the stream.
                                        return parseRecord(bytes);
                                    }
                                })
                                .filter(new Predicate<Record>() {
                                    @Override
                                    public boolean test(Record record) {
                                        return isValidRecord(record);
                                    }
                                })
                                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends Record>>() {
                    @Override
                    public ObservableSource<? extends Record> apply(Throwable e) {
                        // A disconnect with GATT status 19 ends the reading without an error.
                        if(e instanceof BleDisconnectedException) {
                            BleDisconnectedException disconnectedException = (BleDisconnectedException)e;
                            if(disconnectedException.state == 19) {
                                return Observable.empty();
                            }
                        }
                        // Every other error, including the reading timeout and a disconnect in any
                        // state other than 19, reaches the subscriber unchanged.
                        return Observable.error(e);
                    }
                })
                .takeUntil(disconnectSubject);
    }
}
