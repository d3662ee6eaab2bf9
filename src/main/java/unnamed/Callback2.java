/*
 * Declares one callback that receives a Source2, the SavedValues and a Sink in a single call.
 */
package unnamed;

public interface Callback2 {
	void invoke(Source2 source, SavedValues values, Sink sink);
}
