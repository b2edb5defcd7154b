/*
 * Holds what the scan returned for one advertisement, as given, together with the catalogue entry
 * it was matched to. Readers such as the advertising scale controller take their data from
 * getScanRecord.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanRecord;

/**
 * One advertisement matched to the catalogue peripheral it belongs to.
 */
class PeripheralScanResult {
    private final BluetoothPeripheral peripheral;
    private final RxBleDevice device;
    private final ScanRecord scanRecord;
    /**
     * Only toString uses the callback type; no getter exposes it.
     */
    private final ScanCallbackType callbackType;
    /**
     * Stored as given; nothing here sets or checks its unit.
     */
    private final long scanTime;

    PeripheralScanResult(BluetoothPeripheral peripheral, RxBleDevice device, ScanRecord scanRecord, ScanCallbackType callbackType, long scanTime) {
        this.peripheral = peripheral;
        this.device = device;
        this.scanRecord = scanRecord;
        this.callbackType = callbackType;
        this.scanTime = scanTime;
    }

    BluetoothPeripheral getPeripheral() {
        return peripheral;
    }

    RxBleDevice getDevice() {
        return device;
    }

    /**
     * The advertisement itself: name, service UUIDs and manufacturer data.
     */
    ScanRecord getScanRecord() {
        return scanRecord;
    }

    long getScanTime() {
        return scanTime;
    }

    /**
     * Prints the peripheral's name and the device's MAC address rather than the objects
     * themselves, and leaves out the scan record.
     */
    @Override
    public String toString() {
        return "PeripheralScanResult{peripheral=" + peripheral.getName()
                + ", device=" + device.getMacAddress()
                + ", callbackType=" + callbackType
                + ", scanTime=" + scanTime + "}";
    }
}
