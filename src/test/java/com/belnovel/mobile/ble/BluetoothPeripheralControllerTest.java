package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 6-9: the public pair/read gates, then the flow behind the licence with a manager double. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPeripheralControllerTest {
    private static final BluetoothPeripheral SCALE = BluetoothPeripheral.AD_SCALE;
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private volatile boolean submit;
    private List<Record> reading = Collections.<Record>singletonList(new Weight(SCALE));
    private ApiServer server;
    // Both listener interfaces; each call is heard as "method [error or number of records]".
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
            BluetoothPeripheralControllerListener.class, DeprecatedBluetoothPeripheralControllerListener.class}, new InvocationHandler() {
        @Override
        public Object invoke(Object p, Method m, Object[] a) {
            Object last = a.length > 2 ? a[2] : null;
            heard.add(m.getName() + (last instanceof List ? " " + ((List<?>) last).size() : last != null ? " " + last : ""));
            return m.getReturnType() == boolean.class ? submit : null;
        }
    });

    /** Stands for BelnovelBluetoothManager past its user and licence checks; grants nothing. */
    private class Manager implements IBelnovelBluetoothManager {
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

        /** The controller's own end of an operation, as its peripheral would bring it. */
        private BluetoothController played(final BluetoothController controller, BluetoothControllerListener l) {
            controller.setBluetoothControllerListener(l);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    controller.handleSuccess(SCALE, reading);
                }
            });
            return controller;
        }

        private com.polidea.rxandroidble2.RxBleDevice device(String mac) {
            return BelnovelBluetoothManager.getInstance().getClient().getBleDevice(mac);
        }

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
        server = new ApiServer("t4-token");
        System.setProperty("belnovel.api.url", server.start());
        BelnovelMobile.getInstance().initialize(PlayedPeripheral.setUpBluetooth());
        BelnovelBluetoothManager.instance = null; // a client on this test's adapter
        Session.getInstance().endSession();
    }

    @After
    public void tearDown() {
        Session.getInstance().endSession();
        server.stop();
        System.clearProperty("belnovel.api.url");
    }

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

    private BluetoothPeripheralController played() {
        new PlayedPeripheral("00:11:22:33:44:55").advertise("A&D_UC-352BLE", SCALE.getBroadcastingService());
        return new BluetoothPeripheralController(new Manager());
    }

    @Test
    public void pairAndReadEndInNoUserThenInvalidLicence() {
        BluetoothPeripheralControllerListener l = (BluetoothPeripheralControllerListener) listener;
        new BluetoothPeripheralController().pairPeripheral(SCALE, l);
        new BluetoothPeripheralController().readFromPeripheral(SCALE, l);
        await("onFail NoUser", "onFail NoUser");

        Session.getInstance().startSessionWithUser(new User("t4-user", "t4-token"));
        new BluetoothPeripheralController().pairPeripheral(SCALE, l);
        new BluetoothPeripheralController().readFromPeripheral(SCALE, l);
        new BluetoothPeripheralController((DeprecatedBluetoothPeripheralControllerListener) listener).pairPeripheral(SCALE);
        await("onFail INVALID_LICENSE", "onFail INVALID_LICENSE", "didNotPairPeripheral INVALID_LICENSE");
    }

    @Test
    public void managerChecksUserAndLicence() {
        final BelnovelBluetoothManager manager = BelnovelBluetoothManager.getInstance();
        assertThrows(InvalidUserException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                manager.scan(SCALE, null);
            }
        });
        // pair and read ask the licence first
        assertThrows(PackageAccessException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                manager.pair(SCALE, "00:11:22:33:44:55", null);
            }
        });

        Session.getInstance().startSessionWithUser(new User("t4-user", "t4-token"));
        assertThrows(PackageAccessException.class, new ThrowingRunnable() {
            @Override
            public void run() throws Throwable {
                manager.scan(SCALE, null);
            }
        });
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
        Session.getInstance().startSessionWithUser(new User("t4-user", "t4-token"));
        played().readFromPeripheral(SCALE, (BluetoothPeripheralControllerListener) listener);
        await("onPeripheralDiscovered", "onSuccess 1");
        assertTrue(Session.getInstance().getQueuedRecords().isEmpty() && server.records().isEmpty());

        submit = true;
        played().readFromPeripheral(SCALE, (BluetoothPeripheralControllerListener) listener);
        await("onPeripheralDiscovered", "onSuccess 1");
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.records().size() == 1;
            }
        });
    }

    @Test
    public void pairingSucceedsWithNoRecordsAndAReadWithoutRecordsFails() {
        played().pairPeripheral(SCALE, (BluetoothPeripheralControllerListener) listener);
        await("onPeripheralDiscovered", "onSuccess 0");

        reading = Collections.emptyList();
        played().readFromPeripheral(SCALE, (BluetoothPeripheralControllerListener) listener);
        await("onPeripheralDiscovered", "onFail NoReading");
    }

    @Test
    public void deprecatedListenerHearsPairAndRead() {
        submit = true;
        BluetoothPeripheralController controller = played();
        controller.setPeripheralControllerListener((DeprecatedBluetoothPeripheralControllerListener) listener);
        controller.pairPeripheral(SCALE);
        await("isPairing", "didPairPeripheral");

        controller = played();
        controller.setPeripheralControllerListener((DeprecatedBluetoothPeripheralControllerListener) listener);
        controller.readFromPeripheral(SCALE);
        await("isReadyToReadFromPeripheral", "shouldSubmitReadingsFromPeripheral 1");
    }

    @Test
    public void cancelWhileScanningReportsCancelled() {
        BluetoothPeripheralController controller = new BluetoothPeripheralController(new Manager());
        controller.readFromPeripheral(SCALE, (BluetoothPeripheralControllerListener) listener);
        controller.cancel();
        await("onFail Cancelled");
    }
}
