/*
 * Stores four integer edge insets as an immutable value and converts them to and from Android Rect
 * and Insets. The of factory returns the shared EMPTY instance when all four values are zero and a
 * new object otherwise; fromRect, fromInsets and union all go through of. equals and hashCode
 * compare only the four fields, so a separately constructed all-zero instance still equals EMPTY.
 */
package unnamed;

import android.graphics.Insets;
import android.graphics.Rect;

public final class EdgeInsets {
  public static final EdgeInsets EMPTY = new EdgeInsets(0, 0, 0, 0);

  /** Left edge inset. */
  public final int left;
  /** Top edge inset. */
  public final int top;
  /** Right edge inset. */
  public final int right;
  /** Bottom edge inset. */
  public final int bottom;

  /** Creates new edge insets. */
  public EdgeInsets(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public static EdgeInsets union(EdgeInsets a, EdgeInsets b) {
	  // Takes the larger value for each edge, so (1,5,0,2) and (3,2,0,2) give (3,5,0,2).
	  return of(Math.max(a.left, b.left), Math.max(a.top, b.top),
				Math.max(a.right, b.right), Math.max(a.bottom, b.bottom));
  }

  /**
   * Creates new immutable edge insets.
   */
  public static EdgeInsets of(
    int left, int top, int right, int bottom) {
    // All-zero input reuses the one shared instance rather than allocating a new one.
    if (left == 0 && top == 0 && right == 0 && bottom == 0) {
      return EMPTY;
    }

    return new EdgeInsets(left, top, right, bottom);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
			return true;
		}
    if (o == null || getClass() != o.getClass()) {
			return false;
		}

    EdgeInsets that = (EdgeInsets) o;

    if (bottom != that.bottom) {
			return false;
		}
    if (left != that.left) {
			return false;
		}
    if (right != that.right) {
			return false;
		}
    if (top != that.top) {
			return false;
		}

    return true;
  }

  @Override
  public int hashCode() {
    // Combines left, top, right and bottom in that order with multiplier 31, matching the fields
    // equals compares.
    int result = left;
    result = 31 * result + top;
    result = 31 * result + right;
    result = 31 * result + bottom;
    return result;
  }

  /**
   * Creates new edge insets from rectangle.
   */
  public static EdgeInsets fromRect(Rect rect) {
    // The rectangle's four coordinates are copied directly as inset widths.
    return of(rect.left, rect.top, rect.right, rect.bottom);
  }

  /**
   * Creates new edge insets from insets.
   */
  public static EdgeInsets fromInsets(Insets insets) {
    return of(insets.left, insets.top, insets.right, insets.bottom);
  }

  /**
   * Converts these edge insets to platform insets.
   */
  public Insets toInsets() {
    // Goes through Api29Insets, which holds the platform Insets.of call.
    return Api29Insets.of(left, top, right, bottom);
  }

  /** Returns object representation suitable for debugging. */
  @Override
  public String toString() {
    // Produces text such as Insets{left=1, top=2, right=3, bottom=4}.
    return new StringBuilder()
			.append("Insets{")
			.append("left=").append(left)
			.append(", top=").append(top)
			.append(", right=").append(right)
			.append(", bottom=").append(bottom)
			.append('}')
			.toString();
  }

  /**
   * Holds the call to android.graphics.Insets.of, which the platform provides from API level 29.
   */
  public static abstract class Api29Insets {

	public static Insets of(int left, int top, int right, int bottom) {
      return Insets.of(left, top, right, bottom);
    }
}
}
