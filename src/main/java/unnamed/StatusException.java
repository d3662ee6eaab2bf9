/*
 * Checked exception carrying an integer status code in its public code field.
 */
package unnamed;

public final class StatusException extends Exception {
    public final int code;

    public StatusException(int status) {
        this.code = status;
    }
}
