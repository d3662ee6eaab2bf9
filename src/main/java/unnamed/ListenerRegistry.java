/*
 * Registers a RegistryListener for an Activity, delivered through an Executor, and removes it
 * later.
 */
package unnamed;

import android.app.Activity;

import java.util.concurrent.Executor;

public interface ListenerRegistry {

    void removeListener(RegistryListener listener);

    void addListener(Activity activity, Executor executor, RegistryListener consumer);
}
