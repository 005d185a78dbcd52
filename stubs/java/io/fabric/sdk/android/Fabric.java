// Stand-in for Fabric: with() records the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Fabric {
    private static final Map<Class<?>, Kit> KITS = new ConcurrentHashMap<>();

    /**
     * Only stores the kits; Fabric's with() also initializes them and returns Fabric.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getName());
            KITS.put(kit.getClass(), kit);
        }
    }

    /** The kit of this class that with() was given, or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        return type.cast(KITS.get(type));
    }
}
