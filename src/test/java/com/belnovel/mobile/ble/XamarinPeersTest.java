/*
 * Checks the Java peer classes against the mono.android Runtime and TypeManager on the test
 * classpath. Loading a peer class registers it in Runtime.getRegistrations. Constructing one
 * records a TypeManager activation holding the instance, a managed type name, a colon-joined
 * constructor signature and the arguments. SDK callbacks routed into these peers end in their n_
 * native methods. Those methods have no native implementation here, so each call raises an
 * UnsatisfiedLinkError naming the method, and the tests take that as proof the callback arrived.
 * initialize runs SDK initialisation against a local ApiServer and captures whatever kills the
 * init thread.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.*;

import android.app.AppComponentFactory;
import android.content.Context;
import android.util.AttributeSet;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Fitness;
import com.belnovel.stub.ApiServer;

import lorrelin.*;
import md5154a99e71ac9ac58d90ab56df16afbeb.NotificationHandlerDroid;
import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.belnovel.mobile.*;
import mono.com.belnovel.mobile.ble.*;
import symelix.PeriodicTaskReceiver;
import zenlavia.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

/** The Xamarin Java peers on the Mono runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XamarinPeersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void initialize() throws Exception {
        // Every test starts from an initialised SDK, and with a null listener the init thread must
        // end without an uncaught error.
        assertNull(initialize(null));
    }

    @Test
    public void loadingEachPeerRegistersItsCheckedTable() throws Exception {
        for (Class<?> c : new Class<?>[] {BelnovelNativeService.class, BelnovelNativeService_MyPairingListener.class,
                PassiveBluetoothListener.class, SessionListenerImplementor.class,
                Session_SessionConnectionListenerImplementor.class, BelnovelMobile_BelnovelMobileListenerImplementor.class,
                BluetoothPeripheralControllerListenerImplementor.class,
                PassiveBluetoothManager_BluetoothListenerImplementor.class, NotificationHandlerDroid.class,
                PeriodicTaskReceiver.class, BorderlessEntryRenderer.class, DecimalInputFilter.class}) {
            // Class.forName yields the class already loaded, so this checks that the registration
            // map holds that very Class object.
            assertTrue(c.getName(), Runtime.getRegistrations().containsValue(Class.forName(c.getName())));
        }
    }

    @Test
    public void constructingActivatesOnceButNotForSubclasses() throws Exception {
        // Each no-argument construction must record an empty signature and no arguments.
        for (Object peer : peers()) {
            TypeManager.Activation a = activation(peer);
            assertEquals("", a.signature);
            assertEquals(0, a.args.length);
        }
        BelnovelNativeService service = new BelnovelNativeService();
        TypeManager.Activation a = activation(new PassiveBluetoothListener(service));
        // With one parameter, the signature names the managed parameter type and args holds the
        // service that was passed.
        assertEquals("Leah.Droid.Services.BelnovelNativeService, Leah.Android", a.signature);
        assertArrayEquals(new Object[] {service}, a.args);
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        String sig = "Android.Content.Context, Mono.Android";
        assertEquals(sig, activation(new BorderlessEntryRenderer(app)).signature);
        a = activation(new BorderlessEntryRenderer(app, attrs));
        // Each further parameter type is joined to the previous one by a colon.
        assertEquals(sig + ":Android.Util.IAttributeSet, Mono.Android", a.signature);
        assertArrayEquals(new Object[] {app, attrs}, a.args);
        a = activation(new BorderlessEntryRenderer(app, attrs, 0));
        // Three parameters give three colon-separated parts.
        assertEquals(3, a.signature.split(":").length);
        assertArrayEquals(new Object[] {app, attrs, 0}, a.args);

        // Anonymous subclasses must record no activation, so no entry's instance may be one of
        // them.
        for (Object sub : new Object[] {new BelnovelNativeService() { }, new PeriodicTaskReceiver() { }}) {
            for (TypeManager.Activation each : TypeManager.getActivations()) {
                assertNotSame(sub, each.instance);
            }
        }
    }

    @Test
    public void sdkCallbacksReachTheNatives() throws Exception {
        final Session session = Session.getInstance();
        // Ends any session left over from an earlier test before listeners are attached.
        session.endSession();
        Session_SessionConnectionListenerImplementor connection = new Session_SessionConnectionListenerImplementor();
        // Reached by reflection so that finally can take the connection listener out of the
        // session's set.
        Field listeners = Session.class.getDeclaredField("connectionListeners");
        listeners.setAccessible(true);
        PlayedPeripheral.setUpBluetooth();
        // Rebuilds the passive manager on the Bluetooth setup just made.
        PassiveBluetoothManagerTest.resetSingletons();
        final PassiveBluetoothManager passive = PassiveBluetoothManager.getInstance();
        final BluetoothPeripheralController controller = new BluetoothPeripheralController();
        try {
            passive.setBluetoothListener(new PassiveBluetoothListener());
            reaches("n_onBackgroundScanStart", new ThrowingRunnable() {
                @Override
                public void run() {
                    // Setting the peripherals while a listener peer is attached ends in that
                    // peer's scan-start native method.
                    passive.setPassivePeripherals(EnumSet.of(BluetoothPeripheral.BLOOD_PRESSURE));
                }
            });
            // Detached so this setPassivePeripherals call reaches no peer; the discovery listener
            // is attached only after it.
            passive.setBluetoothListener(null);
            passive.setPassivePeripherals(EnumSet.of(BluetoothPeripheral.BLOOD_PRESSURE));
            passive.setBluetoothListener(new PassiveBluetoothManager_BluetoothListenerImplementor());
            reaches("n_onPeripheralDiscovered", new ThrowingRunnable() {
                @Override
                public void run() throws Exception {
                    PassiveBluetoothManagerTest.deliver(1000);
                }
            });
            passive.setBluetoothListener(null);
            passive.setPassivePeripherals(null);
            session.setSessionListener(new BelnovelNativeService());
            reaches("n_didFailToSubmitRecord", new ThrowingRunnable() {
                @Override
                public void run() {
                    session.submitRecord(new Fitness());
                }
            });
            // The same failure callback is checked through the second session listener peer.
            session.setSessionListener(new SessionListenerImplementor());
            reaches("n_didFailToSubmitRecord", new ThrowingRunnable() {
                @Override
                public void run() {
                    session.submitRecord(new Fitness());
                }
            });
            session.addSessionConnectionListener(connection);
            reaches("n_onSessionStarted", new ThrowingRunnable() {
                @Override
                public void run() {
                    session.startSessionWithUser(new User("u", "t"));
                }
            });

            reaches("n_onFail", new ThrowingRunnable() {
                @Override
                public void run() {
                    controller.readFromPeripheral(BluetoothPeripheral.AD_SCALE,
                            new BluetoothPeripheralControllerListenerImplementor());
                }
            });
            reaches("n_onFail", new ThrowingRunnable() {
                @Override
                public void run() {
                    controller.pairPeripheral(BluetoothPeripheral.AD_SCALE,
                            new BelnovelNativeService_MyPairingListener());
                }
            });
            // Here the listener peer's n_onInitialized runs on the init thread, so its
            // UnsatisfiedLinkError is caught by the uncaught handler instead of reaching the test.
            Throwable died = initialize(new BelnovelMobile_BelnovelMobileListenerImplementor());
            assertTrue(died instanceof UnsatisfiedLinkError && died.getMessage().contains(".n_onInitialized("));
        } finally {
            // Resets the session, the connection listener, the controller and the passive manager
            // so later tests start without these peers attached.
            session.setSessionListener(null);
            ((Set<?>) listeners.get(session)).remove(connection);
            session.endSession();
            controller.cancel();
            PassiveBluetoothManagerTest.resetSingletons();
        }
    }

    private static void reaches(String nativeMethod, ThrowingRunnable call) {
        // Matching "." + name + "(" requires the name to appear as a whole method in the message,
        // not as part of a longer one.
        assertTrue(assertThrows(UnsatisfiedLinkError.class, call).getMessage().contains("." + nativeMethod + "("));
    }

    private List<Object> peers() throws Exception {
        return new ArrayList<>(Arrays.asList(new BelnovelNativeService(), new BelnovelNativeService_MyPairingListener(),
                new PassiveBluetoothListener(), new SessionListenerImplementor(),
                new Session_SessionConnectionListenerImplementor(), new BelnovelMobile_BelnovelMobileListenerImplementor(),
                new BluetoothPeripheralControllerListenerImplementor(),
                new PassiveBluetoothManager_BluetoothListenerImplementor(), new DecimalInputFilter(),
                // Android instantiates a manifest receiver by its no-argument constructor.
                new AppComponentFactory().instantiateReceiver(getClass().getClassLoader(),
                        NotificationHandlerDroid.class.getName(), null)));
    }

    /** The peer's one activation, whose managed type is the one its class registered. */
    private static TypeManager.Activation activation(Object peer) {
        TypeManager.Activation found = null;
        for (TypeManager.Activation a : TypeManager.getActivations()) {
            if (a.instance == peer) {
                // A second activation for the same instance fails here.
                assertNull(found);
                found = a;
            }
        }
        // A peer with no activation leaves found null, and this line throws NullPointerException.
        // Otherwise the class registered for the activation's type name must be exactly the peer's
        // class.
        assertSame(peer.getClass(), Runtime.getRegistrations().get(found.typeName));
        return found;
    }

    /** Initialises the SDK against the stand-in API; returns what killed the init thread, if anything. */
    private Throwable initialize(BelnovelMobile.BelnovelMobileListener listener) throws Exception {
        ApiServer server = new ApiServer();
        System.setProperty("belnovel.api.url", server.start());
        final AtomicReference<Throwable> died = new AtomicReference<>();
        // The previous default handler is saved so finally can restore it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                died.set(e);
            }
        });
        try {
            BelnovelMobile.getInstance().initialize(app, listener);
            // getAllStackTraces lists only live threads; each one named belnovel-init is joined
            // for up to 10 seconds, so initialisation has finished before the result is read.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("belnovel-init")) {
                    thread.join(10000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            System.clearProperty("belnovel.api.url");
            server.stop();
        }
        // Null when no thread died while the handler was installed.
        return died.get();
    }
}
