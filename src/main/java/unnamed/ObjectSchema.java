/*
 * Implements the lite message schema for messages that carry only unknown fields plus possibly
 * extensions. Unknown-field work is delegated to keyMapper, while extension access goes through
 * extensionSchema. Whether extensions exist is decided once from messageInfo at construction, and
 * each operation checks that flag. Instance creation goes through messageInfo rather than a
 * constructor.
 */
package unnamed;

/**
 * Schema for a message that carries only unknown fields and extensions.
 */
public final class ObjectSchema implements LiteSchema {
  public final UnknownFieldHandler keyMapper;
  public final boolean hasExtensions;
  public final ExtensionHandler extensionSchema;
  public final LiteMessage messageInfo;

  public ObjectSchema(UnknownFieldHandler keyMapper,
      ExtensionHandler extensionSchema,
      LiteMessage messageInfo) {
    this.keyMapper = keyMapper;
    // Computed once here, so a later change to the extension handler does not change this schema's
    // behaviour.
    this.hasExtensions = extensionSchema.hasExtensions(messageInfo);
    this.extensionSchema = extensionSchema;
    this.messageInfo = messageInfo;
  }

  public static ObjectSchema create(UnknownFieldHandler keyMapper,
      ExtensionHandler extensionSchema,
      LiteMessage messageInfo) {
    return new ObjectSchema(keyMapper, extensionSchema, messageInfo);
  }

  @Override
  public final void makeImmutable(Object message) {
    keyMapper.makeImmutable(message);
    extensionSchema.makeImmutable(message);
  }

  @Override
  public final int getSerializedSize(Object message) {
    UnknownFieldHandler keyMapper = this.keyMapper;
    // The serialized size is the size of the message's unknown-field set as keyMapper reports it.
    int size = keyMapper.getSerializedSize(keyMapper.getFromMessage(message));
    if (hasExtensions) {
      // messages with extensions are not handled and fail here
      extensionSchema.getExtensions(message);
      throw null;
    }
    return size;
  }

  @Override
  public final void mergeFrom(Object message, Object other) {
    // Unknown fields from other are merged into message through keyMapper.
    SchemaSupport.mergeUnknownFields(keyMapper, message, other);
    if (hasExtensions) {
      extensionSchema.getExtensions(other);
      throw null;
    }
  }

  @Override
  public final Object newInstance() {
    LiteMessage messageInfo = this.messageInfo;
    // Subclasses of LiteMessageBase get a mutable instance directly; any other message info is
    // built through its builder with buildPartial.
    if (messageInfo instanceof LiteMessageBase) {
      return ((LiteMessageBase) messageInfo).newMutableInstance();
    }
    return messageInfo.newBuilderForType().buildPartial();
  }

  @Override
  public final void writeTo(Object message, FieldWriter writer) {
    this.extensionSchema.getExtensions(message);
    throw null;
  }

  @Override
  public final boolean isEqual(Object first, Object second) {
    // Equality is decided by equals on the two unknown-field sets. A mismatch returns false before
    // extensions are ever looked at.
    if (!keyMapper.getFromMessage(first).equals(keyMapper.getFromMessage(second))) {
      return false;
    }
    if (hasExtensions) {
      extensionSchema.getExtensions(first);
      extensionSchema.getExtensions(second);
      throw null;
    }
    return true;
  }

  @Override
  public final void mergeFrom(Object message,
      byte[] data,
      int position,
      int limit,
      DecodeRegisters registers) {
    final LiteMessageBase proto = (LiteMessageBase) message;
    // replace the shared empty unknown field set with a fresh one
    if (proto.unknownFields == UnknownFieldData.getDefaultInstance()) {
      proto.unknownFields = UnknownFieldData.newInstance();
    }
    ParseGuard.check(message);
    throw null;
  }

  @Override
  public final boolean isInitialized(Object message) {
    extensionSchema.getExtensions(message);
    throw null;
  }

  @Override
  public final int hashCodeOf(Object message) {
    // The hash is the unknown-field set's own hashCode, which keeps it in step with isEqual.
    int hashCode = keyMapper.getFromMessage(message).hashCode();
    if (hasExtensions) {
      extensionSchema.getExtensions(message);
      throw null;
    }
    return hashCode;
  }
}
