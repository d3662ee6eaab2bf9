/*
 * Holds a non-null WindowBounds, given directly or built from a Rect, and exposes it as a Rect
 * through getBounds; equals, hashCode and toString all go through the bounds, so two metrics with
 * equal bounds compare equal and share a hash.
 */
package unnamed;

import android.graphics.Rect;

public final class WindowMetrics {
    public final WindowBounds bounds;

    public final Rect getBounds() {
        return this.bounds.toRect();
    }

    public WindowMetrics(WindowBounds _bounds) {
        Intrinsics.checkNotNullParameter(_bounds, "_bounds");
        this.bounds = _bounds;
    }

    public WindowMetrics(final Rect bounds) {
        this(new WindowBounds(bounds));
    }

    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else {
            return other != null && Intrinsics.areEqual(WindowMetrics.class, other.getClass()) ? Intrinsics.areEqual(this.bounds, ((WindowMetrics) other).bounds) : false;
        }
    }

    public int hashCode() {
        return this.bounds.hashCode();
    }

    public String toString() {
        return "WindowMetrics { bounds: " + this.getBounds() + " }";
    }
}
