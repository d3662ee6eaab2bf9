/*
 * Message type with three private fields and one shared default instance, registered with
 * GeneratedMessageLite when the class loads. dynamicMethod answers numbered requests with fixed
 * values, message info, new instances, a builder or the default.
 */
package unnamed;

public final class RecordMessage extends GeneratedMessageLite implements MessageInfoProvider{

    private static final  RecordMessage DEFAULT_INSTANCE;

    private int kind;


    private String label = "";


    private int version;

    static {
        // The instance is created before registration, so the registered default is never null.
        DEFAULT_INSTANCE = new  RecordMessage();
        GeneratedMessageLite.registerDefaultInstance( RecordMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method, Object argument, Object extraArgument) {
        // Subtracting 1 makes the switch zero-based: method 4 reaches case 3 and returns a new
        // empty message. Numbers outside 1 to 6 give null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2: {
                Object[] objects = new Object[]{"", "", ZeroPredicate.INSTANCE, ""};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                return new RecordMessage();
            case 4:
                return new Builder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static  RecordMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
