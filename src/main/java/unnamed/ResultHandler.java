/*
 * Callback interface that takes a ResultBuffer result and reports an integer count.
 */
package unnamed;

public interface ResultHandler {

    void onResult(ResultBuffer result);

    int getCount();
}
