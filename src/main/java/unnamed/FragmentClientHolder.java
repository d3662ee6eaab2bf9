/*
 * Defers creating a fragment's delegate until both an Activity and a Client are known, whichever
 * arrives first. setClient and attachActivity each store their piece and call bindIfReady, which
 * builds the session, hands a FragmentDelegate to the client and replays items queued in pending.
 */
package unnamed;

import android.app.Activity;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public final class FragmentClientHolder extends FragmentHost {
    public final List pending = new ArrayList<>();
    public final Fragment fragment;
    public Activity activity;

    public Client callback2;

    public final void bindIfReady() {
        if (this.activity != null && this.callback2 != null) {
            // A delegate that already exists makes later calls do nothing, so binding happens at
            // most once.
            if (this.getDelegate() == null) {
                try {
                    ServiceInitializer.initialize(this.activity);
                    Session session = Plane.create(this.activity, null).createDelegate(Marker.wrap(this.activity));
                    this.callback2.onCreated(new FragmentDelegate(this.fragment, session));

                    // Queued items are checked and added to whatever delegate getDelegate returns
                    // after onCreated, then the queue is emptied.
                    for (Object item : this.pending) {
                        ItemChecks.check(item);
                        ((FragmentDelegate) this.getDelegate()).addCallback(item);
                    }

                    this.pending.clear();
                } catch (RemoteException e) {
                    // A RemoteException is rethrown unchecked, while a StatusException is
                    // swallowed and leaves no delegate, so a later call can try again.
                    throw new WrappedException(e);
                } catch (StatusException ignored) {
                }
            }

        }
    }

    @Override
    public final void setClient(Client client) {
        this.callback2 = client;
        this.bindIfReady();
    }

    public static void attachActivity(FragmentClientHolder holder, Activity activity) {
        holder.activity = activity;
        holder.bindIfReady();
    }

    public FragmentClientHolder(Fragment fragment) {
        this.fragment = fragment;
    }
}
