/*
 * Serializable holder for one object; toString gives "null" while the value is null.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableValue implements Serializable {

    public Object value;

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
