/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. The nested SuppressedMethods class scans Throwable's public methods once, when first
 * used, and keeps the matches in static fields; addSuppressed reads the add method there and does
 * nothing when it is null. Any failure inside addSuppressed is rethrown unchecked through rethrow.
 */
package unnamed;

import java.lang.reflect.Method;

public class SuppressionHelper {



   // -----------------------------
    // Methods
    // -----------------------------
    public ExtensionPoint createStrategy()
    {
        return new DefaultSuppressStrategy();
    }

    public void addSuppressed(final Throwable cause, final Throwable exception)
    {
        try
        {
            // These checks run inside the try, so whatever they throw also leaves through rethrow.
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");

            Method addSuppressedMethod = SuppressedMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) addSuppressedMethod.invoke(cause, exception);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }


    // ====================================================================================
    // Looks up Throwable's addSuppressed / getSuppressed methods by reflection,
    // if present on the current version of the JVM
    // ====================================================================================

    public static final class SuppressedMethods {
        public static final SuppressedMethods INSTANCE = new SuppressedMethods();

        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

            Method add = null;
            for (Method m : throwableMethods) {
                if (Intrinsics.areEqual(m.getName(), "addSuppressed")) {
                    Class[] parameterTypes = m.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // Accepts a method only if its parameter list is exactly one Throwable, so any
                    // other overload is skipped.
                    if (Intrinsics.areEqual(ArrayHelper.singleOrNull(parameterTypes), Throwable.class)) {
                        add = m;
                        break;
                    }
                }
            }

            Method get = null;
            for (Method m : throwableMethods) {
                // Matched by name alone; the first method found is kept.
                if (Intrinsics.areEqual(m.getName(), "getSuppressed")) {
                    get = m;
                    break;
                }
            }


            addSuppressedMethod = add;
            getSuppressedMethod = get;
        }
    }


    // Throws the given throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates as it is; the
        // return type only lets callers write throw rethrow(x).
        throw (T) thrown;
    }

}
