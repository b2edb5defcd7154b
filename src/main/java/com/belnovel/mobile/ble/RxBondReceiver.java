/*
 * Reacts to Bluetooth bonding broadcasts in two ways. asObservable turns a bond request into a
 * one-shot stream. A device that is already bonded is emitted at once. Otherwise a receiver is
 * registered for bond-state and ACL-disconnect broadcasts before createBond is called, and the
 * stream emits the device on success or fails with PairingFailure. The outer receiver instead
 * forwards each broadcast it gets, together with the device and connection it was built with, to
 * the handlePairReceiver method of the controller.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.Log;
import com.belnovel.mobile.BelnovelMobile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

class RxBondReceiver extends BroadcastReceiver {
    private static final Log Log = new Log(true);
    private BluetoothController controller;
    private RxBleDevice device;
    private RxBleConnection gatt;

    static Observable<RxBleDevice> asObservable(RxBleDevice rxBleDevice) {
        if (rxBleDevice.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            return Observable.just(rxBleDevice);
        }
        return Observable.create(new ObservableReceiverSubscribe(rxBleDevice));
    }

    /**
     * Each subscription registers its own receiver and calls createBond again.
     */
    static class ObservableReceiverSubscribe implements ObservableOnSubscribe<RxBleDevice> {
        private final RxBleDevice device;

        ObservableReceiverSubscribe(RxBleDevice device) {
            this.device = device;
        }


        @Override
        public void subscribe(ObservableEmitter<RxBleDevice> emitter) {
            // Skips registration when the subscriber disposed before subscribe ran, so no receiver
            // is left registered.
            if (emitter.isDisposed()) {
                return;
            }

            final BroadcastReceiver receiver = new ObservableReceiver(device, emitter);

            // Set before registering: RxJava runs the cancellable when the emitter completes,
            // errors or is disposed, so every way out unregisters the receiver.
            emitter.setCancellable(new Cancellable() {
                @Override
                public void cancel() throws Exception {
                    BelnovelMobile.getApplicationContext().unregisterReceiver(receiver);
                }
            });

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            BelnovelMobile.getApplicationContext().registerReceiver(receiver, intentFilter);
            // Bonding starts only after the receiver is registered, so no state-change broadcast
            // it triggers can be missed.
            device.getBluetoothDevice().createBond();
        }
    }

    static class ObservableReceiver extends BroadcastReceiver {
        private final RxBleDevice device;
        private final ObservableEmitter<RxBleDevice> emitter;

        ObservableReceiver(RxBleDevice device, ObservableEmitter<RxBleDevice> emitter) {
            this.device = device;
            this.emitter = emitter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String action = intent.getAction();

            // Broadcasts for other devices, or with no device extra, are ignored.
            if ( bondDevice != null && bondDevice.getAddress().equals(device.getMacAddress()) &&
                    (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) ||
                            BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))) {

                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        // A missing bond-state extra reads as BluetoothDevice.ERROR, which falls
                        // to the default branch below and fails the stream.
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                        switch (bondState) {
                            case BluetoothDevice.BOND_BONDING:
                                Log.d(bondDevice.getName() + " is bonding.");
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                Log.d(bondDevice.getName() + " is bonded.");
                                emitter.onNext(device);
                                emitter.onComplete();
                                break;
                            // A drop to no bond counts as a failure only if bonding was in
                            // progress. A NONE arriving from any other previous state is ignored,
                            // and the stream keeps waiting.
                            case BluetoothDevice.BOND_NONE:
                                Log.d(bondDevice.getName() + " is not bonded.");
                                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    emitter.onError(new RxBleException(BluetoothError.PairingFailure));
                                }
                                break;
                            default:
                                Log.d(bondDevice.getName() + " bonding error.");
                                emitter.onError(new RxBleException(BluetoothError.PairingFailure));
                                break;
                        }
                        break;

                    // Only ACL_DISCONNECTED can reach this branch, so losing the link before
                    // bonding finishes fails with PairingFailure.
                    default:
                        Log.d(bondDevice.getName() + " bonding error. Invalid action " + action);
                        emitter.onError(new RxBleException(BluetoothError.PairingFailure));
                        break;
                }

            }

        }
    }



    /**
     * Keeps the controller, device and connection to pass to handlePairReceiver on each broadcast.
     * This receiver does no filtering of its own.
     */
    public RxBondReceiver(BluetoothController rxBluetoothController, RxBleDevice rxBleDevice, RxBleConnection rxBleConnection) {
        controller = rxBluetoothController;
        device = rxBleDevice;
        gatt = rxBleConnection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        controller.handlePairReceiver(device, gatt, intent.getAction(), intent);
    }


}
