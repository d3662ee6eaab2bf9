/*
 * Represents one document addressed by a content Uri. Its name, type, writability and modification
 * time are looked up through DocumentsUtils with the stored context and uri. Deletion goes through
 * DocumentsContract, while creating children and listing throw UnsupportedOperationException.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public class SafDocumentFile extends UriResolver {
    public Context context;
    public Uri uri;

    public SafDocumentFile(UriResolver parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override // unnamed.UriResolver
    public Uri getUri() {
        return this.uri;
    }

    @Override // unnamed.UriResolver
    public UriResolver createFile(String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override // unnamed.UriResolver
    public UriResolver[] listFiles() {
        throw new UnsupportedOperationException();
    }

    @Override // unnamed.UriResolver
    public boolean delete() {
        // Any exception from the provider, such as a missing document or a refused permission, is
        // reported as false instead of being thrown.
        try {
            return DocumentsContract.deleteDocument(this.context.getContentResolver(), this.uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Override // unnamed.UriResolver
    public boolean canWrite() {
        return DocumentsUtils.canWrite(this.context, this.uri);
    }

    @Override // unnamed.UriResolver
    public long lastModified() {
        return DocumentsUtils.lastModified(this.context, this.uri);
    }

    @Override // unnamed.UriResolver
    public String getName() {
        return DocumentsUtils.getName(this.context, this.uri);
    }

    @Override // unnamed.UriResolver
    public String getType() {
        return DocumentsUtils.getType(this.context, this.uri);
    }
}
