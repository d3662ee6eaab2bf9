/*
 * Loads and caches Typefaces through a platform-specific hc1 implementation that is picked once,
 * when the class is loaded. loadFontFamily handles both kinds of font family. Provider requests
 * try a system font by name first, then fetch through ox.c. Resource families go straight to the
 * implementation. Successful loads from loadFontFamily and loadFromResource go into a shared cache
 * under a string key from buildCacheKey, and getCachedTypeface reads that cache with the same key.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

/**
 * Helper for accessing features in {@link Typeface}.
 */
public abstract class FontLoader {
    /**
     * Fixed once by the static block according to SDK level. Every loader method delegates to it.
     */
    public static hc1 implementation;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            implementation = new gc1();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            implementation = new rb1();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            implementation = new qb1();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && lb1.n()) {
            implementation = new lb1();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            implementation = new kb1();
        } else {
            implementation = new hc1();
        }
    }

    /**
     * Shared by all callers: loadFontFamily and loadFromResource write to it, and
     * getCachedTypeface reads it.
     */
    public static final z90 typefaceCache =
        new z90(16);

    /**
     * @see Typeface#create(Typeface, int)
     */
    public static Typeface createTypeface(Context context, Typeface family,
                                          int weight) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        // Only below Lollipop does it try a family rebuilt by the implementation first. On other
        // levels, or when that returns null, the platform Typeface.create is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Typeface typeface = createFromSystem(context, family, weight);
            if (typeface != null) {
                return typeface;
            }
        }
        return Typeface.create(family, weight);
    }

    public static Typeface loadFontFamily(Context context, nx.b family,
                                          Resources resources, int resourceId, String path, int cookie, int style,
                                          kx0.f fontCallback, Handler handler,
                                          boolean isRequestFromLayoutInflator) {
        Typeface typeface;
        // Provider request path: if c() names an installed system font, it is returned at once and
        // the callback is told synchronously, with no fetch.
        if (family instanceof nx.e) {
            nx.e providerRequest = (nx.e) family;
            typeface = createSystemTypeface(providerRequest.c());
            if (typeface != null) {
                if (fontCallback != null) {
                    fontCallback.d(typeface, handler);
                }
                return typeface;
            }
            // From the layout inflater the fetch blocks when a() is 0 and uses d() as its timeout.
            // Otherwise it blocks only when there is no callback to report to, and the timeout is
            // -1.
            boolean isBlockingFetch = isRequestFromLayoutInflator
                ? providerRequest.a() == 0
                : fontCallback == null;
            int timeout = isRequestFromLayoutInflator
                ? providerRequest.d()
                : -1;
            Handler handlerToUse = kx0.f.e(handler);
            TypefaceCallbackAdapter callback =
                new TypefaceCallbackAdapter(fontCallback);
            typeface = ox.c(context, providerRequest.b(),
                            style, isBlockingFetch, timeout, handlerToUse, callback);
        } else {
            // Resource family path: a null result is reported to the callback with reason -3, and
            // a typeface is reported as success.
            typeface = implementation.b(context, (nx.c) family, resources, style);
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.d(typeface, handler);
                } else {
                    fontCallback.c(-3, handler);
                }
            }
        }
        // Only successful loads are cached, so a failed load is retried on the next call instead
        // of being remembered.
        if (typeface != null) {
            String key = buildCacheKey(resources, resourceId, path, cookie, style);
            typefaceCache.d(key, typeface);
        }
        return typeface;
    }

    public static Typeface loadFromResource(Context context,
                                            Resources resources, int id, String path, int cookie, int style) {
        Typeface typeface = implementation.e(context, resources, id, path,
                                             style);

        if (typeface != null) {
            String key = buildCacheKey(resources, id, path, cookie, style);
            typefaceCache.d(key, typeface);
        }
        return typeface;
    }

    /**
     * Retrieve the typeface entry if it is already in the cache.
     *
     * @param resources Resources used for the lookup
     * @param cookie    Cookie that represents the identified cached typeface
     * @param style     typeface style
     * @return Typeface if found, null if not found.
     */
    public static Typeface getCachedTypeface(Resources resources, int id,
                                             String path, int cookie, int style) {
        String key = buildCacheKey(resources, id, path, cookie, style);
        return (Typeface) typefaceCache.c(key);
    }

    /**
     * Joins the fields with "-". Package "app", path "font/a.ttf", cookie 0, id 123 and style 1
     * give "app-font/a.ttf-0-123-1". getResourcePackageName throws Resources.NotFoundException for
     * an unknown id.
     */
    public static String buildCacheKey(Resources resources,
                                       int id, String path, int cookie, int style) {
        return resources.getResourcePackageName(id)
            + "-" + path
            + "-" + cookie
            + "-" + id
            + "-" + style;
    }

    /**
     * Returns null when the implementation cannot map base to a font family. createTypeface then
     * falls back to Typeface.create.
     */
    public static Typeface createFromSystem(Context context, Typeface base, int weight) {
        nx.c fontFamily = implementation.j(base);
        if (fontFamily == null) {
            return null;
        }
        return implementation.b(context, fontFamily, context.getResources(), weight);
    }

    /**
     * Null or empty paths give null. An unmatched name makes Typeface.create return the default
     * typeface, which is also turned into null, so callers can tell no system font was found.
     */
    public static Typeface createSystemTypeface(String filePath) {
        if (filePath != null && !filePath.isEmpty()) {
            Typeface typeface = Typeface.create(filePath, Typeface.NORMAL);
            Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            if (typeface == null || typeface.equals(defaultTypeface)) {
                return null;
            }
            return typeface;
        }
        return null;
    }

    public static Typeface createFromFontInfo(Context context,
                                              CancellationSignal cancellationSignal,
                                              ox.b[] fonts, int style) {
        return implementation.c(context, cancellationSignal, fonts, style);
    }

    /**
     * Converts ox.c results into kx0.f calls: success goes to i and failure reasons go to h. Both
     * are skipped when no callback was given.
     */
    public static class TypefaceCallbackAdapter extends ox.c {

        public kx0.f callback;

        public TypefaceCallbackAdapter(kx0.f callback) {
            this.callback = callback;
        }

        @Override
        public void b(Typeface typeface) {
            if (callback != null) {
                callback.i(typeface);
            }
        }

        @Override
        public void a(int reason) {
            if (callback != null) {
                callback.h(reason);
            }
        }
    }
}
