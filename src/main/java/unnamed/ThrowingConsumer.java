package unnamed;

import java.io.IOException;

/**
 * Two-argument callback whose accept method may throw an IOException.
 */
public interface ThrowingConsumer {
    void accept(Object first, Object second) throws IOException;
}
