/*
 * Channel whose buffer always reports empty; tryOffer retries the base offer until it succeeds or
 * bufferElement returns null.
 */
package unnamed;

public class QueueChannel extends ChannelBase {

    @Override
    public Object tryOffer(Object obj) {
        Object success;
        // A result other than offerSuccess or offerFailed is an error; on failure bufferElement is
        // called, and a null from it ends the loop reporting success.
        do {
            Object result = super.tryOffer(obj);
            success = ChannelState.offerSuccess;
            if (result == success) {
                return success;
            }
            if (result != ChannelState.offerFailed) {
                throw new IllegalStateException(RuntimeChecks.concat("Invalid offerInternal result ", result).toString());
            }
        } while (bufferElement(obj) != null);
        return success;
    }

    public QueueChannel(Converter onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    public final boolean bufferAlwaysEmpty() {
        return true;
    }

    @Override
    public final boolean bufferEmpty() {
        return true;
    }
}
