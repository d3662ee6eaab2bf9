/*
 * Adds compat image handling to an ImageView: loading the source drawable and tint from XML
 * attributes, setting images by resource id, reapplying a saved drawable level, and tinting the
 * current drawable. applyImageTint picks the tint source. When shouldApplyFrameworkTint allows it
 * and the view itself reports a tint list or mode, that tint is used. Otherwise the tint set
 * through this helper's setters is used, falling back to internalImageTint. The setters and
 * setImageResourceCompat each end by reapplying the tint, so changes show at once.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewHelper {

    /**
     * Scratch TintInfo reused by applyTintIfNeeded so each call does not allocate.
     */
    public TintInfo tmpTintInfo;

    public final ImageView imageView;

    /**
     * Tint set through setImageTintList and setImageTintMode; created lazily by the first setter.
     */
    public TintInfo imageTint;

    /**
     * Fallback tint used only when imageTint is null. On API levels above 21 its presence also
     * enables the framework tint path.
     */
    public TintInfo internalImageTint;

    /**
     * Drawable level saved by captureLevel and pushed back by applyLevel.
     */
    public int level = 0;

    public ImageViewHelper(ImageView view) {
        imageView = view;
    }

    public ColorStateList getImageTintList() {
        return imageTint != null ? imageTint.tintList : null;
    }

    /**
     * Marks hasTintList even for a null list, so a null tint still counts as explicitly set.
     */
    public void setImageTintList(ColorStateList tint) {
        if (imageTint == null) imageTint = new TintInfo();
        imageTint.tintList = tint;
        imageTint.hasTintList = true;
        applyImageTint();
    }

    public PorterDuff.Mode getImageTintMode() {
        return imageTint != null ? imageTint.tintMode : null;
    }

    public void setImageTintMode(PorterDuff.Mode tintMode) {
        if (imageTint == null) imageTint = new TintInfo();
        imageTint.tintMode = tintMode;
        imageTint.hasTintMode = true;
        applyImageTint();
    }

    /**
     * Returns false only on API 21 and later when the background is a RippleDrawable.
     */
    public boolean hasOverlappingRendering() {
        final Drawable background = imageView.getBackground();
        return Build.VERSION.SDK_INT < 21 || !(background instanceof RippleDrawable);
    }

    public void loadFromAttributes(AttributeSet set, int defStyleAttr) {
        Context context = imageView.getContext();
        final TypedArrayReader a = TypedArrayReader.obtain(context, set, Styleable.IMAGE_VIEW_ATTRS, defStyleAttr, 0);

        // Records the resolved attribute data on the view before any values are read.
        ViewUtils.saveAttributeDataForStyleable(imageView, imageView.getContext(), Styleable.IMAGE_VIEW_ATTRS, set, a.getTypedArray(), defStyleAttr, 0);
        try {
            Drawable drawable = imageView.getDrawable();

            // The src attribute is read only when the view has no drawable yet; −1 means the
            // attribute is absent.
            if (drawable == null) {
                final int srcId = a.getResourceId(Styleable.IMAGE_VIEW_SRC, -1);
                if (srcId != -1) {
                    drawable = DrawableResources.getDrawable(imageView.getContext(), srcId);
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    }
                }
            }

            if (drawable != null) {
                DrawableHelper.fixDrawable(drawable);
            }

            // Tint from XML goes through ImageViewTintCompat on the view, not through this
            // helper's setters.
            if (a.hasValue(Styleable.IMAGE_VIEW_TINT)) {
                ImageViewTintCompat.setImageTintList(
                        imageView, a.getColorStateList(Styleable.IMAGE_VIEW_TINT));
            }

            if (a.hasValue(Styleable.IMAGE_VIEW_TINT_MODE)) {
                // The tint mode is parsed from an int attribute with −1 as default and null as the
                // fallback mode.
                ImageViewTintCompat.setImageTintMode(
                        imageView, DrawableHelper.parseTintMode(a.getInt(Styleable.IMAGE_VIEW_TINT_MODE, -1), null));
            }
        } finally {
            // Recycling in finally releases the typed array even if reading an attribute throws.
            a.recycle();
        }
    }

    /**
     * A resId of 0 clears the drawable. In both cases the tint is reapplied to the new drawable.
     */
    public void setImageResourceCompat(int resId) {
        if (resId != 0) {
            Drawable d = DrawableResources.getDrawable(imageView.getContext(), resId);
            if (d != null) {
                DrawableHelper.fixDrawable(d);
            }
            imageView.setImageDrawable(d);
        } else {
            imageView.setImageDrawable(null);
        }
        applyImageTint();
    }

    public void applyLevel() {
        if (imageView.getDrawable() != null) {
            imageView.getDrawable().setLevel(level);
        }
    }

    public void applyImageTint() {
        Drawable d = imageView.getDrawable();
        if (d != null) {
            DrawableHelper.fixDrawable(d);
        }

        if (d != null) {
            // When the framework path applies and the view has its own tint, that tint wins and
            // the helper's tints are skipped.
            if (shouldApplyFrameworkTint() && applyTintIfNeeded(d)) {
                return;
            }

            if (imageTint != null) {
                DrawableManager.tintDrawable(d, imageTint, imageView.getDrawableState());
            } else if (internalImageTint != null) {
                DrawableManager.tintDrawable(d, internalImageTint, imageView.getDrawableState());
            }
        }
    }

    public final boolean applyTintIfNeeded(Drawable drawable) {
        if (tmpTintInfo == null) {
            tmpTintInfo = new TintInfo();
        }
        final TintInfo tintInfo = tmpTintInfo;
        // Clearing drops values left from a previous call before the view's current tint is copied
        // in.
        tintInfo.clear();

        final ColorStateList imageTintList = ImageViewTintCompat.getImageTintList(imageView);
        if (imageTintList != null) {
            tintInfo.hasTintList = true;
            tintInfo.tintList = imageTintList;
        }

        final PorterDuff.Mode imageTintMode = ImageViewTintCompat.getImageTintMode(imageView);
        if (imageTintMode != null) {
            tintInfo.hasTintMode = true;
            tintInfo.tintMode = imageTintMode;
        }

        // Returns true only if the view reported a tint list or a tint mode.
        if (tintInfo.hasTintList || tintInfo.hasTintMode) {
            DrawableManager.tintDrawable(drawable, tintInfo, imageView.getDrawableState());
            return true;
        }
        return false;
    }

    /**
     * API 21 always uses the framework path. Above 21 it is used only when internalImageTint is
     * set, and below 21 never. Example: API 23 with no internal tint gives false.
     */
    public final boolean shouldApplyFrameworkTint() {
        return Build.VERSION.SDK_INT > 21
                ? internalImageTint != null
                : Build.VERSION.SDK_INT == 21;
    }

    public void captureLevel(Drawable drawable) {
        this.level = drawable.getLevel();
    }
}
