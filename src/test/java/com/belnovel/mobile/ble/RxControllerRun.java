/*
 * Base for controller tests. Each test gets a Bluetooth setup from PlayedPeripheral and an SDK
 * initialised against a local ApiServer, and that server is stopped once initialisation reports
 * back. Subclasses build controllers with read or start, drive the peripheral with push, and then
 * read the listener's result with outcome. That result is either a BluetoothError or a list of
 * records. Every controller passed to start is kept in controllers so that halt can stop it after
 * the test.
 */
package com.belnovel.mobile.ble;

import android.app.Application;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;
import com.belnovel.stub.ApiServer;
import com.polidea.rxandroidble2.RxBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Runs controllers' flows behind the licence against played peripherals; outcomes come through the listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class RxControllerRun {
    Application app;
    /**
     * Filled by start and walked by halt after each test.
     */
    final List<BluetoothController> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = PlayedPeripheral.setUpBluetooth();
        ApiServer server = new ApiServer();
        // Set before initialize and cleared after it, so the API address is in place for the whole
        // initialisation.
        System.setProperty("belnovel.api.url", server.start());
        final CountDownLatch done = new CountDownLatch(1);
        BelnovelMobile.getInstance().initialize(app, new BelnovelMobile.BelnovelMobileListener() {
            @Override
            public void onInitialized() {
                done.countDown();
            }
        });
        // Waits at most 10 seconds for onInitialized before the server is stopped and the property
        // cleared.
        done.await(10, TimeUnit.SECONDS);
        server.stop();
        System.clearProperty("belnovel.api.url");
    }

    @After
    public void halt() {
        for (BluetoothController c : controllers) {
            c.haltOperation();
        }
    }

    static UUID uuid(String code) {
        return CompatBluetoothUuid.getUUIDfromString(code);
    }

    static RxBleDevice device(String mac) {
        return BelnovelBluetoothManager.getInstance().getClient().getBleDevice(mac);
    }

    /** Starts the controller's operation as performOperation does past the licence check; the listener's outcome lands in the result. */
    AtomicReference<Object> start(RxBleController c) {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        // Registered before startOperation, so the controller is halted after the test even if
        // starting throws.
        controllers.add(c);
        c.setBluetoothControllerListener(new BluetoothControllerListener() {
            @Override
            public void onFail(BluetoothController controller, BluetoothError error) {
                outcome.set(error);
            }

            @Override
            public void onSuccess(BluetoothController controller, List<Record> records) {
                // Copies the records, so later changes to the listener's list do not alter the
                // stored outcome.
                outcome.set(new ArrayList<>(records));
            }
        });
        c.startOperation();
        return outcome;
    }

    AtomicReference<Object> read(BluetoothPeripheral kind, String mac) {
        // The factory's reading controller is cast to RxBleController; a kind whose controller is
        // not one fails here with ClassCastException.
        return start((RxBleController) BluetoothControllerFactory.makeReadingController(kind, device(mac)));
    }

    /** Waits until the code listens, pushes the values and waits until they are handed on. */
    static void push(PlayedPeripheral p, UUID ch, byte[]... values) {
        p.awaitListening();
        for (byte[] v : values) {
            p.push(ch, v);
        }
        p.awaitDelivered();
    }

    static Object outcome(final AtomicReference<Object> o) {
        // Hands PlayedPeripheral.await a callable that reads the reference; the value is a
        // BluetoothError set by onFail or the record list set by onSuccess.
        return PlayedPeripheral.await(new Callable<Object>() {
            @Override
            public Object call() {
                return o.get();
            }
        });
    }

    /** The JSON of record i of a successful outcome. */
    static String json(Object outcome, int i) {
        // Throws ClassCastException when the outcome is a BluetoothError rather than a record
        // list.
        return GsonUtil.getInstance().toJson(((List<?>) outcome).get(i));
    }

    static byte[] bytes(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // Keeps the low 8 bits, so bytes(0xA0, 1) gives {-96, 1} and 256 would become 0.
            out[i] = (byte) v[i];
        }
        return out;
    }
}
