/*
 * Base for contracts that turn an input into an Intent, and a result code plus the returned Intent
 * back into an output. getSynchronousResult lets subclasses supply a Result directly; the base
 * version checks context and returns null.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public abstract class ResultContract {

    public static final class Result {
        public final Object value;

        public Result(Object obj) {
            this.value = obj;
        }

        public final Object getValue() {
            return this.value;
        }
    }

    public abstract Intent createIntent(Context context, Object obj);

    public abstract Object parseResult(int i, Intent intent);

    public Result getSynchronousResult(Context context, Object obj) {
        ParameterChecks.checkNotNullParameter(context, "context");
        return null;
    }
}
