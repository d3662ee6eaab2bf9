package unnamed;

/**
 * A file moved while a record was stored: where it was and where it is now, so that the move can
 * be undone when the transaction fails. An empty original path means the file is new.
 */
public class FileMove {

    public String originalPath;
    public String currentPath;

    public FileMove(String originalPath, String currentPath) {
        this.originalPath = originalPath;
        this.currentPath = currentPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCurrentPath() {
        return currentPath;
    }
}
