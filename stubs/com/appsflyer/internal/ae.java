// Stand-in for the AppsFlyer SDK's internal sender (com.appsflyer.internal.ae); not the AppsFlyer SDK.
package com.appsflyer.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether event data are sent and takes those that are. Here the data are sent when
 * their application belongs to this context's package, and what is handed on is kept.
 */
public class ae {

    public Context setImeiData;

    final List<g> handedOn = new ArrayList<>();

    /**
     * The context's package name, null without a context.
     */
    static String values(Context context) {
        return context == null ? null : context.getPackageName();
    }

    static boolean access$3200(ae owner, g data, String packageName) {
        return data.valueOf != null && data.valueOf.getPackageName().equals(packageName);
    }

    static void access$4100(ae owner, g data) {
        owner.handedOn.add(data);
    }
}
