package unnamed;

import com.google.android.gms.common.api.Status;

/**
 * Wraps a Status in the matching result type.
 */
public abstract class StatusResults {

    public static StatusException fromStatus(Status status) {
        if (status.f())
            return new ResolvableStatusException(status);
        else
            return new StatusException(status);

    }
}
