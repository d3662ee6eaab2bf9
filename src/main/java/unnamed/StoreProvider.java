/*
 * Returns the PreferenceStore for an Android context through its companion's getInstance.
 */
package unnamed;

import android.content.Context;

public abstract class StoreProvider {
    static {
        PreferenceStore.Companion companion = PreferenceStore.Companion;
    }

    public static PreferenceStore getSettings(Context context) {
        return PreferenceStore.Companion.getInstance(context);
    }
}
