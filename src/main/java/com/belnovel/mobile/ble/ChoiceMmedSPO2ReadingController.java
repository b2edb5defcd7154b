/*
 * Turns raw SpO2 notification bytes into Biometrics records and decides whether a parsed record is
 * usable, by overriding two hooks of its parent reading controller, which holds the device link
 * and the peripheral.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Reading controller for ChoiceMMed SpO2 peripherals.
 */
class ChoiceMmedSPO2ReadingController extends RxChoiceMMedReadingController {

    /**
     * Constructor for the reading controller
     *
     * @param device     The bluetooth device to communicate with
     * @param peripheral The bluetooth peripheral that is being read
     */
    protected ChoiceMmedSPO2ReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    /**
     * A record passes only when both pulse and SpO2 are present and strictly above zero, since
     * compareTo returns 1 only for greater; for example, SpO2 98 with pulse 0 returns false.
     */
    @Override
    Boolean isValidRecord(Record r) {
        Biometrics bio = (Biometrics)r;
        BigDecimal hb =  bio.getRestingHeartrate();
        BigDecimal ox = bio.getSpo2();
        if (hb != null
                && hb.compareTo(BigDecimal.ZERO) == 1
                && ox != null
                && ox.compareTo(BigDecimal.ZERO) == 1) {
            return true;
        }
        return false;
    }

    @Override
    protected Record parseRecord(byte[] dataValues) {
        BluetoothController.Log.d("Creating record: "+ Arrays.toString(dataValues));
        // SpO2 comes from the byte at index 3 and pulse from index 4, both read as unsigned 8-bit
        // values, so the frame must have at least five bytes.
        BigDecimal spo2 = BLEStandard.Util.readBigDecimalFromCharacteristic(dataValues, BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        BigDecimal bpm = BLEStandard.Util.readBigDecimalFromCharacteristic(dataValues, BluetoothGattCharacteristic.FORMAT_UINT8, 4);
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        biometrics.setSpo2(spo2);
        biometrics.setRestingHeartrate(bpm);
        return biometrics;
    }
}
