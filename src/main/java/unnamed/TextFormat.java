/*
 * Renders a field value as fixed-width text, chosen by a numeric type code. Code 67 passes strings
 * through, 78 formats numbers with a fixed count of decimals, 76 maps booleans to T or F, and any
 * other code gives an empty string. The result then goes through pad, which right-aligns numbers
 * and left-aligns the rest, cutting text that is too long. geometryTypeName separately maps
 * integer shape codes to names.
 */
package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class TextFormat {
    public static String formatValue(
            Object value,
            byte type,
            int length,
            int decimals) {

        String formatted = " ";
        DecimalFormat format = new DecimalFormat();
        // English symbols keep the decimal separator as '.' whatever the default locale is.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        format.setDecimalFormatSymbols(symbols);
        // Setting both the minimum and the maximum fixes the decimals exactly: 2.5 with decimals 2
        // becomes "2.50".
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setGroupingUsed(false);

        try {
            switch (type) {
                case 67: {
                    formatted = value != null ? (String) value : formatted;
                    break;
                }
                case 78: {
                    // With zero decimals the value's own string form is used instead, so a Double
                    // 3.0 gives "3.0".
                    if (format.getMaximumFractionDigits() != 0) {
                        if (value != null && !Double.isNaN(((Double) value).doubleValue()))
                            formatted = format.format(((Double) value).doubleValue());
                        else {
                            // A missing or NaN number becomes a dot followed by one space per
                            // decimal, so decimals 2 gives a three-character blank.
                            formatted = ".";
                            for (int i = 0; i < decimals; i++) {
                                formatted += " ";
                            }
                        }
                    } else {
                        formatted = value != null ? ((String.valueOf(value))) : formatted;
                    }
                    break;
                }
                case 76: {
                    formatted = value != null ? ((((Boolean) value).booleanValue()) ? "T" : "F") : formatted;
                    break;
                }
                default: {
                    formatted = "";
                    break;
                }
            }
        } catch (Exception ex) {
            // A value of the wrong class lands here through the failed cast, and gets the same
            // blank placeholder as a missing number, or a single space.
            if (type == 78 && decimals != 0) {
                formatted = ".";
                for (int i = 0; i < decimals; i++) {
                    formatted += " ";
                }
            } else {
                formatted = " ";
            }
        }
        // Type 78 pads on the left, so "2.50" at length 6 becomes "  2.50"; text already at the
        // exact length is returned unchanged.
        return (formatted.length() != length) ? pad(formatted, length, type == 78 ? 1 : 0) : formatted;
    }
    /**
     * A side of 0 appends spaces, any other side prepends them, and null counts as empty.
     */
    public static String pad(String s, int length, int side) {

        if (s == null)
            s = "";
        int strLen = s.length();
        if (strLen < length) {
            StringBuffer str = new StringBuffer(s);
            int numPad = length - strLen;
            String padding = " ";

            for (int i = 0; i < numPad; i++) {
                if (side == 0) {
                    str.append(padding);
                } else {
                    str.insert(0, padding);
                }
            }
            s = str.toString();
        }
        else if (strLen > length) {
            // Text that is too long keeps only its first length characters, so right-aligned
            // numbers lose their trailing digits.
            s = s.substring(0, length);
        }
        return s;
    }

    public static String geometryTypeName(int shapeType) {
        switch (shapeType) {
            case 0:
                return "NULL";
            case 1:
                return "POINT";
            case 3:
                return "POLYLINE";
            case 5:
                return "POLYGON";
            case 8:
                return "MULTIPOINT";
            case 11:
                return "POINTZ";
            case 13:
                return "POLYLINEZ";
            case 15:
                return "POLYGONZ";
            case 18:
                return "MULTIPOINTZ";
            case 21:
                return "POINTM";
            case 23:
                return "POLYLINEM";
            case 25:
                return "POLYGONM";
            case 28:
                return "MULTIPOINTM";
            case 31:
                return "MULTIPATCH";
        }
        // Any code not listed, such as 2, falls through to "UNKNOWN".
        return "UNKNOWN";
    }
}
