package unnamed;

import android.view.View;

/**
 * Base {@link ej1} with empty default callbacks.
 */
public abstract class ViewAttachListener implements ej1{

    /**
     * Both callbacks are empty, so subclasses override only the ones they need.
     */
    @Override
    public void a(View view){}

    @Override
    public void c(View view) {}
}
