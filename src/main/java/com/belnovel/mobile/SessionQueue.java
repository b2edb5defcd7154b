package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.io.File;
import java.util.List;

interface SessionQueue {
    List<Record> getQueuedRecords();

    void setQueueListener(QueueListener listener);

    /**
     * Queues the record (and its image file, which may be null) for upload.
     *
     * @throws InvalidUserException when the session holds no user
     */
    void queueRecord(Record record, File imageFile) throws InvalidUserException;

    void clear();
}
