/*
 * Message type with one int field, mode, whose presence is tracked in bit 0 of bitField. A single
 * default instance is created in the static initializer and registered with ProtoLiteMessage.
 * dynamicMethod answers numbered requests with an initialized flag, message info, a new instance,
 * a builder or the default instance.
 */
package unnamed;

public final class ProtoMessage extends ProtoLiteMessage implements MessageInfoProvider {
    private static final ProtoMessage DEFAULT_INSTANCE;
    private int bitField;
    private int mode;

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // The request number is shifted down by one. Request 1 returns the byte 1, 3 the message
        // info, 4 a new message, 5 a builder and 6 the default instance, while 2 or any other
        // number returns null.
        switch(i - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
            default:
                return null;
            case 2:
                Object[] objectArrArr = new Object[]{"", "", ModeVerifier.INSTANCE};
                return newMessageInfo(DEFAULT_INSTANCE, "", objectArrArr);
            case 3:
                return new ProtoMessage();
            case 4:
                return new ValueBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    public static ValueBuilder newBuilder() {
        return (ValueBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static ProtoMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Stores one less than the argument, so setMode(m, 3) leaves mode at 2, and marks the field as
     * set.
     */
    public static void setMode(ProtoMessage protoMessage, int i) {
        protoMessage.mode = i - 1;
        protoMessage.bitField |= 1;
    }

    static {
        ProtoMessage defaultInstance = new ProtoMessage();
        DEFAULT_INSTANCE = defaultInstance;
        ProtoLiteMessage.registerDefaultInstance(ProtoMessage.class, defaultInstance);
    }
}
