/*
 * Runs one Bluetooth Low Energy operation at a time against a single peripheral. It uses
 * RxAndroidBle streams to connect, discover services, read, write and set up notifications or
 * indications, and Android broadcasts to handle pairing and bonding. performOperation sets
 * CONNECTING, may remove an existing bond, and subscribes to a connection. Subclasses override the
 * empty on... hooks to step through their protocol, and they end the operation by calling
 * handleSuccess or handleError. The connection stream built here is held in clientSubscriptions
 * and also ends on disconnectSubject, so haltOperation can tear down the work in flight at once.
 * Whichever ending comes first takes the listener, and cleanup then resets the receiver, the
 * timeout, the listener and the records for the next operation.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.belnovel.common.Log;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function4;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for handling Bluetooth Smart peripherals. This class implements generic read/scan operations.
 * <p>The variance between individual read modes (i.e. smart scale and blood pressure) is enabled via subclassing.
 */
abstract class BluetoothController {

    /**
     * A single logger shared by every controller instance, since the field is static.
     */
    protected final static Log Log = new Log(false);

    /**
     * Returned by operation(). handleSuccess treats a READ that ends with no records as a failure,
     * while SCAN accepts an empty result.
     */
    enum ControllerMode {SCAN, READ}

    /**
     * Progress of the current operation. Any value other than INACTIVE makes operationInProgress
     * true, which is what cancelOperation checks.
     */
    enum ControllerState {
        INACTIVE, WAITING, SCANNING, CONNECTING, CONNECTING_BONDED, DISCOVERING_SERVICES, DISCOVERING_CHARACTERISTICS, LISTENING, READING, RETRYING
    }

    /**
     * Readings that subclasses collect during an operation. cleanup empties this list after every
     * success or failure, so it never carries over between operations.
     */
    protected final List<Record> records = new ArrayList<>();
    final BluetoothPeripheral bluetoothPeripheral;
    /**
     * Cleared both by takeListener and by cleanup, so a new listener has to be set for each
     * operation that should report.
     */
    private BluetoothControllerListener bluetoothControllerListener;

    /**
     * Handler bound to the main thread. removeOperationTimeout cancels any pending timeout
     * Runnable that was posted on it.
     */
    Handler mHandler = null;
    /**
     * Milliseconds that connectRxGatt waits before subscribing to the connection. The delay sits
     * upstream of retry, so every retry waits this long again.
     */
    int delayBeforeCallingConnectGatt = 100;

    /**
     * Milliseconds that discoverRxServices waits before discovery starts. With 0 it starts at
     * once, and each of its retries waits again.
     */
    int delayBeforeCallingDiscoverSevicesInMs = 0;
    private Runnable operationTimeout = null;

    /**
     * Receiver for bonding broadcasts. registerBondReceiver replaces it after unregistering the
     * previous one, and cleanup unregisters it.
     */
    private RxBondReceiver belnovelPairReceiver;
    /**
     * Number of retries to try before giving up on a Gatt connection
     */

    protected int numberOfGattConnectRetriesAllowed = 0;

    /**
     * Read and written only through the synchronized getState and setState.
     */
    private ControllerState state = ControllerState.INACTIVE;

    /**
     * performOperation connects only when this is non-null.
     */
    final RxBleDevice bluetoothDevice;

    /**
     * Source of the bonded-device set that existsInBondedList checks.
     */
    protected RxBleClient client;


    /**
     * Takes the client held by the BelnovelBluetoothManager singleton.
     */
    protected BluetoothController(RxBleDevice device, BluetoothPeripheral peripheral) {
        this(BelnovelBluetoothManager.getInstance().getClient(), device, peripheral);
    }

    protected BluetoothController(RxBleClient client, RxBleDevice bluetoothDevice, BluetoothPeripheral peripheral) {
        this.client = client;
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothPeripheral = peripheral;
        // The handler runs on the main looper whatever thread builds the controller.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private void pairingRequestHandler(Intent intent) {
        // The variant defaults to Integer.MIN_VALUE when the extra is absent and is only logged.
        // The same PIN-and-confirm steps run for every variant.
        int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
        Log.d("PairReceiver, ACTION_PAIRING_REQUEST: pairing variant is " + pairingVariant);
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // The PIN comes from the peripheral as a string and is sent as its UTF-8 bytes, for
        // example "1234" becomes four bytes.
        String strPin = this.getBluetoothPeripheral().getPinString();
        byte[] pinBytes = strPin.getBytes(StandardCharsets.UTF_8);

        Log.d("Try to set the PIN");
        //noinspection ConstantConditions
        device.setPin(pinBytes);
        // Both the PIN and the pairing confirmation are supplied, so the request gets an answer
        // whether the system asked for a PIN or for a confirmation.
        device.setPairingConfirmation(true);

        //noinspection TryWithIdenticalCatches
        try {
            // cancelPairingUserInput is not public API, so it is looked up and called by
            // reflection. If it is missing or the call fails, the stack trace is printed and
            // pairing goes on.
            Method m = device.getClass()
                    .getMethod("cancelPairingUserInput");
            //noinspection JavaReflectionInvocation
            m.invoke(device);
        } catch (IllegalAccessException
                | InvocationTargetException
                | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private void registerBondReceiver(RxBleDevice bleDevice, RxBleConnection gatt) {
        // Pairing intent receiver, in case we are pairing
        try {
            // Unregistering first keeps at most one registration per controller. Android throws
            // IllegalArgumentException for a receiver that was never registered, and that case is
            // logged and ignored.
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        } catch (IllegalArgumentException e) {
            Log.i("belnovelPairReceiver not registered. OK.");
        }
        // Now register
        belnovelPairReceiver = new RxBondReceiver(this, bleDevice, gatt);
        // This registration listens only for bond-state changes.
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    private void removeOperationTimeout() {
        // Drops the pending timeout if one was posted. Nulling the field afterwards marks that
        // none is pending.
        mHandler.removeCallbacks(operationTimeout);
        operationTimeout = null;
    }

    /**
     * protected abstract methods
     */
    protected abstract ControllerMode operation();

    /**
     * Method to set up conditions for a peripheral to become bonded.
     *
     * @param device The Bluetooth Device which is to be bonded
     * @param gatt   The connection to the device
     */
    public void createBond(final RxBleDevice device, final RxBleConnection gatt) {
        // The receiver is registered before createBond is called, so the bond-state broadcasts
        // that follow find it already listening.
        registerBondReceiver(device, gatt);
        device.getBluetoothDevice().createBond();
    }

    void handleError(BluetoothError error) {
        // Wrapping the error lets handleThrowable unwrap the same BluetoothError unchanged. Errors
        // raised directly and errors from streams therefore share one reporting path.
        handleThrowable(new BelnovelBluetoothError(error));
    }

    void setBluetoothControllerListener(BluetoothControllerListener listener) {
        bluetoothControllerListener = listener;
    }

    /**
     * The listener of the operation, cleared at once, so only one ending of the operation reaches it.
     */
    private synchronized BluetoothControllerListener takeListener() {
        // Because this method is synchronized, two concurrent calls cannot both return the same
        // listener.
        BluetoothControllerListener listener = bluetoothControllerListener;
        bluetoothControllerListener = null;
        return listener;
    }

    /**
     * Cancels the current operation if one is active.
     */
    public void cancelOperation() {
        // Only a busy controller is cancelled, and an idle one is left untouched. A cancelled
        // operation reaches its listener as onFail with BluetoothError.Cancelled.
        if (operationInProgress()) {
            handleError(BluetoothError.Cancelled);
        }
    }

    /**
     * Clean up after the operation has halted.
     * This method should clean-up regardless of if the operation was terminated through an error
     * or a success.
     */
    protected void cleanup() {
        removeOperationTimeout();

        //noinspection ConstantConditions
        try {
            // Same idempotent unregister as in registerBondReceiver. A controller that never
            // bonded just logs here.
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        } catch (IllegalArgumentException e) {
            Log.i("belnovelPairReceiver not registered. OK.");
        }

        // Dropping the listener here means callbacks from streams still winding down report to no
        // one.
        bluetoothControllerListener = null;
        records.clear();
    }

    /**
     * Compares two UUIDs. valueUuid may be a short 16-bit UUID suitable for comparing
     * with a Service's UUID (i.e. '2a3f')
     *
     * @param receivedUuid service UUID
     * @param valueUuid    16-bit value
     * @return true if match
     */
    boolean compareUuid(String receivedUuid, String valueUuid) {

        // Only 4-character short codes and 36-character full UUID strings are compared. Any other
        // length of valueUuid returns false.
        switch (valueUuid.length()) {
            case 4:
                // For a full UUID such as 00002a3f-0000-1000-8000-00805f9b34fb, characters 4 to 7
                // give 2a3f, which matches '2A3F' ignoring case. receivedUuid must have at least 8
                // characters or substring throws.
                String uuid16 = receivedUuid.substring(4, 8);
                return uuid16.equalsIgnoreCase(valueUuid);
            case 36:
                return receivedUuid.equalsIgnoreCase(valueUuid);
        }

        return false;
    }

    /**
     * This method starts the process of connecting to the GATT service on the remote device.
     *
     * @param device     the remote device
     * @param autoReconnect whether or not to continuously auto-reconnect to the device
     */
    public Observable<RxBleConnection> connectRxGatt(RxBleDevice device, boolean autoReconnect) {
        // Shared across every attempt in this stream. Once a connection has been made it stays
        // true, even across retries.
        final AtomicBoolean connected = new AtomicBoolean();
        // The timeout is the peripheral's interval converted with intValue and counted in seconds.
        // takeUntil ends the stream when disconnectSubject emits or completes. retry resubscribes
        // after an error that survives onErrorResumeNext, up to numberOfGattConnectRetriesAllowed
        // times, so the default 0 gives one attempt and 2 would give three.
        return device.establishConnection(autoReconnect, new Timeout(this.bluetoothPeripheral.getConnectionTimeoutInterval().intValue(), TimeUnit.SECONDS))
                .doOnNext(new Consumer<RxBleConnection>() {
                    @Override
                    public void accept(RxBleConnection rxBleConnection) {
                        // Records that a link was made, so that the graceful-status check below
                        // only applies to connections that existed.
                        connected.set(true);
                    }
                })
                .takeUntil(disconnectSubject)
                .delaySubscription(delayBeforeCallingConnectGatt, TimeUnit.MILLISECONDS)
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends RxBleConnection>>() {
                    @Override
                    public ObservableSource<? extends RxBleConnection> apply(Throwable throwable) {
                        // Pulls a status out of the two library exception types. Anything else
                        // becomes -1, which never matches the graceful codes below.
                        int status;

                        if (throwable instanceof BleGattException) {
                            status = ((BleGattException) throwable).getStatus();
                        } else if (throwable instanceof BleDisconnectedException) {
                            status = ((BleDisconnectedException) throwable).state;
                        } else {
                            status = -1;
                        }

                        // Once connected, statuses 8 and 19 end the connection stream with a plain
                        // completion instead of an error. They are never retried, and subscribers
                        // see onComplete with no failure. Every other status, including the -1
                        // given to unknown throwables, and a connection never set up, is passed on
                        // as an error.
                        if((status == 8 || status == 19) && connected.get()){
                            return Observable.empty();
                        } else {
                            return Observable.error(throwable);
                        }
                    }
                })
                .retry(numberOfGattConnectRetriesAllowed)
                .doOnNext(new Consumer<RxBleConnection>() {
                    @Override
                    public void accept(RxBleConnection rxBleConnection) {
                        // Runs for each connection that survives the error handling and retry. It
                        // adds a state watcher to clientSubscriptions, so haltOperation disposes
                        // it along with the rest.
                        registerForDisconnect(device, rxBleConnection);
                    }
                });
    }

    /**
     * Removes the bond information of the device when persistent bond information is not supported.
     *
     * @param device a reference to the bluetooth peripheral that we are currently connected to
     */
    protected void removeUnsupportedPersistentBondInformation(RxBleDevice device) {
        // For subclasses that return false from supportsPersistentBondInformation, an existing
        // bond is removed before each connection. A null device skips the removal.
        if (!supportsPersistentBondInformation()) {
            Log.i("Removing bond....");
            if (device != null) {
                removeBond(device);
            }
        }
    }

    /**
     * Determines whether a device is bonded
     *
     * @param device the device to be checked for bonded status
     * @return true if the device exists in the client's bonded devices
     */
    protected boolean existsInBondedList(RxBleDevice device) {
        // Asks the client for the current bonded set on every call rather than keeping a copy.
        Set<RxBleDevice> bonded = client.getBondedDevices();
        return bonded.contains(device);
    }

    /**
     * This function finds an action requested characteristic and makes a mapping to the intended
     * action
     *
     * @param serviceUuid        string uuid of the characteristic container service
     * @param characteristicUuid string uuid of the characteristic
     * @return the first {@link BluetoothGattCharacteristic} found for the uuid
     */
    public BluetoothGattCharacteristic findCharacteristic(RxBleConnection gatt, String serviceUuid, String characteristicUuid) {
        // A 4-character code such as '2A25' is expanded to a full UUID through
        // CompatBluetoothUuid. Any other string must be a full UUID, or UUID.fromString throws
        // IllegalArgumentException.
        final UUID characteristicUUID = characteristicUuid.length() == 4 ? CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUuid).getUuid() : UUID.fromString(characteristicUuid);

        // blockingFirst holds the calling thread until the library reports the characteristic, and
        // rethrows the lookup error if there is one.
        return findRxCharacteristic(gatt, characteristicUUID).blockingFirst();
    }

    public Observable<BluetoothGattCharacteristic> findRxCharacteristic(RxBleConnection gatt, UUID characteristicUUID) {
        // Converts the library's Single to an Observable so it can be flatMapped into the other
        // Observable chains here. It emits once or fails.
        return gatt.getCharacteristic(characteristicUUID).toObservable();
    }

    public BluetoothPeripheral getBluetoothPeripheral() {
        return bluetoothPeripheral;
    }

    public Observable<byte[]> getNotificationFromObservable(final RxBleDevice device, final RxBleConnection gatt, BluetoothGattCharacteristic characteristic, Observable<byte[]> bytesObservable) {
        // Delegates using the characteristic's UUID in string form, which the other overload uses
        // only for logging.
        return getNotificationFromObservable(device, gatt, characteristic.getUuid().toString(), bytesObservable);
    }

    synchronized ControllerState getState() {
        return state;
    }

    public void handleThrowable(Throwable t) {
        // The listener is taken first: a stream that the halt below ends, on this thread or
        // another, finds none, so each operation reports to its listener at most once.
        BluetoothControllerListener listener = takeListener();

        // Halting comes before the error is mapped. The state is therefore INACTIVE and the held
        // subscriptions are cleared before the listener hears of the failure.
        haltOperation();

        BluetoothError result = null;
        // Mapping: a wrapped BluetoothError passes through as is. GATT callback timeouts and Java
        // timeouts become ConnectionTimeout, Bluetooth state problems map by state, and any other
        // throwable becomes CommunicationFailure.
        if(t instanceof BelnovelBluetoothError){
            result = ((BelnovelBluetoothError) t).getError();
        } else if(t instanceof BleGattCallbackTimeoutException || t instanceof TimeoutException){
            result = BluetoothError.ConnectionTimeout;
        } else if(t instanceof BluetoothStateException){
            BluetoothStateException ex = ((BluetoothStateException)t);
            // A state not listed here leaves result null. No onFail is then sent, though cleanup
            // still runs.
            switch (ex.getState()){
                case LOCATION_PERMISSIONS_NEEDED:
                case LOCATION_OFF:
                    result = BluetoothError.InvalidPermissions;
                    break;
                case BLUETOOTH_OFF:
                case BLUETOOTH_NOT_AVAILABLE:
                    result = BluetoothError.BluetoothTurnedOff;
                    break;
            }

        } else {
            result = BluetoothError.CommunicationFailure;
        }

        // result is null only for an unlisted BluetoothStateException state. listener is null when
        // another ending has already taken it.
        if(result != null && listener != null)
            listener.onFail(this, result);


        // Errors arriving later reach no one.
        cleanup();
    }

    public void handleSuccess(BluetoothPeripheral readPeripheral, List<Record> records) {

        // Halting first clears the held subscriptions and sets INACTIVE before success is
        // reported.
        haltOperation();

        // When a READ ends with no records, handleError runs the full failure path first. It
        // takes the listener for onFail, then cleanup clears the records, so the onSuccess block
        // below is skipped and only the failure is reported.
        if ((records == null || records.isEmpty()) && this.operation() == ControllerMode.READ) {
            handleError(BluetoothError.NoReading);
        }

        BluetoothControllerListener listener = takeListener();
        if (listener != null) {
            // The wrapper is a read-only view of the same list, not a copy. When the records field
            // itself is passed in, cleanup below empties what the listener holds, so a listener
            // that keeps the data must copy it inside onSuccess.
            List<Record> unmodifiableRecords = Collections.unmodifiableList(records);
            listener.onSuccess(this, unmodifiableRecords);
        }

        cleanup();
    }

    void handlePairReceiver(RxBleDevice result, RxBleConnection gatt, String action, Intent intent) {

        Log.d("PairReceiver received: " + action);

        // Dispatches on the broadcast action. Actions with no case here, such as ACL connected or
        // disconnect requested, do nothing.
        switch (action) {

            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                pairingRequestHandler(intent);
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // An ACL link that drops while the state is still CONNECTING counts as a failed
                // pairing. In every other state this broadcast is ignored here.
                if (getState() == ControllerState.CONNECTING)
                    handleError(BluetoothError.PairingFailure);
                break;

            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                // Both extras default to BluetoothDevice.ERROR when missing, and that value
                // matches no case below.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                Log.d("PairReceiver, ACTION_BOND_STATE_CHANGED: bondState: " + bondState + " previousBondState: " + previousBondState);

                // BOND_BONDING and any other value fall through with no action.
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDED:
                        Log.d("Bonded: now connecting");
                        // The state moves to CONNECTING_BONDED before onPeripheralBonded runs. Its
                        // default then calls discoverServices, which moves the state on to
                        // DISCOVERING_SERVICES.
                        setState(ControllerState.CONNECTING_BONDED);
                        onPeripheralBonded(result, gatt);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // For example, BONDING to NONE is a failed bond, while NONE following
                        // BONDED, as when a bond is removed, is ignored.
                        if (previousBondState == BluetoothDevice.BOND_BONDING) {// otherwise ignore
                            handleError(BluetoothError.PairingFailure);
                            Log.d("BOND_STATE reverted.");
                        }
                        break;
                }
        }
    }

    /**
     * Halt the currently executing operation and disconnect/reset
     */
    void haltOperation() {
        // Completing disconnectSubject ends every connection stream built with
        // takeUntil(disconnectSubject). A fresh one serves the next operation.
        disconnectSubject.onComplete();
        disconnectSubject = PublishSubject.create();

        // With the state INACTIVE, operationInProgress is false, so a cancelOperation after this
        // point does nothing.
        setState(ControllerState.INACTIVE);

        Log.i("haltOperation  INACTIVE");

        // clear disposes every held subscription but keeps the container usable for the next
        // operation, unlike dispose.
        if (!clientSubscriptions.isDisposed()) clientSubscriptions.clear();
    }

    /**
     * The default does nothing. writeCharacteristic calls it with status 0 for each successful
     * write.
     */
    public void onCharacteristicWrite(RxBleDevice result, RxBleConnection gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
    }

    /**
     * When a value of a characteristic enabled by writeClientCharacteristicConfigurationDescriptorProperty arrives;
     * the characteristic holds it.
     */
    public void onCharacteristicChanged(RxBleDevice result, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * When the client characteristic configuration descriptor (0x2902) has been written to enable notifications
     * or indications.
     */
    public void onDescriptorWrite(RxBleDevice result, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * When remote host 'Connects'. Callback passes in the 'status'
     */
    public void onGattConnected(RxBleDevice result, RxBleConnection gatt, int status) {
    }

    /**
     * When remote host 'Disconnects'. Callback passes in the 'status'
     */
    public void onGattDisconnected(RxBleDevice result, RxBleConnection gatt, int status) {
    }

    /**
     * When the peripheral connected is now bonded, perform either the discovery of services
     * or other task.
     *
     * @param gatt      The {@link RxBleConnection}
     * @param newDevice The {@link RxBleDevice} device that was bonded
     */
    public void onPeripheralBonded(RxBleDevice newDevice, RxBleConnection gatt) {
        // The default goes straight to service discovery. Subclasses may override it to do other
        // work once bonded.
        this.discoverServices(newDevice, gatt);
    }

    /**
     * When remote host has successfully discovered the services
     */
    public void onServicesDiscovered(RxBleDevice result, RxBleConnection gatt, int status) {
    }

    /**
     * Returns IF there is an operation currently in process
     *
     * @return true if busy.
     */
    public boolean operationInProgress() {
        return getState() != ControllerState.INACTIVE;
    }

    /**
     * Entry point for executing the action described by the various subclasses
     */
    public void performOperation() throws PackageAccessException {
        // The BLE feature check comes first, so the state is not touched when access is missing.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        // CONNECTING is set before any connecting starts, so an ACL disconnect broadcast during
        // pairing is reported as PairingFailure by handlePairReceiver.
        setState(ControllerState.CONNECTING);

        if (bluetoothDevice != null) {
            // Bond removal, receiver registration and connection run in that order, so a bond that
            // should not persist is gone before the link is made.
            removeUnsupportedPersistentBondInformation(bluetoothDevice);

            registerCommonFilters();

            // autoConnect false asks the library for a direct connection attempt rather than
            // waiting for the device to come into range.
            belnovelConnectGatt(bluetoothDevice, false);
        }
    }

    public Single<Map<String, String>> readDeviceInfo(final RxBleDevice device, final RxBleConnection gatt) {
        // The four Device Information reads are combined with zip. firstOrError turns a read that
        // ends with no value into an error, and any single failure fails the whole Single.
        return Single.zip(
                readRxCharacteristicFromStringUUID(device, gatt, "2A25").firstOrError(),
                readRxCharacteristicFromStringUUID(device, gatt, "2A29").firstOrError(),
                readRxCharacteristicFromStringUUID(device, gatt, "2A24").firstOrError(),
                readRxCharacteristicFromStringUUID(device, gatt, "2A26").firstOrError(),
                new Function4<String, String, String, String, Map<String, String>>() {
                    @Override
                    public Map<String, String> apply(String serialNumber,
                                                     String manufacturerName,
                                                     String modelNumber,
                                                     String firmwareRevision) throws Exception {
                        // The keys are the same 16-bit codes that were read. For example, '2A29'
                        // maps to the manufacturer name string.
                        Map<String, String> objectMap = new HashMap<>();
                        objectMap.put("2A25", serialNumber);
                        objectMap.put("2A29", manufacturerName);
                        objectMap.put("2A24", modelNumber);
                        objectMap.put("2A26", firmwareRevision);

                        return objectMap;
                    }
                });
    }

    public Observable<byte[]> readRxCharacteristic(RxBleDevice device, RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        // Emits the read bytes once, after logging the UUID and the data.
        return gatt.readCharacteristic(characteristic).toObservable()
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        Log.i("On characterisitic read " + characteristic.getUuid().toString());
                        Log.d(bytes);
                    }
                });
    }

    Observable<String> readRxCharacteristicFromStringUUID(final RxBleDevice device, final RxBleConnection gatt, String characteristicStringUUID) {
        // Takes a 16-bit code such as '2A25' and expands it to a full UUID before the lookup.
        final UUID characteristicUUID = CompatBluetoothUuid.getUUIDfrom16BitCode(characteristicStringUUID);
        return findRxCharacteristic(gatt, characteristicUUID).flatMap(new Function<BluetoothGattCharacteristic, ObservableSource<byte[]>>() {
            @Override
            public ObservableSource<byte[]> apply(BluetoothGattCharacteristic characteristic) {
                return readRxCharacteristic(device, gatt, characteristic);
            }
        }).map(new Function<byte[], String>() {
            @Override
            public String apply(byte[] bytes) {
                // The bytes are decoded as UTF-8. Malformed sequences become replacement
                // characters rather than errors.
                return new String(bytes, StandardCharsets.UTF_8);
            }
        });
    }

    /**
     * Registers belnovelPairReceiver once per action: pairing requests and ACL connected,
     * disconnected and disconnect-requested broadcasts. Each registration has its own
     * single-action filter.
     */
    protected void registerCommonFilters() {

        //noinspection ConstantConditions
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        //noinspection ConstantConditions
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        //noinspection ConstantConditions
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        //noinspection ConstantConditions
        BelnovelMobile.getApplicationContext().registerReceiver(belnovelPairReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
    }

    /**
     * Holds the subscriptions that the methods here add for the current operation. haltOperation
     * clears it, but it is never disposed.
     */
    CompositeDisposable clientSubscriptions = new CompositeDisposable();
    /**
     * Connection streams end through takeUntil on this subject. haltOperation completes it and
     * installs a fresh one.
     */
    PublishSubject<RxBleConnection> disconnectSubject = PublishSubject.create();

    void registerForDisconnect(final RxBleDevice bleDevice, final RxBleConnection gatt) {
        // Watches the device's connection state for as long as the subscription lives.
        clientSubscriptions.add(bleDevice.observeConnectionStateChanges()
                .subscribe(new Consumer<RxBleConnection.RxBleConnectionState>() {
                    @Override
                    public void accept(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                        // Only DISCONNECTED acts. onGattDisconnected runs first with status 0,
                        // then the subject emits and ends the connection streams through
                        // takeUntil.
                        if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                            onGattDisconnected(bleDevice, gatt, 0);
                            disconnectSubject.onNext(gatt);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // An error from the state watcher fails the whole operation.
                        handleThrowable(throwable);
                    }
                }));
    }

    public void discoverServices(final RxBleDevice device, final RxBleConnection gatt) {
        // The state is set before subscribing, so it reads DISCOVERING_SERVICES while discovery is
        // pending.
        setState(ControllerState.DISCOVERING_SERVICES);

        clientSubscriptions.add(discoverRxServices(device, gatt)
                .subscribe(new Consumer<RxBleDeviceServices>() {
                    @Override
                    public void accept(RxBleDeviceServices rxBleDeviceServices) {
                        // The discovered services are not passed on, so overrides reach them
                        // through the connection. The status is always 0 from this call.
                        onServicesDiscovered(device, gatt, 0);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }));
    }

    public Observable<byte[]> doRxCharacteristicAction(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        int charaProp = characteristic.getProperties();

        // LISTENING is set for all three kinds of action, even a one-shot read.
        setState(ControllerState.LISTENING);

        // Properties are checked in the order READ, NOTIFY, INDICATE. A characteristic with both
        // READ and NOTIFY, for example properties 0x12, takes the read path and is never
        // subscribed.
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            return readRxCharacteristic(device, gatt, characteristic);
        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            return setupRxNotification(device, gatt, characteristic)
                    .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> apply(Observable<byte[]> observable) {
                            // Runs once the library has finished notification setup, with the
                            // 0x2902 descriptor and status 0, before the value stream is handed
                            // on.
                            onDescriptorWrite(device, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getUUIDfromString("2902")), 0);
                            return observable;
                        }
                    });
        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            return setupRxIndication(device, gatt, characteristic)
                    .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> apply(Observable<byte[]> observable) {
                            // Same hook for indications, fired once setup completes.
                            onDescriptorWrite(device, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getUUIDfromString("2902")), 0);
                            return observable;
                        }
                    });
        } else {
            // A characteristic with none of the three properties yields an error stream rather
            // than a thrown exception.
            return Observable.error(new Throwable("Characteristic does not have valid properties"));
        }
    }

    public Observable<RxBleDeviceServices> discoverRxServices(final RxBleDevice device, final RxBleConnection gatt) {
        // retry(2) resubscribes after up to two failures, so discovery is tried at most three
        // times, each time after the configured delay.
        return gatt.discoverServices()
                .delaySubscription(delayBeforeCallingDiscoverSevicesInMs, TimeUnit.MILLISECONDS)
                .retry(2)
                .toObservable()
                .doOnNext(new Consumer<RxBleDeviceServices>() {
                    @Override
                    public void accept(RxBleDeviceServices rxBleDeviceServices) {
                        Log.i("On services discovered");
                        // Logs every discovered service UUID at debug level.
                        for (BluetoothGattService svc : rxBleDeviceServices.getBluetoothGattServices()) {
                            Log.d(svc.getUuid().toString());
                        }
                    }
                });
    }

    boolean removeBond(RxBleDevice device) {
        // Only bonded devices are touched. An unbonded one returns false without any reflection.
        boolean existsInBondedList = existsInBondedList(device);
        if (existsInBondedList) {
            try {
                // removeBond is hidden API, reached by reflection. Any failure is logged and
                // swallowed, and true is still returned because the device was in the bonded list.
                Class<?> bluetoothDeviceClass = Class.forName(BluetoothDevice.class.getCanonicalName());
                Method removeBondMethod = bluetoothDeviceClass.getMethod("removeBond");
                removeBondMethod.invoke(device.getBluetoothDevice());
                Log.i("Cleared Pairing for " + device.getMacAddress());
            } catch (Throwable t) {
                Log.e("Error un-pairing", t);
            }
            return true;
        } else {
            Log.i("Unpair: no peripheral found for " + device.getMacAddress());
            return false;
        }
    }

    /**
     * Whether the peripheral keeps its bond information between sessions; when false the bond is removed
     * before connecting.
     */
    protected boolean supportsPersistentBondInformation() {
        return true;
    }

    synchronized void setState(ControllerState state) {
        this.state = state;
    }

    public Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice device, final RxBleConnection gatt, String UUIDString) {
        // The string must be a full 36-character UUID. After the lookup, work passes to the
        // characteristic overload, which uses the library's standard indication setup.
        return findRxCharacteristic(gatt, UUID.fromString(UUIDString)).flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
            @Override
            public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
                return setupRxIndication(device, gatt, characteristic);
            }
        });
    }


    public Observable<Observable<byte[]>> setupRxIndicationCompat(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {

        // In COMPAT mode the library leaves the 0x2902 descriptor alone, which is why the merge
        // below writes ENABLE_INDICATION_VALUE itself. The 500 ms delay holds back the value
        // stream after setup.
        return gatt
                .setupNotification(characteristic, NotificationSetupMode.COMPAT)
                .delay(500, TimeUnit.MILLISECONDS)
                .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> bytesObservable) {
                        // The descriptor write starts when the returned stream is subscribed and
                        // adds no values. Errors from the value stream are swallowed, but a failed
                        // write still ends the merged stream with an error.
                        return getNotificationFromObservable(device, gatt, characteristic, bytesObservable)
                                .mergeWith(writeRxDescriptor(device, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getUUIDfromString("2902")), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                    }
                });
    }

    public Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice device, final RxBleConnection gatt, String UUIDString) {
        // Notification counterpart of setupRxIndication(String): it needs a full UUID string and
        // then uses the standard notification setup.
        return findRxCharacteristic(gatt, UUID.fromString(UUIDString)).flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
            @Override
            public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
                return setupRxNotification(device, gatt, characteristic);
            }
        });
    }

    public Observable<Observable<byte[]>> setupRxNotificationCompat(final RxBleDevice device, final RxBleConnection gatt, final UUID charUUID) {
        // Works like setupRxIndicationCompat, but looks the characteristic up by UUID first and
        // writes ENABLE_NOTIFICATION_VALUE.
        return findRxCharacteristic(gatt, charUUID).flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
            @Override
            public Observable<Observable<byte[]>> apply(final BluetoothGattCharacteristic characteristic) {
                return gatt
                        .setupNotification(characteristic, NotificationSetupMode.COMPAT)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> apply(Observable<byte[]> bytesObservable) {
                                return getNotificationFromObservable(device, gatt, charUUID.toString(), bytesObservable)
                                        .mergeWith(writeRxDescriptor(device, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getUUIDfromString("2902")),
                                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                            }
                        });
            }
        });
    }

    /**
     * Method to call if you want to cause a disconnect from GATT
     */
    public void triggerDisconnect() {
        Log.i("Disconnecting");
        // Completes the subject without replacing it. Only haltOperation installs a fresh one.
        disconnectSubject.onComplete();
    }

    public void belnovelConnectGatt(final RxBleDevice device, final boolean autoConnect) {
        // Each emitted connection calls onGattConnected with status 0. Because retry resubscribes
        // after a failure, a later link can call it again.
        clientSubscriptions.add(connectRxGatt(device, autoConnect)
                .subscribe(new Consumer<RxBleConnection>() {
                    @Override
                    public void accept(RxBleConnection rxBleConnection) {
                        Log.i("On gatt connected " + device.getMacAddress());
                        onGattConnected(device, rxBleConnection, 0);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // handleThrowable halts and reports the failure before the error is
                        // logged.
                        handleThrowable(throwable);
                        Log.e(new Exception(throwable));
                    }
                }));
    }

    /**
     * Writes data to a characteristic on the remote device and calls onCharacteristicWrite when done.
     *
     * @param device         the remote device
     * @param gatt           the connection to the device
     * @param characteristic the characteristic to write
     * @param data           the actual byte array that the characteristic will contain
     */
    public void writeCharacteristic(final RxBleDevice device, RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final byte[] data) {
        // Each write result calls onCharacteristicWrite with status 0. A write error fails the
        // whole operation through handleThrowable.
        clientSubscriptions.add(writeRxCharacteristic(device, gatt, characteristic, data)
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        onCharacteristicWrite(device, gatt, characteristic, 0);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }));
    }

    public Observable<byte[]> writeRxCharacteristic(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        // The library emits the bytes that were written, and they are logged before being passed
        // on.
        return gatt.writeCharacteristic(characteristic, data).toObservable()
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        Log.i("On characterisitic write " + characteristic.getUuid().toString());
                        Log.d(bytes);
                    }
                });
    }

    public void writeClientCharacteristicConfigurationDescriptorProperty(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        // Subscribing starts the read, notification or indication. Each value emitted is set on
        // the characteristic and passed to onCharacteristicChanged.
        clientSubscriptions.add(doRxCharacteristicAction(device, gatt, characteristic).subscribe(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) {
                // The value is stored on the characteristic before the hook runs, so overrides
                // read it from the characteristic.
                characteristic.setValue(bytes);
                onCharacteristicChanged(device, gatt, characteristic);
            }
        }));
    }

    public Observable<byte[]> writeRxCharacteristic(RxBleDevice device, RxBleConnection gatt, final String uuid, byte[] data) {
        // UUID.fromString needs the full 36-character form. A 16-bit code throws
        // IllegalArgumentException at call time, before any stream exists.
        return gatt.writeCharacteristic(UUID.fromString(uuid), data).toObservable()
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        Log.i("On characterisitic write " + uuid);
                        Log.d(bytes);
                    }
                });
    }

    /**
     * Set a Descriptor on a remote peripheral
     */
    public Completable writeRxDescriptor(RxBleDevice device, RxBleConnection connection, final BluetoothGattDescriptor descriptor, final byte[] value) {

        // The log shows the array's contents at completion time.
        return connection.writeDescriptor(descriptor, value)
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        Log.i("On Descriptor Write " + descriptor.getUuid().toString());
                        Log.d(value);
                    }
                });
    }

    public Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        // Standard setup, where the library writes the descriptor itself. The outer stream emits
        // once setup is done, and the inner stream carries each indication.
        return gatt
                .setupIndication(characteristic)
                .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> bytesObservable) {
                        return getNotificationFromObservable(device, gatt, characteristic, bytesObservable);
                    }
                }).doOnNext(new Consumer<Observable<byte[]>>() {
                    @Override
                    public void accept(Observable<byte[]> bytesObservable) {
                        Log.i("Set up indications for " + characteristic.getUuid().toString());
                    }
                });
    }

    public Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        // Notification counterpart of the method above. The outer emission marks setup as
        // complete.
        return gatt
                .setupNotification(characteristic)
                .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> bytesObservable) {
                        return getNotificationFromObservable(device, gatt, characteristic, bytesObservable);
                    }
                }).doOnNext(new Consumer<Observable<byte[]>>() {
                    @Override
                    public void accept(Observable<byte[]> bytesObservable) {
                        Log.i("Set up notifications for " + characteristic.getUuid().toString());
                    }
                });
    }

    public Observable<byte[]> getNotificationFromObservable(final RxBleDevice device, final RxBleConnection gatt, final String characteristicUUID, Observable<byte[]> bytesObservable) {
        // Values are logged only when a UUID string is given. A null UUID just skips the log.
        return bytesObservable.doOnNext(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) {
                if (characteristicUUID != null) {
                    Log.i("On characterisitic changed " + characteristicUUID);
                    Log.d(bytes);
                }
            }
        })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends byte[]>>() {
                    @Override
                    public ObservableSource<? extends byte[]> apply(Throwable throwable) {
                        // Any error in the value stream becomes a normal completion. Subscribers
                        // never see notification failures through onError, and handleThrowable is
                        // not reached from here.
                        return Observable.empty();
                    }
                });
    }

}
