/*
 * Declares setters and getters for a button's tint color list and PorterDuff tint mode, which
 * implementing buttons store and return.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * Exposes the support button tinting APIs.
 */
public interface TintableCompoundButton {
    void setSupportButtonTintList(ColorStateList tint);

    ColorStateList getSupportButtonTintList();

    void setSupportButtonTintMode(PorterDuff.Mode tintMode);

    PorterDuff.Mode getSupportButtonTintMode();
}
