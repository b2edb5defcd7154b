/*
 * Receives the broadcasts that the background BLE scan sends through the PendingIntent built in
 * BackgroundPeripheralScanner, and forwards each one to the manager's background scanner. Only
 * ACTION_READ, and only on API 26 or later, is handled.
 */
package com.belnovel.mobile.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.belnovel.common.Log;

/**
 * Broadcast Receiver for passive peripheral scanning
 */
public class BackgroundBluetoothScanReceiver extends BroadcastReceiver {

    private final Log Log = new Log(false);
    public static final String ACTION_READ = "read_from_peripheral";
    private IBelnovelBluetoothManager bluetoothManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The manager is looked up again on every broadcast rather than kept from an earlier one.
        bluetoothManager = BelnovelBluetoothManager.getInstance();
        if (ACTION_READ.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                handleOreoPeripheralIntent(intent);
            } catch (BleScanException e) {
                Log.e(e);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void handleOreoPeripheralIntent(Intent intent) throws BleScanException {
        bluetoothManager.getBackgroundPeripheralScanner().onBackgroundScanResult(intent);
    }
}
