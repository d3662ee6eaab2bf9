package unnamed;

import java.io.File;

/**
 * One entry of the storage spinner of the file browsers: an icon, a label and the folder it opens
 * (null when the folder is not known).
 */
public class StorageItem {
    public final int icon;
    public final CharSequence label;
    public final File file;

    public StorageItem(int icon, CharSequence label, File file) {
        this.icon = icon;
        this.label = label;
        this.file = file;
    }
}
