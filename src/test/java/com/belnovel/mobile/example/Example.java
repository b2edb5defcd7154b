/*
 * Walks an app through the SDK end to end under Robolectric. It initialises and waits for
 * onInitialized, prints the BLE licence state, and starts a session for a user. It then submits
 * three records: a weight and a blood pressure reading as one batch, and a fitness record with a
 * 16×16 image. The main looper is pumped until the session listener has reported all three, then
 * the test prints what the server stored, starts a BLE read and ends the session. outcomes counts
 * success and failure callbacks alike, so the closing assertion checks that every submission was
 * answered, not that it succeeded.
 */
package com.belnovel.mobile.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.SessionListener;
import com.belnovel.mobile.User;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.ble.BluetoothError;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.BluetoothPeripheralController;
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Fitness;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What an app does with the SDK, run under Robolectric against the stand-in Belnovel API:
 * mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Raised by both session listener callbacks and compared with 3, one per submitted record.
     */
    private final AtomicInteger outcomes = new AtomicInteger();

    // The SDK holds these weakly: the app keeps them.
    private final SessionListener sessionListener = new SessionListener() {
        @Override
        public void didSubmitRecord(Record record) {
            say("didSubmitRecord: " + record.getRecordType());
            outcomes.incrementAndGet();
        }

        @Override
        public void didFailToSubmitRecord(Record record, Error error) {
            say("didFailToSubmitRecord: " + record.getRecordType() + ", " + error.getCause());
            outcomes.incrementAndGet();
        }
    };

    private final BluetoothPeripheralControllerListener bleListener = new BluetoothPeripheralControllerListener() {
        @Override
        public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error) {
            say("BLE read of " + peripheral.getName() + " failed: " + error + " (" + error.getMessage() + ")");
        }

        @Override
        public void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            say("BLE peripheral discovered: " + peripheral.getName());
        }

        @Override
        public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
            say("BLE read " + records.size() + " records");
            return true;
        }
    };

    @Test
    public void run() throws Exception {
        // The token given here matches the one the User carries below.
        ApiServer server = new ApiServer("token-of-user-1");
        System.setProperty("belnovel.api.url", server.start());
        try {
            final CountDownLatch initialised = new CountDownLatch(1);
            BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication(),
                    new BelnovelMobile.BelnovelMobileListener() {
                        @Override
                        public void onInitialized() {
                            say("onInitialized");
                            initialised.countDown();
                        }
                    });
            // Fails the test if onInitialized has not fired within 10 seconds.
            assertTrue(initialised.await(10, TimeUnit.SECONDS));
            say("BLE licence granted: " + PackageAccess.hasAccess(PackageAccess.Feature.BLE));

            Session session = Session.getInstance();
            session.setSessionListener(sessionListener);
            session.addSessionConnectionListener(new Session.SessionConnectionListener() {
                @Override
                public void onSessionStarted(User user) {
                    say("onSessionStarted: " + user.getBelnovelUserID());
                }

                @Override
                public void onSessionStopped(User user, List<Record> records) {
                    say("onSessionStopped: " + user.getBelnovelUserID() + ", records still queued: " + records.size());
                }
            });
            session.startSessionWithUser(new User("user-1", "token-of-user-1"));

            Weight weight = new Weight(BluetoothPeripheral.AD_SCALE);
            weight.setWeight(new BigDecimal("72.4"));
            Biometrics pressure = new Biometrics(BluetoothPeripheral.BLOOD_PRESSURE);
            pressure.setSystolic(new BigDecimal(121));
            pressure.setDiastolic(new BigDecimal(79));
            // Two records go in one batch, and the third is submitted alone with an image.
            session.submitRecords(Arrays.<Record>asList(weight, pressure));
            session.submitRecord(new Fitness(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));

            // WorkManager starts its workers through the main looper.
            long end = System.currentTimeMillis() + 20000;
            // Stops once three outcomes are in or after 20 seconds. Idling the main looper each
            // round lets queued main-thread work run, and the 20 ms sleep gives other threads
            // time.
            while (outcomes.get() < 3 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // records() and images() report what the local server received during the submissions
            // above.
            say("The server stored " + server.records() + " and " + server.images().size() + " image(s)");

            // The read's result is printed by bleListener if it arrives; the test does not wait
            // for it.
            new BluetoothPeripheralController().readFromPeripheral(BluetoothPeripheral.AD_SCALE, bleListener);

            session.endSession();
            // Checked after endSession; if the loop stopped on the 20-second limit with fewer
            // outcomes, this fails.
            assertTrue(outcomes.get() == 3);
        } finally {
            // Runs even when an assertion fails, so the server and the property never outlive the
            // test.
            server.stop();
            System.clearProperty("belnovel.api.url");
        }
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
