/*
 * Runs the Omron blood-pressure and scale controllers and the A&D scale controller through reading
 * and pairing, using helpers inherited from RxControllerRun. Reading tests push standard
 * measurement packets and compare the JSON of the records that come out; where a controller waits
 * for the link to end, the test drops it with status 19. Pairing tests send bond-state changes
 * through PlayedPeripheral.bond and check which values the controller writes, and in what order.
 * The field p holds the peripheral each test is working with.
 */
package com.belnovel.mobile.ble;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;

import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.RxBleDevice;

import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Omron 9200T / 290T reading and pairing, A&D scale reading and pairing. */
public class OmronAndADControllersTest extends RxControllerRun {
    /**
     * A&D's custom buffer characteristic, written and read only during pairing.
     */
    private static final UUID AD_BUFFER = UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4");
    private PlayedPeripheral p;

    private PlayedPeripheral omron(String mac, String service, String measurement) {
        // Current Time (1805/2A2B) and Battery (180F/2A19) services next to the measurement
        // service, since the Omron controller subscribes to all three.
        return p = new PlayedPeripheral(mac).service(uuid("1805"), uuid("2A2B")).service(uuid("180F"), uuid("2A19"))
                .service(uuid(service), uuid(measurement));
    }

    private Object readScale(BluetoothPeripheral kind, String mac, byte[]... values) {
        AtomicReference<Object> out = read(kind, mac);
        push(p, uuid("2A9D"), values);
        // Dropping the link ends the scale read, so outcome can collect whatever was pushed.
        p.disconnect(19);
        return outcome(out);
    }

    private static void assertCurrentTime(byte[] written) {
        assertEquals(7, written.length);
        // A current-time value is seven bytes long, with the year little-endian in the first two.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (written[0] & 0xFF) + (written[1] << 8));
    }

    @Test
    public void omron9200TRegistersTimeBatteryAndMeasurement() {
        omron("A5:05:00:00:02:01", "1810", "2A35");
        AtomicReference<Object> out = read(BluetoothPeripheral.OMRON_9200T_BLOOD_PRESSURE, "A5:05:00:00:02:01");
        // Flags 0x06 mark a timestamp and pulse; 118, 76 and 90 are SFLOATs with zero exponent,
        // followed by 2024-03-15 08:30:00 and pulse 64.
        push(p, uuid("2A35"), bytes(0x06, 118, 0, 76, 0, 90, 0, 0xE8, 0x07, 3, 15, 8, 30, 0, 64, 0));
        p.disconnect(19);
        assertTrue(json(outcome(out), 0).startsWith(
                "{\"systolic\":118,\"diastolic\":76,\"mean_arterial_pressure\":90,\"resting_heartrate\":64,"));
        // Notifications on Current Time and Battery Level, indications on the measurement.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, p.writtenTo(PlayedPeripheral.CCCD, uuid("2A2B")));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, p.writtenTo(PlayedPeripheral.CCCD, uuid("2A19")));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, p.writtenTo(PlayedPeripheral.CCCD, uuid("2A35")));
    }

    @Test
    public void omron290TWeighsInKilogramsAndPounds() {
        omron("A5:05:00:00:02:02", "181D", "2A9D");
        // Flags 0x00 mean kilograms at 0.005 kg a step, so 0x38A5 = 14501 gives 72.505; flags 0x01
        // mean pounds at 0.01 lb, so 0x3C46 = 15430 gives 154.30 lb × 0.45359237 = 69.989302691
        // kg.
        Object records = readScale(BluetoothPeripheral.OMRON_290T_SCALE, "A5:05:00:00:02:02",
                bytes(0x00, 0xA5, 0x38), bytes(0x01, 0x46, 0x3C));
        assertTrue(json(records, 0).startsWith("{\"weight\":72.505,"));
        assertTrue(json(records, 1).startsWith("{\"weight\":69.989302691,"));
    }

    @Test
    public void omronPairingBondsConnectsAndWritesTime() {
        omron("A5:05:00:00:02:03", "1810", "2A35");
        AtomicReference<Object> out = start((RxBleController) BluetoothControllerFactory.makeScanningController(
                BluetoothPeripheral.OMRON_9200T_BLOOD_PRESSURE, device("A5:05:00:00:02:03")));
        // No GATT connection is opened before the bond completes.
        assertNull(p.gatt);
        p.bond(app, BOND_BONDING, BOND_BONDED);
        // After bonding, the current time is written to the Current Time characteristic.
        assertCurrentTime(PlayedPeripheral.await(new Callable<byte[]>() {
            @Override
            public byte[] call() {
                return p.writtenTo(uuid("2A2B"), null);
            }
        }));
        p.disconnect(19);
        assertEquals(Collections.emptyList(), outcome(out));
    }

    @Test
    public void adScaleWritesTimeFirstThenReadsWeightWithOneDecimal() {
        p = new PlayedPeripheral("A5:05:00:00:02:04").service(uuid("181D"), uuid("2A08"), uuid("2A9D"));
        AtomicReference<Object> out = read(BluetoothPeripheral.AD_SCALE, "A5:05:00:00:02:04");
        // A payload too short for a weight parses to nothing and is skipped.
        push(p, uuid("2A9D"), bytes(0x02, 0xD5), bytes(0x02, 0xD5, 0x02, 0xE8, 0x07, 3, 15, 8, 30, 0));
        Object records = outcome(out);
        // The time goes to Date Time (2A08) before any weight is taken.
        assertEquals(uuid("2A08"), p.writes.get(0)[0]);
        assertCurrentTime((byte[]) p.writes.get(0)[1]);
        // Flags 0x02 carry a timestamp; weight 0x02D5 = 725 at one decimal gives 72.5 kg.
        assertTrue(json(records, 0).startsWith("{\"weight\":72.5,"));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15, 8, 30, 0).getTime(),
                ((Record) ((List<?>) records).get(0)).getTimestamp());
    }

    @Test
    public void adScalePoundReadingConvertedToKilograms() {
        p = new PlayedPeripheral("A5:05:00:00:02:05").service(uuid("181D"), uuid("2A08"), uuid("2A9D"));
        AtomicReference<Object> out = read(BluetoothPeripheral.AD_SCALE, "A5:05:00:00:02:05");
        // Flags 0x03 mean pounds with a timestamp: 0x0640 = 1600 gives 160.0 lb = 72.5747792 kg,
        // kept to one decimal as 72.6.
        push(p, uuid("2A9D"), bytes(0x03, 0x40, 0x06, 0xE8, 0x07, 3, 15, 8, 30, 0));
        assertTrue(json(outcome(out), 0).startsWith("{\"weight\":72.6,"));
    }

    @Test
    public void adPairingBondsThenWritesTimeChecksReadsAndClearsTheBuffer() {
        p = new PlayedPeripheral("A5:05:00:00:02:06").service(uuid("181D"), uuid("2A08"), uuid("2A9D"))
                .service(UUID.fromString("233BF000-5A34-1B6D-975C-000D5690ABE4"), AD_BUFFER);
        // The buffer reads as the first byte of the last command written to it.
        p.responder = new PlayedPeripheral.Responder() {
            @Override
            public void onWrite(PlayedPeripheral peripheral, UUID ch, byte[] value) {
                peripheral.value(ch, bytes(value[0]));
            }
        };
        final RxBleDevice d = device("A5:05:00:00:02:06");
        // createBond on the shadow device reports success.
        shadowOf(d.getBluetoothDevice()).setCreatedBond(true);
        AtomicReference<Object> out = start((RxBleController)
                BluetoothControllerFactory.makeScanningController(BluetoothPeripheral.AD_SCALE, d));
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return d.getBluetoothDevice().getBondState() == BOND_BONDED;
            }
        });
        // The device is bonded, yet nothing has been written; the writes follow the bond broadcast
        // sent next.
        assertTrue(p.writes.isEmpty());
        p.bond(app, BOND_BONDING, BOND_BONDED);
        assertEquals(Collections.emptyList(), outcome(out));
        assertEquals(uuid("2A08"), p.writes.get(0)[0]);
        // After the time write come two buffer commands; the read between them returns 0x02, the
        // first byte of the first command, and there are exactly three writes in all.
        assertArrayEquals(bytes(0x02, 0x00, 0xD6), (byte[]) p.writes.get(1)[1]);
        assertArrayEquals(bytes(0x02), shadowOf(p.gatt).getLatestReadBytes());
        assertArrayEquals(bytes(0x03, 0x01, 0xA6, 0x00), (byte[]) p.writes.get(2)[1]);
        assertEquals(3, p.writes.size());
    }

    @Test
    public void adPairingFailsWhenTheConnectionTimesOut() {
        // The peripheral need not be kept: its connections fail with status 8, which pairing must
        // report as CommunicationFailure.
        new PlayedPeripheral("A5:05:00:00:02:07").failConnections(8);
        assertEquals(BluetoothError.CommunicationFailure, outcome(start((RxBleController)
                BluetoothControllerFactory.makeScanningController(BluetoothPeripheral.AD_SCALE, device("A5:05:00:00:02:07")))));
    }
}
