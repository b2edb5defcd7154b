package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

class ForaCareBPReadingController extends BloodPressureReadingController {

    // Delay applied before calling connectGatt for ForaCare peripherals.
    private static final int FORACAREBP_DELAY_BEFORE_CALLING_CONNECT_GATT = 2500;

    private Runnable pendingStateMachineStep;

    ForaCareBPReadingController(RxBleDevice device, BluetoothPeripheral forPeripheral) {
        super(device, forPeripheral);
        // Set after super() so this delay replaces whatever default the base controller assigned.
        delayBeforeCallingConnectGatt = FORACAREBP_DELAY_BEFORE_CALLING_CONNECT_GATT;
    }

    @Override
    protected void cleanup() {
        // Besides the base cleanup, any pending state machine step is removed from mHandler.
        super.cleanup();
        mHandler.removeCallbacks(pendingStateMachineStep);
    }
}
