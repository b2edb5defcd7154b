package com.belnovel.mobile.record;

/**
 * A Nutrition record. The SDK's peripherals make none; the API takes it as "nutrition".
 */
public class Nutrition extends Record {

    @Override
    public RecordType getRecordType() {
        return RecordType.Nutrition;
    }
}
