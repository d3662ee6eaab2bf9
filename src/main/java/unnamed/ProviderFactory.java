/*
 * Builds ContextProvider instances for a Context; createWithDefaults passes DefaultOptions.DEFAULT
 * to create.
 */
package unnamed;

import android.content.Context;

public abstract class ProviderFactory {

    public static Provider createWithDefaults(Context context) {
        return create(context, DefaultOptions.DEFAULT);
    }

    public static Provider create(Context context, DefaultOptions defaultOptions) {
        return new ContextProvider(context, defaultOptions);
    }
}
