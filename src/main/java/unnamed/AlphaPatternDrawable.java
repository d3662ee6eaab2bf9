/*
 * Fills its bounds with alternating white and grey squares of rectSize pixels, white at the
 * top-left. setAlpha and setColorFilter apply to both paints alike, so the two colours always
 * change together.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A grey and white checkerboard drawn behind colour swatches, so that the alpha of a colour shows.
 * rectSize is the side of one square in pixels.
 */
public class AlphaPatternDrawable extends Drawable {

    public final int rectSize;
    public final Paint white = new Paint();
    public final Paint grey = new Paint();

    public AlphaPatternDrawable(int rectSize) {
        // A side of at least 1 keeps each loop step positive, so draw always ends.
        this.rectSize = Math.max(1, rectSize);
        white.setColor(0xFFFFFFFF);
        grey.setColor(0xFFCBCBCB);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        for (int y = b.top, row = 0; y < b.bottom; y += rectSize, row++) {
            for (int x = b.left, col = 0; x < b.right; x += rectSize, col++) {
                // Squares at the right and bottom edges are cut with Math.min; e.g. a width of 25
                // with rectSize 10 gives columns 0-10, 10-20 and 20-25, and (row + col) % 2
                // alternates the colours.
                canvas.drawRect(x, y, Math.min(x + rectSize, b.right), Math.min(y + rectSize, b.bottom), ((row + col) % 2 == 0) ? white : grey);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        white.setAlpha(alpha);
        grey.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        white.setColorFilter(colorFilter);
        grey.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
