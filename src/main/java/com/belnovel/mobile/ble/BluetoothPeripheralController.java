package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import androidx.annotation.NonNull;

import com.belnovel.common.Log;
import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

//The purpose of the BluetoothPeripheralController is to manage reading, pairing and bonding operations with a specified
//peripheral. After a peripheral is found, the controller will then allow the user to specify if they would like to bond
//or read from the peripheral. When either of those actions are completed, this class will appropriately submit the
//resulting records and notify the user of the results of the operation. It is imperative that anything after scanning
//should be handled by this controller, because it handles all of the callbacks and responds appropriately. It is not
//advisable to use the BluetoothScanningController alongside this controller, as there may be some confusion when it
//comes to callback information.
public class BluetoothPeripheralController {
    Log log = new Log(true);
    private IBelnovelBluetoothManager bluetoothManager;
    private BluetoothPeripheral bluetoothPeripheral;

    // Holds the weak reference for the listener. Weak reference implementation
    // keeps any leaks from occurring and clearing after an inappropriate call
    // to the delegate.
    private WeakReference<BluetoothPeripheralControllerListener> wrListener = new WeakReference<>(null);

    /**
     * Both listeners are held weakly, so the caller must keep its own strong reference. Once a
     * listener is collected, its callbacks are skipped without notice.
     */
    private WeakReference<DeprecatedBluetoothPeripheralControllerListener> deprecatedListener =
            new WeakReference<>(null);

    //Holds the current configured operation for the scanning controller
    private ScanningController scanningController;
    /**
     * Assigned only from the scan callback, and never cleared by cleanup(). isReading() treats
     * null as not reading.
     */
    private BluetoothController bluetoothController;
    
    /**
     * Warning: The peripheral controller acts on BluetoothPeripherals when it knows the peripheral, meaning you must scan
     * before operating. The user who implements this controller must specify the peripheral they wish to operate on
     * prior to operating, which means that they must first make a call to scan the devices using a BluetoothScanningController,
     * which in the delegate callback, will notify the user when a device has been discovered.
     *
     * Along with this, if a user wishes to read or bond with a peripheral, they must disconnect their listener from
     * the BluetoothScanningController and form another BluetoothPeripheralController to perform another operation.
     * If the user does not, this will possible result in undetermined or undesired behavior. The class flow is organized
     * so that it will notify one listener of events occurring from scan->                read->                end or
     *                                                                         ->               bond->                end.
     */

    @Deprecated
    public BluetoothPeripheralController(DeprecatedBluetoothPeripheralControllerListener listener) {
        this();
        setPeripheralControllerListener(listener);
    }

    public BluetoothPeripheralController() {
        this(BelnovelBluetoothManager.getInstance());
    }

    /**
     * Package-private so a different IBelnovelBluetoothManager can be supplied in place of the
     * shared instance.
     */
    BluetoothPeripheralController(IBelnovelBluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }


    /**
     * Releases the scan and the foreground registration only. bluetoothController and
     * bluetoothPeripheral keep their values.
     */
    private void cleanup() {
        if (getScanningController() != null) {
            getScanningController().cleanup();
            scanningController = null;
        }
        PassiveBluetoothManager.getInstance().unregisterForegroundBluetoothController();
    }

    /**
     * Will force the Bluetooth radio to enable and turn on
     */
    public static void enableBluetooth() {
        Context context = BelnovelMobile.getApplicationContext();

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context
                .BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();

        int state = adapter.getState();
        // Only a radio that is off or turning off is enabled. An adapter that is on or turning on
        // is left alone.
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            adapter.enable();
        }
    }

    /**
     * Both listeners hear about the failure, the newer one first. The deprecated listener is told
     * about a read failure or cancellation only when the device controller is in READ mode.
     * Otherwise, including before any device controller exists, it gets didNotPairPeripheral.
     */
    private void handleFail(BluetoothPeripheral peripheral, BluetoothError e) {
        log.d("Operation failed with error: " + e.getMessage());

        BluetoothPeripheralControllerListener listener = wrListener.get();
        if (listener != null) listener.onFail(this, peripheral, e);

        DeprecatedBluetoothPeripheralControllerListener deprecatedListener = this.deprecatedListener.get();
        if (deprecatedListener != null) {
            if (isReading(bluetoothController)) {
                if (e == BluetoothError.Cancelled) {
                    deprecatedListener.didCancelReadingForPeripheral(this, peripheral);
                } else {
                    deprecatedListener.readingFailedForPeripheral(this, peripheral, e);
                }
            } else {
                deprecatedListener.didNotPairPeripheral(this, peripheral, e);
            }
        }

        cleanup();
    }

    /**
     * The newer listener always gets onPeripheralDiscovered. The deprecated one gets either the
     * ready-to-read or the pairing callback, depending on the operation asked for (the device
     * controller is made only after this).
     */
    private void handlePeripheralFound(BluetoothPeripheral peripheral, BluetoothController.ControllerMode operation) {
        BluetoothPeripheralControllerListener listener = wrListener.get();
        DeprecatedBluetoothPeripheralControllerListener deprecatedListener = this.deprecatedListener.get();

        if (listener != null) listener.onPeripheralDiscovered(this, peripheral);
        if (deprecatedListener != null) {
            if (operation == BluetoothController.ControllerMode.READ) {
                deprecatedListener.isReadyToReadFromPeripheral(this, peripheral);
            } else {
                deprecatedListener.isPairing(this, peripheral);
            }
        }
    }

    /**
     * In read mode the newer listener's onSuccess is reached only through shouldSubmitRecords, and
     * its return value decides submission. In pair mode onSuccess gets an empty list and its
     * return value is ignored.
     */
    private void handleSuccess(List<Record> records) {
        BluetoothPeripheralControllerListener listener = wrListener.get();

        if (isReading(bluetoothController)) {
            if (shouldSubmitRecords(bluetoothController, records)) {
                Session.getInstance().submitRecords(records);
            }

        } else { // Pair type operation
            DeprecatedBluetoothPeripheralControllerListener deprecatedListener = this.deprecatedListener.get();

            if (listener != null) listener.onSuccess(this, bluetoothController.bluetoothPeripheral, records);
            if (deprecatedListener != null) deprecatedListener.didPairPeripheral(this, bluetoothController.bluetoothPeripheral);
        }
        cleanup();
    }

    private static boolean isReading(BluetoothController controller) {
        return controller != null && controller.operation() == BluetoothController.ControllerMode.READ;
    }

    /**
     * This can be called at any time to cancel any operation that is in progress with this peripheral.
     * It will also handled the disconnection of the bluetooth listener.
     */
    public void cancel() {
        // Each step is null-checked, so cancel() may be called before any operation has started.
        if (getScanningController() != null) {
            getScanningController().cancel();
        }
        if (getBluetoothController() != null) {
            getBluetoothController().cancelOperation();
        }

        cleanup();
    }


    BluetoothController getBluetoothController() {
        return bluetoothController;
    }

    /**
     * Returns the bluetooth peripheral associated with the operation
     */
    public BluetoothPeripheral getBluetoothPeripheral() {
        return bluetoothPeripheral;
    }

    ScanningController getScanningController() {
        return scanningController;
    }

    /**
     * If the user wishes to find out whether or not we have an operation in progress, it will return false
     * if the operation has not yet started. The operation runs while its scan does, then while its device
     * controller does.
     */
    public boolean operationInProgress() {
        return getScanningController() != null && getScanningController().isScanning()
                || bluetoothController != null && bluetoothController.operationInProgress();
    }

    /**
     * Pairs a device for the peripheral controller. When operation finishes, we the listener is called. This is an
     * overloaded method for a default peripheral controller listener to limit new changes
     */
    public boolean pairPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener) {
        setPeripheralControllerListener(listener);

        try {
            return performOperation(BluetoothController.ControllerMode.SCAN, peripheral);
        } catch (InvalidUserException e) {
            handleFail(peripheral, BluetoothError.NoUser);
        } catch (PackageAccessException e) {
            handleFail(peripheral, BluetoothError.INVALID_LICENSE);
        }
        return false;
    }

    /**
     * Returns false without side effects while operationInProgress() holds. Otherwise it returns
     * true as soon as the scan is started, and the outcome arrives later through the listeners.
     * The checked exceptions are left for the public callers to turn into NoUser or
     * INVALID_LICENSE failures.
     */
    boolean performOperation(BluetoothController.ControllerMode operation, @NonNull final BluetoothPeripheral bluetoothPeripheral) throws PackageAccessException, InvalidUserException {
        if (operationInProgress()) return false;

        // Other manager operations on the same peripheral ID are cancelled before this scan
        // starts, so only this controller drives that peripheral.
        bluetoothManager.cancelOperationsForPeripheral(bluetoothPeripheral.getPeripheralID());
        this.bluetoothPeripheral = bluetoothPeripheral;

        IBelnovelBluetoothManager.PeripheralScanListener listener = new IBelnovelBluetoothManager.PeripheralScanListener() {
            @Override
            public void onPeripheralScan(BluetoothPeripheral bluetoothPeripheral, String deviceAddress) {
                handlePeripheralFound(bluetoothPeripheral, operation);

                // Respond to scan response and begin operation
                try {
                    // The device controller is created only after a scan result arrives. Until
                    // then bluetoothController is null, or still holds the one from an earlier
                    // operation.
                    bluetoothController = performOperationForDevice(operation, bluetoothPeripheral, deviceAddress);
                } catch (InvalidUserException e) {
                    handleFail(bluetoothPeripheral, BluetoothError.NoUser);
                }
            }

            @Override
            public void onError(BluetoothPeripheral peripheral, BelnovelBluetoothError e) {
                //We've encountered an error, lets inform the user
                handleFail(peripheral, e.getError());
            }
        };

        // Registration comes before the scan. Every later success, failure or cancel unregisters
        // it again through cleanup().
        PassiveBluetoothManager.getInstance().registerForegroundBluetoothController();
        scanningController = bluetoothManager.scan(bluetoothPeripheral, listener);

        return true;
    }

    BluetoothController performOperationForDevice(BluetoothController.ControllerMode operation, BluetoothPeripheral bluetoothPeripheral, String deviceAddress) throws PackageAccessException, InvalidUserException {
        BluetoothController deviceController = null;

        // SCAN mode pairs and READ mode reads. Any other mode yields a null controller.
        switch (operation) {
            case SCAN:
                deviceController = bluetoothManager.pair(bluetoothPeripheral, deviceAddress, PAIR_LISTENER);
                break;
            case READ:
                deviceController = bluetoothManager.read(bluetoothPeripheral, deviceAddress, READ_LISTENER);
                break;
        }

        return deviceController;
    }

    /**
     * Bonding yields no records, so success is reported with an empty list.
     */
    private final IBelnovelBluetoothManager.PeripheralPairListener PAIR_LISTENER = new IBelnovelBluetoothManager.PeripheralPairListener() {
        @Override
        public void onBonded(String address, BluetoothPeripheral peripheral) {
            handleSuccess(Collections.<Record>emptyList());
        }

        @Override
        public void onError(String address, BluetoothPeripheral peripheral, BelnovelBluetoothError e) {
            handleFail(peripheral, e.getError());
        }
    };

    private final IBelnovelBluetoothManager.PeripheralReadListener READ_LISTENER = new IBelnovelBluetoothManager.PeripheralReadListener() {
        @Override
        public void onRecords(String address, BluetoothPeripheral peripheral, List<Record> list) {
            handleSuccess(list);
        }

        @Override
        public void onError(String address, BluetoothPeripheral peripheral, BelnovelBluetoothError e) {
            handleFail(peripheral, e.getError());
        }
    };


    /**
     * This is called to read information from the peripheral given, when reading is completed, the listener is notified and the peripheral disconnects.
     * When the listener is called, the listener should make a decision to accept or decline the reading to decide if
     * it should be submitted
     * The purpose of the peripheral controller is to determine the type of communication used by the peripheral, then to isolate the user-implemented
     * logic from the other code, just providing callbacks to the class implementing the BluetoothPeripheralControllerListener delegate. This
     * overloaded method adds support for not having to pass in the listener right away
     */
    public boolean readFromPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener) {
        setPeripheralControllerListener(listener);
        try {
            return performOperation(BluetoothController.ControllerMode.READ, peripheral);
        } catch (InvalidUserException e) {
            handleFail(peripheral, BluetoothError.NoUser);
        } catch (PackageAccessException e) {
            handleFail(peripheral, BluetoothError.INVALID_LICENSE);
        }
        return false;
    }

    /**
     * Setter for newer BluetoothPeripheralControllerListener. See
     * {@link BluetoothPeripheralControllerListener BluetoothPeripheralControllerListener}
     */
    void setPeripheralControllerListener(BluetoothPeripheralControllerListener listener) {
        // Replaces any earlier listener. A null argument leaves an empty reference, which every
        // callback skips.
        wrListener = new WeakReference<>(listener);
    }

    /**
     * Asks the listeners if we should submit the readings. The deprecated listener is only asked if the
     * current listener did not decline the records.
     *
     * @param controller The {@link BluetoothController} reporting the event
     * @param records The processed records {@link Record} from the peripheral
     * @return True if the records should be submitted, false otherwise
     */
    boolean shouldSubmitRecords(BluetoothController controller, List<Record> records) {
        // A listener that was never set or has been collected counts as a yes. With neither
        // listener present, the records are always submitted. If the newer listener declines, the
        // deprecated one is never asked.
        BluetoothPeripheralControllerListener listener = wrListener.get();
        DeprecatedBluetoothPeripheralControllerListener deprecatedListener = this.deprecatedListener.get();

        return (listener == null || listener.onSuccess(this, controller.bluetoothPeripheral, records))
                && (deprecatedListener == null
                || deprecatedListener.shouldSubmitReadingsFromPeripheral(this, controller.bluetoothPeripheral, records));
    }

    /**
     * @deprecated Preferred mechanism is to use setPeripheralControllerListener({@link BluetoothPeripheralControllerListener BluetoothPeripheralControllerListener}) that will not be deprecated in the future
     *
     * Setter for old listener. Use newer BluetoothPeripheralControllerListener
     */
    @Deprecated
    public void setPeripheralControllerListener(DeprecatedBluetoothPeripheralControllerListener listener) {
        deprecatedListener = new WeakReference<>(listener);
    }

    /**
     * @deprecated The preferred mechanism is to use {@link BluetoothPeripheralController#pairPeripheral(BluetoothPeripheral, BluetoothPeripheralControllerListener)} that will not be deprecated in the future
     *             {@link com.belnovel.mobile.ble.BluetoothPeripheralController#setPeripheralControllerListener} may be used to prevent re-allocation of the controller
     *
     * Pairs a device for the peripheral controller. When operation finishes, the listener set through
     * {@link com.belnovel.mobile.ble.BluetoothPeripheralController#setPeripheralControllerListener} is notified.
     */
    @Deprecated
    public boolean pairPeripheral(BluetoothPeripheral peripheral) {
        // The deprecated listener must be set beforehand; this overload does not touch either
        // listener.
        try {
            return performOperation(BluetoothController.ControllerMode.SCAN, peripheral);
        } catch (InvalidUserException e) {
            handleFail(peripheral, BluetoothError.NoUser);
        } catch (PackageAccessException e) {
            handleFail(peripheral, BluetoothError.INVALID_LICENSE);
        }
        return false;
    }

    /**
     * @deprecated The preferred mechanism is to use {@link BluetoothPeripheralController#readFromPeripheral(BluetoothPeripheral, BluetoothPeripheralControllerListener)} that will not be deprecated in the future
     *             {@link com.belnovel.mobile.ble.BluetoothPeripheralController#setPeripheralControllerListener} may be used to prevent re-allocation of the controller
     *
     * This is called to read information from the peripheral given, when reading is completed, the listener is notified and the peripheral disconnects.
     * When a receipt is sent to the listener, it should determine whether or not the reading should be submitted, or should be ignored.
     */
    @Deprecated
    public boolean readFromPeripheral(BluetoothPeripheral peripheral) {
        try {
            return performOperation(BluetoothController.ControllerMode.READ, peripheral);
        } catch (InvalidUserException e) {
            handleFail(peripheral, BluetoothError.NoUser);
        } catch (PackageAccessException e) {
            handleFail(peripheral, BluetoothError.INVALID_LICENSE);
        }
        return false;
    }

}
