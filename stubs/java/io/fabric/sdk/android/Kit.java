// Stand-in for Fabric (not served here): the kind of kit that Fabric.with registers.
package io.fabric.sdk.android;

public abstract class Kit {
}
