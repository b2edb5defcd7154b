/*
 * Reads weight records from a Welch Allyn scale over two GATT connections, one after the other.
 * The first runs the shared handleConnection flow. Once it completes, a second connection is made
 * after a 2-second delay, and its readings are capped at 5 seconds. Any failure of the second
 * attempt is dropped, so records from the first are kept. Packets come from the measurement
 * registration, and a battery registration must also succeed before reading starts.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

class RxBleWelchAllynScaleReadingController extends RxBleWelchAllynReadingController {
    RxBleWelchAllynScaleReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    /**
     * Reads a float at byte offset 1 as the weight and an unsigned 32-bit count at offset 5. The
     * count is turned into a timestamp through the 2010-offset helper.
     */
    @Override
    Record parseRecord(byte[] bytes) {
        BigDecimal weightInKilos = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_FLOAT, 1, false);
        BigDecimal secondsSince2010 = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT32, 5, false);
        Weight record = new Weight(bluetoothPeripheral);
        record.setWeight(weightInKilos);
        record.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(secondsSince2010));
        return record;
    }

    /**
     * concatWith subscribes to the second connection only after the first stream completes. If the
     * first errors, no second attempt is made and that error is passed on.
     */
    @Override
    Observable<Record> prepareRxDevice(final RxBleDevice rxDevice) {
        return connectRxGatt(rxDevice, false).flatMap(new Function<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> apply(@NonNull RxBleConnection rxConnection) throws Exception {
                return handleConnection(rxDevice, rxConnection);
            }
        }).concatWith(handleSecondConnection(rxDevice).onErrorResumeNext(Observable.<Record>empty()));
    }

    /**
     * delaySubscription waits 2 seconds before connecting again. The 5-second timeout covers the
     * readings on that connection, not the connect itself.
     */
    Observable<Record> handleSecondConnection(final RxBleDevice rxDevice) {
        return connectRxGatt(rxDevice, false)
                .delaySubscription(2, TimeUnit.SECONDS)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override public Observable<Record> apply(@NonNull RxBleConnection gatt) throws Exception {
                        return handleConnection(rxDevice, gatt).timeout(5, TimeUnit.SECONDS);
                    }
                });
    }

    protected Observable<Observable<byte[]>> registerForBattery(final RxBleDevice rxDevice, final RxBleConnection gatt) {
        return setupRxIndication(rxDevice, gatt, "00008A22-0000-1000-8000-00805F9B34FB");
    }

    @Override
    Observable<Observable<byte[]>> setupIndications(final RxBleDevice rxDevice, final RxBleConnection gatt) {
        // The battery registration only gates the zip. Its stream is discarded, and only
        // measurement packets are handed on.
        return Observable.zip(registerForMeasurement(rxDevice, gatt), registerForBattery(rxDevice, gatt), new BiFunction<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
            @Override public Observable<byte[]> apply(@NonNull Observable<byte[]> measurement, @NonNull Observable<byte[]> battery) throws Exception {
                return measurement;
            }
        })
            .takeUntil(disconnectSubject)
            .onErrorResumeNext(new Function<Throwable, Observable<? extends Observable<byte[]>>>() { // Convert the disconnect error into an empty stream
                @Override public Observable<? extends Observable<byte[]>> apply(@NonNull Throwable throwable) throws Exception {
                    if (throwable instanceof BleDisconnectedException) {
                        return Observable.empty();
                    }
                    return Observable.error(throwable);
                }
            });
    }
}
