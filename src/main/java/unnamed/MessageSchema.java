/*
 * Contract for working on message objects passed as plain Object: comparison, hashing, sizing,
 * parsing from bytes or a Reader, merging, copying and construction.
 */
package unnamed;

public interface  MessageSchema
{
    boolean isEqual(Object oldDone, Object newDone);

    void mergeFrom(Object target, byte[] data, int position, int limit, ParseResult result) throws InvalidProtocolException;

    int sizeOf(Object message);

    void makeImmutable(Object message);

    int hashCodeOf(Object message);

    Object newInstance();

    void copyInto(Object target, Object source);

    boolean isInitialized(Object message);

    void readFrom(Object message, Reader reader);

}
