/*
 * Handles the unknown fields of lite messages, whose unknownFields field holds an UnknownFieldSet:
 * getting and setting the set on a message, its two serialized sizes, writing, merging, and making
 * it immutable. getMutableFields swaps the shared default instance for a fresh set before handing
 * it out, so stored fields never reach the default.
 */
package unnamed;

public final class UnknownFieldSetLiteSchema extends UnknownFieldSchema {
    @Override
    public final int getSerializedSize(Object obj) {
        return ((UnknownFieldSet) obj).getSerializedSize();
    }

    @Override
    public final int getMessageSetSerializedSize(Object obj) {
        return ((UnknownFieldSet) obj).getMessageSetSerializedSize();
    }

    @Override
    public final Object getMutableFields(Object obj) {
        // The default instance is shared by all messages, so it is replaced by a new set that is
        // stored on the message. Any other set is returned as is.
        GeneratedMessageLite generatedMessageLite = (GeneratedMessageLite) obj;
        UnknownFieldSet unknownFieldSet = generatedMessageLite.unknownFields;
        if (unknownFieldSet != UnknownFieldSet.getDefaultInstance()) {
            return unknownFieldSet;
        }
        UnknownFieldSet created = UnknownFieldSet.newInstance();
        generatedMessageLite.unknownFields = created;
        return created;
    }

    @Override
    public final Object merge(Object obj, Object other) {
        // When other equals the default, obj is returned unchanged. When obj equals the default, a
        // new set is built by mutableCopyOf, so the shared default stays untouched. Otherwise
        // other is merged into obj in place.
        if (UnknownFieldSet.getDefaultInstance().equals(other)) {
            return obj;
        }
        if (UnknownFieldSet.getDefaultInstance().equals(obj)) {
            return UnknownFieldSet.mutableCopyOf((UnknownFieldSet) obj, (UnknownFieldSet) other);
        }
        ((UnknownFieldSet) obj).mergeFrom((UnknownFieldSet) other);
        return obj;
    }

    @Override
    public final void makeImmutable(Object obj) {
        ((GeneratedMessageLite) obj).unknownFields.makeImmutable();
    }

    @Override
    public final void writeTo(Object obj, Reader reader) {
        ((UnknownFieldSet) obj).writeTo(reader);
    }

    @Override
    public final Object getFromMessage(Object obj) {
        return ((GeneratedMessageLite) obj).unknownFields;
    }

    // The tag is the field number with wire type 0 (varint)
    @Override
    public final void addVarint(Object obj, int fieldNumber, long value) {
        ((UnknownFieldSet) obj).storeField(fieldNumber << 3, Long.valueOf(value));
    }

    @Override
    public final void setToMessage(Object obj, Object fields) {
        ((GeneratedMessageLite) obj).unknownFields = (UnknownFieldSet) fields;
    }
}
