/*
 * Bonds with a device and sets its clock over a GATT connection, producing no records.
 * prepareRxDevice runs bond, connect and writeTime in strict sequence. writeTime enables
 * notifications on one characteristic, then configureAndWriteTime writes a fixed two-byte value
 * and then the current local time to that same characteristic. The chain completes after the first
 * notification is paired with a write result, and the controller is then told to disconnect.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.Calendar;
import java.util.GregorianCalendar;

class TrueMetrixRxScanningController extends RxBleScanningController {

    protected TrueMetrixRxScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }


    /**
     * The second write is only built once the first one emits, so the two writes go out in order
     * and the time is read from the clock at that point.
     */
    private Observable<byte[]> configureAndWriteTime(RxBleDevice device, RxBleConnection connection) {
        return writeRxCharacteristic(device, connection, "448AF2D8-36A2-42A1-86B5-F51207C36760", new byte[]{0x0B, 0x01})
                .flatMap(new Function<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(byte[] bytes) {
                        return writeRxCharacteristic(device, connection, "448AF2D8-36A2-42A1-86B5-F51207C36760", configureTimeInCharacteristic());
                    }
                });
    }


    private byte[] configureTimeInCharacteristic() {
        final Calendar c = new GregorianCalendar();
        // Calendar.MONTH is zero-based, hence the +1, so the first month is sent as 1; the year
        // keeps only its last two digits (year % 100).
        return new byte[]{
                0x07,
                (byte) (c.get(Calendar.YEAR) % 100),
                (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND),
        };
    }


    private Observable<byte[]> writeTime(final RxBleDevice device, final RxBleConnection connection) {
        // Notification setup is subscribed first, so notifications are already enabled when the
        // writes inside the flatMap begin.
        return setupRxNotification(device, connection, "448AF2D8-36A2-42A1-86B5-F51207C36760")
                .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> notification) {
                        // zip emits only when both the notification stream and the write stream
                        // have a value, and it keeps the notification bytes; the take(1) below
                        // then ends the chain after the first such pair.
                        return Observable.zip(notification, configureAndWriteTime(device, connection), new BiFunction<byte[], byte[], byte[]>() {
                            @Override
                            public byte[] apply(byte[] bytes, byte[] bytes2) throws Exception {
                                return bytes;
                            }
                        });
                    }
                })
                .take(1);
    }


    @Override
    Observable<Record> prepareRxDevice(final RxBleDevice device) {
        return createRxBond(device)
                .flatMap(new Function<RxBleDevice, Observable<RxBleConnection>>() {
                    @Override
                    public Observable<RxBleConnection> apply(RxBleDevice rxBleDevice) {
                        return connectRxGatt(rxBleDevice, false);
                    }
                })
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection rxBleConnection) {

                        // Each emitted byte array maps to an empty stream, so no Record ever
                        // reaches the caller; only completion matters here, and it triggers the
                        // disconnect.
                        return writeTime(device, rxBleConnection)
                                .flatMap(new Function<byte[], Observable<Record>>() {
                                    @Override
                                    public Observable<Record> apply(byte[] bytes) {
                                        return Observable.empty();
                                    }
                                })
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() {
                                        triggerDisconnect();
                                    }
                                });

                    }

                });
    }
}
