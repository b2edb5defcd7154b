/*
 * Plays blood pressure cuffs through the PlayedPeripheral and RxControllerRun helpers. readCuff
 * offers the 1810 service with an indicating 2A35 characteristic, starts a reading controller,
 * pushes the given indications and then drops the link with a status. bond starts a scanning
 * controller that waits on bond broadcasts. outcome unwraps the AtomicReference to a record list
 * on success or a BluetoothError on failure. Reads here end on a disconnect with status 19, and
 * another status fails the read.
 */
package com.belnovel.mobile.ble;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Record;

import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Standard blood pressure (RxBloodPressureReadingController) and bonding (RxBleScanningController). */
public class BloodPressureControllersTest extends RxControllerRun {
    private PlayedPeripheral p;

    /**
     * The read is started before the push, and the disconnect with the given status comes after it
     * and decides the outcome.
     */
    private AtomicReference<Object> readCuff(String mac, int status, byte[]... indications) throws Exception {
        p = new PlayedPeripheral(mac);
        p.properties = BluetoothGattCharacteristic.PROPERTY_INDICATE;
        p.service(uuid("1810"), uuid("2A35"));
        AtomicReference<Object> out = read(BluetoothPeripheral.BLOOD_PRESSURE, mac);
        push(p, uuid("2A35"), indications);
        p.disconnect(status);
        return out;
    }

    private AtomicReference<Object> bond(String mac) {
        p = new PlayedPeripheral(mac);
        // The cast gives start the RxBleController; only bond-state broadcasts move this
        // controller on.
        return start((RxBleController) BluetoothControllerFactory.makeScanningController(BluetoothPeripheral.BLOOD_PRESSURE, device(mac)));
    }

    @Test
    public void indicationWithTimeAndPulseBecomesBiometrics() throws Exception {
        // The expected JSON gives 120, 80, 93 and 72 as systolic, diastolic, mean pressure and
        // resting heart rate. The record's timestamp is the time carried in the same indication.
        Object records = outcome(readCuff("A5:05:00:00:01:01", 19,
                bytes(0x06, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 3, 15, 8, 30, 0, 72, 0)));
        assertTrue(json(records, 0).startsWith(
                "{\"systolic\":120,\"diastolic\":80,\"mean_arterial_pressure\":93,\"resting_heartrate\":72,"));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15, 8, 30, 0).getTime(),
                ((Record) ((List<?>) records).get(0)).getTimestamp());
    }

    @Test
    public void theSameControllerReadsAgain() throws Exception {
        byte[] reading = bytes(0x06, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 3, 15, 8, 30, 0, 72, 0);
        Object first = outcome(readCuff("A5:05:00:00:01:07", 19, reading));
        // The listener hears of the first read inside handleSuccess, whose cleanup may still run on
        // RxAndroidBle's thread and would drop the second read's listener: wait until no thread is
        // in it. Then forget the first link, so the push waits for the second one to listen.
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getMethodName().equals("handleSuccess")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        p.gatt = null;
        // Reuses the controller the first read created, taken from controllers, so one controller
        // is shown to read twice.
        AtomicReference<Object> second = start((RxBleController) controllers.get(0));
        push(p, uuid("2A35"), reading);
        p.disconnect(19);
        assertEquals(json(first, 0), json(outcome(second), 0));
    }

    @Test
    public void unbondedDeviceIsBondedThroughBroadcasts() {
        AtomicReference<Object> out = bond("A5:05:00:00:01:02");
        // Still empty: the scanning controller waits for the bond instead of ending.
        assertNull(out.get());
        p.bond(app, BOND_BONDING, BOND_BONDED);
        // A completed bond ends with an empty record list, since pairing yields no records.
        assertEquals(Collections.emptyList(), outcome(out));
    }

    @Test
    public void kilopascalsConvertedAndReadingWithoutPulseDropped() throws Exception {
        // Two indications: the first carries no pulse and is dropped; the second is in kilopascals
        // and becomes the fractional values asserted below.
        Object records = outcome(readCuff("A5:05:00:00:01:03", 19, bytes(0x00, 130, 0, 85, 0, 100, 0),
                bytes(0x05, 0xA0, 0xF0, 0x6B, 0xF0, 0x7C, 0xF0, 60, 0)));
        assertEquals(1, ((List<?>) records).size());
        assertTrue(json(records, 0).startsWith("{\"systolic\":120.0098720,\"diastolic\":80.2566019,"
                + "\"mean_arterial_pressure\":93.0076508,\"resting_heartrate\":60,"));
    }

    @Test
    public void disconnectOtherThan19FailsTheRead() throws Exception {
        // Status 133 instead of 19 fails the read with CommunicationFailure, even though a full
        // reading was pushed.
        assertEquals(BluetoothError.CommunicationFailure, outcome(readCuff("A5:05:00:00:01:04", 133,
                bytes(0x06, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 3, 15, 8, 30, 0, 72, 0))));
    }

    @Test
    public void bondedDevicePassesAtOnceAndBondNoneAfterBondingFails() {
        // Already bonded in the shadow, so bonding ends at once with no records and needs no
        // broadcast.
        shadowOf(device("A5:05:00:00:01:05").getBluetoothDevice()).setBondState(BOND_BONDED);
        assertEquals(Collections.emptyList(), outcome(bond("A5:05:00:00:01:05")));
        AtomicReference<Object> out = bond("A5:05:00:00:01:06");
        // Falling from BOND_BONDING to BOND_NONE is reported as PairingFailure.
        p.bond(app, BOND_BONDING, BOND_NONE);
        assertEquals(BluetoothError.PairingFailure, outcome(out));
    }
}
