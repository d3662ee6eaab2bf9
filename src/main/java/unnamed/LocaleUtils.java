/*
 * Gets a locale's layout direction from TextUtils.getLayoutDirectionFromLocale through the nested
 * Api17Impl class. ROOT_LOCALE is a shared constant.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Locale;

public abstract class LocaleUtils {
   public static final Locale ROOT_LOCALE = new Locale("", "");

   public static int getLayoutDirection(Locale locale) {
      return Api17Impl.getLayoutDirection(locale);
   }

   public abstract static class Api17Impl {
      public static int getLayoutDirection(Locale locale) {
         return TextUtils.getLayoutDirectionFromLocale(locale);
      }
   }
}
