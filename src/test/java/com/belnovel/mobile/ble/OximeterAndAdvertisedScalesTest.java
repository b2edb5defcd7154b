/*
 * Runs the pulse oximeter controller, which connects and takes its samples from notifications, and
 * two scale controllers that take their weight from scan advertisements without connecting. start
 * builds a reading controller and gathers its records into one list, and only waits for the stream
 * to end and requires exactly one record. advertisement builds manufacturer-specific scan results,
 * which reach the scale controllers through Robolectric's BLE scanner shadow, either queued before
 * the scan starts or handed to its callbacks.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The ChoiceMMed oximeter and the advertising scales 16 and 17. */
@RunWith(RobolectricTestRunner.class)
public class OximeterAndAdvertisedScalesTest {
    /**
     * The oximeter's sample characteristic.
     */
    static final UUID OXI = UUID.fromString("CDEACB81-5235-4C07-8846-93A37EE6B86D");

    @Before
    public void setUp() {
        BelnovelMobile.getInstance().initialize(PlayedPeripheral.setUpBluetooth());
        BelnovelBluetoothManager.instance = null; // a client on this test's adapter
    }

    static RxBleDevice device(String mac) {
        return BelnovelBluetoothManager.getInstance().getClient().getBleDevice(mac);
    }

    static TestObserver<List<Record>> start(BluetoothPeripheral bp, String mac) {
        return ((RxBleController) BluetoothControllerFactory.makeReadingController(bp, device(mac)))
                .prepareRxDevice(device(mac)).toList().test();
    }

    static Record only(final TestObserver<List<Record>> t) {
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return t.isTerminated();
            }
        });
        // assertNoErrors runs before the size check, so a failed stream reports its error rather
        // than a missing value.
        assertEquals(1, t.assertNoErrors().values().get(0).size());
        return t.values().get(0).get(0);
    }

    /** An advertisement of manufacturer-specific data. */
    static ScanResult advertisement(String mac, int manufacturerId, int... data) {
        byte[] ad = new byte[data.length + 4];
        // The AD length counts the type byte, the two id bytes and the data, hence data.length +
        // 3; the array needs one more byte for the length itself.
        ad[0] = (byte) (data.length + 3);
        ad[1] = (byte) 0xFF;
        // The company id is stored little-endian: 0x20CA gives CA then 20.
        ad[2] = (byte) manufacturerId;
        ad[3] = (byte) (manufacturerId >> 8);
        for (int i = 0; i < data.length; i++) {
            ad[i + 4] = (byte) data[i];
        }
        // parseFromBytes decodes the structure; the RSSI of -60 and timestamp 0 are fixed.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(ad), -60, 0);
    }

    static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    static BigDecimal weight(Record r) {
        // Taken from the serialized JSON; the tests compare with compareTo, which ignores scale,
        // so 72.40 equals 72.4.
        return GsonUtil.getInstance().toJsonTree(r).getAsJsonObject().get("weight").getAsBigDecimal();
    }

    @Test
    public void choiceMMedTakesSpo2AndPulseFromBytes3And4AndRejectsZeroSamples() {
        final String mac = "00:11:22:33:0A:01";
        final PlayedPeripheral p = new PlayedPeripheral(mac);
        p.properties = BluetoothGattCharacteristic.PROPERTY_NOTIFY; // the oximeter's characteristic only notifies
        p.service(UUID.fromString("CDEACB80-5235-4C07-8846-93A37EE6B86D"), OXI);
        final TestObserver<List<Record>> t = start(BluetoothPeripheral.CHOICEMMED_PULSE_OXIMETER, mac);
        // Samples are pushed only after the controller has subscribed.
        p.awaitSubscribed(OXI);
        // It streams a sample per notification: zero ones while the finger settles, then real ones.
        final long settled = System.currentTimeMillis() + 300;
        // Each poll pushes two samples that each have one value at zero until 300 ms have passed,
        // then full samples; none of the zero ones may become a record.
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (System.currentTimeMillis() < settled) {
                    p.push(OXI, new byte[]{(byte) 0x81, 0, 0, 0, 72, 0});
                    p.push(OXI, new byte[]{(byte) 0x81, 0, 0, 97, 0, 0});
                } else {
                    p.push(OXI, new byte[]{(byte) 0x81, 0, 0, 97, 72, 0});
                }
                return t.isTerminated();
            }
        });

        Biometrics b = (Biometrics) only(t);
        // Byte 3 gives SpO2 97 and byte 4 gives pulse 72.
        assertEquals("97 72", b.getSpo2() + " " + b.getRestingHeartrate());
        // The controller disconnects after taking its reading.
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device(mac).getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED;
            }
        });
    }

    @Test
    public void scale16WeighsTheFirstSettledAdvertisementOfItsDeviceWithoutConnecting() {
        String mac = "00:11:22:33:10:01";
        PlayedPeripheral p = new PlayedPeripheral(mac);
        // Offered as the scan starts: the scan filters must drop both.
        scanner().addScanResult(advertisement("00:11:22:33:10:02", 0x00C0, 0x03, 0x20, 0, 0, 0, 0, 0x01, 0, 0)); // another scale, settled
        scanner().addScanResult(advertisement(mac, 0x00C0, 0x02, 0x58, 0, 0, 0, 0, 0x00, 0, 0)); // 60.0 kg, not settled
        TestObserver<List<Record>> t = start(BluetoothPeripheral.CHIPSEA_SCALE, mac);
        // Waits until the controller has started scanning and registered a callback.
        PlayedPeripheral.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !scanner().getScanCallbacks().isEmpty();
            }
        });
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            // Bytes 0x02 and 0xD4 make 724 tenths, 72.4 kg; byte 6 = 1 marks the weight as
            // settled.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(mac, 0x00C0, 0x02, 0xD4, 0, 0, 0, 0, 0x01, 0, 0)); // 72.4 kg, settled
        }

        assertEquals(0, weight(only(t)).compareTo(new BigDecimal("72.4")));
        // The weight came from the advertisement alone; no GATT connection was opened.
        assertNull(p.gatt);
    }

    @Test
    public void scale17DecodesItsXorValueAndUnitCaseToKilograms() {
        String mac = "00:11:22:33:11:01";
        // 160.0 lb (0x0640) and byte 6 = pounds case 1 << 3 | settled, each byte XOR 0xA0
        scanner().addScanResult(advertisement(mac, 0x20CA, 0xA6, 0xE0, 0xA0, 0xA0, 0xA0, 0xA0, 0xA9, 0xA0, 0xA0));

        // 160.0 lb × 0.45359237 = 72.5747792 kg.
        assertEquals(0, weight(only(start(BluetoothPeripheral.OKOK_SCALE, mac))).compareTo(new BigDecimal("72.5747792")));
    }
}
