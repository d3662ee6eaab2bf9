/*
 * Bundles the entry points for loading fonts. FontInfo describes one font, FontFamilyResult pairs
 * a result code with an array of FontInfo, and FontResultCallback reports success or failure.
 * buildTypeface and fetchFontFamily pass straight through to FontLoader and FontProviderHelper.
 * requestFont wraps the caller's callback together with its Handler and hands it to
 * FontRequestLoader, on either the blocking or the non-blocking path.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

public abstract class FontRequestHelper {

    public static class FontInfo {
        public final int resultCode;

        public final Uri uri;

        public final boolean italic;

        public final int weight;

        public final int ttcIndex;

        public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            // The uri is checked for non-null through Preconditions2 before any field is set. The
            // other values are stored as given.
            this.uri = (Uri) Preconditions2.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        public static FontInfo create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }

        public int getResultCode() {
            return this.resultCode;
        }
    }

    public static class FontFamilyResult {
        public final int resultCode;

        public final FontInfo[] fonts;

        /**
         * The array is kept exactly as passed, so later changes by the caller show through
         * getFonts.
         */
        public FontFamilyResult(int resultCode, FontInfo[] fonts) {
            this.resultCode = resultCode;
            this.fonts = fonts;
        }

        public static FontFamilyResult create(int resultCode, FontInfo[] fonts) {
            return new FontFamilyResult(resultCode, fonts);
        }

        public FontInfo[] getFonts() {
            return this.fonts;
        }

        public int getResultCode() {
            return this.resultCode;
        }
    }

    public static abstract class FontResultCallback {
        public abstract void onFontRetrievalFailed(int reason);

        public abstract void onFontRetrieved(Typeface typeface);
    }

    public static Typeface buildTypeface(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts) {
        // The cancellation signal is forwarded unchanged, and 0 is passed as the last argument.
        return FontLoader.createFromFontInfo(context, cancellationSignal, fonts, 0);
    }

    /**
     * A PackageManager.NameNotFoundException raised during the provider lookup propagates to the
     * caller.
     */
    public static FontFamilyResult fetchFontFamily(Context context, CancellationSignal cancellationSignal, FontQuery fontQuery) throws PackageManager.NameNotFoundException {
        return FontProviderHelper.getFontFamilyResult(context, fontQuery, cancellationSignal);
    }

    /**
     * The callback is wrapped with the handler in both modes. When blocking, the sync path
     * receives the timeout and its Typeface is returned. Otherwise the async path receives style,
     * a null fourth argument and the wrapped callback, the timeout is unused, and the async call's
     * return value is passed back.
     */
    public static Typeface requestFont(Context context, FontQuery fontQuery, int style, boolean blocking, int timeout, Handler handler, FontResultCallback fontResultCallback) {
        HandlerFontCallback handlerCallback = new HandlerFontCallback(fontResultCallback, handler);
        if (blocking) {
            return FontRequestLoader.requestFontSync(context, fontQuery, handlerCallback, style, timeout);
        }
        return FontRequestLoader.requestFontAsync(context, fontQuery, style, null, handlerCallback);
    }
}
