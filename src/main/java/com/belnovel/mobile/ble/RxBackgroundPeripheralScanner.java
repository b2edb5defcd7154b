/*
 * Runs background scans for registered peripherals and funnels their results into one relay.
 * scanInBackground picks a path from the API level and preferForegroundService: on API 26 and up
 * without that preference it starts the background scanner each time the shared scanner reports
 * READY_TO_SCAN, with results arriving as intents through onBackgroundScanResult(Intent);
 * otherwise it starts a foreground or plain scanning service. Results pushed through
 * onBackgroundScanResult reach subscribers of the returned stream, and each one records its scan
 * time per MAC address in the shared map. cancelBackgroundScan stops the background scanner and
 * the service.
 */
package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.jakewharton.rxrelay2.PublishRelay;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RxBackgroundPeripheralScanner {
    /**
     * A PublishRelay passes on only the results published while someone is subscribed, drops the
     * rest, and never terminates.
     */
    private final PublishRelay<PeripheralScanResult> scanResultPublishRelay = PublishRelay.create();
    private final RxBleClient rxBleClient;
    private final RxBlePeripheralScanner peripheralScanner;
    private final BackgroundPeripheralScanner backgroundPeripheralScanner;
    private final Map<String, Long> lastScanTimes;
    /**
     * Defaults to true below API 26 and false on 26 and up; a later change affects only the next
     * scanInBackground call.
     */
    private boolean preferForegroundService = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    private Context context;


    RxBackgroundPeripheralScanner(Context context, RxBleClient rxBleClient, RxBlePeripheralScanner peripheralScanner, BackgroundPeripheralScanner backgroundPeripheralScanner, Map<String, Long> lastScanTimes) {
        this.context = context;
        this.rxBleClient = rxBleClient;
        this.peripheralScanner = peripheralScanner;
        this.backgroundPeripheralScanner = backgroundPeripheralScanner;
        this.lastScanTimes = lastScanTimes;
    }

    private Observable<PeripheralScanResult> backgroundScanResults() {
        return scanResultPublishRelay
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult peripheralScanResult) throws Exception {
                        // Runs once per subscriber for each result and overwrites the previous
                        // time stored for that MAC address.
                        lastScanTimes.put(peripheralScanResult.getDevice().getMacAddress(), peripheralScanResult.getScanTime());
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private List<PeripheralScanResult> parseScanResults(@NonNull Intent intent) throws BleScanException {
        final List<PeripheralScanResult> scanResults = new ArrayList<>();
        // Decodes the scan results carried by the intent; a decoding failure is thrown as
        // BleScanException.
        List<ScanResult> results = rxBleClient.getBackgroundScanner().onScanResultReceived(intent);
        for (final com.polidea.rxandroidble2.scan.ScanResult scanResult : results) {

            // Each raw result is matched against the passive peripherals held in shared
            // preferences, and distinct keeps only the first match per MAC address. If two
            // registered peripherals match one device, one result is added.
            PeripheralScanHelper.mapToPeripheralResult(scanResult, BLESharedPrefsManager.getPassivePeripherals())
                    .distinct(new Function<PeripheralScanResult, String>() {
                        @Override
                        public String apply(PeripheralScanResult peripheralScanResult) throws Exception {
                            return peripheralScanResult.getDevice().getMacAddress();
                        }
                    })
                    .blockingForEach(new Consumer<PeripheralScanResult>() {
                        @Override
                        public void accept(PeripheralScanResult peripheralScanResult) {

                            scanResults.add(peripheralScanResult);
                        }
                    });
        }
        return scanResults;
    }

    void cancelBackgroundScan() {
        // The background scanner is stopped only on API 26 and up, but the scanning service is
        // stopped at every API level, whichever path started the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backgroundPeripheralScanner.stopScan();
        }
        Intent intent = new Intent(context, BluetoothScanningService.class);
        context.stopService(intent);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    void onBackgroundScanResult(@NonNull Intent intent) {

        onBackgroundScanResult(parseScanResults(intent));

    }

    Observable<PeripheralScanResult> scanInBackground(final Set<BluetoothPeripheral> peripherals) {

        Intent intent = new Intent(context, BluetoothScanningService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!preferForegroundService) {
                // switchMap drops the previous inner stream on each state change. A READY_TO_SCAN
                // state starts the background scan again and relays results; any other state
                // switches to a stream that never emits, so no results flow until the scanner is
                // ready again.
                return peripheralScanner.observeScanState()
                        .switchMap(new Function<RxBlePeripheralScanner.ScanState, ObservableSource<PeripheralScanResult>>() {
                            @Override
                            public ObservableSource<PeripheralScanResult> apply(RxBlePeripheralScanner.ScanState scanState) throws Exception {

                                if(scanState == RxBlePeripheralScanner.ScanState.READY_TO_SCAN){
                                    backgroundPeripheralScanner.startScan(peripherals);
                                    return backgroundScanResults();
                                }
                                return Observable.never();
                            }
                        });
            } else {

                // On this path the returned stream carries only the results that are pushed in
                // through onBackgroundScanResult.
                context.startForegroundService(intent);
            }
        } else {

            context.startService(intent);

        }
        // Shared return for both service paths.
        return backgroundScanResults();
    }

    void setPreferForegroundService(boolean preferForegroundService) {
        this.preferForegroundService = preferForegroundService;
    }

    /**
     * Publishes the results in list order; an empty list publishes nothing.
     */
    void onBackgroundScanResult(@NonNull List<PeripheralScanResult> peripheralScanResults) {

            for (PeripheralScanResult result : peripheralScanResults) {
                scanResultPublishRelay.accept(result);
            }

    }
}
