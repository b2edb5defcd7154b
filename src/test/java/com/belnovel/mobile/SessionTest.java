/*
 * Drives the Session singleton end to end against an ApiServer on a loopback port, with the API
 * base URL passed through the belnovel.api.url system property. Listener callbacks land in heard
 * as short strings, so a test can check order and content with one list comparison. awaitHeard
 * polls until the upload worker's callbacks arrive. setUp and tearDown both end the session, so a
 * user or queue from one test does not reach the next. The reflection tests put back the singleton
 * they replace.
 */
package com.belnovel.mobile;

import static com.belnovel.mobile.ble.PlayedPeripheral.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.record.Fitness;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stub.ApiServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The SDK core against the stand-in API; WorkManager runs the real upload worker. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Its token matches the one the server is started with; aRefusalByTheServerFails uses a
     * different one to be refused.
     */
    private static final User USER = new User("user-1", "token-1");

    /**
     * Copy-on-write because callbacks come from the worker's thread while the test thread reads
     * the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final SessionListener listener = new SessionListener() {
        @Override
        public void didSubmitRecord(Record record) {
            heard.add("sent " + record.getRecordType());
        }

        @Override
        public void didFailToSubmitRecord(Record record, Error error) {
            // Records the class of the error's cause, so a refusal reads as IOException and a
            // missing user as InvalidUserException.
            heard.add("failed " + record.getRecordType() + " " + error.getCause().getClass().getSimpleName());
        }
    };
    private final Session.SessionConnectionListener connection = new Session.SessionConnectionListener() {
        @Override
        public void onSessionStarted(User user) {
            heard.add("started " + user.getBelnovelUserID());
        }

        @Override
        public void onSessionStopped(User user, List<Record> records) {
            heard.add("stopped " + user.getBelnovelUserID() + " " + records);
        }
    };
    private ApiServer server;
    private Session session;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer("token-1");
        // server.start() returns the base URL; aRedirectToAnotherHostIsNotFollowed replaces it
        // within its own test.
        System.setProperty("belnovel.api.url", server.start());
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        session = Session.getInstance();
        // Ends any session left from before, then attaches this test's listener.
        session.endSession();
        session.setSessionListener(listener);
    }

    @After
    public void tearDown() {
        // Removed before ending the session, so the teardown's end adds no stopped entry.
        session.connectionListeners.remove(connection);
        session.endSession();
        session.setSessionListener(null);
        server.stop();
        System.clearProperty("belnovel.api.url");
    }

    @Test
    public void initialiseTellsTheListener() throws Exception {
        assertTrue(initialise());
        assertSame(RuntimeEnvironment.getApplication(), BelnovelMobile.getApplicationContext());
    }

    @Test
    public void startStoresTheUserIgnoresNullAndEndsTheFirst() {
        session.addSessionConnectionListener(connection);
        // A null user is ignored: nothing is heard and getUser stays null.
        session.startSessionWithUser(null);
        assertNull(session.getUser());
        session.startSessionWithUser(USER);
        // Starting a second user ends the first one's session, heard as stopped with an empty
        // queue, before the new start.
        session.startSessionWithUser(new User("user-2", "token-1"));
        assertEquals(Arrays.asList("started user-1", "stopped user-1 []", "started user-2"), heard);
        // Read back through SessionData rather than from the session, so this checks the stored
        // user.
        assertEquals("user-2", new SessionData().getStoredUser().getBelnovelUserID());
    }

    @Test
    public void submittedRecordsReachTheServer() {
        session.startSessionWithUser(USER);
        session.submitRecords(Arrays.asList(weight(), new Fitness()));
        // Both are queued at once; the queue is empty only after the worker has posted them.
        assertEquals(2, session.getQueuedRecords().size());
        awaitHeard(2);
        assertTrue(heard.containsAll(Arrays.asList("sent Weight", "sent Fitness")));
        // 72.4 is the weight set by weight(), serialised under its weight key.
        assertTrue(server.records().toString().contains("\"weight\":72.4"));
        assertEquals(2, server.records().size());
        assertTrue(session.getQueuedRecords().isEmpty());
    }

    @Test
    public void aRecordWithAnImageSendsBoth() {
        session.startSessionWithUser(USER);
        session.submitRecord(new Fitness(), image());
        awaitHeard(1);
        assertEquals("[sent Fitness]", heard.toString());
        assertTrue(server.records().get(0).has("fitness"));
        assertEquals((byte) 0xFF, server.images().get(0)[0]);
    }

    @Test
    public void endReportsTheQueueAndClearsQueueImagesAndFile() throws Exception {
        session.addSessionConnectionListener(connection);
        session.startSessionWithUser(USER);
        Weight weight = weight();
        // The worker starts through the main looper, which is not idled: the record stays queued.
        session.submitRecord(weight, image());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The image is saved under belnovel_images in the files dir as soon as it is submitted.
        assertEquals(1, new File(files, "belnovel_images").list().length);
        // Ending reports the still-queued weight to the connection listener, and the checks below
        // show that it also ends the upload work, deletes the saved image and removes the session
        // file.
        session.endSession();
        assertEquals(Arrays.asList("started user-1", "stopped user-1 " + Collections.singletonList(weight)), heard);
        // Finished states include cancelled, so no upload under the tag can still run after the
        // session ends.
        for (WorkInfo work : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag("belnovel_record_upload").get()) {
            assertTrue(work.getState().isFinished());
        }
        assertEquals(0, new File(files, "belnovel_images").list().length);
        assertFalse(new File(files, "belnovel_session.json").exists());
    }

    @Test
    public void noneAndThirdPartyRecordsAreNotSent() {
        session.startSessionWithUser(USER);
        Record thirdParty = new Record() {
            @Override
            public RecordType getRecordType() {
                return RecordType.THIRD_PARTY;
            }
        };
        // A plain Record and a THIRD_PARTY one are filtered out in list, single and image
        // submissions alike, and neither is reported as failed.
        session.submitRecords(Arrays.asList(new Record(), thirdParty));
        session.submitRecord(thirdParty);
        session.submitRecord(new Record(), image());
        assertTrue(session.getQueuedRecords().isEmpty());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void withoutAUserSubmittingFails() {
        // With no session user, each submission fails before any worker runs, so heard is checked
        // without waiting.
        session.submitRecord(weight());
        session.submitRecord(new Fitness(), image());
        assertEquals(Arrays.asList("failed Weight InvalidUserException", "failed Fitness InvalidUserException"), heard);
    }

    @Test
    public void aRefusalByTheServerFails() {
        // bad-token differs from the server's token, so the server refuses and the listener hears
        // an IOException cause.
        session.startSessionWithUser(new User("user-1", "bad-token"));
        session.submitRecord(weight());
        awaitHeard(1);
        assertEquals("[failed Weight IOException]", heard.toString());
        assertTrue(server.records().isEmpty());
    }

    @Test
    public void aRedirectToAnotherHostIsNotFollowed() throws Exception {
        // The same port under the localhost name counts as another host; a followed redirect would
        // reach the real server and store the record.
        final String otherHost = System.getProperty("belnovel.api.url").replace("127.0.0.1", "localhost");
        HttpServer redirecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        redirecting.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Location", otherHost + "records");
                // A 307 redirect keeps the POST method and body when followed; -1 sends no
                // response body.
                exchange.sendResponseHeaders(307, -1);
                exchange.close();
            }
        });
        redirecting.start();
        // The SDK now posts to the redirecting server; finally stops it, and tearDown clears the
        // property.
        System.setProperty("belnovel.api.url", "http://127.0.0.1:" + redirecting.getAddress().getPort() + "/v1/");
        try {
            session.startSessionWithUser(USER);
            session.submitRecord(weight());
            awaitHeard(1);
            // Only the prefix is checked, leaving the cause's class open.
            assertTrue(heard.get(0).startsWith("failed Weight"));
            assertTrue(server.records().isEmpty());
        } finally {
            redirecting.stop(0);
        }
    }

    @Test
    public void aRestartRestoresTheSession() throws Exception {
        session.startSessionWithUser(USER);
        // Clearing the private static instance makes getInstance build a new Session, which can
        // only know user-1 and its token from stored session data.
        Field instance = Session.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Session restored = Session.getInstance();
        try {
            assertEquals("user-1", restored.getUser().getBelnovelUserID());
            assertEquals("token-1", restored.getUser().getAuthenticationToken());
        } finally {
            restored.endSession();
            // Puts the original singleton back so tearDown ends the session that setUp configured.
            instance.set(null, session);
        }
    }

    @Test
    public void theLicenceStaysRefused() throws Exception {
        // Resets the private asked flag so that initialise asks for the licence again instead of
        // reusing an earlier answer.
        Field asked = PackageAccess.class.getDeclaredField("asked");
        asked.setAccessible(true);
        asked.set(null, false);
        assertTrue(initialise());
        assertFalse(PackageAccess.hasAccess(PackageAccess.Feature.BLE));
    }

    /**
     * Polls through PlayedPeripheral.await until exactly count callbacks are heard.
     */
    private void awaitHeard(final int count) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() == count;
            }
        });
    }

    /** Initialises the SDK; true once the listener is told. */
    private static boolean initialise() throws InterruptedException {
        // Counted down by onInitialized; if ten seconds pass first, await returns false and the
        // caller's assertTrue fails.
        final CountDownLatch done = new CountDownLatch(1);
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication(), new BelnovelMobile.BelnovelMobileListener() {
            @Override
            public void onInitialized() {
                done.countDown();
            }
        });
        return done.await(10, TimeUnit.SECONDS);
    }

    private static Weight weight() {
        // 72.4 is the value submittedRecordsReachTheServer looks for in the uploaded JSON.
        Weight weight = new Weight(BluetoothPeripheral.AD_SCALE);
        weight.setWeight(new BigDecimal("72.4"));
        return weight;
    }

    private static Bitmap image() {
        // An 8 by 8 bitmap keeps the saved image file and its upload small.
        return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    }
}
