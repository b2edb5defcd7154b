/*
 * Runs a scan-mode session with a device that reports no records. After connecting it waits for a
 * bond event, discovers services and writes the current time, then uses one custom characteristic
 * three times in a fixed order: write a check command, read the characteristic, write a delete
 * command. The first byte array from that chain completes the stream through take(1) and is
 * swapped for an empty observable, so subscribers see only completion or an error, never a Record.
 * Emissions from disconnectSubject end the chain early.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.UUID;

class RxADScanningController extends RxBaseADController {
    protected RxADScanningController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    /**
     * Written to the custom characteristic as is, before the read step.
     */
    private static final byte[] CHECK_BUFFER_COMMAND = {
            (byte) 0x02, (byte) 0x00, (byte) 0xD6
    };
    /**
     * Written to the custom characteristic as is, after the read step, as the last operation of
     * the session.
     */
    private static final byte[] DELETE_BUFFER_COMMAND = {
        (byte) 0x03, (byte) 0x01, (byte) 0xA6, (byte) 0x00
    };
    /**
     * The single characteristic used by the check, read and delete steps.
     */
    private static final UUID ANDREASEN_SCANNING_CHARACTERISTIC_UUID = UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4");

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }


    /**
     * Looks the characteristic up on the given connection on each call, then writes the check
     * command to it.
     */
    Observable<byte[]> checkReadingBuffer(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection){
        return findRxCharacteristic(rxBleConnection, ANDREASEN_SCANNING_CHARACTERISTIC_UUID)
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                        return writeRxCharacteristic(bluetoothDevice, rxBleConnection, bluetoothGattCharacteristic, CHECK_BUFFER_COMMAND);
                    }
                });
    }

    /**
     * The bytes read here are passed to the next step in prepareRxDevice, which does not use them.
     */
    Observable<byte[]> readCustomService(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection){
        return findRxCharacteristic(rxBleConnection, ANDREASEN_SCANNING_CHARACTERISTIC_UUID)
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                        return readRxCharacteristic(bluetoothDevice, rxBleConnection, bluetoothGattCharacteristic);
                    }
                });
    }

    /**
     * Looks the characteristic up again and writes the delete command; its result is the first
     * value to reach take(1).
     */
    Observable<byte[]> clearBuffer(final RxBleDevice bluetoothDevice, final RxBleConnection rxBleConnection){
        return findRxCharacteristic(rxBleConnection, ANDREASEN_SCANNING_CHARACTERISTIC_UUID)
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                        return writeRxCharacteristic(bluetoothDevice, rxBleConnection, bluetoothGattCharacteristic, DELETE_BUFFER_COMMAND);
                    }
                });
    }

    @Override
    Record parseRecord(byte[] bytes) {
        // Always null; this controller produces no records.
        return null;
    }

    @Override
    Observable<Record> prepareRxDevice(@NonNull final RxBleDevice rxBleDevice) {
        return connectRxGatt(rxBleDevice, false)
                .flatMap(new Function<RxBleConnection, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final RxBleConnection rxBleConnection) {
                        // Nothing after this point runs until the bond receiver emits for this
                        // device; if it never does, the chain waits until disconnectSubject ends
                        // it.
                        return RxBondReceiver.asObservable(rxBleDevice)
                                .doOnNext(new Consumer<RxBleDevice>() {
                                    @Override
                                    public void accept(RxBleDevice rxBleDevice) {
                                        BluetoothController.Log.d("On bonded: " + rxBleDevice.getMacAddress());
                                    }
                                })
                                .flatMap(new Function<RxBleDevice, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(RxBleDevice rxBleDevice) {
                                        return discoverRxServices(rxBleDevice, rxBleConnection)
                                                .flatMap(new Function<RxBleDeviceServices, Observable<byte[]>>() {
                                                    @Override
                                                    public Observable<byte[]> apply(RxBleDeviceServices rxBleDeviceServices) {
                                                        // The time write starts only after service discovery
                                                        // has emitted.
                                                        return writeTime(rxBleDevice, rxBleConnection);
                                                    }
                                                })
                                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                                    @Override
                                                    public Observable<byte[]> apply(byte[] bytes) {
                                                        // The check command is sent only after the time
                                                        // write has emitted.
                                                        return checkReadingBuffer(rxBleDevice, rxBleConnection);
                                                    }
                                                })
                                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                                    @Override
                                                    public Observable<byte[]> apply(byte[] bytes) {
                                                        // The read starts only after the check command write
                                                        // has emitted.
                                                        return readCustomService(rxBleDevice, rxBleConnection);
                                                    }
                                                })
                                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                                    @Override
                                                    public Observable<byte[]> apply(byte[] bytes) {
                                                        // The delete command is sent only after the read has
                                                        // emitted, so the buffer is cleared last.
                                                        return clearBuffer(rxBleDevice, rxBleConnection);
                                                    }
                                                });
                                    }
                                });
                    }
                }).take(1)
                .flatMap(new Function<byte[], Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(byte[] bytes) {
                        // Replaces the single byte array let through by take(1) with an empty
                        // observable, so the stream completes without emitting a Record.
                        return Observable.empty();
                    }
                })
                .takeUntil(disconnectSubject);
    }
}
