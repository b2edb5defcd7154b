/*
 * Starts and stops the platform BLE scan that keeps running outside the foreground, delivering
 * matches as broadcasts to BackgroundBluetoothScanReceiver instead of callbacks. The scan settings
 * are built once in the constructor. Each startScan builds one filter per peripheral that has a
 * broadcasting service, and peripheral ID 17 gets an added manufacturer-data condition.
 * createPendingIntent builds an equal PendingIntent on every call, which is how stopScan and
 * cancel reach the registration made by startScan.
 */
package com.belnovel.mobile.ble;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.belnovel.common.Log;
import com.belnovel.mobile.BelnovelMobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.O)
class BackgroundPeripheralScanner {

    private final Log Log = new Log(false);

    private final BluetoothAdapter bluetoothAdapter;
    private final ScanSettings scanSettings;
    private Context context;

    BackgroundPeripheralScanner(Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager)context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        
        this.bluetoothAdapter = bluetoothManager.getAdapter();

        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Every matching advertisement is reported, in balanced power mode, and the hardware is
        // asked for a sticky match after a single advertisement.
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
        scanSettings = builder.build();
    }

    /**
     * A peripheral with no broadcasting service UUID gets no filter, so an empty set, or one with
     * no such UUIDs, yields an empty list.
     */
    List<ScanFilter> getScanFilters(Set<BluetoothPeripheral> peripherals) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        for (BluetoothPeripheral peripheral : peripherals) {
            Log.d("Adding peripheral to background scan: " + peripheral.getPeripheralID());
            if (peripheral.getBroadcastingService() != null) {
                UUID broadcastingUUID = peripheral.getBroadcastingService();
                Log.d("With broadcasting uuid: : " + broadcastingUUID.toString());

                ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                filterBuilder.setServiceUuid(new ParcelUuid(broadcastingUUID));

                // Only ID 17 changes anything here; other IDs leave the filter matching on the
                // service UUID alone.
                addManufacturerDataFilter(peripheral.getPeripheralID(), filterBuilder);

                scanFilters.add(filterBuilder.build());
            }
        }

        return scanFilters;
    }

    void addManufacturerDataFilter(int peripheralID, ScanFilter.Builder filterBuilder) {

        // for scales we need to add manufacture data since measurement completion is set in a
        // manufacture address
        if (peripheralID == 17) {
            RxAdvertisedReadingController.ScaleConfig scaleConfig =
                    RxScaleAdvertisedConfigFactory.getScaleConfig(peripheralID);
            // mask of 0x01 means we are only looking at a specific bit in byte 7
            byte[] manufacturerDataMask = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,
                    (byte) 0x01,0x00,0x00};

            byte[] manufacturerData = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,
                    (byte)scaleConfig.settledBitValue,0x00,0x00};

            // A match needs the advertised byte at index 6, ANDed with the mask, to equal
            // settledBitValue ANDed with the mask, so only bit 0 counts. With a settledBitValue of
            // 1, an advertised byte of 0x05 matches and 0x04 does not.
            filterBuilder.setManufacturerData(scaleConfig.manufacturerId,
                    manufacturerData, manufacturerDataMask);
        }

    }

    void startScan(Set<BluetoothPeripheral> peripherals) {
        Log.d("Starting Android passive background scanning.");

        // getBluetoothLeScanner returns null while Bluetooth is off. In that case, or when there
        // is no adapter, the scan silently does not start.
        BluetoothLeScanner bluetoothLeScanner = null;
        if (bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(getScanFilters(peripherals), scanSettings, createPendingIntent(context));
        }
    }

    void stopScan() {
        Log.d("Stopping Android passive background scanning.");

        BluetoothLeScanner bluetoothLeScanner = null;
        if (bluetoothAdapter != null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (bluetoothLeScanner != null) {
            // A freshly built but equal PendingIntent identifies the scan that startScan
            // registered.
            bluetoothLeScanner.stopScan(createPendingIntent(context));
        }

        // The PendingIntent itself is cancelled even when no scanner was available to stop.
        createPendingIntent(context).cancel();
    }

    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, BackgroundBluetoothScanReceiver.class);
        intent.setAction(BackgroundBluetoothScanReceiver.ACTION_READ);
        // The request code, target component and action together identify the PendingIntent.
        // FLAG_UPDATE_CURRENT reuses the existing one instead of creating a second.
        return PendingIntent.getBroadcast(BelnovelMobile.getApplicationContext(), 999, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
