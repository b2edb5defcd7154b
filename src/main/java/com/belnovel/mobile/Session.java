package com.belnovel.mobile;

import android.graphics.Bitmap;

import com.belnovel.common.Log;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The signed-in user's session: records submitted here are queued and uploaded to the API.
 */
public abstract class Session {

    public interface SessionConnectionListener {
        void onSessionStarted(User user);

        void onSessionStopped(User user, List<Record> records);
    }

    static final Log Log = new Log(false);

    private static Session instance;

    volatile UserComponent userComponent;
    final Set<SessionConnectionListener> connectionListeners = new CopyOnWriteArraySet<SessionConnectionListener>();
    volatile WeakReference<SessionListener> sessionListener = new WeakReference<SessionListener>(null);

    Session(UserComponent userComponent) {
        this.userComponent = userComponent;
    }

    /**
     * The one session. Made on first use; once the SDK is initialised, the session of the user
     * stored by an earlier run is started again.
     */
    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new SessionImpl(null);
            if (BelnovelMobile.getApplicationContext() != null) {
                User user = new SessionData().getStoredUser();
                if (user != null) {
                    Log.d("Restoring the session of the stored user");
                    instance.startSessionWithUser(user);
                }
            }
        }
        return instance;
    }

    /**
     * Held weakly: the caller keeps its own reference for as long as it wants the callbacks.
     */
    public void setSessionListener(SessionListener listener) {
        sessionListener = new WeakReference<SessionListener>(listener);
    }

    public void addSessionConnectionListener(SessionConnectionListener listener) {
        connectionListeners.add(listener);
    }

    UserComponent getUserComponent() {
        return userComponent;
    }

    /**
     * @return the session's user, or null when no session is running.
     */
    public User getUser() {
        UserComponent component = userComponent;
        return component != null ? component.getUser() : null;
    }

    /**
     * Listener callbacks are held back until the SDK is initialised.
     */
    boolean callbacksAreSilenced() {
        return BelnovelMobile.getApplicationContext() == null;
    }

    public abstract void startSessionWithUser(User user);

    public abstract void endSession();

    public abstract List<Record> getQueuedRecords();

    public abstract void submitRecord(Record record);

    public abstract void submitRecords(Collection<Record> records);

    public abstract void submitRecord(Record record, Bitmap bitmap);
}
