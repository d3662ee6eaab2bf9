/*
 * Creates a remote map view lazily and hands it out through callbacks. createDelegate stores the
 * Client and calls createMap. createMap returns early while no Client is set or once a delegate
 * exists; otherwise it builds the remote view, passes a Scheduler wrapping it to the Client, and
 * forwards each callback queued by whenMapReady. whenMapReady forwards directly once a delegate
 * exists and queues otherwise.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the internal delegate
 */
public final class MapViewDelegate extends FragmentHost {

    public final ViewGroup container;
    public Client readyCallback;
    public final Context context;
    public final GoogleMapOptions options;
    public final List<ResponseSink> pendingCallbacks = new ArrayList<>();

    public MapViewDelegate(ViewGroup container, Context context,
        GoogleMapOptions options) {
        this.container = container;
        this.context = context;
        this.options = options;
    }

    public final void createMap() {
        if (readyCallback == null || getDelegate() != null) {
            return;
        }
        try {
            Checker.initialize(context);
            RemoteMapView delegate = ClientBuilder.build(context, null)
                .createMapView(ObjectWrapper.wrap(context), options);
            // A null view leaves the queue intact, so queued callbacks wait for a later createMap
            // call.
            if (delegate == null) {
                return;
            }
            readyCallback.onCreated(new Scheduler(container, delegate));
            // The loop relies on onCreated having made the new Scheduler reachable through
            // getDelegate().
            for (ResponseSink callback : pendingCallbacks) {
                ((Scheduler) getDelegate()).addReadyCallback(callback);
            }
            pendingCallbacks.clear();
        } catch (RemoteException e) {
            // RemoteException is rethrown unchecked, while StatusException is swallowed; that
            // leaves no delegate, so later callbacks keep queuing.
            throw new WrappedException(e);
        } catch (StatusException e) {
            // Not available; no delegate is created
        }
    }

    @Override
    public final void createDelegate(Client readyCallback) {
        this.readyCallback = readyCallback;
        createMap();
    }

    public final void whenMapReady(ResponseSink callback) {
        if (getDelegate() != null) {
            ((Scheduler) getDelegate()).addReadyCallback(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }
}
