package com.belnovel.mobile.ble;

import android.content.Context;
import android.os.Build;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.common.Log;
import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This manager handles all bluetooth for the library. It allows pairing and retrieving records from multiple devices,
 * one operation per mac address at a time. Everything for pairing, reading and scanning is handled through this class,
 * as defined in {@link IBelnovelBluetoothManager}.
 */
class BelnovelBluetoothManager implements IBelnovelBluetoothManager {

    private final static Log Log = new Log(false);

    private RxBleClient client;

    /**
     * Installed process-wide in the constructor. It replaces any RxJava error handler set earlier,
     * and every undeliverable RxJava error in the app then ends up here.
     */
    private static Consumer<? super Throwable> errorHandler = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {

            // The cause is tested before the wrapper type. A disconnection wrapped in an
            // UndeliverableException is therefore logged as a disconnection, without a stack
            // trace.
            if (throwable.getCause() instanceof BleDisconnectedException) {
                // The device disconnected while an asynchronous operation was still pending
                BelnovelBluetoothManager.Log.d("An unexpected device disconnection occurred: " + throwable.getCause().getMessage());
            } else if (throwable instanceof UndeliverableException) {
                // The error arrived after the receiver was already gone
                BelnovelBluetoothManager.Log.d("An error was not deliverable: " + throwable.getMessage());
                throwable.printStackTrace();
            } else {
                BelnovelBluetoothManager.Log.w("Uncaught error: " + throwable.getMessage());
            }
        }
    };

    /**
     * Keyed by mac address, holding at most one pairing or reading controller per address. An
     * entry is removed when its controller reports success or failure.
     */
    private final Map<String, BluetoothController> activeControllers = new ConcurrentHashMap<>();
    /**
     * The same map is passed to both scanners, so they share last-seen times.
     */
    private final Map<String, Long> lastSeenScanTimes = new ConcurrentHashMap<>();

    // This scanner handles the lower level peripheral scanning and handles the RX operations. It can listen
    // in the background only if the API level is 26 or higher
    private RxBackgroundPeripheralScanner backgroundPeripheralScanner;

    // This scanner handles the lower level peripheral scanning and handles the RX operations.
    private RxBlePeripheralScanner peripheralScanner;

    /**
     * Created lazily by getInstance, so the application context must be available before the first
     * call.
     */
    static BelnovelBluetoothManager instance;

    private BelnovelBluetoothManager(Context context) {
        // Create the RxAndroidBle client
        client = RxBleClient.create(context);
        // Must exist before the background scanner, which is built on top of it.
        peripheralScanner = new RxBlePeripheralScanner(client, lastSeenScanTimes);

        // The background scanner will not be created if the API level is lower than Oreo
        BackgroundPeripheralScanner backgroundScanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new BackgroundPeripheralScanner(context) : null;

        // Create the background scanner using RX
        backgroundPeripheralScanner = new RxBackgroundPeripheralScanner(context, client, peripheralScanner, backgroundScanner, lastSeenScanTimes);

        // Handles uncaught or undeliverable errors so they are logged instead of thrown
        RxJavaPlugins.setErrorHandler(errorHandler);
    }

    /**
     * Synchronized so that concurrent first calls create only one client and register the error
     * handler once.
     */
    public static synchronized BelnovelBluetoothManager getInstance() {
        if (instance == null) {
            instance = new BelnovelBluetoothManager(BelnovelMobile.getApplicationContext());
        }
        return instance;
    }


    /**
     * Cancels operations of all active controllers for a given peripheral, matched by its internal peripheral ID.
     *
     * @param peripheralID the peripheral ID whose operations are cancelled
     */
    @Override
    public void cancelOperationsForPeripheral(int peripheralID) {


        // Takes the same lock that pair and read use for check-and-put, so no controller is added
        // while this loop runs. Removals during iteration do not throw with ConcurrentHashMap.
        synchronized (activeControllers) {
            for (BluetoothController value : activeControllers.values()) {
                // Several mac addresses can share one peripheral ID, and all of their controllers
                // are cancelled.
                if (value.getBluetoothPeripheral().getPeripheralID() == peripheralID) {
                    value.cancelOperation();
                }
            }
        }
    }


    /**
     * Returns the {@link RxBackgroundPeripheralScanner}, which receives records via BLE events.
     * Background scanning is only available on API 26 and up.
     */
    @Override
    public RxBackgroundPeripheralScanner getBackgroundPeripheralScanner() {
        return backgroundPeripheralScanner;
    }

    // Fetches the client
    RxBleClient getClient() {
        return client;
    }


    /**
     * Retrieves the RX variant of the scanner.
     *
     * @return the Rx peripheral scanner
     */
    @Override
    public RxBlePeripheralScanner getPeripheralScanner() {
        return peripheralScanner;
    }


    /**
     * A null user, a null ID or an empty ID all count as no valid user.
     */
    public boolean haveValidUser() {
        User user = Session.getInstance().getUser();
        return user != null && user.getBelnovelUserID() != null && !user.getBelnovelUserID().isEmpty();
    }


    /**
     * Pairs a peripheral. If successful, the listener receives an 'onBonded' call; otherwise it receives 'onError'.
     * If an operation for the mac address is already in progress, its controller is returned.
     *
     * @param bluetoothPeripheral The device to use. By passing in a specific device, it allows us to create a {@link BluetoothController}
     *                            if it is supported.
     * @param macAddress          The mac address of the device to pair
     * @param peripheralListener  The listener to get called for the pairing status of the device.
     * @return The BluetoothController that handles the pairing.
     * @throws PackageAccessException Thrown if you do not have access to the bluetooth module.
     * @throws InvalidUserException   Thrown if no valid user is set.
     */
    @Override
    public BluetoothController pair(BluetoothPeripheral bluetoothPeripheral, final String macAddress, final PeripheralPairListener peripheralListener) throws PackageAccessException, InvalidUserException {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        // Make sure a valid user is set
        if (!haveValidUser()) {
            throw new InvalidUserException(BluetoothError.NoUser.getMessage());
        }

        // Create a controller listener to properly pass the bluetooth listener
        final BluetoothControllerListener activeControllerListener = new BluetoothControllerListener() {
            @Override
            public void onFail(BluetoothController bluetoothController, BluetoothError bluetoothError) {
                // The listener may be null; the controller is still removed.
                if (peripheralListener != null) {
                    peripheralListener.onError(bluetoothController.bluetoothDevice.getMacAddress(), bluetoothController.getBluetoothPeripheral(), new BelnovelBluetoothError(bluetoothError));
                }

                activeControllers.remove(bluetoothController.bluetoothDevice.getMacAddress());
            }

            @Override
            public void onSuccess(BluetoothController bluetoothController, List<Record> records) {
                if (peripheralListener != null) {
                    peripheralListener.onBonded(bluetoothController.bluetoothDevice.getMacAddress(), bluetoothController.getBluetoothPeripheral());
                }

                synchronized (activeControllers) {
                    // Removed only after the listener returns. A pair call for the same address
                    // made from inside onBonded therefore gets this finishing controller back
                    // instead of starting a new operation.
                    activeControllers.remove(bluetoothController.bluetoothDevice.getMacAddress());
                }
            }
        };

        // We are synchronized to prevent multiple operations on the same mac address
        synchronized (activeControllers) {
            // Check and put happen under one lock, so two calls for one address cannot both create
            // a controller. Pairing and reading share this map, so a read in progress also blocks
            // a pair for that address.
            BluetoothController controller = activeControllers.get(macAddress);
            if (controller == null) {
                controller = BluetoothControllerFactory.makeScanningController(bluetoothPeripheral, client.getBleDevice(macAddress));
                // Set before performOperation so that callbacks fired during the call reach the
                // listener.
                controller.setBluetoothControllerListener(activeControllerListener);
                // Put before performOperation. If the operation finishes synchronously, its
                // removal finds the entry and does not leave a stale one that blocks the address.
                activeControllers.put(macAddress, controller);
                // The user may have been cleared since the check above. In that case the error
                // goes through the listener, which also removes the entry, instead of being
                // thrown.
                if (haveValidUser()) {
                    controller.performOperation();
                } else {
                    controller.handleError(BluetoothError.NoUser);
                }
            } else {
                // The existing controller is returned. The listener passed in this call is never
                // used.
                Log.d("Operation for device already in progress; ?");
            }
            return controller;
        }
    }


    /**
     * Reads records from a peripheral. If successful, the listener receives the records via 'onRecords';
     * otherwise it receives 'onError'. If an operation for the mac address is already in progress,
     * its controller is returned.
     *
     * @param bluetoothPeripheral The device to use. By passing in a specific device, it allows us to create a {@link BluetoothController}
     *                            if it is supported.
     * @param macAddress          The mac address of the device to read
     * @param readListener  The listener to get called for the read status of the device.
     * @return The BluetoothController that will handle the read.
     * @throws PackageAccessException Thrown if you do not have access to the bluetooth module.
     * @throws InvalidUserException   Thrown if no valid user is set.
     */
    @Override
    public BluetoothController read(BluetoothPeripheral bluetoothPeripheral, final String macAddress, final PeripheralReadListener readListener) throws PackageAccessException, InvalidUserException {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        // Make sure a valid user is set
        if (!haveValidUser()) {
            throw new InvalidUserException(BluetoothError.NoUser.getMessage());
        }

        // Create a controller listener to properly pass the bluetooth listener
        final BluetoothControllerListener activeControllerListener = new BluetoothControllerListener() {
            @Override
            public void onFail(BluetoothController bluetoothController, BluetoothError bluetoothError) {
                if (readListener != null) {
                    readListener.onError(bluetoothController.bluetoothDevice.getMacAddress(), bluetoothController.getBluetoothPeripheral(), new BelnovelBluetoothError(bluetoothError));
                }

                synchronized (activeControllers) {
                    activeControllers.remove(bluetoothController.bluetoothDevice.getMacAddress());
                }
            }

            @Override
            public void onSuccess(BluetoothController bluetoothController, List<Record> records) {
                if (readListener != null) {
                    readListener.onRecords(bluetoothController.bluetoothDevice.getMacAddress(), bluetoothController.getBluetoothPeripheral(), records);
                }

                synchronized (activeControllers) {
                    activeControllers.remove(bluetoothController.bluetoothDevice.getMacAddress());
                }
            }
        };

        // We are synchronized to prevent multiple operations on the same mac address
        synchronized (activeControllers) {
            // Same single-controller-per-address rule as pair; an ongoing pair also blocks this
            // read.
            BluetoothController controller = activeControllers.get(macAddress);
            if (controller == null) {
                controller = BluetoothControllerFactory.makeReadingController(bluetoothPeripheral, client.getBleDevice(macAddress));
                controller.setBluetoothControllerListener(activeControllerListener);
                activeControllers.put(macAddress, controller);
                // Same re-check as in pair; without a user the failure is reported through
                // onError.
                if (haveValidUser()) {
                    controller.performOperation();
                } else {
                    controller.handleError(BluetoothError.NoUser);
                }
            } else {
                // The existing controller is returned. This call's listener is never notified.
                Log.d("Operation for device already in progress; ?");
            }
            return controller;
        }
    }

    /**
     * Scans are not tracked in activeControllers, so several scans can run at once. Unlike pair
     * and read, the user is checked before package access.
     */
    @Override
    public ScanningController scan(BluetoothPeripheral bluetoothPeripheral, final PeripheralScanListener scanListener) throws InvalidUserException, PackageAccessException {

        // Make sure we at least have a valid user before we scan
        if (!haveValidUser()) {
            throw new InvalidUserException(BluetoothError.NoUser.getMessage());
        }

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        ScanningController scanningController = new ScanningController(getPeripheralScanner(), bluetoothPeripheral);
        scanningController.scanOnce(new ScanningController.PeripheralScanListener() {
            @Override
            public void onError(ScanningController scanningController, BelnovelBluetoothError error) {
                if (scanListener != null) {
                    scanListener.onError(scanningController.getBluetoothPeripheral(), error);
                }
            }

            @Override
            public void onPeripheralFound(ScanningController scanningController, PeripheralScanResult scanResult) {
                if (scanListener != null) {
                    // The result is reported with the found device's mac address, which can then
                    // be passed to pair or read.
                    scanListener.onPeripheralScan(scanResult.getPeripheral(), scanResult.getDevice().getMacAddress());
                }
            }
        });
        return scanningController;
    }
}
