package com.belnovel.mobile.record;

/**
 * A Fitness record. The SDK's peripherals make none; the API takes it as "fitness".
 */
public class Fitness extends Record {

    @Override
    public RecordType getRecordType() {
        return RecordType.Fitness;
    }
}
