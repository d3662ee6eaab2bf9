/*
 * Holds two shared schema instances created once at class load. The full one is found by
 * reflection and stays null when that class is absent or fails to construct; the lite one is a
 * plain SchemaBase.
 */
package unnamed;

public abstract class SchemaLoader {

    public static final SchemaBase fullSchema;
    public static final SchemaBase liteSchema;

    static {
        SchemaBase fullSchemaInstance = null;
        try {
            Class<?> clazz = Class.forName("com.google.protobuf.MapFieldSchemaFull");
            fullSchemaInstance = (SchemaBase) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
        }

        fullSchema = fullSchemaInstance;
        liteSchema = new SchemaBase();
    }

    public static SchemaBase getFullSchema() {
        return fullSchema;
    }

    public static SchemaBase getLiteSchema() {
        return liteSchema;
    }
}
