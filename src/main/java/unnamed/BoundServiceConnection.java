/*
 * Holds one service binding that many client ServiceConnection objects share. bind asks the
 * manager's connection tracker to bind with the intent and flags from connectionKey, and posts a
 * delayed message 1 keyed by connectionKey as a timeout. onServiceConnected and
 * onServiceDisconnected run under the manager's lock: they cancel that timeout, record the binder
 * and component name, forward the event to every registered client, then set state. state is 3
 * while binding, 1 after a connect, and 2 after construction, disconnect, unbind or a failed bind.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/** A wrapper around a connected service and its callbacks. */
public final class BoundServiceConnection implements ServiceConnection, BindingListener {

    // -- Properties --

    public final ServiceConnectionManager manager;
    /**
     * Also serves as the message object, so removeMessages(1, connectionKey) cancels only this
     * binding's timeout.
     */
    public final ConnectionParams connectionKey;
    /**
     * Maps each client's key connection to the connection that receives callbacks. Being a
     * HashMap, the order in which clients are notified is unspecified.
     */
    public final Map connections;
    public int state;
    public ComponentName componentName;
    public IBinder binder;
    public boolean bound;

    /**
     * bound records the tracker's result. Callers such as isBound read it to know whether unbind
     * is needed.
     */
    public final void bind(String callerPackage, Executor executor) {
        state = 3;
        bound = ServiceConnectionManager.getConnectionTracker(manager).bindService(ServiceConnectionManager.getContext(manager),
                callerPackage, connectionKey.getServiceIntent(ServiceConnectionManager.getContext(manager)), this, connectionKey.getBindFlags(), executor);
        if (bound) {
            // Fires a timeout message unless the service connects first.
            final Message message = ServiceConnectionManager.getHandler(manager).obtainMessage(1, connectionKey);
            ServiceConnectionManager.getHandler(manager).sendMessageDelayed(message, ServiceConnectionManager.getBindTimeout(manager));
        } else {
            // On a failed bind the state returns to 2 and unbinding is still attempted. An
            // IllegalArgumentException from that attempt is ignored.
            state = 2;

            try {
                ServiceConnectionManager.getConnectionTracker(manager).unbindService(ServiceConnectionManager.getContext(manager), this);
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    public final void unbind(String callerPackage) {
        // Cancels the pending timeout before unbinding so it cannot fire for a binding that is
        // already released.
        ServiceConnectionManager.getHandler(manager).removeMessages(1, connectionKey);
        ServiceConnectionManager.getConnectionTracker(manager).unbindService(ServiceConnectionManager.getContext(manager), this);
        bound = false;
        state = 2;
    }


    // -- Public Methods --

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Clients are called while the manager's lock is held, so they run serialised with any
        // other code that takes that lock.
        synchronized (ServiceConnectionManager.getLock(manager)) {
            ServiceConnectionManager.getHandler(manager).removeMessages(1, connectionKey);
            binder = service;
            componentName = name;
            for (final Object connectionObj : (Collection<?>) connections.values()) {
                final ServiceConnection connection = (ServiceConnection) connectionObj;
                connection.onServiceConnected(name, service);
            }
            // State becomes 1 only after every client has been notified.
            this.state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        synchronized (ServiceConnectionManager.getLock(manager)) {
            ServiceConnectionManager.getHandler(manager).removeMessages(1, connectionKey);
            binder = null;
            componentName = name;

            for (final Object connectionObj : (Collection<?>) connections.values()) {
                final ServiceConnection connection = (ServiceConnection) connectionObj;
                connection.onServiceDisconnected(name);
            }
            this.state = 2;
        }
    }

    /**
     * Starts in state 2 with no clients until bind is called.
     */
    public BoundServiceConnection(ServiceConnectionManager manager, ConnectionParams connectionKey) {
        this.manager = manager;
        this.connectionKey = connectionKey;
        this.connections = new HashMap<>();
        this.state = 2;

    }

    public final int getState() {
        return this.state;
    }

    public final ComponentName getComponentName() {
        return componentName;
    }

    public final IBinder getBinder() {
        return this.binder;
    }

    /**
     * A second put with the same key replaces the earlier connection.
     */
    public final void addConnection(ServiceConnection key, ServiceConnection connection, String callerPackage) {
        this.connections.put(key, connection);
    }

    public final void removeConnection(ServiceConnection key, String callerPackage) {
        this.connections.remove(key);
    }

    /**
     * Checks the map's keys, not the stored callback connections.
     */
    public final boolean hasConnection(ServiceConnection connection) {
        return this.connections.containsKey(connection);
    }

    public final boolean hasNoConnections() {
        return this.connections.isEmpty();
    }

    public final boolean isBound() {
        return this.bound;
    }
}
