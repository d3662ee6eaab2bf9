/*
 * Routes reflection requests through one shared factory chosen once at class load: an instance of
 * the Kotlin reflection implementation class if it can be loaded and cast, otherwise a plain
 * ReflectionHelper. Each static method delegates a single call to that factory.
 */
package unnamed;

public abstract class Reflection {
    public static final KClass[] EMPTY_ARRAY = {};
    public static final ReflectionHelper factory;

    static {
        ReflectionHelper reflectionHelper = null;
        try {
            reflectionHelper = (ReflectionHelper) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException unused) {
        }
        // Any failure to load, instantiate or cast leaves the variable null, so the fallback
        // helper is used instead.
        factory = reflectionHelper == null ? new ReflectionHelper() : reflectionHelper;
    }

    public static Function typeOf(FunctionWrapper function) {
        return factory.asFunction(function);
    }

    public static KClass classOf(Class clazz) {
        return factory.createClassRef(clazz);
    }

    public static KProperty packageOf(Class clazz) {
        return factory.createPropertyRef(clazz, "");
    }

    public static KFunction functionOf(FunctionReference reference) {
        return factory.asFunctionReference(reference);
    }

    public static String typeToString(ArityFunction function) {
        return factory.functionName(function);
    }

    public static String typeParameterToString(FunctionBase typeParameter) {
        return factory.getName(typeParameter);
    }
}
