// Stand-in for the AppsFlyer SDK's internal event data (com.appsflyer.internal.g); not the AppsFlyer SDK.
package com.appsflyer.internal;

import android.app.Application;

/**
 * Data of one event: the application it is sent for.
 */
public class g {
    public Application valueOf;
}
