// Stand-in for Fabric (not served here): keeps the kits that with() registers, so that a kit's
// getInstance() finds them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();
    private static final Fabric fabric = new Fabric();

    public static Fabric with(Context context, Kit... newKits) {
        synchronized (kits) {
            for (Kit kit : newKits) {
                kits.put(kit.getClass(), kit);
            }
        }
        return fabric;
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        synchronized (kits) {
            return type.cast(kits.get(type));
        }
    }
}
