package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * App helpers for the Uris of the storage access framework; the documents themselves are
 * androidx DocumentFiles.
 */
public abstract class UriResolver {

    /**
     * The file path a Uri stands for, where it is known (file Uris and local or external storage
     * documents), otherwise the Uri as text.
     */
    public static String getDisplayPath(Context context, Uri uri) {
        File file = MapUtils.uriToFile(uri);
        return file != null ? file.getAbsolutePath() : String.valueOf(uri);
    }
}
