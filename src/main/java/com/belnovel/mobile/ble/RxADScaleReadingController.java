/*
 * Reads a single weight from a scale over a GATT connection. It connects, discovers services,
 * writes the current time, then subscribes to indications on the peripheral's characteristic. Each
 * payload is byte-checked, parsed into a Weight and record-checked, and the first record that
 * passes is emitted, which completes the stream and triggers a disconnect. Emissions from
 * disconnectSubject end the pipeline early.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.math.BigDecimal;
import java.util.Date;

class RxADScaleReadingController extends RxBaseADController {


        protected RxADScaleReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
            super(bluetoothDevice, bluetoothPeripheral);
        }

        @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.READ;
    }

    @Override
    Record parseRecord(byte[] receivedWeight) {
        Weight measuredWeight = new Weight(bluetoothPeripheral);
        // The measurement date is read from the payload starting at index 3.
        Date measurementDate = BLEStandard.DateTime.parse(3, receivedWeight);
        // The raw weight is a signed 16-bit value at offset 1; null means it could not be read.
        BigDecimal weightFromBytes = BLEStandard.Util.readBigDecimalFromCharacteristic(receivedWeight, BluetoothGattCharacteristic.FORMAT_SINT16, 1);
        if (weightFromBytes != null) {
            // The raw value is in tenths, for example 725 becomes 72.5.
            BigDecimal formattedWeight = weightFromBytes.movePointLeft(1);
            // Bit 0 of the flags byte marks a reading in pounds
            if ((receivedWeight[0] & 0b00000001) == 1) {
                // The converted value is rounded half-up to one decimal place, so the stored
                // weight keeps the same precision as an unconverted reading.
                formattedWeight = Unit.Weight.Pounds.convert(formattedWeight, Unit.Weight.Kilograms).setScale(1, BigDecimal.ROUND_HALF_UP);
            }
            measuredWeight.setWeight(formattedWeight);
            measuredWeight.setTimestamp(measurementDate);
            return measuredWeight;
        }
        BluetoothController.Log.d("Unable to parse weight");
        // A null result means no record could be built from this payload.
        return null;
    }

    @Override
    Observable<Record> prepareRxDevice(@NonNull final RxBleDevice rxBleDevice) {
        return connectRxGatt(rxBleDevice, false)
                .flatMap(new Function<RxBleConnection, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final RxBleConnection rxBleConnection) {
                        return discoverRxServices(rxBleDevice, rxBleConnection)
                                .flatMap(new Function<RxBleDeviceServices, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(RxBleDeviceServices rxBleDeviceServices) {
                                        // The time is written only after service discovery emits,
                                        // and the indication subscription starts only after the
                                        // write emits, so the device has the current time before
                                        // readings are requested.
                                        return writeTime(rxBleDevice, rxBleConnection);
                                    }
                                })
                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(byte[] bytes) {

                                        return subscribeForReadings(rxBleDevice, rxBleConnection);
                                    }
                                });
                    }
                }).filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(byte[] bytes) {

                        // Payloads that fail the byte check are dropped before any parsing is
                        // tried.
                        return isValidBytes(bytes);
                    }
                }).flatMap(new Function<byte[], Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(byte[] bytes) {
                        return parseRecordOrSkip(bytes);
                    }
                }).filter(new Predicate<Record>() {
                    @Override
                    public boolean test(Record record) {
                        // Records that fail validation are dropped, so only a valid record can
                        // complete the take(1) and trigger the disconnect.
                        return isValidRecord(record);
                    }
                })
                .take(1)
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        // Runs once the first valid record has been taken, so the connection is
                        // closed after exactly one reading.
                        triggerDisconnect();
                    }
                })
                .takeUntil(disconnectSubject);
    }


}
