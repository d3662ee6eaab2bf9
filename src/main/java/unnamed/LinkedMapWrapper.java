/*
 * Exposes a LinkedHashMap as the map of a MapContainer, so entries iterate in insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LinkedMapWrapper extends MapContainer {

    public final Map map = new LinkedHashMap<>();

    public final Map getMap() {
        return this.map;
    }
}
