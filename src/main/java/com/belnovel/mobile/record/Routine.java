package com.belnovel.mobile.record;

/**
 * A Routine record. The SDK's peripherals make none; the API takes it as "routine".
 */
public class Routine extends Record {

    @Override
    public RecordType getRecordType() {
        return RecordType.Routine;
    }
}
