/*
 * Text transformation that shows text in upper case, using the locale taken from the context's
 * configuration when the object is built, and that ignores focus changes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

public class AllCapsTransformationMethod implements TransformationMethod {
   public Locale locale;

   /**
    * The locale is read once here, so a later configuration change does not affect an existing
    * instance.
    */
   public AllCapsTransformationMethod(Context context) {
      this.locale = context.getResources().getConfiguration().locale;
   }

   @Override
   public CharSequence getTransformation(CharSequence source, View view) {
      // Null input gives null; anything else is flattened to a String before upper-casing, so
      // spans on the source are not kept.
      if (source != null) {
         source = source.toString().toUpperCase(this.locale);
      } else {
         source = null;
      }

      return source;
   }

   @Override
   public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
   }
}
