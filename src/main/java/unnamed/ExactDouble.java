/*
 * Holds a BigDecimal made from the double's exact binary value, so plus, multiply and subtract
 * lose nothing and signum gives the true sign. Each operation returns a new instance.
 */
package unnamed;

import java.math.BigDecimal;

/**
 * Exact sums and products of doubles, for orientation tests that rounding could decide wrongly.
 */
public final class ExactDouble {

    private final BigDecimal value;

    private ExactDouble(BigDecimal value) {
        this.value = value;
    }

    public static ExactDouble of(double value) {
        return new ExactDouble(new BigDecimal(value));
    }

    public ExactDouble plus(double other) {
        return new ExactDouble(value.add(new BigDecimal(other)));
    }

    public ExactDouble multiply(ExactDouble other) {
        return new ExactDouble(value.multiply(other.value));
    }

    public ExactDouble subtract(ExactDouble other) {
        return new ExactDouble(value.subtract(other.value));
    }

    public int signum() {
        return value.signum();
    }
}
