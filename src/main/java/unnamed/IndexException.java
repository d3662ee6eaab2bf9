package unnamed;

/**
 * Thrown by the shapefile writers and readers; code tells what went wrong (20 cannot open the
 * file, 21 cannot write it, the others are listed where they are thrown).
 */
public class IndexException extends Exception {

    public int code;

    public IndexException(int code) {
        super("IndexException " + code);
        this.code = code;
    }

    public IndexException(String message) {
        super(message);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
