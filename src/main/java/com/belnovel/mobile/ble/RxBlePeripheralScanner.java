/*
 * Wraps an RxBleClient to scan for known peripherals and turn raw scan results into
 * PeripheralScanResult items. Each scan method watches the adapter's ScanState through
 * observeScanState and uses switchMap, so a state change disposes the running scan and picks a new
 * stream: the background scan idles while Bluetooth or location is off, the foreground scan fails
 * on any non-ready state, and the single-device scan fails on off, unavailable or permission
 * states. Filters come from each peripheral's broadcasting service and manufacturer data, and
 * foreground results update the shared lastSeenTimes map.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import androidx.annotation.VisibleForTesting;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.belnovel.common.Log;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class RxBlePeripheralScanner {

    /**
     * Instance logger whose field name matches its class, so the Log.i and Log.d calls below go to
     * this instance.
     */
    private Log Log;
    private ScanSettings backgroundScanSettings;
    private ScanSettings foregroundScanSettings;
    private final RxBleClient client;
    /**
     * Last scan time per MAC address, written by scanInForeground; the map passed in is stored by
     * reference, so the caller sees every update.
     */
    private Map<String, Long> lastSeenTimes;

    RxBlePeripheralScanner(RxBleClient client, Map<String, Long> lastSeenTimes) {
        // Balanced mode for background scans and low latency for foreground and single-device
        // scans; both report every matching advertisement rather than only the first.
        this.backgroundScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();

        this.foregroundScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        this.Log = new Log(false);
        this.client = client;
        this.lastSeenTimes = lastSeenTimes;
    }

    /**
     * Creates the filters used during discovery.  For each peripheral with a broadcasting service
     * a service UUID filter is created, together with its manufacturer data filter.
     *
     * @param peripherals The list of peripherals that we're creating filters for.
     * @return a list of filters.
     */
    @VisibleForTesting
    List<ScanFilter> createFilters(Set<BluetoothPeripheral> peripherals) {
        List<ScanFilter> filters = new ArrayList<>();

        // Peripherals without a broadcasting service get no filter, and if building a peripheral's
        // filter throws, only that peripheral is skipped. Example: three peripherals, one with a
        // null service and one whose manufacturer filter throws, yield one filter.
        for(BluetoothPeripheral peripheral : peripherals) {
            if(peripheral.getBroadcastingService() != null) {
                try {
                    UUID broadcastingUUID = peripheral.getBroadcastingService();
                    ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(broadcastingUUID));
                    PeripheralScanHelper.addManufacturerDataFilter(peripheral, scanFilterBuilder);
                    filters.add(scanFilterBuilder.build());
                }
                catch (Exception ignored) {
                }
            }
        }

        return filters;
    }

    Observable<PeripheralScanResult> createScanObservable(ScanSettings scanSettings, final Collection<BluetoothPeripheral> peripherals) {
        // The HashSet drops peripherals that are equal, so duplicates produce a single filter; the
        // original collection, not the set, is handed to the result mapping.
        List<ScanFilter> filters = createFilters(new HashSet<>(peripherals));

        return client.scanBleDevices(scanSettings, filters.toArray(new ScanFilter[filters.size()]))
                .flatMap(new Function<ScanResult, Observable<PeripheralScanResult>>() {
                    @Override
                    public Observable<PeripheralScanResult> apply(ScanResult scanResult) {
                        // flatMap lets the helper emit any number of peripheral results for one
                        // scan result, including none.
                        return PeripheralScanHelper.mapToPeripheralResult(scanResult, peripherals);
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult scanResult) {
                        Log.i("Processed Scan result for peripheral");
                        Log.d(scanResult.toString());
                    }
                });
    }

    Observable<ScanState> observeScanState() {
        // never() is merged in so the state stream does not complete even if the client's change
        // stream does; startWith emits the current state at once and distinctUntilChanged drops
        // repeats, so a current READY followed by a READY change event yields one item.
        return client
                .observeStateChanges()
                .mergeWith(Observable.<RxBleClient.State>never())
                .startWith(client.getState())
                .distinctUntilChanged()
                .map(new BleScanStateMapper());
    }

    Observable<PeripheralScanResult> scanForDevice(final RxBleDevice device, final BluetoothPeripheral peripheral) {

        // Filters on this device's address (and, for the advertising scales, the settled bit).
        // Each result is tagged with the given peripheral without further matching.
        ScanFilter.Builder deviceFilterBuilder = new ScanFilter.Builder().setDeviceAddress(device.getMacAddress());
        PeripheralScanHelper.addManufacturerDataFilter(peripheral, deviceFilterBuilder);
        ScanFilter deviceFilter = deviceFilterBuilder.build();

        // switchMap ends the running scan on each state change; a change to an off, unavailable or
        // permission state ends the whole stream with an error, and only READY_TO_SCAN, the sole
        // default case, starts a scan.
        return observeScanState()
                .switchMap(new Function<ScanState, ObservableSource<? extends ScanResult>>() {
                    @Override
                    public ObservableSource<? extends ScanResult> apply(ScanState scanState) {
                        switch (scanState) {
                            case BLUETOOTH_OFF:
                            case BLUETOOTH_NOT_AVAILABLE:
                                return Observable.error(new BelnovelBluetoothError(BluetoothError.BluetoothTurnedOff));
                            case LOCATION_PERMISSIONS_NEEDED:
                            case LOCATION_OFF:
                                return Observable.error(new BelnovelBluetoothError(BluetoothError.InvalidPermissions));
                            default:
                                return client.scanBleDevices(foregroundScanSettings, deviceFilter);
                        }
                    }
                })
                .map(new Function<ScanResult, PeripheralScanResult>() {
                    @Override
                    public PeripheralScanResult apply(ScanResult deviceScanResult) {
                        return new PeripheralScanResult(peripheral, deviceScanResult.getBleDevice(), deviceScanResult.getScanRecord(), deviceScanResult.getCallbackType(), deviceScanResult.getTimestampNanos());
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult scanResult) {
                        Log.i("Processed Scan result for peripheral");
                        Log.d(scanResult.toString());
                    }
                });
    }

    Observable<PeripheralScanResult> scanInBackground(final Collection<BluetoothPeripheral> peripherals) {
        return observeScanState()
                .switchMap(new Function<ScanState, ObservableSource<? extends PeripheralScanResult>>() {
                    @Override
                    public ObservableSource<? extends PeripheralScanResult> apply(ScanState scanState) {
                        // Scanning starts only in READY_TO_SCAN; NOT_AVAILABLE errors, while off
                        // and permission states return never(), so the stream idles without error
                        // until switchMap sees READY_TO_SCAN again and starts a fresh scan.
                        switch (scanState) {
                            case READY_TO_SCAN:
                                return createScanObservable(backgroundScanSettings, peripherals);
                            case BLUETOOTH_NOT_AVAILABLE:
                                return Observable.error(new BluetoothStateException(scanState));
                            case LOCATION_PERMISSIONS_NEEDED:
                            case BLUETOOTH_OFF:
                            case LOCATION_OFF:
                            default:
                                return Observable.never();
                        }
                    }
                });
    }

    Observable<PeripheralScanResult> scanInForeground(final BluetoothPeripheral peripheral) {
        return observeScanState()
                .switchMap(new Function<ScanState, ObservableSource<? extends PeripheralScanResult>>() {
                    @Override
                    public ObservableSource<? extends PeripheralScanResult> apply(ScanState scanState) throws Exception {
                        // Any state other than READY_TO_SCAN, including a later change away from
                        // it, ends the foreground scan with a BluetoothStateException.
                        if(scanState == ScanState.READY_TO_SCAN) {
                            return createScanObservable(foregroundScanSettings, Collections.singleton(peripheral));
                        }
                        return Observable.error(new BluetoothStateException(scanState));
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult scanResult) {
                        // Records the result's scan time under its MAC address, overwriting that
                        // device's previous entry. The timeout after this step fails the stream
                        // with a TimeoutException if no result arrives for
                        // getConnectionTimeoutInterval seconds, counted from subscription and
                        // after each result.
                        lastSeenTimes.put(scanResult.getDevice().getMacAddress(), scanResult.getScanTime());
                    }
                })
                .timeout(peripheral.getConnectionTimeoutInterval(), TimeUnit.SECONDS);
    }

    /**
     * States produced by BleScanStateMapper; each scan method above chooses a stream per state.
     */
    enum ScanState {
        BLUETOOTH_NOT_AVAILABLE,
        LOCATION_PERMISSIONS_NEEDED,
        BLUETOOTH_OFF,
        LOCATION_OFF,
        READY_TO_SCAN
    }
}
