// Stand-in for the AppsFlyer SDK's internal event data (com.appsflyer.internal.bh); not the AppsFlyer SDK.
package com.appsflyer.internal;

/**
 * The event data that ae$2$2 builds.
 */
public class bh extends g {
}
