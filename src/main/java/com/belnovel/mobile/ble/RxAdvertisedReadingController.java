/*
 * Base for controllers that take a reading from a device's advertisements instead of a GATT
 * exchange. prepareRxDevice returns a scan for this device through the shared scanner, keeps the
 * first result and passes it to the subclass's parseScan. ScaleConfig holds per-scale values such
 * as the manufacturer ID and settled-bit value that PeripheralScanHelper uses to build a
 * manufacturer data filter.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

abstract class RxAdvertisedReadingController extends RxBleReadingController{
    /**
     * Taken from the shared BelnovelBluetoothManager when the controller is constructed.
     */
    private final RxBlePeripheralScanner peripheralScanner = BelnovelBluetoothManager.getInstance().getPeripheralScanner();

    protected RxAdvertisedReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @NonNull
    protected Observable<Record> getScanObservable() {
        // take(1) ends the scan subscription after the first result for this device and
        // peripheral.
        return peripheralScanner.scanForDevice(bluetoothDevice, bluetoothPeripheral)
                    .take(1)
                    .map(new Function<PeripheralScanResult, Record>() {
                        @Override
                        public Record apply(PeripheralScanResult peripheralScanResult) {
                            return parseScan(peripheralScanResult);
                        }
                    });
    }

    @Override
    Observable<Record> prepareRxDevice(@NonNull RxBleDevice device) {
        return getScanObservable();
    }

    /**
     * Must not return null, since RxJava 2's map turns a null value into an error.
     */
    protected abstract Record parseScan(PeripheralScanResult result);

    /**
     * Fields are package-private and written only by the constructor.
     */
    public static class ScaleConfig {
        int manufacturerId = 0;
        int xorValue = 0;
        int kilogramsCase = 0;
        int poundsCase = 0;
        int stonesCase = 0;
        int settledBitValue = 0;
        ScaleConfig(int manufacturerId, int xorValue, int kilogramsCase, int poundsCase, int stonesCase, int settledBitValue) {
            this.manufacturerId = manufacturerId;
            this.xorValue = xorValue;
            this.kilogramsCase = kilogramsCase;
            this.poundsCase = poundsCase;
            this.stonesCase = stonesCase;
            this.settledBitValue = settledBitValue;
        }
    }
}
