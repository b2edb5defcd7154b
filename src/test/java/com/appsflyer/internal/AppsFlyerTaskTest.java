/*
 * Runs one task against a Robolectric application and checks what it hands on to its owner and
 * what it logs through AFLogger. A plain context wrapper yields one handed-on bh item holding the
 * application. A foreign package name or a null context yields nothing and logs nothing new. A
 * throw from getApplicationContext is logged rather than propagated.
 */
package com.appsflyer.internal;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.appsflyer.AFLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The task ae$2$2.run() on the AppsFlyer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Puts the context in owner.setImeiData, then runs the task synchronously on the test thread,
     * so handedOn is settled when the owner is returned.
     */
    private static ae run(Context context) {
        ae owner = new ae();
        owner.setImeiData = context;
        new ae$2$2(new ae$2(owner)).run();
        return owner;
    }

    @Test
    public void handsOnDataOfTheContextsApplication() {
        ae owner = run(new ContextWrapper(app));
        assertEquals(1, owner.handedOn.size());
        assertTrue(owner.handedOn.get(0) instanceof bh);
        assertSame(app, owner.handedOn.get(0).valueOf);
    }

    @Test
    public void keepsDataWhenNotAcceptedOrWithoutContext() {
        // Taken first so the last assertion can prove that neither run logged anything. Identity
        // is compared, so a throwable left by an earlier test does no harm.
        Throwable logged = AFLogger.getLastThrowable();
        // ae accepts only data of its context's package.
        assertTrue(run(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "other.app";
            }
        }).handedOn.isEmpty());
        assertTrue(run(null).handedOn.isEmpty());
        assertSame(logged, AFLogger.getLastThrowable());
    }

    @Test
    public void logsAnyThrowableInsteadOfThrowing() {
        // An Error rather than an Exception, so the test shows that even an Error is caught and
        // logged.
        final Error failure = new StackOverflowError("no room");
        run(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                throw failure;
            }
        });
        assertSame(failure, AFLogger.getLastThrowable());
        assertEquals("no room", AFLogger.getLastMessage());
    }
}
