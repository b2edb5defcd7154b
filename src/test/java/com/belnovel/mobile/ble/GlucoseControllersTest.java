/*
 * Runs the Glucose-profile reading controllers and the TrueMetrix pairing controller against
 * played meters and checks the records they emit. start builds a controller through the factory,
 * calls prepareRxDevice and gathers all emitted records into one list inside a TestObserver, and
 * done polls until that observer has completed or failed. The meter helper serves the Record
 * Access Control Point: the two-byte first request gets the latest-record packets, and any longer
 * request gets the stored records and their contexts. writes then lists, in order, every value the
 * controller wrote to one characteristic, so each test can check both the records and the requests
 * that led to them.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;
import com.google.gson.JsonObject;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Glucose over RACP, with device information, TrueMetrix pairing. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseControllersTest {
    /**
     * Glucose Measurement, Glucose Measurement Context and Record Access Control Point
     * characteristics.
     */
    static final UUID MEAS = uuid("2A18"), CTX = uuid("2A34"), RACP = uuid("2A52");
    /**
     * The characteristic that carries the TrueMetrix pairing commands; the played meter
     * acknowledges each one.
     */
    static final UUID TM = UUID.fromString("448AF2D8-36A2-42A1-86B5-F51207C36760");
    /**
     * An RACP response: op code 6, a null operator, request op code 1 and response value 1 for
     * success; other tests put 5 or 6 in the last byte.
     */
    static final byte[] OK = {6, 0, 1, 1};
    Application app;

    @Before
    public void setUp() {
        app = PlayedPeripheral.setUpBluetooth();
        BelnovelMobile.getInstance().initialize(app);
        BelnovelBluetoothManager.instance = null; // a client on this test's adapter
    }

    static UUID uuid(String code) {
        return CompatBluetoothUuid.getUUIDfrom16BitCode(code);
    }

    /** A measurement taken 2024-03-05 hour:30 local, +90 min offset, glucose SFLOAT lo/hi, sensor status. */
    static byte[] measurement(int flags, int seq, int hour, int lo, int hi, int status) {
        // Little-endian Glucose Measurement layout: flags, 16-bit sequence number, base time with
        // year 0x07E8 = 2024, 16-bit time offset in minutes, SFLOAT concentration, 0x11 type and
        // location byte, then 16-bit sensor status; flag bit 4 says a context follows.
        return new byte[]{(byte) flags, (byte) seq, 0, (byte) 0xE8, 7, 3, 5, (byte) hour, 30, 0, 90, 0,
                (byte) lo, (byte) hi, 0x11, (byte) status, 0};
    }

    /** A meter answering the latest-record command, then the records request, with these packets. */
    static PlayedPeripheral meter(String mac, final byte[][] latest, final byte[][] records) {
        PlayedPeripheral p = new PlayedPeripheral(mac).service(uuid("1808"), MEAS, CTX, RACP);
        p.responder = new PlayedPeripheral.Responder() {
            @Override
            public void onWrite(PlayedPeripheral peripheral, UUID ch, byte[] value) {
                // A two-byte RACP write gets the latest packets and any longer RACP write gets the
                // records; writes to other characteristics get nothing.
                for (byte[] b : ch.equals(RACP) ? value.length == 2 ? latest : records : new byte[0][]) {
                    // measurements are long, RACP responses start with op code 6, the rest are contexts
                    peripheral.push(b.length > 4 ? MEAS : b[0] == 6 ? RACP : CTX, b);
                }
            }
        };
        return p;
    }

    static TestObserver<List<Record>> start(BluetoothPeripheral bp, boolean pairing, String mac) {
        RxBleDevice d = BelnovelBluetoothManager.getInstance().getClient().getBleDevice(mac);
        // The scanning controller is the pairing path; toList gathers every record of the stream
        // into one list, and test() subscribes at once.
        return ((RxBleController) (pairing ? BluetoothControllerFactory.makeScanningController(bp, d)
                : BluetoothControllerFactory.makeReadingController(bp, d))).prepareRxDevice(d).toList().test();
    }

    static TestObserver<List<Record>> done(final TestObserver<List<Record>> t) {
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isTerminated is true after an error as well as after completion, so a failing
                // read also ends the wait.
                return t.isTerminated();
            }
        });
        return t;
    }

    static String writes(PlayedPeripheral p, UUID uuid) {
        StringBuilder s = new StringBuilder();
        synchronized (p.writes) {
            for (Object[] w : p.writes) {
                s.append(w[0].equals(uuid) ? Arrays.toString((byte[]) w[1]) : "");
            }
        }
        return s.toString();
    }

    static JsonObject json(Record r) {
        return GsonUtil.getInstance().toJsonTree(r).getAsJsonObject();
    }

    static Date march5At(int hour) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the milliseconds and any field not set, so the date equals whole-hour
        // record timestamps exactly.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, hour, 0, 0);
        return c.getTime();
    }

    static String sha256(String s) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        // %064x pads with leading zeros, so the hash string is always 64 hex digits long.
        return String.format("%064x", new BigInteger(1, hash));
    }

    @Test
    public void racpReadPairsContextsBySequenceSortsByTimeAndHashesIds() throws Exception {
        String mac = "00:11:22:33:08:01";
        // The latest record has sequence 25; the stored ones arrive out of time order, with
        // contexts for 6 and 7 and an unmatched context for 99.
        PlayedPeripheral p = meter(mac, new byte[][]{measurement(0x0B, 25, 7, 95, 0xB0, 0), OK}, new byte[][]{
                measurement(0x1F, 7, 9, 67, 0xC0, 0x20), // 0.0067 mol/L, above the range, has a context
                measurement(0x1B, 6, 8, 95, 0xB0, 0), // 0.00095 kg/L, has a context
                {0x0A, 6, 0, 2}, {0x12, 7, 0, 1}, {0x02, 99, 0, 3}, OK});
        List<Record> records = done(start(BluetoothPeripheral.GLUCOSE, false, mac)).values().get(0);

        // [1, 6] reports the last stored record; the second write reports records with sequence
        // number at least 6 (op 1, operator 3, filter type 1), a start derived from the latest
        // sequence 25.
        assertEquals("[1, 6][1, 3, 1, 6, 0]", writes(p, RACP));
        StringBuilder s = new StringBuilder();
        for (Record r : records) {
            JsonObject j = json(r);
            s.append(j.get("blood_glucose").getAsBigDecimal().stripTrailingZeros().toPlainString()).append(' ')
                    .append(j.get("meal_relationship").getAsString()).append(' ').append(j.get("event").getAsString())
                    .append(' ').append(j.get("out_of_range").getAsString()).append(';');
        }
        // Sequence 6 is 95 × 10^-5 kg/L, shown as 95 mg/dL; sequence 7 is 67 × 10^-4 mol/L = 6.7
        // mmol/L, shown as 120.7072 (6.7 × 18.016), and its status 0x20 makes it HIGH. The context
        // for 99 matches no measurement and adds no record.
        assertEquals("95 AFTER EXERCISE IN_RANGE;120.7072 BEFORE MEDICATION HIGH;", s.toString());
        // Base time plus the 90-minute offset: 8:30 gives 10:00 for sequence 6 and 9:30 gives
        // 11:00 for sequence 7, so records are ordered by time and not by arrival.
        assertEquals(Arrays.asList(march5At(10), march5At(11)), Arrays.asList(records.get(0).getTimestamp(), records.get(1).getTimestamp()));
        // Each id is the SHA-256 hex of the address, a hyphen and the sequence number.
        assertEquals(sha256(mac + "-6"), json(records.get(0)).get("activity_id").getAsString());
        assertEquals(sha256(mac + "-7"), json(records.get(1)).get("activity_id").getAsString());
    }

    @Test
    public void genericGlucoseRecordsCarryDeviceInformation() {
        String mac = "00:11:22:33:09:01";
        byte[][] one = {measurement(0x0B, 3, 7, 95, 0xB0, 0), OK};
        // Adds a Device Information service with model number, serial number, firmware revision
        // and manufacturer name characteristics.
        PlayedPeripheral p = meter(mac, one, one).service(uuid("180A"), uuid("2A24"), uuid("2A25"), uuid("2A26"), uuid("2A29"));
        String[] info = {"2A24", "TMA-1", "2A25", "SN42", "2A26", "1.2", "2A29", "Trividia"};
        for (int i = 0; i < info.length; i += 2) {
            p.value(uuid(info[i]), info[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(p.device).setName("TRUEmetrix Air");
        List<Record> records = done(start(BluetoothPeripheral.TRUEMETRIX_GLUCOSE, false, mac)).values().get(0);

        assertEquals("[1, 6][1, 3, 1, 0, 0]", writes(p, RACP)); // latest 3: the request starts at 0
        JsonObject j = json(records.get(0));
        // The model number becomes source_peripheral and the manufacturer name original_source,
        // while the advertised name, firmware and serial go into the extras; the TreeMap fixes
        // their order for the string compare.
        assertEquals("TMA-1 Trividia {advertised_name=TRUEmetrix Air, firmware_version=1.2, serial_number=SN42}",
                j.get("source_peripheral").getAsString() + " " + j.get("original_source").getAsString() + " "
                        + new TreeMap<>(records.get(0).getExtras()));
    }

    @Test
    public void trueMetrixPairingBondsWritesCommandThenLocalTimeAndDisconnects() {
        String mac = "00:11:22:33:09:02";
        PlayedPeripheral p = new PlayedPeripheral(mac).service(uuid("1808"), TM);
        p.responder = new PlayedPeripheral.Responder() {
            @Override
            public void onWrite(PlayedPeripheral peripheral, UUID ch, byte[] value) {
                // Each write is acknowledged with its own first byte followed by zero.
                peripheral.push(TM, new byte[]{value[0], 0});
            }
        };
        TestObserver<List<Record>> t = start(BluetoothPeripheral.TRUEMETRIX_GLUCOSE, true, mac);
        // The bond completes before the controller writes anything.
        p.bond(app, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

        assertEquals(0, done(t).values().get(0).size());
        Calendar now = Calendar.getInstance();
        // The time write starts with 7, then the two-digit year, 1-based month and day of the
        // local date; the time of day is left unchecked since it moves during the run.
        String time = "[7, " + now.get(Calendar.YEAR) % 100 + ", " + (now.get(Calendar.MONTH) + 1) + ", " + now.get(Calendar.DAY_OF_MONTH) + ", ";
        // The command [11, 1] must come first and be followed directly by the time write; on
        // failure the message shows every write.
        assertTrue(writes(p, TM), writes(p, TM).startsWith("[11, 1]" + time));
        final RxBleDevice d = BelnovelBluetoothManager.getInstance().getClient().getBleDevice(mac);
        // After pairing the controller drops the link on its own.
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return d.getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED;
            }
        });
    }

    @Test
    public void racpErrorResponseFailsTheReadWithRACPException() {
        String mac = "00:11:22:33:08:02";
        // The records request is answered with response value 5 instead of records, which must
        // fail the stream with a RACPException carrying that message.
        meter(mac, new byte[][]{measurement(0x0B, 30, 7, 95, 0xB0, 0), OK}, new byte[][]{{6, 0, 1, 5}});
        done(start(BluetoothPeripheral.GLUCOSE, false, mac)).assertError(RACPException.class).assertErrorMessage("Invalid Operand");
    }

    @Test
    public void racpNoRecordsFoundEndsTheReadEmptyWithoutARequest() {
        String mac = "00:11:22:33:08:03";
        // The first request already gets response value 6, so no second request is written and the
        // list completes empty.
        PlayedPeripheral p = meter(mac, new byte[][]{{6, 0, 1, 6}}, new byte[0][]);
        assertEquals(0, done(start(BluetoothPeripheral.GLUCOSE, false, mac)).values().get(0).size());
        assertEquals("[1, 6]", writes(p, RACP));
    }
}
