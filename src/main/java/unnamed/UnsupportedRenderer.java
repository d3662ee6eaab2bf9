/*
 * Its constructor ignores both arguments. render wraps the request in a RequestHandle that it does
 * not keep, then throws a NullPointerException through throw null.
 */
package unnamed;

public final class UnsupportedRenderer extends RendererBase {

    public UnsupportedRenderer(ResultWrapper resultWrapper, ContourLink contourLink) {
    }

    @Override
    public final void render(RenderRequest request) {
        new RequestHandle(request);
        throw null;
    }
}
