/*
 * Reads blood pressure into a Biometrics record: it connects, waits for service discovery, then
 * hands the connection to handleConnection. Measurement indications are subscribed through
 * setupRxIndicationRaceCondition, which listens before enabling indications, and a disconnect
 * while setting them up ends that step empty instead of failing.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

class RxBleWelchAllynBPReadingController extends RxBleWelchAllynReadingController {

    RxBleWelchAllynBPReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    Record parseRecord(byte[] values) {
        // Packet layout as read here: systolic at bytes 1-2, diastolic at 3-4, timestamp at 7-10
        // and heart rate at 11-12; bytes 0 and 5-6 are not read, and the heart rate read reaches
        // byte 12.
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);

        biometrics.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(values, BluetoothGattCharacteristic.FORMAT_UINT16, 1));
        biometrics.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(values, BluetoothGattCharacteristic.FORMAT_UINT16, 3));
        biometrics.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(values, BluetoothGattCharacteristic.FORMAT_UINT16, 11));

        int epochStart = 7;
        biometrics.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(
                BLEStandard.Util.readBigDecimalFromCharacteristic(values, BluetoothGattCharacteristic.FORMAT_UINT32, epochStart)));

        return biometrics;
    }

    @Override
    Observable<Record> prepareRxDevice(final RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection establishedConnection) {
                        // The discovered services are not used; discovery only has to emit before
                        // handleConnection runs on the same connection.
                        return discoverRxServices(device, establishedConnection)
                                .flatMap(new Function<RxBleDeviceServices, Observable<Record>>() {
                                    @Override
                                    public Observable<Record> apply(RxBleDeviceServices rxBleDeviceServices) {
                                        return handleConnection(device, establishedConnection);
                                    }
                                });
                    }
                });
    }

    @Override
    protected Observable<Observable<byte[]>> registerForMeasurement(RxBleDevice device, RxBleConnection establishedConnection) {
        // Uses the variant that subscribes to indications before writing the enable descriptor,
        // rather than the base setupRxIndication.
        return setupRxIndicationRaceCondition(device, establishedConnection, bluetoothPeripheral.getCharacteristic().toString());
    }

    @Override
    Observable<Observable<byte[]>> setupIndications(final RxBleDevice device, final RxBleConnection establishedConnection) {
        return registerForMeasurement(device, establishedConnection)
                    .onErrorResumeNext(new Function<Throwable, Observable<? extends Observable<byte[]>>>() {
                        @Override
                        public Observable<? extends Observable<byte[]>> apply(Throwable throwable) {
                            // A disconnect during indication setup completes this stream empty, so
                            // it ends without an error, while any other failure still propagates.
                            if(throwable instanceof BleDisconnectedException) {
                                    return Observable.empty();
                                }
                            return Observable.error(throwable);
                        }
                    });
    }
}
