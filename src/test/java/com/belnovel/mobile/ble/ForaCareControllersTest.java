/*
 * Drives the factory-built ForaCare glucose and blood-pressure controllers against a
 * PlayedPeripheral that plays the meter over Robolectric's Bluetooth shadows, and checks the
 * records, errors and command sequences they produce. Each test calls start to install a listener
 * and open the GATT link, then polls through await, which also advances the main looper so the
 * controllers' delayed steps run. The glucose meter's responder answers each correctly checksummed
 * command on one custom characteristic, and written and commands read back what the controller
 * sent there. The fields controller, meter and outcome are shared by all helpers and reset by each
 * start.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.belnovel.common.DateHelper;
import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;
import com.google.gson.JsonObject;
import com.polidea.rxandroidble2.RxBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** ForaCare controllers from the factory, past the licence: the meter is played on Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class ForaCareControllersTest {
    /**
     * The custom characteristic that carries every glucose command and its indicated answer;
     * written and commands count only writes to it.
     */
    private static final UUID CUSTOM = UUID.fromString("00001524-1212-EFDE-1523-785FEABCD123");
    private static final UUID BPM = CompatBluetoothUuid.getUUIDfrom16BitCode("2A35");
    private Application app;
    private PlayedPeripheral meter;
    /**
     * Kept so tearDown can cancel whatever controller the test left behind.
     */
    private BluetoothController controller;
    /**
     * Filled by the listener with a copied record list or a BluetoothError and polled by outcome;
     * volatile because the listener and the polling loop may run on different threads.
     */
    private volatile Object outcome;

    @Before
    public void setUp() {
        app = PlayedPeripheral.setUpBluetooth();
        BelnovelMobile.getInstance().initialize(app);
    }

    @After
    public void tearDown() {
        // The null check covers tests that never reach start; otherwise a controller still running
        // is stopped with Cancelled.
        if (controller != null) {
            controller.handleError(BluetoothError.Cancelled);
        }
    }

    @Test
    public void glucoseReadingReadsEachRecordThenShutsTheMeterOff() {
        // Two results give the commands 33, 28, 27 and 2B, then one 25 and 26 pair for each of
        // index 0 and index 1, then the 50 shut-off.
        List<?> read = (List<?>) read(glucoseMeter("00:F0:CA:00:00:01", 2));
        assertEquals("33 28 27 2B 25 26 25 26 50", commands());
        // The first command carries the phone's clock; createClockCalendar parses it back, and it
        // must lie within two minutes of now.
        long clock = ForaCareBaseController.createClockCalendar(written(0)).getTimeInMillis();
        assertTrue(Math.abs(System.currentTimeMillis() - clock) < 120000);
        Date taken = new GregorianCalendar(2024, Calendar.OCTOBER, 15, 8, 0).getTime();
        Record first = (Record) read.get(0);
        assertEquals(Record.RecordType.Diabetes, first.getRecordType());
        assertEquals(taken, first.getTimestamp());
        assertEquals(100, json(first).get("blood_glucose").getAsInt());
        // The id joins the meter's two identity answers, each with its four bytes reversed: 1 2 3
        // 4 from command 28 and 5 6 7 8 from command 27 give 04030201 then 08070605, followed by
        // the UTC-formatted reading time.
        assertEquals("ForaCare Glucose_0403020108070605_" + DateHelper.generateUTCDateFormatter().format(taken),
                json(first).get("activity_id").getAsString());
        // The second and last result is answered with 14, and the record carries it as 999.
        assertEquals(999, json((Record) read.get(1)).get("blood_glucose").getAsInt());
    }

    @Test
    public void glucoseReadingKeepsTheLastTwentyRecordsAndShutsOffAtZero() {
        // With 21 results only the newest 20 are read, so the first 25 command asks for index 1
        // (byte 2 of the fifth write), result 0 is skipped and the first record is 100 + 1.
        List<?> read = (List<?>) read(glucoseMeter("00:F0:CA:00:00:02", 21));
        assertEquals(20, read.size());
        assertEquals(1, written(4)[2]);
        assertEquals(101, json((Record) read.get(0)).get("blood_glucose").getAsInt());

        // With zero results the controller goes straight from the count command 2B to the shut-off
        // and reports NoReading instead of an empty list.
        assertEquals(BluetoothError.NoReading, read(glucoseMeter("00:F0:CA:00:00:03", 0)));
        assertEquals("33 28 27 2B 50", commands());
    }

    @Test
    public void glucoseReadingFailsWhenTheMeterDropsTheLinkMidway() {
        final PlayedPeripheral m = glucoseMeter("00:F0:CA:00:00:08", 2);
        final PlayedPeripheral.Responder answers = m.responder;
        // The wrapper swallows every 26 command, so the first value request is never answered and
        // the read stalls with the link still open.
        m.responder = new PlayedPeripheral.Responder() {
            @Override
            public void onWrite(PlayedPeripheral p, UUID uuid, byte[] v) {
                if (v[1] != 0x26) {
                    answers.onWrite(p, uuid, v);
                }
            }
        };
        start(BluetoothControllerFactory.makeReadingController(BluetoothPeripheral.FORACARE_GLUCOSE,
                device("00:F0:CA:00:00:08")), m);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // written(5) is the sixth command, the first 26 after 33 28 27 2B 25; once it has
                // gone out the link is dropped.
                return written(5) != null;
            }
        });
        m.disconnect(19);
        // A link lost in mid-read must end in CommunicationFailure, not in a partial record list.
        assertEquals(BluetoothError.CommunicationFailure, outcome());
    }

    @Test
    public void glucosePairingBondsEnablesIndicationsSetsTheClockAndShutsOff() {
        start(BluetoothControllerFactory.makeScanningController(BluetoothPeripheral.FORACARE_GLUCOSE,
                device("00:F0:CA:00:00:04")), glucoseMeter("00:F0:CA:00:00:04", 5));
        // The bond broadcast must wait until the controller has registered its RxBondReceiver, or
        // the BONDING and BONDED changes would reach no one.
        awaitBondReceiver();
        meter.bond(app, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        // Pairing yields no records; end still waits for the 50 shut-off before dropping the link.
        assertEquals(Collections.emptyList(), end());
        // Once bonded, the controller enables indications by writing the custom characteristic's
        // CCCD.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, meter.writtenTo(PlayedPeripheral.CCCD, CUSTOM));
        // After pairing only the clock command 33 and the shut-off 50 are sent.
        assertEquals("33 50", commands());
    }

    @Test
    public void glucosePairingFailsWhenTheBondIsRefused() {
        start(BluetoothControllerFactory.makeScanningController(BluetoothPeripheral.FORACARE_GLUCOSE,
                device("00:F0:CA:00:00:05")), glucoseMeter("00:F0:CA:00:00:05", 5));
        awaitBondReceiver();
        // A bond that falls from BONDING back to NONE fails the pairing before anything reaches
        // the custom characteristic.
        meter.bond(app, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothError.PairingFailure, outcome());
        assertNull(meter.writtenTo(CUSTOM, null));
    }

    @Test
    public void bloodPressureReadingGivesTheFirstValidMeasurement() {
        final PlayedPeripheral cuff = new PlayedPeripheral("00:F0:CA:00:00:06")
                .service(CompatBluetoothUuid.getUUIDfrom16BitCode("1810"), BPM);
        start(BluetoothControllerFactory.makeReadingController(BluetoothPeripheral.FORACARE_BLOOD_PRESSURE,
                device("00:F0:CA:00:00:06")), cuff);
        // Measurements are pushed only after the controller has subscribed to the measurement
        // characteristic.
        cuff.awaitSubscribed(BPM);
        // Every poll pushes both packets again until the listener has an outcome; however many
        // polls run, exactly one record must come out.
        List<?> read = (List<?>) await(new Callable<Object>() {
            @Override
            public Object call() {
                // Flags 0x00 with systolic 0x012C = 300 and no pulse field; this packet must
                // produce no record.
                cuff.push(BPM, new byte[]{0x00, 0x2C, 0x01, 0x50, 0x00, 0x5D, 0x00});
                // Flags 0x04 add a pulse field; the little-endian values 0x78, 0x50, 0x5D and 0x48
                // are 120 systolic, 80 diastolic, 93 mean and 72 pulse.
                cuff.push(BPM, new byte[]{0x04, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0x48, 0x00});
                return outcome;
            }
        });
        assertEquals(1, read.size());
        JsonObject bp = json((Record) read.get(0));
        assertEquals(Record.RecordType.Biometrics, ((Record) read.get(0)).getRecordType());
        assertEquals("120 80 93 72", bp.get("systolic") + " " + bp.get("diastolic") + " "
                + bp.get("mean_arterial_pressure") + " " + bp.get("resting_heartrate"));
    }

    @Test
    public void bloodPressureReadingFailsWhenTheConnectionTimesOut() {
        PlayedPeripheral cuff = new PlayedPeripheral("00:F0:CA:00:00:07");
        // Each connection attempt to this cuff fails with status 8, which the controller must
        // report as CommunicationFailure.
        cuff.failConnections(8);
        start(BluetoothControllerFactory.makeReadingController(BluetoothPeripheral.FORACARE_BLOOD_PRESSURE,
                device("00:F0:CA:00:00:07")), cuff);
        assertEquals(BluetoothError.CommunicationFailure, outcome());
    }

    /**
     * A meter holding n results: result i was taken on 15 Oct 2024 at 8:i and is 100 + i mg/dL, the last one 14.
     * It answers each command with a valid checksum and turns off on the shut-off command.
     */
    private PlayedPeripheral glucoseMeter(String mac, final int n) {
        PlayedPeripheral m = new PlayedPeripheral(mac);
        // A write-and-indicate characteristic with a CCCD inside the custom service, so the
        // controller can find it by UUID and enable indications on it.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CUSTOM, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(PlayedPeripheral.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001523-1212-EFDE-1523-785FEABCD123"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(ch);
        m.services.add(service);
        m.responder = new PlayedPeripheral.Responder() {
            @Override
            public void onWrite(PlayedPeripheral p, UUID uuid, byte[] v) {
                // A write whose byte 7 differs from the checksum setCheckSum computes is ignored,
                // as is the 50 shut-off; the clone keeps the comparison valid even if setCheckSum
                // fills in the array it is given.
                if (v[7] != ForaCareBaseController.setCheckSum(v.clone())[7] || v[1] == 0x50) {
                    return;
                }
                // Result index from bytes 2 and 3, little-endian: bytes 1 and 0 give index 1,
                // bytes 0 and 1 give 256.
                int i = (v[2] & 0xFF) + 256 * (v[3] & 0xFF);
                // Each answer starts with 0x51 and echoes the command code, then four data bytes,
                // 0xA5 and the checksum slot that setCheckSum fills.
                byte[] a = {0x51, v[1], 0, 0, 0, 0, (byte) 0xA5, 0};
                // Commands outside the switch, such as the clock command 33, still get an answer,
                // with four zero data bytes.
                switch (v[1]) {
                    case 0x28: a[2] = 1; a[3] = 2; a[4] = 3; a[5] = 4; break;
                    case 0x27: a[2] = 5; a[3] = 6; a[4] = 7; a[5] = 8; break;
                    // The count answer is one byte, so n above 255 would wrap.
                    case 0x2B: a[2] = (byte) n; break;
                    // Only the fourth data byte follows the index, so each result gets its own
                    // reading time.
                    case 0x25: a[2] = 79; a[3] = 49; a[4] = (byte) i; a[5] = 8; break;
                    // The final index answers 14 instead of 100 + i.
                    case 0x26: a[2] = (byte) (i == n - 1 ? 14 : 100 + i); break;
                }
                p.push(CUSTOM, ForaCareBaseController.setCheckSum(a));
            }
        };
        return m;
    }

    private Object read(PlayedPeripheral m) {
        start(BluetoothControllerFactory.makeReadingController(BluetoothPeripheral.FORACARE_GLUCOSE,
                device(m.device.getAddress())), m);
        return end();
    }

    /** As performOperation goes on past the licence check. */
    private void start(BluetoothController c, PlayedPeripheral m) {
        controller = c;
        meter = m;
        // Cleared so the polls wait for this run's result and not for one left by an earlier start
        // in the same test.
        outcome = null;
        c.setBluetoothControllerListener(new BluetoothControllerListener() {
            @Override
            public void onFail(BluetoothController controller, BluetoothError error) {
                outcome = error;
            }

            @Override
            public void onSuccess(BluetoothController controller, List<Record> records) {
                outcome = new ArrayList<>(records);
            }
        });
        c.belnovelConnectGatt(c.bluetoothDevice, false);
    }

    /** Once the shut-off is written the meter turns off, dropping the link (peer terminated). */
    private Object end() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready once the value recorded for the custom characteristic has command byte 50.
                byte[] w = meter.writtenTo(CUSTOM, null);
                return w != null && w[1] == 0x50;
            }
        });
        // Dropping the link lets the controller finish and call its listener.
        meter.disconnect(19);
        return outcome();
    }

    /** Waits for the listener's outcome: the records, or the error. */
    private Object outcome() {
        return await(new Callable<Object>() {
            @Override
            public Object call() {
                return outcome;
            }
        });
    }

    private void awaitBondReceiver() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches the receivers the shadow application holds for the bond-state action,
                // and is satisfied as soon as one is an RxBondReceiver.
                for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED))) {
                    if (r instanceof RxBondReceiver) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static RxBleDevice device(String mac) {
        return BelnovelBluetoothManager.getInstance().getClient().getBleDevice(mac);
    }

    private String commands() {
        StringBuilder s = new StringBuilder();
        // Stops at the first missing index, so every command appears in order; the format pads
        // each code to two upper-case hex digits, so 0x2B prints as 2B.
        for (int i = 0; written(i) != null; i++) {
            s.append(String.format(i == 0 ? "%02X" : " %02X", written(i)[1]));
        }
        return s.toString();
    }

    /** The meter's i-th command, or null. */
    private byte[] written(int i) {
        // Locks the list the peripheral appends to, so the scan cannot race a write being
        // recorded.
        synchronized (meter.writes) {
            for (Object[] w : meter.writes) {
                // The post-decrement compares i before lowering it, so the write where i hits zero
                // is the i-th custom write, with 0 as the first.
                if (CUSTOM.equals(w[0]) && i-- == 0) {
                    return (byte[]) w[1];
                }
            }
        }
        return null;
    }

    private static JsonObject json(Record r) {
        // Serialized through the app's Gson setup, so the tests check the JSON field names the
        // records really produce.
        return GsonUtil.getInstance().toJsonTree(r).getAsJsonObject();
    }

    /** Waits as PlayedPeripheral.await does, also letting the main looper's clock run (the state machines post delayed steps). */
    private static <T> T await(final Callable<T> condition) {
        return PlayedPeripheral.await(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Each poll advances the main looper by 20 ms before the check, so delays the
                // controllers post run out while the test waits.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return condition.call();
            }
        });
    }
}
