/*
 * An older set of pairing and reading callbacks, with one method per outcome where the newer
 * listener has just onFail, onPeripheralDiscovered and onSuccess.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * @deprecated Use {@link BluetoothPeripheralControllerListener}.
 */
@Deprecated
public interface DeprecatedBluetoothPeripheralControllerListener {
    void isPairing(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    void didPairPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    /**
     * Pairing failures carry a BluetoothError, and readingFailedForPeripheral does the same for
     * reads.
     */
    void didNotPairPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error);

    void isReadyToReadFromPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    /**
     * Returning true submits the records to the session.
     */
    boolean shouldSubmitReadingsFromPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records);

    void readingFailedForPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error);

    /**
     * Cancelling a read has its own callback, which carries no error.
     */
    void didCancelReadingForPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);
}
