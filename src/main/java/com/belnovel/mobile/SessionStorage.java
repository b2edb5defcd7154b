package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

import java.io.File;

interface SessionStorage {
    /**
     * @return the user of this session, or null once the session's data is gone.
     */
    User getStoredUser();

    /**
     * @return the saved image file, or null when it could not be saved.
     */
    File saveImageForRecord(Record record, Bitmap bitmap);

    void clear();
}
