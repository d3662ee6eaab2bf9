package unnamed;

/**
 * Thrown by the shapefile writers and readers; code tells what went wrong (20 cannot open the
 * file, 21 cannot write it, the others are listed where they are thrown).
 */
public class ShapeTypeException extends Exception {

    public int code;

    public ShapeTypeException(int code) {
        super("ShapeTypeException " + code);
        this.code = code;
    }

    public ShapeTypeException(String message) {
        super(message);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
