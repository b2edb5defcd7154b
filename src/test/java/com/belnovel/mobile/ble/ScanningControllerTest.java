/*
 * Runs one scan through ScanningController.scanOnce on the real scanner client over played
 * peripherals. Each found MAC address or error code goes into heard, in the order the listener
 * reports them. outcome() reads the first entry, so each check looks only at the earliest event.
 * The timeout test swaps the RxJava computation scheduler for a TestScheduler so that time is
 * advanced by hand, and tearDown puts the default back.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** ScanningController.scanOnce (behind the licence) on the real RxAndroidBle scanner. */
@RunWith(RobolectricTestRunner.class)
public class ScanningControllerTest {
    /**
     * A thread-safe list, since the test thread reads it while listener callbacks add to it.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private Application app;
    private ScanningController scanning;

    @Before
    public void setUp() {
        app = PlayedPeripheral.setUpBluetooth();
        BelnovelMobile.getInstance().initialize(app);
        BelnovelBluetoothManager.instance = null; // a client on this test's adapter
        // Built after the reset, so the scanner belongs to the client made on this test's adapter.
        scanning = new ScanningController(BelnovelBluetoothManager.getInstance().getPeripheralScanner(), BluetoothPeripheral.AD_SCALE);
    }

    @After
    public void tearDown() {
        scanning.cleanup();
        // Removing the handler returns later tests to the default computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    private void start() {
        scanning.scanOnce(new ScanningController.PeripheralScanListener() {
            @Override
            public void onPeripheralFound(ScanningController controller, PeripheralScanResult result) {
                heard.add(result.getDevice().getMacAddress());
            }

            @Override
            public void onError(ScanningController controller, BelnovelBluetoothError error) {
                heard.add(error.getError());
            }
        });
    }

    private Object outcome() {
        return PlayedPeripheral.await(new Callable<Object>() {
            @Override
            public Object call() {
                // Null while nothing has been heard; otherwise the earliest event.
                return heard.isEmpty() ? null : heard.get(0);
            }
        });
    }

    @Test
    public void findsTheAdvertisingPeripheralByNameAndService() {
        // Both peripherals advertise the scale's broadcasting service, so expecting only the
        // second one shows that the advertised name is checked too.
        new PlayedPeripheral("00:11:22:33:44:01").advertise("UA-651", BluetoothPeripheral.AD_SCALE.getBroadcastingService());
        new PlayedPeripheral("00:11:22:33:44:02").advertise("A&D_UC-352BLE", BluetoothPeripheral.AD_SCALE.getBroadcastingService());
        start();
        assertEquals("00:11:22:33:44:02", outcome());
    }

    @Test
    public void locationPermissionMissingOrBluetoothOffFails() {
        // Before the client first sees the permissions: RxAndroidBle remembers granted ones.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        assertEquals(BluetoothError.InvalidPermissions, outcome());

        // Cleared so that outcome() reports the second run's first event and not the permission
        // error.
        heard.clear();
        PlayedPeripheral.setUpBluetooth();
        // The adapter is disabled after a fresh setUpBluetooth, so this run's failure comes from
        // Bluetooth being off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertEquals(BluetoothError.BluetoothTurnedOff, outcome());
    }

    @Test
    public void noAdvertisementWithinTheConnectionTimeoutFails() {
        final TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler s) {
                return clock;
            }
        });
        start();
        // If getConnectionTimeoutInterval were 30, advancing 29 seconds must leave heard empty and
        // one more second must yield ConnectionTimeout, which pins the timeout to exactly that
        // many seconds.
        clock.advanceTimeBy(BluetoothPeripheral.AD_SCALE.getConnectionTimeoutInterval() - 1, TimeUnit.SECONDS);
        assertEquals(0, heard.size());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals(BluetoothError.ConnectionTimeout, outcome());
    }
}
