/*
 * Callback interface receiving an Event through onProjectionChanged; extends ContinuationKey.
 */
package unnamed;

public interface ProjectionListener extends ContinuationKey {

    void onProjectionChanged(Event data);
}
