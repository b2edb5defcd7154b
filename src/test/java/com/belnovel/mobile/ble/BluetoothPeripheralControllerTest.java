/*
 * Tests BluetoothPeripheralController at two levels. First come its public pair and read calls
 * against the real manager, which stop at the session user and then at the licence. Then comes the
 * flow behind those checks, with the Manager double injected. The double scans for real through
 * the shared peripheral scanner. It then either posts handleSuccess with the preset reading to the
 * main looper or, when reading is null, lets the Rx controller run its own operation against a
 * played scale. Every listener call is appended to heard, and await compares and clears the whole
 * list, so each step's order and count are checked.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stub.ApiServer;
import com.polidea.rxandroidble2.RxBleConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The public pair/read gates, then the flow behind the licence with a manager double. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPeripheralControllerTest {
    private static final BluetoothPeripheral SCALE = BluetoothPeripheral.AD_SCALE;
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the listener reads it on a callback thread; it is the listener's answer to
     * whether the read records are submitted.
     */
    private volatile boolean submit;
    /** What the manager double's controllers end with; null: they run their own operation. */
    private List<Record> reading = Collections.<Record>singletonList(new Weight(SCALE));
    private PlayedPeripheral scale;
    private ApiServer server;
    // Each call is heard as "method [error or number of records]".
    private final BluetoothPeripheralControllerListener listener = new BluetoothPeripheralControllerListener() {
        @Override
        public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error) {
            heard.add("onFail " + error);
        }

        @Override
        public void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            heard.add("onPeripheralDiscovered");
        }

        @Override
        public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
            heard.add("onSuccess " + records.size());
            // Returning false keeps the records out of the session queue, as
            // readRecordsReachOnSuccessAndAreSubmittedOnlyWhenAccepted shows.
            return submit;
        }
    };
    private final DeprecatedBluetoothPeripheralControllerListener deprecatedListener = new DeprecatedBluetoothPeripheralControllerListener() {
        @Override
        public void isPairing(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            heard.add("isPairing");
        }

        @Override
        public void didPairPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            heard.add("didPairPeripheral");
        }

        @Override
        public void didNotPairPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error) {
            heard.add("didNotPairPeripheral " + error);
        }

        @Override
        public void isReadyToReadFromPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            heard.add("isReadyToReadFromPeripheral");
        }

        @Override
        public boolean shouldSubmitReadingsFromPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
            heard.add("shouldSubmitReadingsFromPeripheral " + records.size());
            // The same answer as onSuccess, for the deprecated listener.
            return submit;
        }

        @Override
        public void readingFailedForPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error) {
            heard.add("readingFailedForPeripheral " + error);
        }

        @Override
        public void didCancelReadingForPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            heard.add("didCancelReadingForPeripheral");
        }
    };

    /** Stands for BelnovelBluetoothManager past its user and licence checks; grants nothing. */
    private class Manager implements IBelnovelBluetoothManager {
        /**
         * Runs a real scan through scanOnce and forwards what it finds, the peripheral and its
         * MAC, or its error, to the given listener.
         */
        @Override
        public ScanningController scan(BluetoothPeripheral peripheral, final PeripheralScanListener l) {
            ScanningController scanning = new ScanningController(getPeripheralScanner(), peripheral);
            scanning.scanOnce(new ScanningController.PeripheralScanListener() {
                @Override
                public void onPeripheralFound(ScanningController c, PeripheralScanResult r) {
                    l.onPeripheralScan(r.getPeripheral(), r.getDevice().getMacAddress());
                }

                @Override
                public void onError(ScanningController c, BelnovelBluetoothError e) {
                    l.onError(c.getBluetoothPeripheral(), e);
                }
            });
            return scanning;
        }

        /**
         * Wraps the factory's scanning controller, turning its success into onBonded and its
         * failure into onError with the MAC.
         */
        @Override
        public BluetoothController pair(final BluetoothPeripheral p, final String mac, final PeripheralPairListener l) {
            return played(BluetoothControllerFactory.makeScanningController(p, device(mac)), new BluetoothControllerListener() {
                @Override
                public void onFail(BluetoothController c, BluetoothError e) {
                    l.onError(mac, p, new BelnovelBluetoothError(e));
                }

                @Override
                public void onSuccess(BluetoothController c, List<Record> records) {
                    l.onBonded(mac, p);
                }
            });
        }

        /**
         * Wraps the factory's reading controller, turning its records into onRecords and its
         * failure into onError with the MAC.
         */
        @Override
        public BluetoothController read(final BluetoothPeripheral p, final String mac, final PeripheralReadListener l) {
            return played(BluetoothControllerFactory.makeReadingController(p, device(mac)), new BluetoothControllerListener() {
                @Override
                public void onFail(BluetoothController c, BluetoothError e) {
                    l.onError(mac, p, new BelnovelBluetoothError(e));
                }

                @Override
                public void onSuccess(BluetoothController c, List<Record> records) {
                    l.onRecords(mac, p, records);
                }
            });
        }

        /** The controller's own operation past performOperation's licence check, or its end with the given reading. */
        private BluetoothController played(final BluetoothController controller, BluetoothControllerListener l) {
            // Set before either branch, because both the posted handleSuccess and the started
            // operation report through this listener.
            controller.setBluetoothControllerListener(l);
            // reading is checked when pair or read is called, so a test sets it to null beforehand
            // to play the real operation.
            if (reading == null) {
                ((RxBleController) controller).startOperation();
                return controller;
            }
            // Posted to the main looper, so the success reaches the listener only after pair or
            // read has returned the controller.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    controller.handleSuccess(SCALE, reading);
                }
            });
            return controller;
        }

        private com.polidea.rxandroidble2.RxBleDevice device(String mac) {
            // Devices come from the real manager's client, which setUp has rebuilt on this test's
            // adapter.
            return BelnovelBluetoothManager.getInstance().getClient().getBleDevice(mac);
        }

        /**
         * Does nothing; the cancel tests still hear Cancelled without it.
         */
        @Override
        public void cancelOperationsForPeripheral(int id) {
        }

        @Override
        public RxBlePeripheralScanner getPeripheralScanner() {
            return BelnovelBluetoothManager.getInstance().getPeripheralScanner();
        }

        @Override
        public RxBackgroundPeripheralScanner getBackgroundPeripheralScanner() {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new ApiServer("ble-token");
        System.setProperty("belnovel.api.url", server.start());
        // initialize gets what setUpBluetooth returns, so the SDK runs on the played Bluetooth
        // setup.
        BelnovelMobile.getInstance().initialize(PlayedPeripheral.setUpBluetooth());
        BelnovelBluetoothManager.instance = null; // a client on this test's adapter
        // No user at the start, so the gate test sees NoUser until it begins a session.
        Session.getInstance().endSession();
    }

    @After
    public void tearDown() {
        Session.getInstance().endSession();
        server.stop();
        System.clearProperty("belnovel.api.url");
    }

    /**
     * Waits until at least as many calls as expected have been heard, then demands the exact list,
     * so an extra or reordered call fails. Clearing lets the next step start from empty.
     */
    private void await(final String... expected) {
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() >= expected.length;
            }
        });
        assertEquals(Arrays.asList(expected), heard);
        heard.clear();
    }

    /** An advertising A&D scale (its time and weight characteristics) and a controller on the manager double. */
    private BluetoothPeripheralController played() {
        // A new peripheral on each call, so a test can play a second operation on a fresh scale.
        scale = new PlayedPeripheral("00:11:22:33:44:55").service(RxControllerRun.uuid("181D"),
                RxControllerRun.uuid("2A08"), RxControllerRun.uuid("2A9D"));
        // The scan has to find this name and SCALE's broadcasting service.
        scale.advertise("A&D_UC-352BLE", SCALE.getBroadcastingService());
        return new BluetoothPeripheralController(new Manager());
    }

    @Test
    public void pairAndReadEndInNoUserThenInvalidLicence() {
        // Without a session user, both calls fail with NoUser through the listener instead of
        // throwing.
        new BluetoothPeripheralController().pairPeripheral(SCALE, listener);
        new BluetoothPeripheralController().readFromPeripheral(SCALE, listener);
        await("onFail NoUser", "onFail NoUser");

        // With a user, the licence check comes next and gives INVALID_LICENSE, also on the
        // deprecated listener's pairing callback.
        Session.getInstance().startSessionWithUser(new User("ble-user", "ble-token"));
        new BluetoothPeripheralController().pairPeripheral(SCALE, listener);
        new BluetoothPeripheralController().readFromPeripheral(SCALE, listener);
        new BluetoothPeripheralController(deprecatedListener).pairPeripheral(SCALE);
        await("onFail INVALID_LICENSE", "onFail INVALID_LICENSE", "didNotPairPeripheral INVALID_LICENSE");
    }

    @Test
    public void managerPairAndReadAskTheLicenceFirst() {
        final BelnovelBluetoothManager manager = BelnovelBluetoothManager.getInstance();
        // Called directly, pair and read throw PackageAccessException, so the null listener is
        // never reported to.
        assertThrows(PackageAccessException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                manager.pair(SCALE, "00:11:22:33:44:55", null);
            }
        });
        assertThrows(PackageAccessException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                manager.read(SCALE, "00:11:22:33:44:55", null);
            }
        });
    }

    @Test
    public void readRecordsReachOnSuccessAndAreSubmittedOnlyWhenAccepted() {
        Session.getInstance().startSessionWithUser(new User("ble-user", "ble-token"));
        played().readFromPeripheral(SCALE, listener);
        await("onPeripheralDiscovered", "onSuccess 1");
        // submit is false, so the records are neither queued nor uploaded.
        assertTrue(Session.getInstance().getQueuedRecords().isEmpty() && server.records().isEmpty());

        submit = true;
        played().readFromPeripheral(SCALE, listener);
        await("onPeripheralDiscovered", "onSuccess 1");
        // Accepted records go through the session's upload worker, so the server count is polled
        // rather than asserted at once.
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.records().size() == 1;
            }
        });
    }

    @Test
    public void pairingSucceedsWithNoRecordsAndAReadWithoutRecordsFails() {
        // The double calls onBonded, which the controller reports as onSuccess with zero records.
        played().pairPeripheral(SCALE, listener);
        await("onPeripheralDiscovered", "onSuccess 0");

        // An empty reading makes a read fail with NoReading, while the same empty result lets
        // pairing succeed.
        reading = Collections.emptyList();
        played().readFromPeripheral(SCALE, listener);
        await("onPeripheralDiscovered", "onFail NoReading");
    }

    @Test
    public void deprecatedListenerHearsPairAndRead() {
        submit = true;
        BluetoothPeripheralController controller = played();
        controller.setPeripheralControllerListener(deprecatedListener);
        // With the deprecated listener set, pairing is heard as isPairing then didPairPeripheral,
        // and the read below as isReadyToReadFromPeripheral then
        // shouldSubmitReadingsFromPeripheral.
        controller.pairPeripheral(SCALE);
        await("isPairing", "didPairPeripheral");

        controller = played();
        controller.setPeripheralControllerListener(deprecatedListener);
        controller.readFromPeripheral(SCALE);
        await("isReadyToReadFromPeripheral", "shouldSubmitReadingsFromPeripheral 1");
    }

    @Test
    public void cancelWhileScanningReportsCancelled() {
        // No scale is played in this test, so the read is still scanning when cancel comes and
        // nothing is discovered before Cancelled.
        BluetoothPeripheralController controller = new BluetoothPeripheralController(new Manager());
        controller.readFromPeripheral(SCALE, listener);
        controller.cancel();
        await("onFail Cancelled");
    }

    @Test
    public void cancelStopsAPairingWaitingForItsBondAndAListeningReadWithCancelledOnly() {
        // The real operations run, so the pairing actually waits for its bond.
        reading = null;
        BluetoothPeripheralController controller = played();
        // Lets the shadow's createBond succeed, so the bond state shows when the pairing has asked
        // for its bond.
        shadowOf(scale.device).setCreatedBond(true);
        controller.pairPeripheral(SCALE, listener);
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scale.device.getBondState() == BluetoothDevice.BOND_BONDED; // the pairing asked for its bond
            }
        });
        controller.cancel();
        // These broadcasts arrive after cancel and must not turn the cancelled pairing into a
        // success.
        scale.bond(RuntimeEnvironment.getApplication(), BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        await("onPeripheralDiscovered", "onFail Cancelled");
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the cancelled pairing's link is down, so its end does not reach the read
                return BelnovelBluetoothManager.getInstance().getClient().getBleDevice(scale.device.getAddress())
                        .getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED;
            }
        });

        // A new scale and controller for the read, cancelled once it listens for indications; it
        // too ends with Cancelled only.
        controller = played();
        controller.readFromPeripheral(SCALE, listener);
        scale.awaitListening();
        controller.cancel();
        await("onPeripheralDiscovered", "onFail Cancelled");
    }

    @Test
    public void aSecondReadIsRefusedWhileTheFirstRuns() {
        // The real operation runs, so the first read stays in progress until the scale pushes a
        // measurement.
        reading = null;
        BluetoothPeripheralController controller = played();
        assertFalse(controller.operationInProgress());
        assertTrue(controller.readFromPeripheral(SCALE, listener));
        scale.awaitListening();
        assertTrue(controller.operationInProgress());
        // A read while one runs is refused by returning false with no listener call, as the await
        // below hears only the first read's two calls.
        assertFalse(controller.readFromPeripheral(SCALE, listener));

        // A push on the second characteristic ends the listening read with one record, and the
        // controller is idle again.
        scale.push(RxControllerRun.uuid("2A9D"), RxControllerRun.bytes(0x02, 0xD5, 0x02, 0xE8, 0x07, 3, 15, 8, 30, 0));
        await("onPeripheralDiscovered", "onSuccess 1");
        assertFalse(controller.operationInProgress());
    }
}
