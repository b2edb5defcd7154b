/*
 * Runnable that builds a bh, gives it the application context when the owner's setImeiData is
 * non-null, and passes it to ae.access$4100 only if ae.access$3200 returns true.
 */
package com.appsflyer.internal;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AFLogger;

final class ae$2$2 implements Runnable {
  private ae$2 outer;

  ae$2$2(ae$2 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    try {
      g data = new bh();
      Context context = this.outer.this$0.setImeiData;
      if (context != null) {
        data.valueOf = (Application)context.getApplicationContext();
      }

      ae owner = this.outer.this$0;
      if (ae.access$3200(owner, data, ae.values(owner.setImeiData))) {
        ae.access$4100(this.outer.this$0, data);
      }
    } catch (Throwable e) {
      // Any Throwable is logged here, not rethrown.
      AFLogger.AFInAppEventType(e.getMessage(), e);
    }
  }
}
