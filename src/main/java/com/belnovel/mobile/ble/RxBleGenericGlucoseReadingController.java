/*
 * Reads glucose records like its parent, but tags each one with device information read over the
 * same connection. After service discovery, a single empty trigger starts a combineLatest that
 * merges the device-information map with each glucose record and copies selected entries into it.
 * When the combined stream completes the controller disconnects, and the inherited
 * prepareRxDevice, which calls this override, still sorts the results.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

class RxBleGenericGlucoseReadingController extends RxBleGlucoseReadingController {

    RxBleGenericGlucoseReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral peripheral) {
        super(bluetoothDevice, peripheral);
    }

    @Override
    Observable<Record> handleConnection(final RxBleDevice device) {

        // Uses the same connection setup as the parent, but this timeout applies inside the
        // per-connection chain, on top of the one prepareRxDevice adds.
        return connectRxGatt(device, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection connection) {

                        return discoverRxServices(device, connection)
                                .flatMap(new Function<RxBleDeviceServices, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(RxBleDeviceServices rxBleDeviceServices) {
                                        // The empty array only signals that discovery finished,
                                        // and its contents are never read. If discovery fails, the
                                        // onErrorResumeNext below makes the chain empty, so it
                                        // completes with no records and still disconnects.
                                        return Observable.just(new byte[]{});
                                    }
                                })
                                .onErrorResumeNext(Observable.<byte[]>empty())
                                .flatMap(new Function<byte[], ObservableSource<Record>>() {
                                    @Override
                                    public ObservableSource<Record> apply(byte[] trigger) throws Exception {
                                        // readDeviceInfo emits one map, so each glucose record is
                                        // paired with that same map, and the same Record object is
                                        // updated and passed on.
                                        return Observable.combineLatest(
                                                readDeviceInfo(device, connection).toObservable(),
                                                getGlucoseRecords(device, connection),

                                                new BiFunction<Map<String, String>, Record, Record>() {
                                                    @Override
                                                    public Record apply(Map<String, String> deviceInfo, Record result) {
                                                        // Values are looked up under 16-bit characteristic
                                                        // codes, and a missing key leaves these two fields
                                                        // null.
                                                        result.setSourcePeripheral(deviceInfo.get("2A24"));
                                                        result.setOriginalSource(deviceInfo.get("2A29"));
                                                        // requireNonNull makes a missing device name or a
                                                        // missing map entry throw NullPointerException,
                                                        // which errors the whole read instead of storing
                                                        // null in the extras.
                                                        result.getExtras().put("advertised_name", Objects.requireNonNull(device.getName()));
                                                        result.getExtras().put("serial_number", Objects.requireNonNull(deviceInfo.get("2A25")));
                                                        result.getExtras().put("firmware_version", Objects.requireNonNull(deviceInfo.get("2A26")));
                                                        return result;
                                                    }
                                                }
                                        );
                                    }
                                })
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() {
                                        // Disconnects only after the combined stream completes
                                        // normally; this does not run on an error or a timeout.
                                        triggerDisconnect();
                                    }
                                })
                                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
                    }
                });
    }
}
