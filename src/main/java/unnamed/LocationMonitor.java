/*
 * Tracks whether the device has an active or connecting network and tells registered listeners
 * only when that state flips. The constructor reads the current state and registers a receiver for
 * connectivity broadcasts; each broadcast re-checks through isNetworkConnected and compares with
 * the stored flag. stop unregisters the receiver and drops the listeners.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connectivity monitor built by MTGISService. It follows CONNECTIVITY_ACTION broadcasts and tells
 * its listeners when the device goes online or offline.
 */
public class LocationMonitor {

	/**
	 * Copy-on-write, so listeners may be added or removed while a broadcast is iterating over the
	 * list.
	 */
	public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	public boolean connected;

	public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean nowConnected = isNetworkConnected(context);

			// Listeners hear only real changes, not every broadcast.
			if (nowConnected != connected) {
				connected = nowConnected;
				for (Listener listener : listeners)
					if (listener != null)
						listener.onNetworkChanged(connected);
			}
		}
	};

	public LocationMonitor(Context context) {
		// The state is read before registering, so the first broadcast compares against the real
		// current state rather than false.
		connected = isNetworkConnected(context);
		context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public final boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives false; a network that is still connecting already counts as
		// connected.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public boolean isConnected() {
		return connected;
	}

	public void addListener(Listener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		if (listener != null)
			listeners.remove(listener);
	}

	public void stop(Context context) {
		context.unregisterReceiver(connectivityReceiver);
		// connected keeps its last value after stopping.
		listeners.clear();
	}

	public interface Listener {
		void onNetworkChanged(boolean connected);
	}
}
