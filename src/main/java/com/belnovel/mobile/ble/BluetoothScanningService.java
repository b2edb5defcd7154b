package com.belnovel.mobile.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnovel.common.Log;
import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.BelnovelMobile;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothScanningService extends Service {

    private static final Log log = new Log(false);

    private IBelnovelBluetoothManager bluetoothManager;
    private Disposable scanningSubscription;
    private final Map<String, BluetoothController> bluetoothControllers = new ConcurrentHashMap<>();
    private PassiveBluetoothManager proxy;
    private boolean runningAsForegroundService = false;

    /**
     * The scan is stopped first, so no new results arrive while the controllers are being
     * cancelled.
     */
    private void cleanup() {
        stopScan();
        // Locking the map makes cancel-all and clear one step for any other code that locks the
        // same map.
        synchronized (bluetoothControllers) {
            for (BluetoothController controller : bluetoothControllers.values()) {
                controller.cancelOperation();
            }

            bluetoothControllers.clear();
        }
    }

    /**
     * Creates the background scan and forwards each result to the background peripheral scanner.
     * @param peripherals Known peripherals that have already been discovered
     * @return The stream of scan results for the given peripherals
     */
    Observable<PeripheralScanResult> createScan(Set<BluetoothPeripheral> peripherals) {
        // Forwarding happens here in doOnNext, so each result reaches the background scanner as a
        // one-element list. The subscriber in startScanning has nothing left to do.
        return bluetoothManager.getPeripheralScanner().scanInBackground(peripherals)
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult peripheralScanResult) throws Exception {
                        bluetoothManager.getBackgroundPeripheralScanner().
                                onBackgroundScanResult(Collections.singletonList(peripheralScanResult));
                    }
                });
    }

    public void handlePeripherals() {
        Set<BluetoothPeripheral> passivePeripherals = BLESharedPrefsManager.getPassivePeripherals();

        // An empty set stops the scan and ends the service, so nothing keeps scanning for no
        // peripherals.
        if (!passivePeripherals.isEmpty()) {
            log.d("Starting scan...");

            this.startScanning(passivePeripherals);
        } else {
            log.d("Peripherals are either null or empty. Stopping scan...");
            stopScan();

            // Shutdown the service since it is no longer running
            if (runningAsForegroundService) {
                stopForeground(true);
            }
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        //Belnovel needs to be initialized in this context in the event that it is 'woken' up in the
        //background with the app being in the background
        BelnovelMobile.getInstance().initialize(getApplicationContext());
        bluetoothManager = BelnovelBluetoothManager.getInstance();
        proxy = PassiveBluetoothManager.getInstance();
    }

    @Override
    public void onDestroy() {
        log.d("BelnovelBluetoothService onDestroy()");

        cleanup();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        log.d("BluetoothScanningService onStartCommand");

        // With START_STICKY the system may restart the service with a null intent. In that case
        // nothing is started and no scan runs.
        if (intent != null) {
            NotificationParams notificationParams = proxy.getNotificationParams();
            if (notificationParams != null && notificationParams.getNotification() != null) {
                startForeground(notificationParams.getId(), notificationParams.getNotification());
                runningAsForegroundService = true;
            } else {// When notification parameters are not set we will run in the background
                runningAsForegroundService = false;
            }
            handlePeripherals();
        } else {
            log.w("BluetoothScanningService was passed a null intent... ignoring...");
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only a background run schedules its own restart, about 1000 ms after the task is
        // removed. FLAG_CANCEL_CURRENT replaces any earlier pending restart, so at most one is
        // queued.
        if (!runningAsForegroundService) { // If we are a foreground service we do not need to restart
            Intent intent = new Intent(this, BluetoothScanningService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, pendingIntent);
        }
    }

    /**
     * It is not necessary to implement a binder for this service, however, if a binder is not
     * implemented, something must be returned instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startScanning(Set<BluetoothPeripheral> peripherals) {
        // Any earlier subscription is disposed first, so at most one scan runs.
        stopScan();

        scanningSubscription = createScan(peripherals)
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult peripheralScanResult) {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors are only logged. The scan ends and is not restarted here.
                        log.e(throwable.getMessage());
                    }
                });
    }

    public void stopScan() {
        // Safe to call repeatedly. The field is nulled so a later call does nothing.
        if (scanningSubscription != null) {
            if (!scanningSubscription.isDisposed()) {
                scanningSubscription.dispose();
            }
            scanningSubscription = null;
        }
    }
}
