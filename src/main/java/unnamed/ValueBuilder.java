/*
 * Builder for a ProtoMessage that starts from its default instance; setNumber makes the message
 * mutable before storing the value.
 */
package unnamed;

public final class ValueBuilder extends GeneratedBuilder
   implements MessageInfoProvider {
  
  public final ValueBuilder setNumber(int foo) {
    ensureMutable();
    ProtoMessage.setMode((ProtoMessage)message, foo);
    return this;
  }

  public ValueBuilder(ProtoMessageToken token) {
    super(ProtoMessage.getDefaultInstance());
  }
     
}
