// Stand-in for Fabric (obfuscated name f_2): with() records the kits it is given.
package d.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class f_2 {
    private static final Map<Class<?>, Kit> KITS = new ConcurrentHashMap<>();

    /** with */
    public static void a(Context context, Kit... kits) {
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
