/*
 * An immutable, serializable holder of two values with value equality. equals compares each slot
 * through EqualityHelper.areEqual, hashCode combines the slots as first times 31 plus second, and
 * component1 and component2 return the same values as getFirst and getSecond.
 */
package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof Pair) {
            Pair other = (Pair)object;
            if (EqualityHelper.areEqual(this.first, other.first) && EqualityHelper.areEqual(this.second, other.second)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int secondHash = 0;
        Object firstHash;
        if (this.first == null) {
            firstHash = 0;
        } else {
            firstHash = this.first.hashCode();
        }

        // A null slot hashes as 0, so a pair of two nulls hashes to 0 and Pair("a", null) hashes
        // to 97 * 31 = 3007; int overflow simply wraps.
        int result = (Integer)firstHash * 31;
        if (this.second != null) {
            secondHash = this.second.hashCode();
        }

        return result + secondHash;
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
