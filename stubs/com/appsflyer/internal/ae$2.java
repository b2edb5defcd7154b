// Stand-in for the AppsFlyer SDK's internal task (com.appsflyer.internal.ae$2); not the AppsFlyer SDK.
package com.appsflyer.internal;

/**
 * The outer task of ae$2$2: it holds the ae it runs for.
 */
class ae$2 {
    final ae this$0;

    ae$2(ae owner) {
        this.this$0 = owner;
    }
}
