package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Lifecycle calls that arrive before a delegate exists are queued as vq1 actions, with their saved
 * state merged. Each queued call also asks initialize for a delegate.
 */
public abstract class FragmentHost {
    public final xl0 callback =
            new lo1(this);
    public a80 delegate;
    public Bundle savedState;
    public LinkedList<vq1> pendingActions;

    /**
     * Requests creation of the underlying {@link a80}; the given callback is notified
     * once it exists.
     *
     * @param callback called when the delegate is created.
     */
    public abstract void initialize(xl0 callback);

    /**
     * Return the delegate provided to {@link #initialize} or null if not initialized.
     */
    public a80 getDelegate() {
        // Returns null until a delegate has been set.
        if (delegate != null) {
            return delegate;
        }
        return null;
    }

    /**
     * Override to display an error view. By default a message is shown, with a button when
     * a resolution is available.
     */
    public void showErrorView(FrameLayout frameLayout) {
        addErrorView(frameLayout);
    }

    public static void addErrorView(FrameLayout frameLayout) {
        final h00 availability = h00.k();
        final Context context = frameLayout.getContext();
        // One error code drives the message, the button text and the resolution intent, so all
        // three describe the same problem.
        int errorCode = availability.e(context);
        final String errorMessageText = np1.d(context, errorCode);
        final String errorActionMessageText = np1.c(context, errorCode);

        LinearLayout el = new LinearLayout(frameLayout.getContext());
        el.setOrientation(LinearLayout.VERTICAL);

        el.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                        FrameLayout.LayoutParams.WRAP_CONTENT));
        frameLayout.addView(el);

        TextView tv = new TextView(frameLayout.getContext());
        tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                        FrameLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(errorMessageText);
        el.addView(tv);

        final Intent intent = availability.a(context, errorCode, null);
        // The button is added only when a resolution intent exists; otherwise the view shows just
        // the message.
        if (intent != null) {
            // There is an action which can be used to ameliorate the error.

            Button b = new Button(context);
            b.setId(android.R.id.button1);
            b.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                           FrameLayout.LayoutParams.WRAP_CONTENT));
            b.setText(errorActionMessageText);
            el.addView(b);
            b.setOnClickListener(new iq1(context,
                                                                 intent));
        }
    }

    public void onCreate(final Bundle savedInstanceState) {
        addPendingAction(savedInstanceState, new op1(this,
            savedInstanceState));
    }

    public View createView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
        final FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        addPendingAction(savedInstanceState, new dq1(this, frameLayout, inflater,
                                                                             container, savedInstanceState));
        // The error view is shown only while no delegate exists; the queued action receives the
        // same frameLayout.
        if (delegate == null) {
            showErrorView(frameLayout);
        }
        return frameLayout;
    }

    public void onActivityCreated(final Activity activity, final Bundle attrs,
                           final Bundle savedInstanceState) {
        addPendingAction(savedInstanceState, new to1(this, activity, attrs,
                                                                                 savedInstanceState));
    }

    public void onLowMemory() {
        // Dropped rather than queued when no delegate exists.
        if (delegate != null) {
            delegate.onLowMemory();
        }
    }

    public void onStart() {
        // onStart and onRestart carry no bundle, so they queue with null saved state.
        addPendingAction(null, new rq1(this));
    }

    public void onRestart() {
        addPendingAction(null, new mq1(this));
    }

    public void onResume() {
        if (delegate != null) {
            delegate.q();
        } else {
            // Resume is not queued without a delegate. Queued actions at state 2 or higher are
            // trimmed from the tail instead.
            trimPendingActions(2);
        }
    }

    /**
     * Forwards the onPause signal to the delegate.
     * <br>
     * If the delegate has not been created yet, queued actions are trimmed instead.
     */
    public void onPause() {
        if (delegate != null) {
            delegate.m();
        } else {
            trimPendingActions(1);
        }
    }

    public void onStop() {
        if (delegate != null) {
            delegate.h();
        } else {
            trimPendingActions(4);
        }
    }

    /**
     * Forwards the onDestroy signal to the delegate, or trims queued actions if it has not
     * been created yet.
     */
    public void onDestroy() {
        if (delegate != null) {
            delegate.k();
        } else {
            trimPendingActions(5);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (delegate != null) {
            delegate.l(outState);
        } else if (savedState != null) {
            outState.putAll(savedState);
        }
    }

    /**
     * Removes cycle events from pending actions, so that queued cycle events stay below
     * the maxState.
     *
     * @param maxState the maximum state. All pending actions at or above this state will be
     *                 removed from the end of the queue.
     */
    public final void trimPendingActions(int maxState) {
        // Trims only from the tail and stops at the first action below maxState. For queued b()
        // values 0, 4, 1, 4, trimming with 2 leaves 0, 4, 1. pendingActions must already exist
        // here.
        while (!pendingActions.isEmpty()
            && pendingActions.getLast().b() >= maxState) {
            pendingActions.removeLast();
        }
    }

    /**
     * If we have a real implementation, immediately runs the action. Otherwise, queues up an
     * action for when the real implementation is created.
     *
     * @param savedInstanceState state to keep until the delegate exists
     * @param action             the action to either run or enqueue.
     */
    public final void addPendingAction(Bundle savedInstanceState, vq1 action) {
        if (delegate != null) {
            // With a delegate the action runs at once and savedInstanceState is not retained.
            action.a(delegate);
        } else {
            if (pendingActions == null) {
                pendingActions = new LinkedList<>();
            }
            pendingActions.add(action);
            if (savedInstanceState != null) {
                if (savedState == null) {
                    // The first bundle is cloned so later merges do not change the caller's
                    // bundle. Later bundles overwrite matching keys.
                    savedState = (Bundle) savedInstanceState.clone();
                } else {
                    savedState.putAll(savedInstanceState);
                }
            }

            // Called for every queued action, not only the first, so initialize may be asked more
            // than once.
            initialize(callback);
        }
    }

    public static a80 delegateOf(FragmentHost host) {
        return host.delegate;
    }

    public static LinkedList pendingActionsOf(FragmentHost host) {
        return host.pendingActions;
    }

    public static void setDelegate(FragmentHost host, a80 delegate) {
        host.delegate = delegate;
    }

    /**
     * The bundle argument is ignored; only the retained saved state is cleared.
     */
    public static void clearSavedState(FragmentHost host, Bundle bundle) {
        host.savedState = null;
    }
}
