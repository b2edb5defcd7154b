/*
 * Turns each queued record into a one-time WorkManager request whose input data carries the
 * record's class name, its JSON from the shared Gson and an optional image path. UploadWorker
 * later rebuilds the record, finds the running session's WorkManagerQueue and APIClient, and
 * uploads. It then reports back through onUploadFinished, which removes the entry from
 * queuedRecords and calls the QueueListener. queuedRecords lives only in memory and is keyed by
 * work-request id, so after a process restart it starts empty while WorkManager still holds the
 * pending work.
 */
package com.belnovel.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belnovel.common.GsonUtil;
import com.belnovel.common.Log;
import com.belnovel.mobile.record.Record;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Queues each record as WorkManager work that uploads it, with its image, to the API.
 */
final class WorkManagerQueue implements SessionQueue {
    private static final Log log = new Log(false);
    private static final String TAG = "belnovel_record_upload";
    private static final String KEY_RECORD = "record";
    private static final String KEY_RECORD_CLASS = "record_class";
    private static final String KEY_IMAGE = "image";

    private final SessionStorage sessionStorage;
    private final WorkManager workManager;
    /**
     * Workers remove entries on their own threads while callers put and copy; insertion order
     * keeps getQueuedRecords in the order records were queued.
     */
    private final Map<UUID, Record> queuedRecords = Collections.synchronizedMap(new LinkedHashMap<UUID, Record>());
    private volatile QueueListener queueListener;

    WorkManagerQueue(SessionStorage sessionStorage, WorkManager workManager) {
        this.sessionStorage = sessionStorage;
        this.workManager = workManager;
    }

    @Override
    public List<Record> getQueuedRecords() {
        // Copying under the map's lock keeps the iteration from running against a concurrent put
        // or remove.
        synchronized (queuedRecords) {
            return new ArrayList<Record>(queuedRecords.values());
        }
    }

    @Override
    public void setQueueListener(QueueListener listener) {
        queueListener = listener;
    }

    @Override
    public void queueRecord(Record record, File imageFile) throws InvalidUserException {
        // The user is read back from sessionStorage on every call, so once the stored user is
        // gone, new records are refused.
        if (sessionStorage.getStoredUser() == null) {
            throw new InvalidUserException("The session holds no user");
        }
        // The concrete class name is stored because the worker must deserialize into that exact
        // class; Gson does not choose a subclass on its own when reading into Record.
        Data.Builder data = new Data.Builder()
                .putString(KEY_RECORD_CLASS, record.getClass().getName())
                .putString(KEY_RECORD, GsonUtil.getInstance().toJson(record));
        if (imageFile != null) {
            data.putString(KEY_IMAGE, imageFile.getAbsolutePath());
        }
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(data.build())
                .addTag(TAG)
                .build();
        // The entry goes in before enqueue, so a worker that finishes at once still finds and
        // removes it.
        queuedRecords.put(request.getId(), record);
        workManager.enqueue(request);
    }

    @Override
    public void clear() {
        // Work already running may still finish and report; its record then comes from the worker,
        // since the map no longer holds it.
        workManager.cancelAllWorkByTag(TAG);
        queuedRecords.clear();
    }

    /**
     * Takes the work's record off the queue and tells the listener the outcome (error is null on
     * success). Work queued before a restart reports the record it carried.
     */
    private void onUploadFinished(UUID workId, Record uploaded, Throwable error) {
        Record record = queuedRecords.remove(workId);
        if (record == null) {
            record = uploaded;
        }
        QueueListener listener = queueListener;
        if (listener == null) {
            return;
        }
        if (error == null) {
            listener.onRecordProcessed(record);
        } else {
            listener.onError(record, error);
        }
    }

    /**
     * Uploads one queued record, and then its image, through the running session's APIClient.
     */
    public static final class UploadWorker extends Worker {

        public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            // The process may have been started for this work alone.
            if (BelnovelMobile.getApplicationContext() == null) {
                BelnovelMobile.getInstance().initialize(getApplicationContext());
            }
            Data input = getInputData();
            Record record;
            try {
                // A missing or renamed class, a null input string or bad JSON all end here;
                // Result.failure means WorkManager will not run this work again.
                record = (Record) GsonUtil.getInstance().fromJson(input.getString(KEY_RECORD),
                        Class.forName(input.getString(KEY_RECORD_CLASS)));
            } catch (ClassNotFoundException | RuntimeException e) {
                log.e("Dropping an unreadable queued record", e);
                return Result.failure();
            }

            // Session.getInstance may restore the stored user's session when none is in memory;
            // without a session, or with a queue of another kind, the record is dropped and no
            // listener is told.
            UserComponent component = Session.getInstance().getUserComponent();
            if (component == null || !(component.getSessionQueue() instanceof WorkManagerQueue)) {
                log.w("No session to upload a queued " + record.getRecordType() + " record");
                return Result.failure();
            }
            WorkManagerQueue queue = (WorkManagerQueue) component.getSessionQueue();
            String imagePath = input.getString(KEY_IMAGE);
            try {
                component.getApiClient().submitRecord(record);
                if (imagePath != null) {
                    component.getApiClient().uploadImage(record, new File(imagePath));
                    // The image file is deleted only after its upload succeeded; on any failure it
                    // stays on disk.
                    new File(imagePath).delete();
                }
            } catch (IOException | RuntimeException e) {
                log.e("Upload of a " + record.getRecordType() + " record failed", e);
                // If submitRecord succeeded but the image upload failed, the record is still
                // reported as an error and the work fails.
                queue.onUploadFinished(getId(), record, e);
                return Result.failure();
            }
            queue.onUploadFinished(getId(), record, null);
            return Result.success();
        }
    }
}
