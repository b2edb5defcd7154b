/*
 * Pairs with a Welch Allyn device and produces no records. After connecting and discovering
 * services, it registers for pairing and measurement indications and waits for a password packet.
 * It stores that password as session data for the device's MAC address. It then combines the
 * password with a random number from the same indications into a verification code, which it
 * writes to a fixed characteristic. The account ID and a disconnect command are written next, in
 * turn, and the stream completes empty.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class RxBleWelchAllynScanningController extends RxBleWelchAllynController {
    RxBleWelchAllynScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    /**
     * Only packets whose first byte matches pass, and that byte is stripped, so a 7-byte packet
     * yields a 6-byte password. Each password is handed to setSessionData for this MAC inside a
     * new map whose only entry is "password".
     */
    Observable<byte[]> getPassword(Observable<byte[]> pairingIndications) {
        return pairingIndications
                .filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(@NonNull byte[] bytes) throws Exception {
                        return (byte) 0xa0 == bytes[0];          // 0xA0 indicates Password
                    }
                })
                .map(new Function<byte[], byte[]>() {
                    @Override
                    public byte[] apply(@NonNull byte[] bytes) throws Exception {
                        return Arrays.copyOfRange(bytes, 1, bytes.length);
                    }
                })
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(@NonNull byte[] bytes) throws Exception {
                        ConcurrentHashMap<String, Object> sessionData = new ConcurrentHashMap<>();
                        sessionData.put("password", bytes);
                        getBluetoothPeripheral().setSessionData(bluetoothDevice.getMacAddress(), sessionData);
                    }
                }).doOnNext(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) throws Exception {
                Log.i("Got Password");
                Log.d(bytes);
            }
        });
    }


    @Override
    Observable<Record> prepareRxDevice(final RxBleDevice rxDevice) {
        // Services are discovered before any characteristic is used. The map step then carries the
        // connection forward in place of the discovery result.
        return connectRxGatt(rxDevice, false)
            .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                @Override
                public Observable<Record> apply(@NonNull final RxBleConnection rxConnection) throws Exception {
                    // The timeout is measured between emitted Records. Since this chain emits
                    // none, everything from discovery through the disconnect write must finish
                    // within one reading interval.
                    return discoverRxServices(rxDevice, rxConnection)
                            .map(new Function<RxBleDeviceServices, RxBleConnection>() {
                                @Override
                                public RxBleConnection apply(@NonNull RxBleDeviceServices rxBleDeviceServices) throws Exception {
                                    return rxConnection;
                                }
                            })
                            .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                                @Override
                                public Observable<Record> apply(@NonNull RxBleConnection rxConnection) throws Exception {
                                    // Each step waits for the previous write to emit: pairing
                                    // first, then the account ID, then the disconnect command. The
                                    // last flatMap drops the write result, so no records are
                                    // emitted.
                                    return doPairing(rxDevice, rxConnection)
                                            .flatMap(new Function<byte[], Observable<byte[]>>() {
                                                @Override
                                                public Observable<byte[]> apply(@NonNull byte[] bytes) throws Exception {
                                                    return writeAccountID(rxDevice, rxConnection);
                                                }
                                            })
                                            .flatMap(new Function<byte[], Observable<byte[]>>() {
                                                @Override
                                                public Observable<byte[]> apply(@NonNull byte[] bytes) throws Exception {
                                                    return writeDisconnect(rxDevice, rxConnection);
                                                }
                                            })
                                            .flatMap(new Function<byte[], Observable<Record>>() {
                                                @Override
                                                public Observable<Record> apply(@NonNull byte[] bytes) throws Exception {
                                                    return Observable.empty();
                                                }
                                            });
                                }
                            })
                            .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
                }
        });
    }



    /**
     * Both registrations must emit for the zip to go ahead, but only the pairing stream is
     * returned. The measurement registration is set up and not read here.
     */
    Observable<Observable<byte[]>> setupIndications(final RxBleDevice rxDevice, final RxBleConnection rxConnection) {
        return Observable.zip(registerForPairing(rxDevice, rxConnection), registerForMeasurement(rxDevice, rxConnection), new BiFunction<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(@NonNull Observable<byte[]> pairing, @NonNull Observable<byte[]> measurement) throws Exception {
                return pairing;
            }
        });
    }

    /**
     * take(1) ends pairing after the first verification write returns, and it disposes the
     * indication and pairing streams behind it.
     */
    final Observable<byte[]> doPairing(final RxBleDevice rxDevice, final RxBleConnection rxConnection) {
        return setupIndications(rxDevice, rxConnection)
                    .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> apply(@NonNull final Observable<byte[]> pairing) throws Exception {
                            return getVerificationCode(rxDevice, rxConnection, pairing)
                                    .flatMap(new Function<byte[], Observable<byte[]>>() {
                                        @Override
                                        public Observable<byte[]> apply(@NonNull byte[] verificationCode) throws Exception {
                                            return writeRxCharacteristic(rxDevice, rxConnection, "00008A81-0000-1000-8000-00805F9B34FB", verificationCode);
                                        }
                                    });
                        }
                    }).take(1);
    }

    /**
     * For each password, combineLatest waits until a random number has arrived and the account ID
     * write has returned. It then builds the code from the password and the newest random number.
     * A later random number would yield another code, which the take(1) in doPairing cuts off.
     */
    private Observable<byte[]> getVerificationCode(final RxBleDevice rxDevice, final RxBleConnection rxConnection, final Observable<byte[]> pairingIndications) {
        return getPassword(pairingIndications)
            .flatMap(new Function<byte[], Observable<byte[]>>() {
                @Override
                public Observable<byte[]> apply(@NonNull final byte[] password) throws Exception {
                    return Observable.combineLatest(getRandomNumber(pairingIndications), writeAccountID(rxDevice, rxConnection), new BiFunction<byte[], byte[], byte[]>() {
                        @Override
                        public byte[] apply(@NonNull byte[] randomNumber, @NonNull byte[] writeData) throws Exception {
                            return createVerificationCode(password, randomNumber);
                        }
                    });
                }
            });
    }

    /**
     * Writes a fixed five-byte account value to the same characteristic that receives the
     * verification code.
     */
    Observable<byte[]> writeAccountID(RxBleDevice rxDevice, RxBleConnection rxConnection) {
        final byte[] accountBytes = new byte[] {0x21, (byte) 0xba, 0x43, (byte) 0xdc, 0x65};
        return writeRxCharacteristic(rxDevice, rxConnection, "00008A81-0000-1000-8000-00805F9B34FB", accountBytes);
    }

    /**
     * Sends the one-byte disconnect command. takeUntil lets this step end when the disconnect
     * signal fires, even before the write emits.
     */
    Observable<byte[]> writeDisconnect(RxBleDevice rxDevice, RxBleConnection rxConnection) {
        return writeRxCharacteristic(rxDevice, rxConnection, "00008A81-0000-1000-8000-00805F9B34FB", new byte[] {0x22})
                .takeUntil(disconnectSubject);
    }

    /**
     * Marks this controller as SCAN mode, unlike the READ mode of the reading controllers.
     */
    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }

    /**
     * This flow never turns packets into records, so this returns null.
     */
    @Override
    Record parseRecord(byte[] bytes) {
        return null;
    }
}
