/*
 * Holds a stored event with its numeric id and the transport context it belongs to. Nulls are
 * rejected when it is built, and equals and hashCode are defined over all three fields.
 */
package unnamed;

public final class PersistedEvent extends hn0 {
    public final long eventId;
    public final la1 transportContext;
    public final ru event;

    public PersistedEvent(
        long eventId, la1 transportContext, ru event) {
        this.eventId = eventId;
        //noinspection ConstantConditions
        if (transportContext == null) {
            throw new NullPointerException("Null transportContext");
        }
        this.transportContext = transportContext;
        //noinspection ConstantConditions
        if (event == null) {
            throw new NullPointerException("Null event");
        }
        this.event = event;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any hn0, not only this class, and compares through its accessors c, d and b.
        if (o instanceof hn0) {
            hn0 that = (hn0) o;
            return (this.eventId == that.c())
                && (this.transportContext.equals(that.d()))
                && (this.event.equals(that.b()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash.
        int h = 1;
        h *= 1000003;
        // Folds the long into 32 bits. For eventId 2^32 + 5, the high half 1 XOR-ed with the low
        // half 5 gives 4 after the compound assignment narrows to int.
        h ^= (this.eventId >>> 32) ^ this.eventId;
        h *= 1000003;
        h ^= this.transportContext.hashCode();
        h *= 1000003;
        h ^= this.event.hashCode();
        return h;
    }

    @Override
    public ru b() {
        return event;
    }

    @Override
    public long c() {
        return eventId;
    }

    @Override
    public la1 d() {
        return transportContext;
    }

    @Override
    public String toString() {
        return "PersistedEvent{"
            + "id=" + eventId
            + ", transportContext=" + transportContext
            + ", event=" + event
            + "}";
    }
}
