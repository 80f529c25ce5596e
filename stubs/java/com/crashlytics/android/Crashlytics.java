// Stand-in for Crashlytics (not served here): a kit that Fabric.with registers and that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
