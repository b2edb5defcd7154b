/*
 * Maps a peripheral id to the fixed ScaleConfig that RxScaleAdvertisedReadingController uses to
 * decode that scale's advertisement; each id gets the same shared instance on every call.
 */
package com.belnovel.mobile.ble;

/**
 * The advertisement format of each advertising scale (peripherals 16 and 17).
 */
class RxScaleAdvertisedConfigFactory {

    // manufacturerId, xorValue, kilogramsCase, poundsCase, stonesCase, settledBitValue
    private static final RxAdvertisedReadingController.ScaleConfig SCALE_16 =
            new RxAdvertisedReadingController.ScaleConfig(0x00C0, 0x00, 0, 2, 3, 1);
    /**
     * Unit case 1 means pounds here; for id 16 it matches no unit, so parseScan returns null.
     */
    private static final RxAdvertisedReadingController.ScaleConfig SCALE_17 =
            new RxAdvertisedReadingController.ScaleConfig(0x20CA, 0xA0, 0, 1, 2, 1);

    static RxAdvertisedReadingController.ScaleConfig getScaleConfig(int peripheralID) {
        switch (peripheralID) {
            case 16:
                return SCALE_16;
            case 17:
                return SCALE_17;
            default:
                throw new IllegalArgumentException("No advertised scale with peripheral ID " + peripheralID);
        }
    }
}
