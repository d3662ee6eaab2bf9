package unnamed;

import android.os.IInterface;

/**
 * Binder interface with started, paused and resumed notifications, each carrying an ObjectWrapper.
 */
public interface MapViewCallbacks extends IInterface {
    void onStarted(ObjectWrapper wrapper);

    void onPaused(ObjectWrapper wrapper);

    void onResumed(ObjectWrapper wrapper);
}
