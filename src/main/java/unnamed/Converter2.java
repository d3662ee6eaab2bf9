/*
 * Single-method contract that turns one object into another and may fail with an IOException.
 */
package unnamed;

import java.io.IOException;

public interface Converter2 {
   Object convert(Object arg) throws IOException;
}
