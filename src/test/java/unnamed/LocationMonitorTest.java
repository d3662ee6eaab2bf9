/*
 * Drives LocationMonitor under Robolectric by switching the shadow ConnectivityManager's active
 * network from none to a connected Wi-Fi network, sending a CONNECTIVITY_ACTION broadcast after
 * each switch. A listener records every reported state in order. The test expects exactly false
 * then true, with isConnected agreeing at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

/** The connectivity monitor reports each change of the active network to its listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationMonitorTest {

    @Test
    public void reportsDisconnectedAndConnected() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LocationMonitor monitor = new LocationMonitor(app);
        ArrayList<Boolean> reports = new ArrayList<>();
        monitor.addListener(reports::add);

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric delivers the broadcast on the main looper, so idling it here lets the
        // monitor read the null network before the next step replaces it with Wi-Fi.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[false, true]", reports.toString());
        assertEquals(true, monitor.isConnected());
        monitor.stop(app);
    }
}
