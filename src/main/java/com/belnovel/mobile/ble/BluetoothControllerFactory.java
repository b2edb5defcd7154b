/*
 * Two static switch tables map a BluetoothPeripheral to the BluetoothController built over its
 * RxBleDevice: one table for the pairing step and one for taking readings. Several peripherals
 * share a controller class and pass themselves in as the peripheral argument, so one class can
 * serve both a brand's scale and its blood-pressure model.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * The pairing (SCAN) and reading (READ) controller of each catalogue peripheral.
 */
class BluetoothControllerFactory {

    /**
     * Any peripheral not listed falls to the default bonding controller, so this method returns a
     * controller for every peripheral.
     */
    static BluetoothController makeScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {
        switch (peripheral) {
            case OMRON_9200T_BLOOD_PRESSURE:
            case OMRON_290T_SCALE:
                return new RxBleOmronScanningController(device, peripheral);
            case AD_SCALE:
            case AD_BLOOD_PRESSURE:
                return new RxADScanningController(device, peripheral);
            case WELCH_ALLYN_BLOOD_PRESSURE:
            case WELCH_ALLYN_SCALE:
                return new RxBleWelchAllynScanningController(device, peripheral);
            case TRUEMETRIX_GLUCOSE:
                return new TrueMetrixRxScanningController(device, peripheral);
            case FORACARE_GLUCOSE:
                return new ForaCareGlucoseScanningController(device, peripheral);
            case CHIPSEA_SCALE:
            case OKOK_SCALE:
                // Nothing to bond: pairing waits for one settled advertisement of the scale.
                return new RxScaleAdvertisedReadingController(device, peripheral) {
                    @Override
                    protected BluetoothController.ControllerMode operation() {
                        return BluetoothController.ControllerMode.SCAN;
                    }
                };
            default:
                // Standard blood pressure and glucose, ChoiceMMed, ForaCare blood pressure:
                // pairing bonds the device.
                return new RxBleScanningController(device, peripheral);
        }
    }

    /**
     * Unlike scanning, there is no fallback here: a peripheral without a case throws
     * IllegalArgumentException, so a new catalogue entry needs a case in both methods.
     */
    static BluetoothController makeReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
        switch (peripheral) {
            case BLOOD_PRESSURE:
                return new RxBloodPressureReadingController(device, peripheral);
            case OMRON_9200T_BLOOD_PRESSURE:
                return new RxBleOmron9200TReadingController(device, peripheral);
            case OMRON_290T_SCALE:
                return new RxBleOmron290TReadingController(device, peripheral);
            case AD_SCALE:
                return new RxADScaleReadingController(device, peripheral);
            case AD_BLOOD_PRESSURE:
                // AD blood pressure uses BloodPressureReadingController, not the
                // RxBloodPressureReadingController of the standard BLOOD_PRESSURE profile.
                return new BloodPressureReadingController(device, peripheral);
            case WELCH_ALLYN_BLOOD_PRESSURE:
                return new RxBleWelchAllynBPReadingController(device, peripheral);
            case WELCH_ALLYN_SCALE:
                return new RxBleWelchAllynScaleReadingController(device, peripheral);
            case GLUCOSE:
                return new RxBleGlucoseReadingController(device, peripheral);
            case TRUEMETRIX_GLUCOSE:
                // TrueMetrix reads through the generic glucose controller, while the standard
                // GLUCOSE profile has its own.
                return new RxBleGenericGlucoseReadingController(device, peripheral);
            case CHOICEMMED_PULSE_OXIMETER:
                return new ChoiceMmedSPO2ReadingController(device, peripheral);
            case FORACARE_GLUCOSE:
                return new ForaCareGlucoseReadingController(device, peripheral);
            case FORACARE_BLOOD_PRESSURE:
                return new ForaCareBPReadingController(device, peripheral);
            case CHIPSEA_SCALE:
            case OKOK_SCALE:
                return new RxScaleAdvertisedReadingController(device, peripheral);
            default:
                throw new IllegalArgumentException("No reading controller for " + peripheral);
        }
    }
}
