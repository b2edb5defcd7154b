/*
 * Drives the pairing and reading flows of two peripheral kinds through
 * RxBleController.prepareRxDevice, gathering every emitted record with toList into a TestObserver.
 * Each played peripheral exposes the pairing, command and data characteristics. The test pushes
 * values on PAIR and on the data characteristic and checks what the code wrote to CMD, read back
 * as hex by commands. Reading runs first seed the kind's session data with a stored password,
 * while the pairing run must store the password itself. Observers are kept in runs and disposed
 * after each test.
 */
package com.belnovel.mobile.ble;

import static com.belnovel.mobile.ble.BluetoothPeripheral.WELCH_ALLYN_BLOOD_PRESSURE;
import static com.belnovel.mobile.ble.BluetoothPeripheral.WELCH_ALLYN_SCALE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.ble.exceptions.WelchAllynVerificationFailedException;
import com.belnovel.mobile.record.Record;
import com.google.gson.JsonObject;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** Welch Allyn pairing, blood pressure and scale reading, behind the licence, on played peripherals. */
public class WelchAllynControllersTest extends RxControllerRun {
    /**
     * Characteristic UUIDs built from short codes. PAIR carries the peripheral's values to the
     * code, and CMD receives the code's commands.
     */
    private static final UUID PAIR = uuid("8A82"), CMD = uuid("8A81"), BP = uuid("8A91"), SCALE = uuid("8A21");
    private static final byte[] PASSWORD = {1, 2, 3, 4}, RANDOM = {(byte) 0xA1, 0x10, 0x20, 0x30, 0x40};
    /**
     * Compared with whole CMD writes rendered as lowercase hex by commands.
     */
    private static final String VERIFICATION = "2011223344", ACCOUNT = "21ba43dc65";
    private final List<TestObserver<List<Record>>> runs = new ArrayList<>();

    @After
    public void tearDown() {
        for (TestObserver<List<Record>> t : runs) {
            t.dispose();
        }
    }

    @Test
    public void pairingStoresPasswordThenWritesVerificationAccountAndDisconnect() {
        String mac = "00:00:00:00:0A:01";
        PlayedPeripheral p = new PlayedPeripheral(mac).service(uuid("7809"), BP, PAIR, CMD);
        p.responder = new PlayedPeripheral.Responder() {
            @Override
            public void onWrite(PlayedPeripheral peripheral, UUID ch, byte[] value) {
                // Reacts only to a write whose first byte is 0x22, the last command the test
                // expects.
                if (value[0] == 0x22) {
                    peripheral.disconnect(19); // the peripheral obeys the disconnect command
                }
            }
        };
        TestObserver<List<Record>> t = start(true, WELCH_ALLYN_BLOOD_PRESSURE, mac);
        p.awaitSubscribed(PAIR);
        // The four bytes after the leading 0xA0 are the ones later asserted as the stored
        // password.
        p.push(PAIR, new byte[]{(byte) 0xA0, 1, 2, 3, 4});
        // ACCOUNT begins with 21, so this waits for the first account write before answering with
        // the random value.
        awaitCommand(p, 0x21);
        p.push(PAIR, RANDOM);

        // Pairing completes without records, so toList emits an empty list.
        assertTrue(result(t).isEmpty());
        assertArrayEquals(PASSWORD, (byte[]) WELCH_ALLYN_BLOOD_PRESSURE.getSessionData(mac).get("password"));
        assertEquals(Arrays.asList(ACCOUNT, VERIFICATION, ACCOUNT, "22"), commands(p));
    }

    @Test
    public void bloodPressureVerifiesWithStoredPasswordAndEndsTwoSecondsAfterLastReading() throws Exception {
        String mac = "00:00:00:00:0A:02";
        PlayedPeripheral p = new PlayedPeripheral(mac).service(uuid("7809"), BP, PAIR, CMD);
        TestObserver<List<Record>> t = start(false, WELCH_ALLYN_BLOOD_PRESSURE, mac);
        verify(p);
        // Bytes 0x80, 0x51, 0x01 read low byte first make 0x015180 = 86400 seconds, the timestamp
        // asserted for the first record.
        p.push(BP, new byte[]{0, 120, 0, 80, 0, 0, 0, (byte) 0x80, 0x51, 0x01, 0, 65, 0});
        // 1.5 seconds is under the two-second quiet period, so the run must still be open for the
        // second reading.
        Thread.sleep(1500);
        // Bytes 0x90, 0x5F, 0x01 likewise make 90000 seconds, the second record's timestamp.
        p.push(BP, new byte[]{0, (byte) 135, 0, 90, 0, 0, 0, (byte) 0x90, 0x5F, 0x01, 0, 72, 0});
        long last = System.currentTimeMillis();

        List<Record> records = result(t);
        // result() returns only once the list is emitted, so 2000 ms or more since the last push
        // shows the run closed no sooner than two seconds after it.
        assertTrue(System.currentTimeMillis() - last >= 2000);
        assertEquals(VERIFICATION, commands(p).get(0));
        assertEquals(2, records.size());
        JsonObject first = GsonUtil.getInstance().toJsonTree(records.get(0)).getAsJsonObject();
        assertEquals("120/80/65", first.get("systolic").getAsInt() + "/" + first.get("diastolic").getAsInt() + "/"
                + first.get("resting_heartrate").getAsInt());
        assertEquals(from2010(86400), records.get(0).getTimestamp());
        assertEquals(from2010(90000), records.get(1).getTimestamp());
    }

    @Test
    public void scaleReadsBothConnectionsAndKeepsTheFirstWhenTheSecondFails() throws Exception {
        PlayedPeripheral p = scale("00:00:00:00:0A:03");
        TestObserver<List<Record>> both = start(false, WELCH_ALLYN_SCALE, "00:00:00:00:0A:03");
        readThenDrop(p, 724, 86400);
        readThenDrop(p, 731, 90000);
        List<Record> records = result(both);
        assertEquals(2, records.size());
        assertEquals("72.4", GsonUtil.getInstance().toJsonTree(records.get(0)).getAsJsonObject().get("weight").getAsString());
        assertEquals(from2010(90000), records.get(1).getTimestamp());

        PlayedPeripheral q = scale("00:00:00:00:0A:04");
        TestObserver<List<Record>> first = start(false, WELCH_ALLYN_SCALE, "00:00:00:00:0A:04");
        readThenDrop(q, 724, 86400);
        // Waits until the second connection subscribes to PAIR, so the failure strikes during its
        // verification, after the first weight is already held.
        q.awaitSubscribed(PAIR);
        q.disconnect(133); // the second connection fails
        // The failed second connection does not fail the run, and the one earlier record is still
        // emitted.
        assertEquals(1, result(first).size());
    }

    @Test
    public void disconnectDuringVerificationFailsIt() {
        String mac = "00:00:00:00:0A:05";
        PlayedPeripheral p = new PlayedPeripheral(mac).service(uuid("7809"), BP, PAIR, CMD);
        p.unanswered = true;
        p.responder = new PlayedPeripheral.Responder() {
            @Override
            public void onWrite(PlayedPeripheral peripheral, UUID ch, byte[] value) {
                peripheral.disconnect(19);
            }
        };
        final TestObserver<List<Record>> t = start(false, WELCH_ALLYN_BLOOD_PRESSURE, mac);
        p.awaitSubscribed(PAIR);
        p.push(PAIR, RANDOM);
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // result() asserts no errors, so the error is awaited directly here.
                return t.errorCount() > 0;
            }
        });
        t.assertError(WelchAllynVerificationFailedException.class);
    }

    private TestObserver<List<Record>> start(boolean pairing, BluetoothPeripheral kind, String mac) {
        if (!pairing) {
            // Stored under "password" before the controller is built, so the reading flow has a
            // password without pairing first.
            ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
            data.put("password", PASSWORD);
            kind.setSessionData(mac, data);
        }
        RxBleDevice d = BelnovelBluetoothManager.getInstance().getClient().getBleDevice(mac);
        // Pairing goes through the scanning controller and reading through the reading controller;
        // both are cast to reach prepareRxDevice.
        RxBleController c = (RxBleController) (pairing ? BluetoothControllerFactory.makeScanningController(kind, d)
                : BluetoothControllerFactory.makeReadingController(kind, d));
        // toList emits one list, holding every record, once the observable completes.
        TestObserver<List<Record>> t = c.prepareRxDevice(d).toList().test();
        runs.add(t);
        return t;
    }

    private static PlayedPeripheral scale(String mac) {
        return new PlayedPeripheral(mac).service(uuid("78B2"), SCALE, uuid("8A22"), PAIR, CMD);
    }

    /** One scale connection: verification, one weight (kg in tenths, FLOAT), then the scale drops the link. */
    private static void readThenDrop(PlayedPeripheral p, int tenths, int seconds) throws Exception {
        verify(p);
        // For 724 tenths, 0xD4, 0x02, 0x00 read low byte first is the mantissa 724, and the
        // exponent byte -1 scales it to the asserted 72.4. The next three bytes carry the seconds
        // the same way.
        p.push(SCALE, new byte[]{0, (byte) tenths, (byte) (tenths >> 8), 0, -1,
                (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), 0});
        Thread.sleep(300);
        p.disconnect(19);
        // Clears the recorded writes so checks on the next connection see only its own writes.
        p.writes.clear();
    }

    /** Answers the verification with the random number; returns once the time is written (readings listened to). */
    private static void verify(PlayedPeripheral p) {
        p.awaitSubscribed(PAIR);
        p.push(PAIR, RANDOM);
        awaitCommand(p, 0x02);
    }

    private static void awaitCommand(final PlayedPeripheral p, final int first) {
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                byte[] last = p.writtenTo(CMD, null);
                return last != null && last[0] == first;
            }
        });
    }

    private static List<Record> result(final TestObserver<List<Record>> t) {
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return t.valueCount() + t.errorCount() > 0;
            }
        });
        t.assertNoErrors();
        // The single list that toList emitted.
        return t.values().get(0);
    }

    private static List<String> commands(PlayedPeripheral p) {
        List<String> out = new ArrayList<>();
        // Iterates a snapshot of writes; each entry holds the characteristic UUID and then the
        // written bytes.
        for (Object[] w : new ArrayList<>(p.writes)) {
            if (CMD.equals(w[0])) {
                StringBuilder s = new StringBuilder();
                for (byte b : (byte[]) w[1]) {
                    // %02x on a Byte prints it unsigned, so -96 becomes a0.
                    s.append(String.format("%02x", b));
                }
                out.add(s.toString());
            }
        }
        return out;
    }

    private static Date from2010(long seconds) {
        // GregorianCalendar uses the default time zone, so the base and the expected timestamps
        // are in local time.
        return new Date(new GregorianCalendar(2010, Calendar.JANUARY, 1).getTimeInMillis() + seconds * 1000);
    }
}
