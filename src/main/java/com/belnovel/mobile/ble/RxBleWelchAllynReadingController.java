/*
 * Drives a read session with a Welch Allyn device once a GATT connection exists. handleConnection
 * waits for the subclass's indication registration and the pairing registration. It then proves
 * the stored password to the device with sendVerification before any reading is taken. The
 * verification code is built from the session password and a random number taken from the pairing
 * indications, and it is written to a fixed characteristic. After the device replies, each
 * indication packet passes isValidBytes, parseRecord and isValidRecord on its way out as a Record.
 * Reading ends on the disconnect signal or after a 2-second gap between packets, and it fails once
 * the peripheral's reading timeout elapses.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.ble.exceptions.WelchAllynVerificationFailedException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply setupIndications and the packet parsing, while this class fixes the mode to
 * READ and owns the verification and reading flow.
 */
abstract class RxBleWelchAllynReadingController extends RxBleWelchAllynController {

    /**
     * Must return a stream whose first emission is the packet stream to read. handleConnection
     * zips it with the pairing registration, so nothing goes further until both have emitted.
     */
    abstract Observable<Observable<byte[]>> setupIndications(RxBleDevice rxDevice, RxBleConnection rxGatt);


    RxBleWelchAllynReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.READ;
    }

    /**
     * The password side holds a single item, so zip makes at most one pair, using the first random
     * number from the registration stream. Without a random number the code is never written.
     */
    protected Observable<byte[]> sendVerification(final RxBleDevice rxDevice, final RxBleConnection rxConnection, final Observable<byte[]> registration) {
        return Observable.zip(getPasswordFromSession(rxDevice), getRandomNumber(registration), new BiFunction<byte[], byte[], byte[]>() {
            @Override
            public byte[] apply(@NonNull byte[] password, @NonNull byte[] randomNumber) throws Exception {
                return createVerificationCode(password, randomNumber);
            }
        })
            .flatMap(new Function<byte[], Observable<byte[]>>() {
                @Override
                public Observable<byte[]> apply(@io.reactivex.annotations.NonNull byte[] verificationCode) throws Exception {
                    return writeRxCharacteristic(rxDevice, rxConnection, "00008A81-0000-1000-8000-00805F9B34FB", verificationCode);
                }
            });
    }

    /**
     * Wraps the password kept in the peripheral's session data for this device in a one-item
     * stream and logs it when it is not null.
     */
    Observable<byte[]> getPasswordFromSession(final RxBleDevice rxBleDevice) {
        return Observable.just(BaseWelchAllynController.getPasswordFromSessionData(bluetoothPeripheral, rxBleDevice)).doOnNext(new Consumer<byte[]>() {
            @Override
            public void accept(@NonNull byte[] bytes) throws Exception {
                Log.i("Password from session");
                if (bytes != null) {
                    Log.d(bytes);
                }
            }
        });
    }

    /**
     * Emits parsed readings for one connection. The whole chain fails with a timeout if more than
     * the peripheral's reading interval, counted in seconds, passes before the first accepted
     * Record or between two of them.
     */
    Observable<Record> handleConnection(
            final RxBleDevice rxDevice, final RxBleConnection gatt) {

        return Observable.zip(setupIndications(rxDevice, gatt), registerForPairing(rxDevice, gatt), new BiFunction<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                @Override public Observable<byte[]> apply(@NonNull final Observable<byte[]> registeredForIndications, @NonNull Observable<byte[]> registered) throws Exception {
                    // Builds, but does not yet run, the stream for this connection: the
                    // verification code is written, the reply is held back 500 ms, and only then
                    // are indications read.
                    return sendVerification(rxDevice, gatt, registered)
                            .delay(500, TimeUnit.MILLISECONDS)
                            .onErrorResumeNext(new Function<Throwable, Observable<? extends byte[]>>() {
                                @Override public Observable<? extends byte[]> apply(@NonNull Throwable throwable) throws Exception {
                                    // A disconnect during verification is reported as
                                    // WelchAllynVerificationFailedException, so callers see a
                                    // failed verification rather than a plain disconnect.
                                    if (throwable instanceof BleDisconnectedException) {
                                        return Observable.error(new WelchAllynVerificationFailedException());
                                    }
                                    return Observable.error(throwable);
                                }
                            })
                            .flatMap(new Function<byte[], Observable<byte[]>>() {
                                @Override public Observable<byte[]> apply(@NonNull byte[] verificationResponse) throws Exception {
                                    // The time write runs alongside reading. ignoreElements keeps
                                    // its write result out of the packet stream but still passes
                                    // on its errors.
                                    return 	registeredForIndications
                                            .mergeWith(writeTime(rxDevice, gatt).ignoreElements());
                                }
                            });
                }
            })
            .onErrorResumeNext(new Function<Throwable, Observable<? extends Observable<byte[]>>>() { // Convert the disconnect error into an empty stream
                // Only errors from the two zipped registrations reach this handler. Errors in the
                // inner verification stream come out later, from the flatMap that subscribes to
                // it.
                @Override public Observable<? extends Observable<byte[]>> apply(@NonNull Throwable throwable) throws Exception {
                    if (throwable instanceof BleDisconnectedException) {
                        return Observable.empty();
                    }
                    return Observable.error(throwable);
                }
            })
            // Before the flatMap, so a disconnect does not cut off a verification failure in flight.
            .takeUntil(disconnectSubject)
            .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                @Override public Observable<byte[]> apply(@NonNull Observable<byte[]> processor) throws Exception {
                    // Each packet restarts a 2-second timer, and the first packet has no such
                    // limit. If the timer runs out, the device is told to disconnect and the
                    // packet stream switches to empty, so it completes instead of failing with a
                    // timeout.
                    return processor.timeout(new Function<byte[], Observable<Long>>() {
                        @Override public Observable<Long> apply(@NonNull byte[] bytes) throws Exception {
                            return Observable.timer(2, TimeUnit.SECONDS).doOnComplete(new Action() {
                                @Override
                                public void run() throws Exception {
                                    Log.i("Did not receive readings for more than 2 seconds");
                                    triggerDisconnect();
                                }
                            });
                        }
                    }, Observable.<byte[]>empty());
                }
            })
            .filter(new Predicate<byte[]>() {
                // Malformed packets never reach parseRecord, and parsed records that fail
                // isValidRecord are dropped. Neither kind resets the outer reading timeout.
                @Override public boolean test(@NonNull byte[] bytes) throws Exception {
                    return isValidBytes(bytes);
                }
            })
            .map(new Function<byte[], Record>() {
                @Override public Record apply(@NonNull byte[] bytes) throws Exception {
                    return parseRecord(bytes);
                }
            })
            .filter(new Predicate<Record>() {
                @Override public boolean test(@NonNull Record record) throws Exception {
                    return isValidRecord(record);
                }
            })
            .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
    }
}
