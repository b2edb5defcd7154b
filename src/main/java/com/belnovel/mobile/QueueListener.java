/*
 * Told by the session queue whether each queued record's upload succeeded or failed.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

interface QueueListener {
    void onError(Record record, Throwable throwable);

    void onRecordProcessed(Record record);
}
