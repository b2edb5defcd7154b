/*
 * Runs the passive background Bluetooth scan for a set of registered peripherals, reads each one
 * it detects, and feeds the resulting records into the session. Peripheral changes,
 * notification-param changes, preference changes and the end of a foreground scan all lead into
 * startScanningInBackground. That method always tears down the previous subscription before
 * building a new one from scanResultObservable. A foreground scan suspends background work through
 * the background flag, and when it ends a resume is scheduled five seconds later on the main
 * looper. Read outcomes come back through readListener, which stamps lastReadTimes so the
 * observable can skip a device for fifteen seconds after a read ends.
 */
package com.belnovel.mobile.ble;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import com.belnovel.common.Log;
import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the passive Bluetooth scanning operation
 */
class BackgroundBluetoothDelegate {

    /**
     * While false, startScanningInBackground only stops and does not subscribe.
     * onForegroundScanStart sets it to false and onForegroundScanStop sets it back to true, both
     * holding the lock on this.
     */
    private boolean background = true;
    /**
     * Bound to the main looper, so resumeScanning runs on the main thread.
     * stopScanningInBackground removes any pending post.
     */
    private Handler scanResumeHandler = new Handler(Looper.getMainLooper());
    private NotificationParams notificationParams;
    private RxBackgroundPeripheralScanner backgroundScanner;
    private Disposable scanningDisposable;
    private final Session session;

    private final Log Log = new Log(false);

    /**
     * Maps a MAC address to the time its last read ended, whether it succeeded or failed. The
     * filter in scanResultObservable reads these times.
     */
    private final Map<String, Long> lastReadTimes = new HashMap<>();

    /**
     * onForegroundScanStop posts this with a 5000 ms delay to restart background scanning once a
     * foreground scan is over.
     */
    private Runnable resumeScanning = new Runnable() {
        @Override
        public void run() {
            startScanningInBackground();
        }
    };

    private final IBelnovelBluetoothManager bluetoothManager;
    private final PassiveBluetoothManager passiveBluetoothManager;
    /**
     * onPeripheralsChanged replaces this set wholesale. getPeripherals hands out copies, while
     * scanResultObservable passes this set itself to the scanner.
     */
    private Set<BluetoothPeripheral> peripherals = new HashSet<>();

    /**
     * Both callbacks stamp the end time before notifying, so a device whose read just failed is
     * held off by the same 15-second window as one that returned records.
     */
    private final IBelnovelBluetoothManager.PeripheralReadListener readListener = new IBelnovelBluetoothManager.PeripheralReadListener() {
        @Override
        public void onError(String address, BluetoothPeripheral peripheral, BelnovelBluetoothError error) {
            lastReadTimes.put(address, System.currentTimeMillis());
            passiveBluetoothManager.onReadFailed(peripheral, error.getError());
        }

        @Override
        public void onRecords(String address, BluetoothPeripheral peripheral, List<Record> records) {
            lastReadTimes.put(address, System.currentTimeMillis());
            // Records go to the session first, and only then is the passive manager told about the
            // capture.
            session.submitRecords(records);
            passiveBluetoothManager.onRecordsCaptured(peripheral, records);
        }
    };

    BackgroundBluetoothDelegate(PassiveBluetoothManager passiveBluetoothManager, IBelnovelBluetoothManager bluetoothManager, Session session) {
        this.passiveBluetoothManager = passiveBluetoothManager;
        this.bluetoothManager = bluetoothManager;
        backgroundScanner = bluetoothManager.getBackgroundPeripheralScanner();
        this.session = session;

        // Only the stop event is acted on, and the end of a session is handled as a logout.
        session.addSessionConnectionListener(new Session.SessionConnectionListener() {
            @Override
            public void onSessionStarted(User user) {

            }

            @Override
            public void onSessionStopped(User user, List<Record> defaultRecords) {
                onUserLogout();
            }
        });
    }

    /**
     * Stops first so that at most one subscription exists, then subscribes only in background mode
     * with at least one peripheral. The subscriber itself only logs; notifications and reads
     * happen in the doOnNext steps of the observable.
     */
    private void startScanningInBackground() {
        stopScanningInBackground();

        if (isBackground()) {
            Set<BluetoothPeripheral> peripherals = getPeripherals();
            if (peripherals.size() > 0) {
                // The disposable is kept so the next stop or restart can cancel this scan.
                this.scanningDisposable = scanResultObservable().subscribe(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult scanResult) throws Exception {
                        Log.d(scanResult.toString());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(throwable);
                    }
                });
            }
        } else {
            Log.d("Foreground operation in progress, not starting background scanning.");
        }

    }

    private void stopScanningInBackground() {
        // Removing the pending resume stops a delayed restart from firing after an explicit stop
        // or restart.
        scanResumeHandler.removeCallbacks(resumeScanning);
        if (backgroundScanner != null) backgroundScanner.cancelBackgroundScan();
        if (scanningDisposable != null) {
            if (!scanningDisposable.isDisposed()) {
                scanningDisposable.dispose();
            }
            scanningDisposable = null;
        }

    }

    void onPeripheralsChanged(Set<BluetoothPeripheral> newPeripherals) {
        // A null argument becomes an empty set, so startScanningInBackground below will not
        // subscribe.
        peripherals = newPeripherals != null ? newPeripherals : new HashSet<BluetoothPeripheral>();
        BLESharedPrefsManager.setPassivePeripherals(newPeripherals);

        startScanningInBackground();
    }


    /**
     * Resets the scanner logic with our new notification params
     *
     * @param notificationParams New notification parameters
     * @param restartScan        Should we restart the scan
     */
    void onNotificationParamsChange(NotificationParams notificationParams, boolean restartScan) {
        // The params are only stored here; restartScan decides whether the running scan is
        // rebuilt.
        this.notificationParams = notificationParams;

        if (restartScan)
            startScanningInBackground();
    }

    void onForegroundScanStart() {
        synchronized (this) {
            // Scanning stops before the flag is cleared, under the same lock that
            // onForegroundScanStop takes.
            stopScanningInBackground();
            this.background = false;
        }

    }

    void onForegroundScanStop() {
        synchronized (this) {
            this.background = true;
            // With no peripherals nothing is scheduled, but the flag still returns to true, so a
            // later onPeripheralsChanged can start scanning.
            if (getPeripherals().size() > 0) {
                scanResumeHandler.postDelayed(resumeScanning, 5000L);
            }
        }
    }

    void onPreferForegroundChange(boolean preferForeground) {
        // The current scan is cancelled before the preference changes, so the restarted scan picks
        // up the new setting.
        backgroundScanner.cancelBackgroundScan();
        backgroundScanner.setPreferForegroundService(preferForeground);
        startScanningInBackground();

    }

    void onUserLogout() {
        stopScanningInBackground();
        // Clears the persisted peripheral set; the in-memory peripherals field keeps its contents.
        BLESharedPrefsManager.setPassivePeripherals(null);

    }

    NotificationParams getNotificationParams() {
        return this.notificationParams;
    }

    public Set<BluetoothPeripheral> getPeripherals() {
        // Returns a copy, so callers cannot change the set that scanning uses.
        return peripherals != null ? new HashSet<>(peripherals) : new HashSet<BluetoothPeripheral>();
    }

    public boolean isBackground() {
        return background;
    }

    @VisibleForTesting
    Observable<PeripheralScanResult> scanResultObservable() {
        return backgroundScanner.scanInBackground(peripherals)
                // 1- Make sure we don't scan for the same peripheral over and over again in a short period of time after detection
                .distinctUntilChanged(new BiPredicate<PeripheralScanResult, PeripheralScanResult>() {
                    @Override
                    public boolean test(PeripheralScanResult scanResult1, PeripheralScanResult scanResult2) throws Exception {
                        return scanResult1.getDevice().getMacAddress().equals(scanResult2.getDevice().getMacAddress())
                                && scanResult2.getScanTime() <= scanResult1.getScanTime() + 1000L;
                    }
                })

                //2- Skip peripherals that have had a read attempt recently
                .filter(new Predicate<PeripheralScanResult>() {
                    @Override
                    public boolean test(PeripheralScanResult scanResult) {
                        Long lastReadTime = lastReadTimes.get(scanResult.getDevice().getMacAddress());
                        // Example: a read ended at 10000 ms. A scan at 20000 ms fails the test
                        // 20000 > 25000 and is dropped, while one at 25001 ms passes.
                        return lastReadTime == null || System.currentTimeMillis() > lastReadTime + 15000L;
                    }
                })

                //3- starting to scan, notify on this
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        // Runs on every subscription, so each restart of the scan reports a fresh
                        // start.
                        passiveBluetoothManager.onScanStarted(peripherals);
                        Log.d("Scanning for peripherals!");
                    }
                })
                //4- After scanning for a device, notify
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult scanResult) throws Exception {
                        passiveBluetoothManager.onPeripheralScanned(scanResult.getPeripheral());
                    }
                })
                //5- Once we scan for a peripheral, attempt to read from it
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(final PeripheralScanResult scanResult) throws Exception {
                        // The read starts without being awaited; its outcome arrives later on
                        // readListener, which updates lastReadTimes.
                        bluetoothManager.read(scanResult.getPeripheral(), scanResult.getDevice().getMacAddress(), readListener);
                    }
                })
                //6- When done scanning, notify
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // Runs on dispose, completion or error, so a call to
                        // stopScanningInBackground also produces this notification.
                        passiveBluetoothManager.onScanStopped();
                        Log.d("No longer scanning for peripherals");
                    }
                });
    }
}
