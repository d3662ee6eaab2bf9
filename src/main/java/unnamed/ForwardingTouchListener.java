/*
 * Lets a touch that begins on a host view carry on into a popup, so the user can press the view
 * and drag straight onto a popup item. onTouch drives it: while not forwarding,
 * shouldStartForwarding watches for the pointer leaving the view or for the delayed long-press
 * runnable, and isEnabledForward supplies the popup. While forwarding, each event is moved from
 * host coordinates into the popup's coordinates and handed to it until the gesture ends. The
 * isForwarding flag, the active pointer id and the two posted runnables are state shared across
 * calls.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public abstract class ForwardingTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener {

    public final View view;

    /**
     * The slop is in pixels because getScaledTouchSlop already applies screen density.
     */
    public final float touchSlop;
    public final int tapTimeout;
    public final int longPressTimeout;

    public boolean isForwarding;
    public int activePointerId;

    public Runnable longPressRunnable;
    public Runnable disallowInterceptRunnable;

    public final int[] screenLocation = new int[2];

    public ForwardingTouchListener(View view) {
        this.view = view;

        view.setLongClickable(true);
        view.addOnAttachStateChangeListener(this);

        final ViewConfiguration config = ViewConfiguration.get(view.getContext());
        touchSlop = config.getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getTapTimeout();
        // Midway between tap and long-press timeouts: with a 100 ms tap timeout and a 500 ms
        // long-press timeout this gives (100 + 500) / 2 = 300 ms.
        longPressTimeout = (tapTimeout + ViewConfiguration.getLongPressTimeout()) / 2;
    }

    /**
     * Returns a popup, if any.
     */
    public abstract PopupHost getPopup();

    /**
     * Returns whether forwarding should begin.
     */
    public abstract boolean isEnabledForward();

    /**
     * Tests in view-local coordinates with a margin: a 200 px wide view with 16 px slop accepts x
     * from -16 up to just under 216.
     */
    public static boolean isPointInView(View view, float localX, float localY, float slop) {
        return localX >= -slop && localY >= -slop && localX < (view.getRight() - view.getLeft() + slop)
               && localY < (view.getBottom() - view.getTop() + slop);
    }

    public final void cancelPendingRunnables() {
        if (longPressRunnable != null) view.removeCallbacks(longPressRunnable);
        if (disallowInterceptRunnable != null) view.removeCallbacks(disallowInterceptRunnable);
    }

    /**
     * Dismisses the popup if it is showing.
     *
     * @return true
     */
    public boolean dismissPopup() {
        final PopupHost popup = getPopup();
        // In this base class the method always returns true, and onTouch reads that true as "stop
        // forwarding".
        if (popup != null && popup.isShowing()) popup.dismiss();
        return true;
    }

    /**
     * Called when the host view is long pressed.
     */
    public void forwardLongPress() {
        cancelPendingRunnables();

        final View view = this.view;
        // Forwarding is attempted only on an enabled view whose isLongClickable returns false.
        if (!view.isEnabled() || view.isLongClickable()) return;

        final boolean handled = isEnabledForward();
        if (handled) {
            // Keep the parent from intercepting and cancel the host view's own touch handling.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            final long now = SystemClock.uptimeMillis();
            // Sending ACTION_CANCEL to the host makes it drop its own pressed state before the
            // popup takes over the gesture.
            final MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            view.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
            isForwarding = true;
        }
    }

    public final boolean forwardEventToPopup(MotionEvent event) {
        final View view = this.view;
        final PopupHost popup = getPopup();
        if (popup == null || !popup.isShowing()) return false;

        final PopupView popupContent = (PopupView) popup.getContentView();
        if (popupContent == null || !popupContent.isShown()) return false;

        // The copy is changed and then recycled, so the caller's event keeps its original
        // coordinates.
        final MotionEvent popupEvent = MotionEvent.obtainNoHistory(event);
        // Both offsets use screen position: host at (100, 200) and popup at (50, 600) turn a local
        // (10, 20) into (110, 220) and then into (60, -380).
        offsetEventToScreen(view, popupEvent);
        offsetEventFromScreen(popupContent, popupEvent);

        // Dispatch the event and check whether we should
        // continue forwarding events.
        final boolean handled = popupContent.onForwardedEvent(popupEvent, activePointerId);
        popupEvent.recycle();

        final int action = event.getActionMasked();
        // Even when the popup handles UP or CANCEL, forwarding stops because the gesture is over.
        final boolean keepForwarding = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;

        return handled && keepForwarding;
    }

    public final boolean shouldStartForwarding(MotionEvent event) {
        final View view = this.view;
        if (!view.isEnabled()) return false;

        boolean shouldStartForwarding = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pointer is remembered so later moves follow the same finger even after other
                // pointers go down.
                activePointerId = event.getPointerId(/* pointerIndex= */ 0);

                // Set up the deferred "forwarding" action.
                if (disallowInterceptRunnable == null) disallowInterceptRunnable = new DisallowInterceptRunnable();
                // After the tap timeout the parent is stopped from intercepting, and after the
                // longer timeout forwardLongPress may start forwarding.
                view.postDelayed(disallowInterceptRunnable, tapTimeout);
                if (longPressRunnable == null) longPressRunnable = new LongPressRunnable();
                view.postDelayed(longPressRunnable, longPressTimeout);
                break;

            case MotionEvent.ACTION_MOVE:
                final int pointerIndex = event.findPointerIndex(activePointerId);
                // A lost pointer index, or a move still inside the view plus slop, leaves things
                // as they are.
                if (pointerIndex < 0 || isPointInView(view, event.getX(pointerIndex), event.getY(pointerIndex), touchSlop)) break;

                // The pointer left the view: start forwarding right away.
                cancelPendingRunnables();
                view.getParent().requestDisallowInterceptTouchEvent(true);
                shouldStartForwarding = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lifting or cancelling before either delay ends removes both pending runnables,
                // so neither fires.
                cancelPendingRunnables();
                break;
        }

        return shouldStartForwarding;
    }

    public final boolean offsetEventToScreen(View source, MotionEvent event) {
        // The shared array is reused on each call, so these offset methods are not reentrant.
        int[] location = screenLocation;
        source.getLocationOnScreen(location);
        float x = (float) location[0];
        location = screenLocation;
        event.offsetLocation(x, (float) location[1]);
        return true;
    }

    /**
     * Converts an event from screen coordinates to the given view's local
     * coordinates.
     *
     * @param target view whose local coordinates the event is converted to
     * @param event  to be converted
     * @return {@code true} if the event was successfully transformed
     */
    public final boolean offsetEventFromScreen(View target, MotionEvent event) {
        int[] location = screenLocation;
        target.getLocationOnScreen(location);
        float x = (float) location[0];
        location = screenLocation;
        event.offsetLocation(-x, (float) - location[1]);
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean wasForwarding = this.isForwarding;
        boolean forwarding;
        MotionEvent cancelEvent;
        if (wasForwarding) {
            // With the base dismissPopup, a false from forwardEventToPopup ends forwarding once
            // the popup has been dismissed.
            if (this.forwardEventToPopup(event) || !this.dismissPopup()) {
                forwarding = true;
            } else {
                forwarding = false;
            }
        } else {
            if (this.shouldStartForwarding(event) && this.isEnabledForward()) {
                forwarding = true;
            } else {
                forwarding = false;
            }

            if (forwarding) {
                long now = SystemClock.uptimeMillis();
                // Action 3 is MotionEvent.ACTION_CANCEL; it stops the host treating the gesture as
                // its own tap or long click.
                cancelEvent = MotionEvent.obtain(now, now, 3, 0.0F, 0.0F, 0);
                this.view.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
        }

        this.isForwarding = forwarding;
        // Including wasForwarding consumes the event that ends forwarding, so the host never sees
        // a lone UP.
        return forwarding || wasForwarding;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Resets the gesture state so a view attached again starts fresh.
        isForwarding = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (disallowInterceptRunnable != null) view.removeCallbacks(disallowInterceptRunnable);

    }

    public class DisallowInterceptRunnable implements Runnable {
        @Override
        public void run() {
            final ViewParent parent = view.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            forwardLongPress();
        }
    }
}
