/*
 * Runs a Bluetooth LE read as one RxJava chain and reports the collected records once.
 * performOperation checks the BLE feature and then calls startOperation, which marks the
 * controller as connecting and subscribes to prepareRxDevice. That chain connects, discovers
 * services, looks up the peripheral's characteristic and runs the subclass action on it. It then
 * turns each non-empty payload into a Record through the abstract parseRecord. All records are
 * gathered into one list for handleSuccess, and any error goes to handleThrowable instead.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply parseRecord, the only abstract method declared here.
 */
abstract class RxBleController extends BluetoothController {

    protected RxBleController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
    }

    /**
     * Filters raw payloads so that null and zero-length arrays, such as new byte[0], are dropped
     * before parsing and parseRecord never sees them.
     */
    Boolean isValidBytes(byte[] bytes) {
        return bytes != null && bytes.length > 0;
    }

    Boolean isValidRecord(Record record) {
        return record != null;
    }

    @Override
    public void performOperation() throws PackageAccessException {
        // When the BLE feature is not granted, the PackageAccess exception path is taken before
        // any connection is attempted.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) PackageAccess.throwAccessException(PackageAccess.Feature.BLE);

        startOperation();
    }

    /**
     * The operation once access is granted. It counts as active until haltOperation, so
     * cancelOperation can stop it.
     */
    void startOperation() {
        // The state is set before the subscription, so it already reads CONNECTING when the chain
        // starts working.
        setState(ControllerState.CONNECTING);

        // toList buffers every record until the chain completes, so handleSuccess fires once with
        // the whole batch, which can be an empty list. An error at any stage skips handleSuccess
        // and reaches handleThrowable. Keeping the Disposable in clientSubscriptions is what lets
        // the operation be stopped.
        clientSubscriptions.add(
                prepareRxDevice(bluetoothDevice).toList().subscribe(new Consumer<List<Record>>() {
                    @Override
                    public void accept(List<Record> records) throws Exception {
                        // The list is wrapped read-only before it is handed on, so receivers
                        // cannot change the batch.
                        handleSuccess(getBluetoothPeripheral(), Collections.unmodifiableList(records));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleThrowable(throwable);
                    }
                })
        );
    }

    /**
     * The connection is requested with false as its second argument, and every later stage runs
     * inside that connection's flatMap, so all of them use the same connection object.
     */
    Observable<Record> prepareRxDevice(final RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection connection) {
                        // Service discovery only gates the characteristic lookup; its result is
                        // not read. The timeout counts the configured interval in seconds before
                        // the first record and between records, so an interval of 30 errors the
                        // chain after 30 silent seconds. takeUntil completes the chain as soon as
                        // disconnectSubject emits.
                        return discoverRxServices(device, connection)
                                .flatMap(new Function<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {
                                    @Override
                                    public Observable<BluetoothGattCharacteristic> apply(RxBleDeviceServices
                                                                                                 rxBleDeviceServices)
                                            throws Exception {
                                        return findRxCharacteristic(connection, bluetoothPeripheral
                                                .getCharacteristic());
                                    }
                                })
                                .flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(BluetoothGattCharacteristic
                                                                            characteristic)
                                            throws Exception {
                                        // Each byte array that doRxCharacteristicAction emits for
                                        // the characteristic flows through the filters and parsing
                                        // below.
                                        return doRxCharacteristicAction(device, connection, characteristic);
                                    }
                                })
                                .filter(new Predicate<byte[]>() {
                                    @Override
                                    public boolean test(byte[] bytes) throws Exception {
                                        return isValidBytes(bytes);
                                    }
                                })
                                .flatMap(new Function<byte[], Observable<Record>>() {
                                    @Override
                                    public Observable<Record> apply(byte[] bytes) {
                                        // flatMap is used rather than map because a null parse
                                        // result has to become an empty stream instead of an item.
                                        return parseRecordOrSkip(bytes);
                                    }
                                })
                                .filter(new Predicate<Record>() {
                                    @Override
                                    public boolean test(Record record) throws Exception {
                                        return isValidRecord(record);
                                    }
                                })
                                .timeout(
                                        bluetoothPeripheral.getReadingTimeoutInterval().intValue(),
                                        TimeUnit.SECONDS)
                                .takeUntil(disconnectSubject);
                    }
                });
    }

    /**
     * Turns one payload into a record, and may return null to have that payload skipped.
     */
    abstract Record parseRecord(byte[] input);

    /**
     * The payload's record, or nothing where parseRecord gives null (RxJava refuses a null record).
     */
    Observable<Record> parseRecordOrSkip(byte[] bytes) {
        Record record = parseRecord(bytes);
        return record == null ? Observable.<Record>empty() : Observable.just(record);
    }

}
