package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Told how a {@link BluetoothController}'s operation ended.
 */
interface BluetoothControllerListener {
    void onFail(BluetoothController controller, BluetoothError error);

    void onSuccess(BluetoothController controller, List<Record> records);
}
