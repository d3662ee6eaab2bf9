package unnamed;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Provides only static helpers, which call Bundle directly, so a null bundle throws
 * NullPointerException.
 */
public abstract class BinderCompat {

    /**
     * Retrieve an {@link IBinder} value from the Bundle.
     *
     * @param key The key of the desired Binder in the Bundle.
     * @return An {@link IBinder} value, or null if the key is not found or the value
     * is not a {@link IBinder}.
     */
    public static IBinder getBinder(Bundle bundle, String key) {
        return BinderApi.getBinder(bundle, key);
    }

    public abstract static class BinderApi {

        public static IBinder getBinder(Bundle bundle, String key) {
            return bundle.getBinder(key);
        }

        public static void putBinder(Bundle bundle, String key, IBinder binder) {
            bundle.putBinder(key, binder);
        }
    }
}
