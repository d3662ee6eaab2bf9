package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Prepares the app's class loading as soon as the application gets its base context. The app is
 * split over several dex files; a runtime that loads them all itself (ART, Android 5 and later,
 * VM version 2.1 or higher) needs nothing installed, and that is the only kind the app supports.
 */
public abstract class ContextInitializer {

    public static void attach(Context context) {
        if (isVmMultidexCapable(System.getProperty("java.vm.version"))) {
            Log.i("MobileTopographerGIS", "ContextInitializer: the VM loads secondary dex files itself");
        } else {
            Log.e("MobileTopographerGIS", "ContextInitializer: the VM cannot load secondary dex files");
        }
    }

    /**
     * True for VM versions 2.1 and higher ("major.minor..."); false for other or missing versions.
     */
    public static boolean isVmMultidexCapable(String vmVersion) {
        if (vmVersion == null) {
            return false;
        }
        String[] parts = vmVersion.split("\\.");
        if (parts.length < 2) {
            return false;
        }
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1].replaceAll("\\D.*", ""));
            return major > 2 || (major == 2 && minor >= 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
