/*
 * Handler that declines every message. supports returns false, while fieldsOf and process log
 * their argument and then throw a NullPointerException through throw null.
 */
package unnamed;

public final class UnsupportedMessageHandler extends MessageHandler {
    @Override
    public final MessageFields fieldsOf(Object object) {
        Logger.log(object);
        throw null;
    }

    @Override
    public final void process(Object object) {
        Logger.log(object);
        throw null;
    }

    @Override
    public final boolean supports(MessageInfo info) {
        return false;
    }
}
