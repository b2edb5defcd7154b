/*
 * Reads one measurement from a connected peripheral over GATT indications. Once connected, the
 * controller goes straight to service discovery, with no bonding step. The default
 * onServicesDiscovered then subscribes to the peripheral's characteristic and parses each
 * indication as a Blood Pressure Measurement. The first valid one is turned into a record and
 * passed to handleSuccess; any error goes to handleThrowable.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.ble.BLEStandard.BloodPressureService.Measurement;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Base of the callback-style reading controllers (READ mode): once connected, the services are
 * discovered. By default the peripheral's Blood Pressure Measurement is then indicated, and its
 * first valid measurement is the reading. Subclasses with another protocol override
 * onServicesDiscovered.
 */
abstract class BluetoothReadingController extends BluetoothController {

    protected BluetoothReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }

    @Override
    public void onGattConnected(RxBleDevice device, RxBleConnection gatt, int status) {
        // Unlike the scanning controllers, no bond is checked or created before discovery.
        discoverServices(device, gatt);
    }

    @Override
    public void onServicesDiscovered(RxBleDevice device, RxBleConnection gatt, int status) {
        // The characteristic is passed as a string: for example "2A35" expands to
        // 00002a35-0000-1000-8000-00805f9b34fb. The subscription is kept in clientSubscriptions
        // with the controller's other subscriptions.
        clientSubscriptions.add(setupRxIndication(device, gatt, bluetoothPeripheral.getCharacteristic().toString())
                .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> indications) {
                        // The setup emits the stream of indications as one inner Observable, and
                        // returning it here flattens that stream into plain byte arrays.
                        return indications;
                    }
                })
                .map(new Function<byte[], Measurement>() {
                    @Override
                    public Measurement apply(byte[] bytes) {
                        Measurement measurement = new Measurement();
                        // parse fills the Measurement passed in rather than returning a new one.
                        Measurement.parse(bytes, measurement);
                        return measurement;
                    }
                })
                .filter(new Predicate<Measurement>() {
                    @Override
                    public boolean test(Measurement measurement) {
                        // Invalid measurements are dropped and don't count towards take(1), so the
                        // read keeps waiting for a valid one.
                        return measurement.isValid();
                    }
                })
                .map(new Function<Measurement, Record>() {
                    @Override
                    public Record apply(Measurement measurement) {
                        return measurement.toRecord(bluetoothPeripheral);
                    }
                })
                .take(1)
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS)
                .toList()
                .subscribe(new Consumer<List<Record>>() {
                    @Override
                    public void accept(List<Record> records) {
                        // The list holds the one record, or is empty if the indications complete
                        // before any valid measurement. Because the timeout comes after take(1),
                        // finding no valid measurement within the reading timeout (60 s for
                        // BLOOD_PRESSURE) ends in handleThrowable instead.
                        handleSuccess(getBluetoothPeripheral(), records);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }));
    }
}
