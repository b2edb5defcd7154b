/*
 * Tests the passive Bluetooth manager under Robolectric, covering three things: storing the
 * peripherals to watch, scanning for them with a PendingIntent and filters, and handling a
 * matching advertisement delivered as Android would. They also check what happens when a read is
 * refused by the licence, stands in for it, or fails, and when a foreground operation pauses
 * scanning, a session ends, or the foreground service runs. setUp initializes the SDK on a
 * Bluetooth-ready application, then clears both manager singletons so getInstance binds to that
 * application. The listener turns each callback into a string in events, so tests can compare
 * callbacks as an ordered list. tearDown clears the manager's peripherals and listener, ends any
 * session, stops the server and removes session listeners the test added.
 */
package com.belnovel.mobile.ble;

import static com.belnovel.mobile.ble.BluetoothPeripheral.BLOOD_PRESSURE;
import static com.belnovel.mobile.ble.BluetoothPeripheral.OKOK_SCALE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passive reading through the scan's PendingIntent and the manifest's receiver, or the service. */
@RunWith(RobolectricTestRunner.class)
public class PassiveBluetoothManagerTest {
    static final String MAC = "C0:FF:EE:00:00:09";
    /**
     * Copy-on-write lists let callbacks append from another thread while await polls them on the
     * test thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<String> reads = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends one string; for example, onSuccess with one record gives "success 1"
     * and onFail with ConnectionTimeout gives "fail ConnectionTimeout".
     */
    final PassiveBluetoothManager.BluetoothListener listener = new PassiveBluetoothManager.BluetoothListener() {
        @Override
        public void onSuccess(BluetoothPeripheral p, List<Record> records) {
            events.add("success " + records.size());
        }

        @Override
        public void onPeripheralDiscovered(BluetoothPeripheral p) {
            events.add("discovered " + p);
        }

        @Override
        public void onBackgroundScanStart(Set<BluetoothPeripheral> p) {
            // The set prints in enum order, e.g. "start [BLOOD_PRESSURE, OKOK_SCALE]".
            events.add("start " + p);
        }

        @Override
        public void onBackgroundScanStop() {
            events.add("stop");
        }

        @Override
        public void onFail(BluetoothPeripheral p, BluetoothError e) {
            events.add("fail " + e);
        }
    };
    Application app;
    Session session;
    /**
     * Snapshot of the session's connection listeners taken in setUp, so tearDown can drop those
     * registered during the test.
     */
    Set<Object> sessionListeners;
    PassiveBluetoothManager manager;
    ApiServer server;
    /**
     * Only the service tests set this; tearDown destroys it while it is still set.
     */
    ServiceController<BluetoothScanningService> service;

    @Before
    public void setUp() throws Exception {
        // Permissions and the enabled adapter must be in place before the SDK is initialized on
        // this application.
        app = PlayedPeripheral.setUpBluetooth();
        BelnovelMobile.getInstance().initialize(app);
        // Cleared after initialize, so the first getInstance in the test builds managers for this
        // application.
        resetSingletons();
        session = Session.getInstance();
        // A copy, so listeners added later do not appear in the snapshot.
        sessionListeners = new HashSet<Object>(sessionListeners());
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        // Every test assigns manager, so these calls cannot meet a null field.
        manager.setPassivePeripherals(null);
        manager.setBluetoothListener(null);
        if (session.getUser() != null) session.endSession();
        if (server != null) server.stop();
        System.clearProperty("belnovel.api.url");
        // The set returned is the session's live one, so retainAll removes from the session every
        // listener the test added.
        sessionListeners().retainAll(sessionListeners);
        resetSingletons();
    }

    /** The SDK's singletons outlive a test's application: each test binds its own. */
    static void resetSingletons() throws Exception {
        BelnovelBluetoothManager.instance = null;
        // INSTANCE is cleared by reflection, with setAccessible lifting the access check.
        Field f = PassiveBluetoothManager.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    @SuppressWarnings("unchecked")
    Set<Object> sessionListeners() throws Exception {
        Field f = Session.class.getDeclaredField("connectionListeners");
        f.setAccessible(true);
        return (Set<Object>) f.get(session);
    }

    PassiveBluetoothManager passive(Set<BluetoothPeripheral> peripherals) {
        // The listener is set before the peripherals so that the "start" callback from
        // setPassivePeripherals is recorded first.
        manager = PassiveBluetoothManager.getInstance();
        manager.setBluetoothListener(listener);
        manager.setPassivePeripherals(peripherals);
        return manager;
    }

    /** Stands for the manager past its licence check: reads answer with a record, or fail with the error. */
    PassiveBluetoothManager behindLicence(final BluetoothError error) {
        final BelnovelBluetoothManager real = BelnovelBluetoothManager.getInstance();
        manager = new PassiveBluetoothManager(session, new IBelnovelBluetoothManager() {
            @Override
            public BluetoothController pair(BluetoothPeripheral p, String mac, PeripheralPairListener l) {
                throw new AssertionError();
            }

            @Override
            public ScanningController scan(BluetoothPeripheral p, PeripheralScanListener l) {
                throw new AssertionError();
            }

            @Override
            public void cancelOperationsForPeripheral(int id) {
            }

            @Override
            public RxBlePeripheralScanner getPeripheralScanner() {
                return real.getPeripheralScanner();
            }

            @Override
            public RxBackgroundPeripheralScanner getBackgroundPeripheralScanner() {
                return real.getBackgroundPeripheralScanner();
            }

            @Override
            public BluetoothController read(BluetoothPeripheral p, String mac, PeripheralReadListener l) {
                // Recorded before answering, so reads counts every attempt, whether it fails or
                // succeeds.
                reads.add(mac);
                if (error != null) {
                    l.onError(mac, p, new BelnovelBluetoothError(error));
                } else {
                    // One record with systolic 118, which the listener reports as "success 1".
                    Biometrics record = new Biometrics(p);
                    record.setSystolic(new BigDecimal(118));
                    l.onRecords(mac, p, Collections.<Record>singletonList(record));
                }
                return null;
            }
        });
        manager.setBluetoothListener(listener);
        manager.setPassivePeripherals(EnumSet.of(BLOOD_PRESSURE));
        return manager;
    }

    static ShadowBluetoothLeScanner leScanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** The played blood-pressure cuff's advertisement (name and service 1810), seen at ms. */
    static ScanResult advert(long ms) {
        // Two length-type-value structures: length 3, type 0x09 (complete local name) "BP"; then
        // length 3, type 0x03 (16-bit service UUIDs) holding 0x1810 little-endian as 0x10, 0x18.
        byte[] bytes = {3, 0x09, 'B', 'P', 3, 0x03, 0x10, 0x18};
        // The timestamp is in nanoseconds, so 1000 ms becomes 1,000,000,000; the RSSI is -60.
        return new ScanResult(new PlayedPeripheral(MAC).device, ScanRecord.parseFromBytes(bytes), -60, ms * 1000000L);
    }

    /** What Android does with a match: sends the scan's PendingIntent with the results. */
    static void deliver(long ms) throws Exception {
        // The extras Android puts in a scan PendingIntent: the callback type and the list of
        // results, here one advertisement.
        Intent results = new Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(asList(advert(ms))));
        // Requires an active scan, since get(0) throws on an empty list; idling the main looper
        // then runs the receiver and the work it posts.
        leScanner().getActiveScans().get(0).pendingIntent().send(RuntimeEnvironment.getApplication(), 0, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passivePeripheralsAreStoredAndScannedThroughAPendingIntent() {
        passive(EnumSet.of(BLOOD_PRESSURE, OKOK_SCALE));

        assertEquals(EnumSet.of(BLOOD_PRESSURE, OKOK_SCALE), BLESharedPrefsManager.getPassivePeripherals());
        assertEquals(asList("start [BLOOD_PRESSURE, OKOK_SCALE]"), events);
        ShadowBluetoothLeScanner.ScanParams scan = leScanner().getActiveScans().get(0);
        // The scan goes through a PendingIntent, not a callback.
        assertTrue(scan.pendingIntent() != null && scan.scanCallback() == null);
        ScanFilter pressure = scan.scanFilters().get(0);
        ScanFilter scale = scan.scanFilters().get(1);
        assertEquals(ParcelUuid.fromString("00001810-0000-1000-8000-00805f9b34fb"), pressure.getServiceUuid());
        // -1 means the blood-pressure filter has no manufacturer condition.
        assertEquals(-1, pressure.getManufacturerId());
        assertEquals(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), scale.getServiceUuid());
        assertEquals(0x20CA, scale.getManufacturerId());
        // Data and mask are both 1 only in byte 6, so the scale matches only when bit 0 of that
        // byte is set; every other byte is ignored.
        byte[] settledBit = {0, 0, 0, 0, 0, 0, 1, 0, 0};
        assertArrayEquals(settledBit, scale.getManufacturerData());
        assertArrayEquals(settledBit, scale.getManufacturerDataMask());
    }

    @Test
    public void scanIntentReachesTheReceiverAndTheLicenceRefusesTheRead() throws Exception {
        passive(EnumSet.of(BLOOD_PRESSURE));
        // This is the manager from getInstance, whose licence check refuses the read.
        deliver(1000);

        // The refused read ends the passive subscription: no onFail, a stop, and the log's error.
        assertEquals(asList("start [BLOOD_PRESSURE]", "discovered BLOOD_PRESSURE", "stop"), events);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BelnovelMobile")) {
            // Using |= means any one log item carrying a PackageAccessException is enough.
            logged |= item.throwable instanceof PackageAccessException;
        }
        assertTrue(logged);
    }

    @Test
    public void foregroundOperationPausesPassiveScanningFor5sAndSessionEndClearsIt() {
        passive(EnumSet.of(BLOOD_PRESSURE));
        // A foreground read, with a null listener, stops the passive scan.
        new BluetoothPeripheralController().readFromPeripheral(BLOOD_PRESSURE, null);

        assertTrue(leScanner().getActiveScans().isEmpty());
        // At 4999 ms the scan is still off; one more millisecond reaches 5000 and it restarts,
        // pinning the pause at exactly 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(leScanner().getActiveScans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, leScanner().getActiveScans().size());
        assertEquals(asList("start [BLOOD_PRESSURE]", "stop", "start [BLOOD_PRESSURE]"), events);

        // A session is started so that endSession has one to end; ending it clears the stored
        // peripherals and the scan.
        session.startSessionWithUser(new User("passive-user", "passive-token"));
        session.endSession();
        assertTrue(BLESharedPrefsManager.getPassivePeripherals().isEmpty());
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void changingTheServicePreferenceScansTheNewWay() {
        // With the service preferred, no PendingIntent scan runs and the service is started
        // instead.
        passive(EnumSet.of(BLOOD_PRESSURE)).setPreferForegroundService(true);
        assertTrue(leScanner().getActiveScans().isEmpty());
        assertEquals(BluetoothScanningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Switching back restarts the PendingIntent scan.
        manager.setPreferForegroundService(false);
        assertEquals(1, leScanner().getActiveScans().size());
    }

    @Test
    public void readRecordsBehindTheLicenceAreSubmittedAndReachOnSuccess() throws Exception {
        server = new ApiServer("passive-token");
        // The property points the SDK at the stub server, and the session uses the same token the
        // server accepts.
        System.setProperty("belnovel.api.url", server.start());
        session.startSessionWithUser(new User("passive-user", "passive-token"));
        behindLicence(null);
        deliver(1000);

        assertEquals(asList("start [BLOOD_PRESSURE]", "discovered BLOOD_PRESSURE", "success 1"), events);
        // The upload completes asynchronously, so this polls until the server holds one record.
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.records().size() == 1;
            }
        });
    }

    @Test
    public void failedReadReachesOnFailAndTheDeviceIsNotReadAgainWithin15s() throws Exception {
        behindLicence(BluetoothError.ConnectionTimeout);
        deliver(1000);
        // The second advertisement comes 2 s after the first, inside the 15 s the test name gives,
        // so reads holds the MAC only once.
        deliver(3000);

        assertEquals(asList(MAC), reads);
        assertEquals(asList("start [BLOOD_PRESSURE]", "discovered BLOOD_PRESSURE", "fail ConnectionTimeout"), events);
    }

    @Test
    public void emptySetStopsTheScanAndTheService() {
        // An empty set, not null, is what stops the scan, clears storage and stops the service.
        passive(EnumSet.of(BLOOD_PRESSURE)).setPassivePeripherals(Collections.<BluetoothPeripheral>emptySet());

        assertTrue(leScanner().getActiveScans().isEmpty());
        assertTrue(BLESharedPrefsManager.getPassivePeripherals().isEmpty());
        assertEquals(asList("start [BLOOD_PRESSURE]", "stop"), events);
        assertEquals(BluetoothScanningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    NotificationParams params() {
        // Notification id 9 on channel "passive"; the service test expects this exact id and
        // object.
        return new NotificationParams(9, new Notification.Builder(app, "passive").build());
    }

    @Test
    public void serviceRunsInTheForegroundScansTheStoredPeripheralsAndStopsScanningOnDestroy() {
        // The result is queued on the shadow scanner before the service starts, so the service's
        // callback scan finds the cuff.
        leScanner().addScanResult(advert(1000));
        manager = PassiveBluetoothManager.getInstance();
        manager.setBluetoothListener(listener);
        // The preference is set before the peripherals so that setPassivePeripherals starts the
        // service instead of a PendingIntent scan.
        manager.setPreferForegroundService(true);
        NotificationParams params = params();
        manager.setPassivePeripherals(EnumSet.of(BLOOD_PRESSURE), params);

        assertTrue(leScanner().getActiveScans().isEmpty());
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1.
        service = Robolectric.buildService(BluetoothScanningService.class, started).create().startCommand(0, 1);
        assertEquals(9, shadowOf(service.get()).getLastForegroundNotificationId());
        assertSame(params.getNotification(), shadowOf(service.get()).getLastForegroundNotification());
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("discovered BLOOD_PRESSURE");
            }
        });
        // Inside the service, the scan uses one callback rather than a PendingIntent.
        assertEquals(1, leScanner().getScanCallbacks().size());

        service.destroy();
        service = null;
        // Scanning stops asynchronously after destroy, so this polls until no callback remains.
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return leScanner().getScanCallbacks().isEmpty();
            }
        });
    }

    @Test
    public void foregroundServiceWithNoPeripheralsStopsItself() {
        manager = PassiveBluetoothManager.getInstance();
        manager.setNotificationParams(params());
        // Notification parameters are set but no peripherals, so the started service leaves the
        // foreground and stops itself.
        service = Robolectric.buildService(BluetoothScanningService.class, new Intent()).create().startCommand(0, 1);

        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceIgnoresANullIntentAndABackgroundRunSchedulesItsRestartWhenItsTaskIsRemoved() {
        passive(EnumSet.of(BLOOD_PRESSURE)).setNotificationParams(params());
        // Created without startCommand, so onStartCommand is called by hand with a null intent.
        service = Robolectric.buildService(BluetoothScanningService.class).create();

        // A null intent still returns START_STICKY but brings no foreground notification, even
        // though params are set.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        // With peripherals set and no foreground run, removing the task schedules an alarm whose
        // PendingIntent restarts the service.
        service.get().onTaskRemoved(null);
        PendingIntent restart = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(restart).isServiceIntent());
        assertEquals(BluetoothScanningService.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
    }
}
