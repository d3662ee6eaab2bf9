/*
 * Base for function objects that report the fixed arity given at construction and render
 * themselves through Reflection.renderLambdaToString, with a not-null check on the rendered text.
 */
package unnamed;

import java.io.Serializable;

public abstract class FunctionBase implements ArityFunction, Serializable {

    public final int arity;

    public FunctionBase(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public String toString() {
        String s = Reflection.renderLambdaToString(this);
        Intrinsics.checkNotNullExpressionValue(s, "renderLambdaToString(this)");
        return s;
    }
}
