/*
 * Wraps a string and renders it between angle brackets when converted with toString.
 */
package unnamed;

public final class AngleBracketText {

    public final String text;

    public AngleBracketText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "<" + this.text + ">";
    }
}
