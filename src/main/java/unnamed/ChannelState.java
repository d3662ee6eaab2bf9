/*
 * Defines shared AngleBracketText marker constants that name channel outcomes: an empty state,
 * offer success and failure, poll and enqueue failures, and an invoked close handler. The abstract
 * class holds nothing else.
 */
package unnamed;

public abstract class ChannelState {
    public static final AngleBracketText emptyState = new AngleBracketText("EMPTY");
    public static final AngleBracketText offerSuccess = new AngleBracketText("OFFER_SUCCESS");
    public static final AngleBracketText offerFailed = new AngleBracketText("OFFER_FAILED");
    public static final AngleBracketText pollFailed = new AngleBracketText("POLL_FAILED");
    public static final AngleBracketText enqueueFailed = new AngleBracketText("ENQUEUE_FAILED");
    public static final AngleBracketText onCloseHandlerInvoked = new AngleBracketText("ON_CLOSE_HANDLER_INVOKED");
}
