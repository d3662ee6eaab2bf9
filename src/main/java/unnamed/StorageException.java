package unnamed;

/**
 * Thrown by DataManager.openDatabase() when the database cannot be opened; the code tells which
 * step failed (1: opening the writable database).
 */
public class StorageException extends Exception {

    public StorageException(int code) {
        super("Storage error " + code);
    }
}
