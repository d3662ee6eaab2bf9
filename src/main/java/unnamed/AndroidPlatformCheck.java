/*
 * Decides once, while the class is initialized, whether loading the class android.os.Build
 * succeeded, and exposes the result through a constant flag and a static getter.
 */
package unnamed;

public abstract class AndroidPlatformCheck {
    public static final boolean isAndroid;

    public static final boolean getIsAndroid() {
        return isAndroid;
    }

    // True when android.os.Build can be loaded
    static {
        Object object;
        try {
            wx0.a companion = wx0.d;
            object = wx0.a(Class.forName("android.os.Build"));
        }
        catch (Throwable throwable) {
            wx0.a companion = wx0.d;
            object = wx0.a(xx0.a(throwable));
        }
        isAndroid = wx0.d(object);
    }
}
