package unnamed;

import java.io.File;

/**
 * One row of a file list: a file or folder with its name, its size (the number of children for a
 * folder) and its last-modified time.
 */
public class FileEntry {
    public final String name;
    public final long count;
    public final long lastModified;
    public final File file;
    public final int icon;
    public final boolean directory;

    public FileEntry(String name, long count, long lastModified, File file, int icon, boolean directory) {
        this.name = name;
        this.count = count;
        this.lastModified = lastModified;
        this.file = file;
        this.icon = icon;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    public long getLastModified() {
        return lastModified;
    }

    public File getFile() {
        return file;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isDirectory() {
        return directory;
    }
}
