package unnamed;

public abstract class ObjectSerialization {

    /**
     * One serializer, built when the class loads, serves every call.
     */
    public final static SerializerConfig serializer = SerializerConfig.newBuilder().configure(SerializerSetup.CONFIG).build();

    // Serialize an object to a byte array
    public static byte[] serialize(Object object) {
        return serializer.serialize(object);
    }
}
