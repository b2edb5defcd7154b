package com.belnovel.mobile.record;

/**
 * A Intraday record. The SDK's peripherals make none; the API takes it as "intraday".
 */
public class Intraday extends Record {

    @Override
    public RecordType getRecordType() {
        return RecordType.Intraday;
    }
}
