/*
 * Runs a user session that turns submitted records into queued work and reports what happens to
 * them. startSessionWithUser builds a UserComponent holding the user, its storage and its queue,
 * and registers this object as the queue's listener. Queue results then come back through
 * onRecordProcessed and onError to the single SessionListener. Every submit path skips records
 * whose type is None or THIRD_PARTY. endSession tells connection listeners what is still queued,
 * then clears the component and deletes the stored session data.
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class SessionImpl extends Session implements QueueListener {

    SessionImpl(UserComponent userComponent) {
        super(userComponent);
    }

    /**
     * Null entries in the listener set are skipped, and each other listener receives the user that
     * just started the session.
     */
    private void fireConnectionListeners(User user) {
        for (SessionConnectionListener listener : Collections.unmodifiableSet(connectionListeners)) {
            if (listener != null) {
                listener.onSessionStarted(user);
            }
        }
    }

    @Override
    public void endSession() {
        // Stopped listeners get the records still in the queue; these are read here, before
        // clear() runs on the queue and storage, so the list shows what was left unsent.
        if (userComponent != null) {
            User user = userComponent.getUser();
            for (SessionConnectionListener listener : Collections.unmodifiableSet(connectionListeners)) {
                if (listener != null) {
                    listener.onSessionStopped(user, userComponent.getSessionQueue().getQueuedRecords());
                }
            }
            userComponent.clear();
        }
        // The component is dropped even when it was already null, so a second call skips the
        // listeners and only deletes the session data file again.
        userComponent = null;
        SessionData.deleteSessionDataFile();
    }

    @Override
    public List<Record> getQueuedRecords() {
        if (getUserComponent() != null) {
            return getUserComponent().getSessionQueue().getQueuedRecords();
        }
        return Collections.emptyList();
    }

    @Override
    public void onError(Record record, Throwable throwable) {
        // A failure reaches the listener only when one is set and callbacks are not silenced; the
        // throwable is wrapped in an Error for the callback.
        SessionListener listener = sessionListener.get();
        if (listener != null && !callbacksAreSilenced()) {
            listener.didFailToSubmitRecord(record, new Error(throwable));
        }
    }

    @Override
    public void onRecordProcessed(Record record) {
        SessionListener listener = sessionListener.get();
        if (listener != null && !callbacksAreSilenced()) {
            listener.didSubmitRecord(record);
        }
    }

    @Override
    public void startSessionWithUser(User user) {
        if (user == null) {
            return;
        }

        // An existing session is ended first, so its connection listeners see onSessionStopped
        // before the new user's onSessionStarted.
        if (getUserComponent() != null) {
            endSession();
        }

        SessionData sessionStorage = new SessionData();
        sessionStorage.storeUser(user);

        userComponent = UserComponent.builder(user).withSessionStorage(sessionStorage)
                                     .withContext(BelnovelMobile.getApplicationContext()).build();

        userComponent.getSessionQueue().setQueueListener(this);
        fireConnectionListeners(user);
    }

    @Override
    public void submitRecord(Record record) {
        if (getUser() == null) {
            onError(record, new InvalidUserException("Invalid User"));
        }

        // Single records go through submitRecords, which checks the user again; a null record, or
        // one of type None or THIRD_PARTY, is dropped without any callback.
        if (record != null
                && record.getRecordType() != Record.RecordType.None
                && record.getRecordType() != Record.RecordType.THIRD_PARTY) {
            submitRecords(Collections.singletonList(record));
        }
    }

    @Override
    public void submitRecords(Collection<Record> records) {
        if (records != null && getUserComponent() != null) {

            Session.Log.d("submitted records size is " + records.size());
            for (Record record : records) {
                // If the user is gone partway through the loop, only the current record gets an
                // error, and the rest of the batch is neither queued nor reported.
                if (getUser() == null) {
                    onError(record, new InvalidUserException("Invalid User"));
                    return;
                }

                if (record.getRecordType() != Record.RecordType.None
                        && record.getRecordType() != Record.RecordType.THIRD_PARTY) {
                    try {
                        // Records submitted this way carry no image file; a queueing failure is
                        // reported for that record and the loop continues.
                        getUserComponent().getSessionQueue().queueRecord(record, null);
                    }
                    catch (InvalidUserException e) {
                        onError(record, e);
                    }
                }
            }

            Session.Log.d("Queued records size is " + getUserComponent().getSessionQueue()
                                                                .getQueuedRecords().size());
        }
    }

    @Override
    public void submitRecord(Record record, Bitmap bitmap) {
        if (getUser() == null) {
            onError(record, new InvalidUserException("Invalid User"));
            return;
        }

        // The bitmap is written to storage first, and the resulting file is queued with the
        // record; with a null record or bitmap nothing is saved or queued.
        if (record != null && bitmap != null
                && record.getRecordType() != Record.RecordType.None
                && record.getRecordType() != Record.RecordType.THIRD_PARTY) {
            File imageFile = getUserComponent().getSessionStorage()
                                               .saveImageForRecord(record, bitmap);
            try {
                getUserComponent().getSessionQueue().queueRecord(record, imageFile);
            }
            catch (InvalidUserException e) {
                onError(record, e);
            }
        }
    }

}
