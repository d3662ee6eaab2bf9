package unnamed;

/**
 * Answers reflection requests by returning function and reference wrappers unchanged, or by
 * wrapping a class and name in ClassRef or PropertyRef.
 */
public class ReflectionHelper {
    public FunctionHandle asFunction(FunctionWrapper function) {
        return function;
    }

    public ClassDescriptor createClassRef(Class javaClass) {
        return new ClassRef(javaClass);
    }

    public String getName(LambdaFunction lambda) {
        return functionName(lambda);
    }

    public PropertyHandle createPropertyRef(Class javaClass, String name) {
        return new PropertyRef(javaClass, name);
    }

    public ReferenceHandle asFunctionReference(ReferenceWrapper reference) {
        return reference;
    }

    // Name of the first generic interface, without the Kotlin function package prefix.
    public String functionName(ArityFunction func){
        // Reads only the first generic interface, so a class that implements none throws
        // ArrayIndexOutOfBoundsException.
        String tmp = func.getClass().getGenericInterfaces()[0].toString();
        if (tmp.startsWith("kotlin.jvm.functions.")){
            // 21 is the length of "kotlin.jvm.functions.", so
            // "kotlin.jvm.functions.Function1<...>" becomes "Function1<...>".
            return tmp.substring(21);
        } else
            return tmp;
    };


}
