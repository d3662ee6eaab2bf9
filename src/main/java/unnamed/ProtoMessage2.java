/*
 * Defines a protobuf-lite message with one shared default instance built in the static
 * initializer. It holds an int number, a name, a kind and a description, plus presence flags in
 * bitField. The static setters set bit 1, 2 or 4 as they store number, name or kind, and generic
 * operations reach the class through t, where dispatchId selects what is returned.
 */
package unnamed;

public final class ProtoMessage2 extends GeneratedMessageLite implements MessageInfoProvider {
    private static final ProtoMessage2 org;

    public static ProtoMessage2 getDefaultInstance() {
        return org;
    }

    @Override
    public final Object t(int dispatchId, Object arg1, Object arg2) {
        // Cases are dispatchId minus one. 1 returns the byte 1, 3 returns l's result for the
        // default instance, 4 a fresh message, 5 a new Builder2 and 6 the shared default; 2 and
        // any other id return null.
        switch (dispatchId - 1) {
            case 0:
                return (byte) 1;
            default:
                return null;
            case 2:
                Object[] objArray = {"", "", "", "", ProtoFields.VERIFIER, ""};
                return GeneratedMessageLite.l(ProtoMessage2.org, "", objArray);
            case 3:
                return new ProtoMessage2();
            case 4:
                return new Builder2(null);
            case 5:
                return ProtoMessage2.org;
        }

    }

    public static Builder2 newBuilder() {
        return (Builder2) org.f();
    }
    /**
     * Both strings start empty rather than null.
     */
    public ProtoMessage2() {
        name = "";
        description = "";
    }

    public static void setNumber(ProtoMessage2 message, int number) {
        message.bitField |= 1;
        message.number = number;
    }
    public static void setName(ProtoMessage2 message, String name) {
        // getClass throws NullPointerException for a null name before any field changes.
        name.getClass();
        message.bitField |= 2;
        message.name = name;
    }
    public static void setKind(ProtoMessage2 message, int kind) {
        // Stores kind minus one, so a kind of 1 is kept as 0.
        message.kind = kind - 1;
        message.bitField |= 4;
    }

    static {
        org = new ProtoMessage2();
        GeneratedMessageLite.o(ProtoMessage2.class, org);
    }

    private int number;
    private String name;
    private int kind;
    private int bitField;
    private String description;
}
