/*
 * Lite message with two string fields. The static setters record a presence bit for each field,
 * and dynamicMethod dispatches the generic operations by number. A single default instance is
 * created and registered when the class is initialised.
 */
package unnamed;

public final class StringPairMessage extends
    LiteMessageBase implements
    MessageInfoProvider {

  /**
   * Bit 1 marks name as set and bit 2 marks value.
   */
  private int presenceBits;
  private String name = "";
  private String value = "";

  @Override
  public final Object dynamicMethod(int method,
      Object arg0, Object arg1) {
    // Cases are keyed on method − 1: method 1 returns byte 1, 3 the message info, 4 a new message,
    // 5 a builder and 6 the default instance. Method 2 and any other number yield null.
    switch (method - 1) {
      case 0:
        byte b = 1;
        return Byte.valueOf(b);
      case 2:
        Object[] objects = new Object[]{"", "", ""};
        return newMessageInfo(DEFAULT_INSTANCE,
            "", objects);
      case 3:
        return new StringPairMessage();
      case 4:
        return new StringPairMessageBuilder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }

  public static StringPairMessageBuilder newBuilder() {
    return (StringPairMessageBuilder) DEFAULT_INSTANCE.createBuilder();
  }

  public static StringPairMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final StringPairMessage DEFAULT_INSTANCE = new StringPairMessage();


  public static void setName(StringPairMessage stringPairMessage, String str) {
    // getClass throws NullPointerException for a null argument, so the presence bit and the field
    // stay unchanged.
    str.getClass();
    stringPairMessage.presenceBits |= 1;
    stringPairMessage.name = str;
  }

  public static void setValue(StringPairMessage stringPairMessage, String str) {
    str.getClass();
    stringPairMessage.presenceBits |= 2;
    stringPairMessage.value = str;
  }

  static {
    // DEFAULT_INSTANCE is declared earlier in the source, so it is already assigned when this
    // block registers it.
    LiteMessageBase.registerDefaultInstance(
        StringPairMessage.class, DEFAULT_INSTANCE);
  }
}
