/*
 * Matches raw scan results against registered peripherals and shapes scan filters for them.
 * mapToPeripheralResult streams the given peripherals, keeps each one whose name pattern matches
 * the advertised or device name and whose broadcasting service UUID appears inside an advertised
 * service UUID, and wraps each survivor with the device, scan record, callback type and a
 * millisecond timestamp. addManufacturerDataFilter narrows a filter builder for two peripheral IDs
 * using the settled bit from RxScaleAdvertisedConfigFactory.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

class PeripheralScanHelper {

    /**
     * Balanced mode; like the low latency settings below, it reports every matching advertisement
     * rather than only the first or lost ones.
     */
    private static final ScanSettings BALANCED_SCAN_SETTINGS = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build();

    private static final ScanSettings LOW_LATENCY_SCAN_SETTINGS = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build();

    /**
     * Emits zero, one or several results for one scan, one per matching peripheral, and completes
     * synchronously because the source is a plain iterable.
     */
    static Observable<PeripheralScanResult> mapToPeripheralResult(final com.polidea.rxandroidble2.scan.ScanResult from, Collection<BluetoothPeripheral> bluetoothPeripherals){
        return Observable.fromIterable(bluetoothPeripherals)
                .filter(new Predicate<BluetoothPeripheral>() {
                    @Override
                    public boolean test(BluetoothPeripheral bluetoothPeripheral) {

                        boolean matchesName = bluetoothPeripheral.matchesRegexPattern(from.getScanRecord().getDeviceName()) ||
                                bluetoothPeripheral.matchesRegexPattern(from.getBleDevice().getName());
                        boolean matchesUUID = false;
                        if (matchesName) {
                            // A scan record with no service UUIDs is treated as an empty list, so
                            // no UUID can match and the peripheral is dropped even when its name
                            // matches.
                            List<ParcelUuid> upperServiceUuids = (from.getScanRecord().getServiceUuids() != null) ? from.getScanRecord().getServiceUuids() : new ArrayList<ParcelUuid>();

                            for (ParcelUuid uuid : upperServiceUuids) {
                                // The comparison is a case-insensitive substring test, so a
                                // shorter configured value such as "181d" matches any advertised
                                // UUID string that contains it.
                                String uuidString = uuid.toString().toLowerCase();
                                String broadcastString = bluetoothPeripheral.getBroadcastingServiceUUID().toLowerCase();
                                matchesUUID = matchesUUID || uuidString.contains(broadcastString);
                            }
                        }

                        // A peripheral is kept only when both the name and a service UUID match.
                        return matchesName && matchesUUID;
                    }
                })
                .map(new Function<BluetoothPeripheral, PeripheralScanResult>() {
                    @Override
                    public PeripheralScanResult apply(BluetoothPeripheral bluetoothPeripheral) {

                        // The timestamp is converted from nanoseconds to milliseconds, for example
                        // 2,500,000,000 ns becomes 2500 ms.
                        return new PeripheralScanResult(bluetoothPeripheral, from.getBleDevice(), from.getScanRecord(),
                                from.getCallbackType(),
                                TimeUnit.MILLISECONDS.convert(from.getTimestampNanos(), TimeUnit.NANOSECONDS));
                    }
                });

    }

    static void addManufacturerDataFilter(BluetoothPeripheral peripheral, com.polidea.rxandroidble2.scan.ScanFilter.Builder builder){
        // Only peripheral IDs 16 and 17 get a manufacturer data filter; for any other ID the
        // builder is left unchanged.
        if (peripheral.getPeripheralID() == 16 || peripheral.getPeripheralID() == 17) {
            RxAdvertisedReadingController.ScaleConfig config = RxScaleAdvertisedConfigFactory.getScaleConfig(peripheral.getPeripheralID());
            // Only match advertisements whose settled bit at byte 6 has the configured value
            byte[] manufacturerData = new byte[9];
            manufacturerData[6] = (byte) config.settledBitValue;
            byte[] manufacturerMask = new byte[9];
            // A mask of 1 at byte 6 compares only bit 0 of that byte, and every other byte has a
            // zero mask, so none of them is checked.
            manufacturerMask[6] = 1;
            builder.setManufacturerData(config.manufacturerId, manufacturerData, manufacturerMask);
        }
    }
}
