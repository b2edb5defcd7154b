package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Callbacks of a {@link BluetoothPeripheralController} pairing or reading operation.
 */
public interface BluetoothPeripheralControllerListener {
    void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error);

    void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    /**
     * A pairing ends here with an empty list and the return value is ignored. A read ends here
     * with its records; returning true submits them to the session.
     */
    boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records);
}
