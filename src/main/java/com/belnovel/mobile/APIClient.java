package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.io.File;
import java.io.IOException;

/**
 * The Belnovel API as the session's user sees it. Calls block: make them off the main thread.
 */
interface APIClient {
    /**
     * @throws IOException when the API cannot be reached or refuses the record
     */
    void submitRecord(Record record) throws IOException;

    /**
     * @throws IOException when the API cannot be reached or refuses the image
     */
    void uploadImage(Record record, File image) throws IOException;
}
