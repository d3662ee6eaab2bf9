/*
 * Passes bitmap-loaded notifications from the stub on to a BitmapLoader.Callback. Bitmaps that
 * arrive inside an IObjectWrapper are unwrapped first.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapCallbackAdapter extends BitmapCallbackStub {

    public final BitmapLoader.Callback callback;

    public BitmapCallbackAdapter(BitmapLoader bitmapLoader, BitmapLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        callback.onLoaded(bitmap);
    }

    @Override
    public final void onWrappedBitmapLoaded(IObjectWrapper objectWrapper) {
        // The unwrapped object is cast to Bitmap, so a wrapper holding anything else throws
        // ClassCastException before the callback runs.
        Bitmap obj = (Bitmap) ObjectWrapper.unwrap(objectWrapper);
        callback.onLoaded(obj);
    }
}
