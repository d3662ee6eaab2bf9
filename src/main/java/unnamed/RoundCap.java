/*
 * Cap subtype that passes 2 to Cap's constructor and prints as "[RoundCap]".
 */
package unnamed;

public final class RoundCap extends Cap {
    public RoundCap() {
        super(2);
    }

    public String toString() {
        return "[RoundCap]";
    }
}
