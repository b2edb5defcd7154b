package com.belnovel.mobile.record;

/**
 * A Sleep record. The SDK's peripherals make none; the API takes it as "sleep".
 */
public class Sleep extends Record {

    @Override
    public RecordType getRecordType() {
        return RecordType.Sleep;
    }
}
