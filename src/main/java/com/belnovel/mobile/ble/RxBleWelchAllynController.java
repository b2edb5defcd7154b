package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Shared pairing, time write and indication setup for the subclasses. Service discovery is delayed
 * by 200 ms.
 */
abstract class RxBleWelchAllynController extends RxBleController {

    RxBleWelchAllynController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
        this.delayBeforeCallingDiscoverSevicesInMs = 200;
    }

    /**
     * Creates the verification code: 0x20 followed by the XOR of the first four bytes of both vectors.
     *
     * @param inputVector   The input vector.
     * @param randomVector  The random vector.
     * @return the verification bytes.
     */
    protected byte[] createVerificationCode(byte[] inputVector, byte[] randomVector) {
        // Both arrays need at least four bytes, or ArrayIndexOutOfBoundsException is thrown; bytes
        // past index 3 are ignored. Example: input 01 02 03 04 and random 03 03 03 03 give 20 02
        // 01 00 07.
        byte[] verificationBytes = new byte[5];
        verificationBytes[0] = 0x20;

        for (int i = 0; i < 4; i++) {
            verificationBytes[i + 1] = (byte) (inputVector[i] ^ randomVector[i]);
        }

        return verificationBytes;
    }

    /**
     * Takes the responses from the pairing characteristic that start with 0xA1 and strips off
     * that first byte to only return the random number that we'll need to create the verification code.
     *
     * @param pairingCharacteristic Expected characteristic to be 00008A82-0000-1000-8000-00805F9B34FB
     * @return the random bytes for use when creating a verification code.
     */
    protected Observable<byte[]> getRandomNumber(Observable<byte[]> pairingCharacteristic) {
        return pairingCharacteristic
                .filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(byte[] bytes) {
                        // -95 is 0xA1 as a signed Java byte. An empty array throws
                        // ArrayIndexOutOfBoundsException here.
                        return (-95 == bytes[0]);
                    }
                })
                .map(new Function<byte[], byte[]>() {
                    @Override
                    public byte[] apply(byte[] bytes) {
                        // A one-byte response yields an empty array.
                        return Arrays.copyOfRange(bytes, 1, bytes.length);
                    }
                })
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        BluetoothController.Log.i("Got random number");
                        BluetoothController.Log.d(bytes);
                    }
                });
    }

    protected Observable<Observable<byte[]>> registerForMeasurement(RxBleDevice device, RxBleConnection establishedConnection) {
        return setupRxIndication(device, establishedConnection, bluetoothPeripheral.getCharacteristic().toString());
    }

    protected Observable<Observable<byte[]>> registerForPairing(RxBleDevice device, RxBleConnection establishedConnection) {
        // Pairing uses a fixed characteristic, not the peripheral's own characteristic.
        return setupRxIndicationRaceCondition(device, establishedConnection, "00008A82-0000-1000-8000-00805F9B34FB");
    }

    Observable<Observable<byte[]>> setupRxIndicationRaceCondition(final RxBleDevice device, final RxBleConnection establishedConnection, String characteristicUUID) {
        return findRxCharacteristic(establishedConnection, UUID.fromString(characteristicUUID))
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(final BluetoothGattCharacteristic characteristic) {
                        return setupRxIndicationRaceCondition(device, establishedConnection, characteristic);
                    }
                });
    }

    protected Observable<byte[]> writeTime(RxBleDevice device, RxBleConnection establishedConnection) {
        // getTimeOffset() is evaluated when writeTime is called, not when the write is subscribed.
        return writeRxCharacteristic(device, establishedConnection, "00008A81-0000-1000-8000-00805F9B34FB", BaseWelchAllynController.getTimeOffset());
    }

    /**
     * Sets up indications on the characteristic, waits 100 ms, and then merges the incoming values with
     * a write of the client characteristic configuration descriptor that enables the indications.
     *
     * @param establishedConnection The Rx connection.
     * @param characteristic        The characteristic to set up indications on.
     * @return the observable of the indication values.
     */
    Observable<Observable<byte[]>> setupRxIndicationRaceCondition(final RxBleDevice device, final RxBleConnection establishedConnection, final BluetoothGattCharacteristic characteristic) {
        // COMPAT mode does not write the client characteristic configuration descriptor, so it is
        // written below with ENABLE_INDICATION_VALUE. The delay holds back the inner observable by
        // 100 ms.
        return establishedConnection
                .setupIndication(characteristic, NotificationSetupMode.COMPAT)
                .delay(100, TimeUnit.MILLISECONDS)
                .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> setupNotificationObservable) {
                        BluetoothGattDescriptor clientCharacteristicConfigDescriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2902").getUuid());
                        Observable<byte[]> measurementResultObservable = getNotificationFromObservable(device, establishedConnection, characteristic, setupNotificationObservable);
                        Observable<byte[]> enableIndicationsObservable = writeRxDescriptor(device, establishedConnection, clientCharacteristicConfigDescriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() {
                                        BluetoothController.Log.i("Indications set up for: " + characteristic.getUuid().toString());
                                    }
                                }).<byte[]>toObservable();

                        // The notification stream is subscribed before the descriptor write, so an
                        // indication sent as soon as indications are enabled is not missed. The
                        // write adds only its completion or error to the merged stream.
                        return measurementResultObservable
                                .mergeWith(enableIndicationsObservable);
                    }
                });
    }
}
