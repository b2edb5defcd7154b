package com.belnovel.mobile.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Scheduler;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays a BLE peripheral on Robolectric's Bluetooth shadows for the real RxAndroidBle: offers its
 * services on connection, records every write, answers through a responder, pushes notifications.
 */
public class PlayedPeripheral {

    /** Answers a write of the code under test, e.g. by pushing a notification. */
    public interface Responder {
        void onWrite(PlayedPeripheral peripheral, UUID characteristic, byte[] value);
    }

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final List<BluetoothGattService> services = new ArrayList<>();
    /** Every write, in order: characteristic or descriptor UUID and the bytes. */
    public final List<Object[]> writes = Collections.synchronizedList(new ArrayList<Object[]>());
    public volatile BluetoothGatt gatt;
    public volatile Responder responder;
    /** While true, characteristic writes are recorded and reach the responder but are never acknowledged. */
    public volatile boolean unanswered;
    /** The PROPERTY_ bits of the characteristics that service(...) adds next. */
    public int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;

    public static Application setUpBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    public PlayedPeripheral(String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                for (BluetoothGattService service : services) {
                    shadowOf(newGatt).addDiscoverableService(service);
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        shadowOf(newGatt).allowCharacteristicNotification(ch);
                    }
                }
                shadowOf(newGatt).setGattCallback(new Recorder(shadowOf(newGatt).getGattCallback()));
                // Published once the callback is wrapped, which awaitListening reads from another thread.
                gatt = newGatt;
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        });
    }

    /** Adds a service with characteristics of the given UUIDs, each with {@link #properties} (by default readable, writable, notifying and indicating). */
    public PlayedPeripheral service(UUID serviceUuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
        }
        services.add(service);
        return this;
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(uuid);
            if (ch != null) {
                return ch;
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    /** Sets the value the peripheral answers a read with. */
    public void value(UUID uuid, byte[] value) {
        characteristic(uuid).setValue(value);
    }

    /** Waits until the code has enabled notifications or indications of the characteristic. */
    public void awaitSubscribed(final UUID uuid) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return writtenTo(CCCD, uuid) != null;
            }
        });
    }

    /**
     * Waits until the code under test listens to notifications or indications of this connection, i.e. has
     * subscribed to the inner stream (RxAndroidBle 1.17.2 keeps one change relay per connection), so a push is not lost.
     */
    public void awaitListening() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return gatt != null && ((Relay<?>) field(rxCallback(), "changedCharacteristicSerializedPublishRelay")).hasObservers();
            }
        });
    }

    /**
     * Waits until RxAndroidBle has handed on everything pushed so far: it delivers notifications later, on its
     * single callback thread, so a disconnect right after a push could overtake them.
     */
    public void awaitDelivered() {
        final AtomicBoolean delivered = new AtomicBoolean();
        try {
            ((Scheduler) field(rxCallback(), "callbackScheduler")).scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    delivered.set(true);
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return delivered.get();
            }
        });
    }

    private Object rxCallback() throws Exception {
        return field(field(shadowOf(gatt).getGattCallback(), "target"), "this$0");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Pushes a notification or indication of the characteristic. */
    public void push(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic ch = characteristic(uuid);
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, value);
    }

    /** The peripheral drops the link with this status. */
    public void disconnect(int status) {
        shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Every connection attempt fails at once with this status, e.g. 8 when the link times out. */
    public void failConnections(final int status) {
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** The last bytes written to the characteristic (or to the CCCD of {@code owner}), or null. */
    public byte[] writtenTo(UUID uuid, UUID owner) {
        synchronized (writes) {
            for (int i = writes.size() - 1; i >= 0; i--) {
                if (writes.get(i)[0].equals(uuid) && (owner == null || owner.equals(writes.get(i)[2]))) {
                    return (byte[]) writes.get(i)[1];
                }
            }
        }
        return null;
    }

    /** Plays the bonding the system would do: BONDING, then the given end state, as broadcasts. */
    public void bond(Application app, int... states) {
        int previous = BluetoothDevice.BOND_NONE;
        for (int state : states) {
            shadowOf(device).setBondState(state);
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
            app.sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            previous = state;
        }
    }

    /** Advertises this name and service UUID to the scans of the shadow BLE scanner. */
    public void advertise(String name, UUID service) {
        byte[] n = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        java.nio.ByteBuffer ad = java.nio.ByteBuffer.allocate(n.length + 20).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) (n.length + 1)).put((byte) 0x09).put(n).put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(
                device, android.bluetooth.le.ScanRecord.parseFromBytes(ad.array()), -60, System.nanoTime()));
    }

    /** Polls the condition (idling the main looper) for up to 10 s. */
    public static <T> T await(Callable<T> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met within 10 s");
    }

    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Recorder(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            target.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            writes.add(new Object[]{ch.getUuid(), value, null});
            if (!unanswered) {
                target.onCharacteristicWrite(g, ch, status);
            }
            Responder r = responder;
            if (r != null) {
                r.onWrite(PlayedPeripheral.this, ch.getUuid(), value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            target.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            target.onCharacteristicChanged(g, ch, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            writes.add(new Object[]{d.getUuid(), d.getValue() == null ? new byte[0] : d.getValue().clone(),
                    d.getCharacteristic().getUuid()});
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorRead(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            target.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            target.onReadRemoteRssi(g, rssi, status);
        }
    }
}
