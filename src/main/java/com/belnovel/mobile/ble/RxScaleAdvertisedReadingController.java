package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

/**
 * Reads an advertising scale from its manufacturer-specific data, without connecting. Every byte
 * is sent XOR-ed with the scale's xorValue. Decoded, bytes 0 and 1 hold the weight in tenths of
 * the unit (big-endian) and bits 3-4 of byte 6 the unit, matched against the three unit cases.
 * Bit 0 of byte 6, as advertised, is the settled bit, which the scan filter also tests.
 */
class RxScaleAdvertisedReadingController extends RxAdvertisedReadingController {

    RxScaleAdvertisedReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    Record parseRecord(byte[] input) {
        // Records come from advertisements only, through parseScan.
        return null;
    }

    /**
     * Null (which fails the read) for an advertisement without the scale's data, not settled, or
     * in an unknown unit.
     */
    @Override
    protected Record parseScan(PeripheralScanResult result) {
        ScaleConfig config = RxScaleAdvertisedConfigFactory.getScaleConfig(bluetoothPeripheral.getPeripheralID());
        byte[] data = result.getScanRecord().getManufacturerSpecificData(config.manufacturerId);
        if (data == null || data.length < 7 || (data[6] & 0x01) != (config.settledBitValue & 0x01)) {
            return null;
        }

        int weight = (((data[0] ^ config.xorValue) & 0xFF) << 8) | ((data[1] ^ config.xorValue) & 0xFF);
        int unitCase = (((data[6] ^ config.xorValue) & 0xFF) >> 3) & 0x03;

        Unit.Weight unit;
        if (unitCase == config.kilogramsCase) {
            unit = Unit.Weight.Kilograms;
        } else if (unitCase == config.poundsCase) {
            unit = Unit.Weight.Pounds;
        } else if (unitCase == config.stonesCase) {
            unit = Unit.Weight.Stones;
        } else {
            return null;
        }

        Weight record = new Weight(bluetoothPeripheral);
        record.setWeightWithUnit(new BigDecimal(weight).movePointLeft(1), unit);
        return record;
    }
}
