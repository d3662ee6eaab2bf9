package unnamed;

/**
 * Thrown by the shapefile writers and readers; code tells what went wrong (20 cannot open the
 * file, 21 cannot write it, the others are listed where they are thrown).
 */
public class AttributeException extends Exception {

    public int code;

    public AttributeException(int code) {
        super("AttributeException " + code);
        this.code = code;
    }

    public AttributeException(String message) {
        super(message);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
