package com.belnovel.mobile.ble;

import com.belnovel.common.Log;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeoutException;

/**
 * Runs one foreground scan for a peripheral and reports the first advertisement that matches it.
 */
class ScanningController {

    private static final Log Log = new Log(false);

    private final RxBlePeripheralScanner peripheralScanner;
    private final BluetoothPeripheral bluetoothPeripheral;
    private Disposable scanDisposable;
    private PeripheralScanListener listener;

    ScanningController(RxBlePeripheralScanner peripheralScanner, BluetoothPeripheral bluetoothPeripheral) {
        this.peripheralScanner = peripheralScanner;
        this.bluetoothPeripheral = bluetoothPeripheral;
    }

    /**
     * Scans until the first match, which goes to onPeripheralFound. A scan that cannot run, or finds
     * nothing within the peripheral's connection timeout, ends in onError. A scan already running
     * is stopped first.
     */
    void scanOnce(final PeripheralScanListener listener) {
        cleanup();
        this.listener = listener;
        Log.i("Scanning for " + bluetoothPeripheral.getName());
        scanDisposable = peripheralScanner.scanInForeground(bluetoothPeripheral)
                .firstOrError()
                .subscribe(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult scanResult) {
                        Log.i("Found " + scanResult.getDevice().getMacAddress());
                        listener.onPeripheralFound(ScanningController.this, scanResult);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e("Scan failed", throwable);
                        listener.onError(ScanningController.this, toBluetoothError(throwable));
                    }
                });
    }

    private static BelnovelBluetoothError toBluetoothError(Throwable t) {
        if (t instanceof BelnovelBluetoothError) {
            return (BelnovelBluetoothError) t;
        }
        if (t instanceof TimeoutException) {
            return new BelnovelBluetoothError(BluetoothError.ConnectionTimeout);
        }
        if (t instanceof BluetoothStateException) {
            switch (((BluetoothStateException) t).getState()) {
                case LOCATION_PERMISSIONS_NEEDED:
                case LOCATION_OFF:
                    return new BelnovelBluetoothError(BluetoothError.InvalidPermissions);
                case BLUETOOTH_OFF:
                case BLUETOOTH_NOT_AVAILABLE:
                    return new BelnovelBluetoothError(BluetoothError.BluetoothTurnedOff);
            }
        }
        return new BelnovelBluetoothError(BluetoothError.CommunicationFailure);
    }

    BluetoothPeripheral getBluetoothPeripheral() {
        return bluetoothPeripheral;
    }

    /**
     * Stops the scan without telling the listener.
     */
    void cleanup() {
        if (scanDisposable != null) {
            scanDisposable.dispose();
            scanDisposable = null;
        }
    }

    /**
     * Whether the scan still runs: no match, failure or stop yet.
     */
    boolean isScanning() {
        return scanDisposable != null && !scanDisposable.isDisposed();
    }

    /**
     * Stops a running scan and reports Cancelled to its listener. A finished scan is left as it is.
     */
    void cancel() {
        boolean scanning = isScanning();
        cleanup();
        if (scanning) {
            listener.onError(this, new BelnovelBluetoothError(BluetoothError.Cancelled));
        }
    }

    interface PeripheralScanListener {
        void onPeripheralFound(ScanningController scanningController, PeripheralScanResult scanResult);

        void onError(ScanningController scanningController, BelnovelBluetoothError error);
    }
}
