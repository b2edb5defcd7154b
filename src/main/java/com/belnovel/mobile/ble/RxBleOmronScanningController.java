/*
 * Bonds a device, then connects and subscribes to its time, battery and measurement registrations,
 * writing the time alongside the measurement stream, but emits no Record. prepareRxDevice chains
 * bond, connection and registration; valid packets are consumed without output, so the stream runs
 * until it times out, errors, or disconnectSubject emits. Unlike the Omron reading controller, a
 * disconnect error is not turned into completion here.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

/**
 * Override prepareRxDevice as this controller will not discover services, and is only for bonding
 */
class RxBleOmronScanningController extends RxBleOmronController {

    protected RxBleOmronScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    /**
     * Delegates to RxBondReceiver; no connection is attempted until this emits a device.
     */
    Observable<RxBleDevice> createRxBond(RxBleDevice device) {
        return  RxBondReceiver.asObservable(device);
    }

    @Override
    Record parseRecord(byte[] values) {
        return null;
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }

    @Override
    Observable<Record> prepareRxDevice(final RxBleDevice device) {
        return createRxBond(device)
                .flatMap(new Function<RxBleDevice, Observable<RxBleConnection>>() {
                    @Override
                    public Observable<RxBleConnection> apply(RxBleDevice bonedDevice) {
                        // The connection uses the device emitted by the bond step, while the
                        // registrations below still receive the original device argument.
                        return connectRxGatt(bonedDevice, false);
                    }
                })
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection establishedConnection) {
                        // zip waits for one item from each registration and passes on only the
                        // measurement stream, so the time write below starts only after all three
                        // have emitted.
                        return Observable.zip(  registerTime(device, establishedConnection),
                                registerBattery(device, establishedConnection),
                                registerMeasurement(device, establishedConnection),
                                new Function3<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(Observable<byte[]> timeObservable, Observable<byte[]> batteryObservable, Observable<byte[]> measurementObservable) {
                                        return measurementObservable;
                                    }
                                })
                            .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                                @Override
                                public Observable<byte[]> apply(Observable<byte[]> measurementObservable) {
                                    // The time write is subscribed together with the measurement
                                    // stream, and any bytes it emits pass through the same
                                    // validity filter as measurement packets.
                                    return measurementObservable
                                            .mergeWith(writeTime(device, establishedConnection));
                                }
                            })
                            .filter(new Predicate<byte[]>() {
                                @Override
                                public boolean test(byte[] bytes) {
                                    return isValidBytes(bytes);
                                }
                            })
                            .flatMap(new Function<byte[], Observable<Record>>() {
                                @Override
                                public Observable<Record> apply(byte[] bytes) {
                                    // Every valid packet is swallowed here, so this pipeline never
                                    // calls parseRecord. Since nothing reaches the timeout that
                                    // follows, it counts from subscription and ends the stream
                                    // with a TimeoutException after getReadingTimeoutInterval
                                    // seconds unless it completes, errors or is cut off first.
                                    return Observable.empty();
                                }
                            })
                            .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
                    }
                })
                .takeUntil(disconnectSubject);
    }
}
