/*
 * Wraps content from an input method (a content URI, its ClipDescription and a link URI) behind
 * one interface across platform levels. On SDK 25 and above, Api25Impl delegates to a platform
 * InputContentInfo. Below that, LegacyImpl only keeps the three values, does nothing on
 * requestPermission and exposes no platform object. The getters and requestPermission forward to
 * the chosen Impl.
 */
package unnamed;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

public final class InputContent {
    public final Impl impl;

    public InputContent(Uri contentUri, ClipDescription description, Uri linkUri) {
        // The level is checked at construction, so the chosen implementation is fixed for the
        // object's life.
        if (Build.VERSION.SDK_INT >= 25) {
            this.impl = new Api25Impl(contentUri, description, linkUri);
        } else this.impl = new LegacyImpl(contentUri, description, linkUri);
    }

    public InputContent(Impl impl) {
        this.impl = impl;
    }

   
    public ClipDescription getDescription() {
        return this.impl.getDescription();
    }

   
    public Uri getContentUri() {
        return this.impl.getContentUri();
    }


    public Uri getLinkUri() {
        return this.impl.getLinkUri();
    }

    public void requestPermission() {
        this.impl.requestPermission();
    }


    
    /**
     * Returns the platform InputContentInfo on SDK 25 and above, or null from LegacyImpl.
     */
    public Object getInfo() {
        return this.impl.getInfo();
    }

    /**
     * Wraps a platform InputContentInfo such as the one getInfo returns. Returns null for null
     * input, and below SDK 25, where no platform object exists.
     */
    public static InputContent wrap(Object inputContentInfo) {
        if (inputContentInfo == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < 25) {
            return null;
        }
        return new InputContent(new Api25Impl(inputContentInfo));
    }

    public interface Impl {
        public Uri getContentUri();

        public ClipDescription getDescription();

        public Uri getLinkUri();

        public void requestPermission();

        
        public Object getInfo();
    }

    public static final class Api25Impl
            implements Impl {
        
        public final InputContentInfo inputContentInfo;

        public Api25Impl(Object inputContentInfo) {
            // The cast throws ClassCastException if the object is not an InputContentInfo.
            this.inputContentInfo = (InputContentInfo) inputContentInfo;
        }

        public Api25Impl(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.inputContentInfo = new InputContentInfo(contentUri, description, linkUri);
        }

        @Override
        public Uri getContentUri() {
            return this.inputContentInfo.getContentUri();
        }

        @Override
        public ClipDescription getDescription() {
            return this.inputContentInfo.getDescription();
        }

        @Override
        public Uri getLinkUri() {
            return this.inputContentInfo.getLinkUri();
        }

        @Override
        public void requestPermission() {
            this.inputContentInfo.requestPermission();
        }

        
        @Override
        public Object getInfo() {
            return this.inputContentInfo;
        }
    }

    public static final class LegacyImpl
            implements Impl {
        public final Uri contentUri;
        public final ClipDescription description;
        public final Uri linkUri;

        public LegacyImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @Override
        public Uri getContentUri() {
            return this.contentUri;
        }

        @Override
        public ClipDescription getDescription() {
            return this.description;
        }

        @Override
        public Uri getLinkUri() {
            return this.linkUri;
        }

        /**
         * No-op, because there is no platform object to request permission from.
         */
        @Override
        public void requestPermission() {
        }

        
        @Override
        public Object getInfo() {
            return null;
        }
    }

}
