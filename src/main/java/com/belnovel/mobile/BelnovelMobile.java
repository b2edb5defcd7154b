package com.belnovel.mobile;

import android.content.Context;

import com.belnovel.mobile.auth.PackageAccess;

/**
 * Entry point of the SDK: initialise it with the application context before anything else.
 */
public final class BelnovelMobile {

    /**
     * Told once initialisation is done, on the SDK's initialisation thread (not the main thread).
     */
    public interface BelnovelMobileListener {
        void onInitialized();
    }

    private static final BelnovelMobile INSTANCE = new BelnovelMobile();
    private static volatile Context applicationContext;

    private BelnovelMobile() {
    }

    public static BelnovelMobile getInstance() {
        return INSTANCE;
    }

    /**
     * @return the application context given to {@link #initialize(Context)}, or null before it.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public void initialize(Context context) {
        initialize(context, null);
    }

    /**
     * Keeps the application context and, off the main thread, asks the Belnovel API for this
     * app's licence (once per process); then tells the listener, if any.
     */
    public void initialize(Context context, final BelnovelMobileListener listener) {
        final Context appContext = context.getApplicationContext();
        applicationContext = appContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageAccess.requestLicence(appContext);
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        }, "belnovel-init").start();
    }
}
