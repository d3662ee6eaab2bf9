/*
 * Static helpers that set or read an AccessibilityRecord's maximum horizontal and vertical scroll
 * offsets and its source view. The outer methods only forward to the nested ScrollImpl and
 * SourceImpl classes, which call the platform AccessibilityRecord methods directly. The getters
 * exist only on ScrollImpl, so callers that need the maximum scroll values must go through the
 * nested class.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordCompat {

    public static abstract class ScrollImpl {

        public static int getMaxScrollX(AccessibilityRecord record) {
            return record.getMaxScrollX();
        }

        public static int getMaxScrollY(AccessibilityRecord record) {
            return record.getMaxScrollY();
        }

        public static void setMaxScrollX(AccessibilityRecord accessibilityRecord, int maxScrollX) {
            accessibilityRecord.setMaxScrollX(maxScrollX);
        }

        public static void setMaxScrollY(AccessibilityRecord accessibilityRecord, int maxScrollY) {
            accessibilityRecord.setMaxScrollY(maxScrollY);
        }
    }

    public static abstract class SourceImpl {

        /**
         * virtualDescendantId selects a virtual child inside view, so the record names that child
         * as its source rather than the view itself.
         */
        public static void setSource(AccessibilityRecord accessibilityRecord, View view, int virtualDescendantId) {
            accessibilityRecord.setSource(view, virtualDescendantId);
        }
    }

    public static void setMaxScrollX(AccessibilityRecord accessibilityRecord, int maxScrollX) {
        AccessibilityRecordCompat.ScrollImpl.setMaxScrollX(accessibilityRecord, maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord accessibilityRecord, int maxScrollY) {
        AccessibilityRecordCompat.ScrollImpl.setMaxScrollY(accessibilityRecord, maxScrollY);
    }

    public static void setSource(AccessibilityRecord accessibilityRecord, View view, int virtualDescendantId) {
        AccessibilityRecordCompat.SourceImpl.setSource(accessibilityRecord, view, virtualDescendantId);
    }
}
