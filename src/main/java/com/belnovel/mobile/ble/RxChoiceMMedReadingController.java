package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Action;

/**
 * ChoiceMMed oximeters stream a measurement in each notification of the peripheral's
 * characteristic for as long as the finger is in. The read ends with the first record that the
 * subclass parses and accepts, and then disconnects.
 */
abstract class RxChoiceMMedReadingController extends RxBleReadingController {

    protected RxChoiceMMedReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    Observable<Record> prepareRxDevice(RxBleDevice device) {
        return super.prepareRxDevice(device)
                .take(1)
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        triggerDisconnect();
                    }
                });
    }
}
