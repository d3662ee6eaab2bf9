/*
 * Declares persistence operations for aggregates: begin a transaction, insert, update and delete,
 * on top of Continuation.
 */
package unnamed;

public interface EventStore extends Continuation {

    void beginTransaction(Converter aggregate);

    Object insert(Object primargate, Object events, Converter expectedVersion);

    void update(Object encodingId, Converter id);

    void delete(Object aggregateId);
}
