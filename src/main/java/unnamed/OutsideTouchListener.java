/*
 * Lets a dialog react to touches outside its content when those touches reach another view.
 * onTouch rebuilds the content rectangle from the stored bounds origin and forwards any touch
 * outside it to the dialog as an altered copy, returning the dialog's answer.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
    public final Dialog dialog;
    public final int left;
    public final int top;
    public final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect bounds) {
        this.dialog = dialog;
        this.left = bounds.left;
        this.top = bounds.top;
        ViewConfiguration conf = ViewConfiguration.get(dialog.getContext());
        this.touchSlop = conf.getScaledWindowTouchSlop();
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent event) {
        // The rectangle is the content view's frame shifted by bounds.left and bounds.top.
        // Returning false for touches inside it leaves them to the normal handling.
        View content = view.findViewById(android.R.id.content);
        RectF rect = new RectF(this.left + content.getLeft(), this.top + content.getTop(), this.left + content.getLeft() + content.getWidth(), this.top + content.getTop() + content.getHeight());
        boolean touchInsideDialogContainer = rect.contains(event.getX(), event.getY());
        if (touchInsideDialogContainer) {
            return false;
        }
        MotionEvent eventToDialog = MotionEvent.obtain(event);
        // ACTION_UP (1) becomes ACTION_OUTSIDE (4). Below API 28 the copy is instead forced to
        // ACTION_DOWN (0) at a point one pixel past the scaled window touch slop on both axes, so
        // the dialog's out-of-bounds test sees it as outside.
        if (event.getAction() == 1) {
            eventToDialog.setAction(4);
        }
        if (Build.VERSION.SDK_INT < 28) {
            eventToDialog.setAction(0);
            eventToDialog.setLocation((-this.touchSlop) - 1, (-this.touchSlop) - 1);
        }
        view.performClick();
        return this.dialog.onTouchEvent(eventToDialog);
    }
}
