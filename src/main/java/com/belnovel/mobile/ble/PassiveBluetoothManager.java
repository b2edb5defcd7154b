package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Public manager for configuring background bluetooth services. Manages calls to register and unregister peripherals
 * and register bluetooth listeners.
 * </p>
 * <p>
 * To configure the foreground service that runs while background scans are being processed on API 26+, a {@link NotificationParams} object
 * should be supplied. See {@link #setNotificationParams(NotificationParams)}.
 * </p>
 */

public final class PassiveBluetoothManager {

    /**
     * Created lazily by getInstance(); that method is synchronized, so concurrent first calls
     * still build only one instance.
     */
    private static PassiveBluetoothManager INSTANCE;

    /**
     * Starts as an empty weak reference so every callback can call get() directly. A listener held
     * only here can be garbage collected, and after that events are dropped without any error.
     */
    private WeakReference<BluetoothListener> listenerRef = new WeakReference<BluetoothListener>(null);
    private BackgroundBluetoothDelegate bluetoothDelegate;

    /**
     * Interface definition for a callback to be invoked by an {@link PassiveBluetoothManager} instance
     */
    public interface BluetoothListener {
        /**
         * Callback for when background scans have successfully connected to a passively scanned peripheral
         *
         * @param peripheral that has returned data
         * @param records    that were pulled from the peripheral
         */
        void onSuccess(BluetoothPeripheral peripheral, List<Record> records);

        /**
         * Callback for when a passively scan started by the {@link PassiveBluetoothManager} has discovered a registered
         * peripheral. This is called when the peripheral is found, not after the peripheral connects. To receive
         * callbacks when the peripheral has successfully connected and returned data, use {@link #onSuccess(BluetoothPeripheral, List)}.
         *
         * @param peripheral that has been detected
         */
        void onPeripheralDiscovered(BluetoothPeripheral peripheral);

        /**
         * Callback for when a background scan has started due to this manager having its passive peripherals set
         *
         * @param peripherals that the background scan will try to connect to
         */
        void onBackgroundScanStart(Set<BluetoothPeripheral> peripherals);

        /**
         * Callback for when a background scan is stopped and information is no longer being collected. Due to errors or cancellation
         * by setting the active peripherals to an empty set.
         */
        void onBackgroundScanStop();

        /**
         * Callback for when we attempt to connect to a peripheral and receive an error
         * @param peripheral that has errored
         * @param error from peripheral
         */
        void onFail(@NonNull BluetoothPeripheral peripheral, @NonNull BluetoothError error);
    }

    /**
     * Lets tests inject the session and bluetooth manager. Each instance also registers itself as
     * a listener on the session, which keeps it reachable from that session.
     */
    @VisibleForTesting
    PassiveBluetoothManager(Session session, IBelnovelBluetoothManager bleManager) {
        bluetoothDelegate = new BackgroundBluetoothDelegate(this, bleManager, session);
        // Removal of the passive peripherals is tied to the session, so background scanning never
        // outlives a stopped session.
        session.addSessionConnectionListener(new Session.SessionConnectionListener() {
            @Override
            public void onSessionStopped(User user, List<Record> records) {
                //Clears the passive peripherals so the background delegate stops background scanning
                setPassivePeripherals(null);
            }

            // Nothing is restored here: peripherals cleared when the session stopped must be set
            // again after a new session starts.
            @Override
            public void onSessionStarted(User user) {

            }
        });
    }

    private PassiveBluetoothManager() {
        this(Session.getInstance(), BelnovelBluetoothManager.getInstance());
    }

    /**
     * Returns the statically retained instance of this class, which persists past activity and application lifecycle events.
     *
     * @return A statically retained instance of this class.
     */
    public synchronized static PassiveBluetoothManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PassiveBluetoothManager();
        }
        return INSTANCE;
    }

    /**
     * Returns the {@link NotificationParams} provided using {@link #setNotificationParams(NotificationParams)}
     *
     * @return The {@link NotificationParams} object held by the background delegate.
     */
    @Nullable
    public NotificationParams getNotificationParams() {
        return bluetoothDelegate.getNotificationParams();
    }


    /**
     * Gets the peripherals that are currently registered for the passive scan.
     *
     * @return the supplied {@link  Set<BluetoothPeripheral>}
     */
    @Nullable
    public Set<BluetoothPeripheral> getPassivePeripherals() {
        return bluetoothDelegate.getPeripherals();
    }



    /**
     * The callbacks below come from the background delegate. Each one reads the weak reference
     * again, so a listener that was never set or was collected just skips the event.
     */
    void onPeripheralScanned(@NonNull BluetoothPeripheral peripheral) {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onPeripheralDiscovered(peripheral);
        }
    }

    void onReadFailed(@NonNull BluetoothPeripheral peripheral, @NonNull BluetoothError error) {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFail(peripheral, error);
        }
    }

    void onRecordsCaptured(@NonNull BluetoothPeripheral peripheral, @NonNull List<Record> records) {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSuccess(peripheral, records);
        }
    }

    void onScanStarted(@NonNull Set<BluetoothPeripheral> peripherals) {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onBackgroundScanStart(peripherals);
        }
    }

    void onScanStopped() {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onBackgroundScanStop();
        }
    }

    void registerForegroundBluetoothController() {
        bluetoothDelegate.onForegroundScanStart();
    }

    /**
     * Registers a listener for {@link BluetoothPeripheral}s. This allows the {@link PassiveBluetoothManager} to
     * notify a listener of events for registered peripherals. The listener is only weakly referenced.
     *
     * @param listener to register with this PassiveBluetoothManager.
     */
    public void setBluetoothListener(BluetoothListener listener) {
        // Replaces the previous listener; passing null clears it. Callers must keep their own
        // strong reference, or callbacks stop once it is collected.
        listenerRef = new WeakReference<BluetoothListener>(listener);
    }

    /**
     * Provides the custom notification parameters that the library should use to advertise the foreground service that's started
     * by the {@link PassiveBluetoothManager}.
     *
     * @param params for the {@link BluetoothScanningService}
     */
    public void setNotificationParams(NotificationParams params) {
        // Uses notify = true, unlike setPassivePeripherals, which always passes false.
        setNotificationParams(params, true);
    }

    /**
     * Sets the array of {@link BluetoothPeripheral}s that should be scanned for and, if found after scanning, connected to.
     *
     * @param peripherals A list including one or more peripherals this manager can find and connect to.
     */
    public void setPassivePeripherals(Set<BluetoothPeripheral> peripherals) {
        // Passes the currently held params back in, so changing peripherals keeps the existing
        // notification configuration.
        setPassivePeripherals(peripherals, getNotificationParams());
    }

    /**
     * Flag for whether or not the SDK should use a foreground service, rather than a background scan delivering
     * results through a {@link android.content.BroadcastReceiver}, to receive background scan callbacks on API 26+.
     * Devices prior to API 26 always use a regular service.
     * <p>
     * By default, a foreground service is not preferred on API 26+.
     *
     * @param preferForegroundService flag for whether or not the SDK prefers to use a foreground service
     */
    @Deprecated
    public void setPreferForegroundService(boolean preferForegroundService) {
        bluetoothDelegate.onPreferForegroundChange(preferForegroundService);
    }

    void unregisterForegroundBluetoothController() {
        bluetoothDelegate.onForegroundScanStop();
    }

    /**
     * Sets the array of {@link BluetoothPeripheral}s that should be scanned for and, if found after scanning, connected to.
     *
     * @param peripherals A list including one or more peripherals this manager can find and connect to.
     * @param params      for the {@link BluetoothScanningService}
     */
    public void setPassivePeripherals(Set<BluetoothPeripheral> peripherals, NotificationParams params) {
        // Params are handed over before the peripheral change, so the delegate already holds them
        // when it reacts to the new set. A null set, as sent on session stop, is passed through
        // unchanged.
        setNotificationParams(params, false);
        bluetoothDelegate.onPeripheralsChanged(peripherals);

    }

    /**
     * Provides the notification parameters for the {@link BluetoothScanningService}.
     *
     * @param params for the {@link BluetoothScanningService}
     * @param notify flag handed to the background delegate together with the parameters
     */
    public void setNotificationParams(NotificationParams params, boolean notify) {
        bluetoothDelegate.onNotificationParamsChange(params, notify);
    }


}
