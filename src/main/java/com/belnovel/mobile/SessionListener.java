/*
 * Public callbacks for a submitted record's outcome: failure with an Error, or success.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

public interface SessionListener {
    void didFailToSubmitRecord(Record record, Error error);

    void didSubmitRecord(Record record);
}
