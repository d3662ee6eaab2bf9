/*
 * Chooses the extension point by platform SDK level: a DefaultExtension when the level read from
 * android.os.Build.VERSION is at least 34, otherwise whatever BaseProvider supplies.
 */
package unnamed;

public class Api34Provider extends BaseProvider {

    @Override
    public ExtensionPoint createExtensionPoint() {
        return (isSdkAtLeast(34)) ? new DefaultExtension() : super.createExtensionPoint();
    }

    private final boolean isSdkAtLeast(int sdkInt) {
        Integer verSdk = SdkVersion.sdkInt;
        // A null level, from a failed reflective read or a non-positive value, counts as new
        // enough, so DefaultExtension is used then too.
        return verSdk == null || verSdk >= sdkInt;
    }

    public static final class SdkVersion {
        public static final Api34Provider.SdkVersion instance = new Api34Provider.SdkVersion();
        public static final Integer sdkInt;

        static {
            Integer i;
            // Read by reflection; any failure leaves the version unknown (null)
            try {i = (Integer) Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            } catch (Throwable ignored) {i = null;}
            sdkInt = (i != null && i > 0) ? i : null;
        }
    }

}
