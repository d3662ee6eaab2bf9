/*
 * An ImageView that tints both its background and its image through two helpers. The setters that
 * change the background, image or tint forward the change to the matching helper.
 * drawableStateChanged reapplies both tints so they follow state changes. Once setImageLevel has
 * been called, new drawables skip the helper's level capture and reapply.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintImageView extends ImageView implements TintableBackgroundView, TintableImageSourceView {
   public final BackgroundTintHelper backgroundHelper;
   public final ImageViewHelper imageHelper;
   /**
    * Becomes true on the first setImageLevel call and is never reset. After that, new drawables no
    * longer go through captureLevel or applyLevel.
    */
   public boolean imageLevelSet = false;

   public TintImageView(Context context) {
      this(context, (AttributeSet)null);
   }

   public TintImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * The helpers are assigned only after the superclass constructor returns, so any override it
    * calls sees them as null. The helper-using setters therefore check for null first.
    */
   public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(ThemeContextUtils.wrap(context), attrs, defStyleAttr);
      AppCompatThemeUtils.checkAppCompatWidget(this, this.getContext());
      this.backgroundHelper = new BackgroundTintHelper(this);
      this.backgroundHelper.loadFromAttributes(attrs, defStyleAttr);
      this.imageHelper = new ImageViewHelper(this);
      this.imageHelper.loadFromAttributes(attrs, defStyleAttr);
   }

   public void drawableStateChanged() {
      super.drawableStateChanged();
      if(this.backgroundHelper != null) {
         this.backgroundHelper.applySupportBackgroundTint();
      }

      if(this.imageHelper != null) {
         this.imageHelper.applyImageTint();
      }

   }

   /**
    * The tint getters return null while the matching helper is unset.
    */
   public ColorStateList getSupportBackgroundTintList() {
      return this.backgroundHelper != null?this.backgroundHelper.getSupportBackgroundTintList():null;
   }

   public PorterDuff.Mode getSupportBackgroundTintMode() {
      return this.backgroundHelper != null?this.backgroundHelper.getSupportBackgroundTintMode():null;
   }

   public ColorStateList getSupportImageTintList() {
      return this.imageHelper != null?this.imageHelper.getImageTintList():null;
   }

   public PorterDuff.Mode getSupportImageTintMode() {
      return this.imageHelper != null?this.imageHelper.getImageTintMode():null;
   }

   /**
    * Returns true only when both the image helper and ImageView report overlapping rendering.
    */
   public boolean hasOverlappingRendering() {
      return this.imageHelper.hasOverlappingRendering() && super.hasOverlappingRendering();
   }

   public void setBackgroundDrawable(Drawable drawable) {
      super.setBackgroundDrawable(drawable);
      if(this.backgroundHelper != null) {
         this.backgroundHelper.onSetBackgroundDrawable(drawable);
      }

   }

   public void setBackgroundResource(int resId) {
      super.setBackgroundResource(resId);
      if(this.backgroundHelper != null) {
         this.backgroundHelper.onSetBackgroundResource(resId);
      }

   }

   /**
    * Bitmap and URI images get the current tint reapplied after super loads them.
    */
   public void setImageBitmap(Bitmap bitmap) {
      super.setImageBitmap(bitmap);
      if(this.imageHelper != null) {
         this.imageHelper.applyImageTint();
      }

   }

   /**
    * captureLevel sees the incoming drawable before super installs it, and applyLevel runs
    * afterwards. Both are skipped once setImageLevel has been called, and a null drawable is never
    * captured.
    */
   public void setImageDrawable(Drawable drawable) {
      if(this.imageHelper != null && drawable != null && !this.imageLevelSet) {
         this.imageHelper.captureLevel(drawable);
      }

      super.setImageDrawable(drawable);
      if(this.imageHelper != null) {
         this.imageHelper.applyImageTint();
         if(!this.imageLevelSet) {
            this.imageHelper.applyLevel();
         }
      }

   }

   public void setImageLevel(int level) {
      super.setImageLevel(level);
      this.imageLevelSet = true;
   }

   /**
    * Does not call super; loading the resource is left entirely to the image helper.
    */
   public void setImageResource(int resId) {
      if(this.imageHelper != null) {
         this.imageHelper.setImageResourceCompat(resId);
      }

   }

   public void setImageURI(Uri uri) {
      super.setImageURI(uri);
      if(this.imageHelper != null) {
         this.imageHelper.applyImageTint();
      }

   }

   /**
    * The tint setters change nothing while the matching helper is unset.
    */
   public void setSupportBackgroundTintList(ColorStateList tint) {
      if(this.backgroundHelper != null) {
         this.backgroundHelper.setSupportBackgroundTintList(tint);
      }

   }

   public void setSupportBackgroundTintMode(PorterDuff.Mode mode) {
      if(this.backgroundHelper != null) {
         this.backgroundHelper.setSupportBackgroundTintMode(mode);
      }

   }

   public void setSupportImageTintList(ColorStateList tint) {
      if(this.imageHelper != null) {
         this.imageHelper.setImageTintList(tint);
      }

   }

   public void setSupportImageTintMode(PorterDuff.Mode mode) {
      if(this.imageHelper != null) {
         this.imageHelper.setImageTintMode(mode);
      }

   }
}
