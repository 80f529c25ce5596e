// Stand-in for Answers analytics (not served here): the kit that Fabric.with registered; events are
// written to the log.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logContentView(ContentViewEvent event) {
        Log.w("msg", "Answers content view: " + event);
    }
}
