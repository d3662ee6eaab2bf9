/*
 * A SetSource that also exposes its keys as a Set.
 */
package unnamed;

import java.util.Set;

public interface KeySetProvider extends SetSource {
	Set getKeys();
}
