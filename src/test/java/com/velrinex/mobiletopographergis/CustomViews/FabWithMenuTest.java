/*
 * Builds FabWithMenu in code with two FabMenuItem children and calls onFinishInflate by hand, as
 * layout inflation would. It checks that the items start hidden, that the main button shows them
 * and that an item's click goes to the listener set for its index.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import com.velrinex.mobiletopographergis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FabWithMenuTest {
    // The survey screens' add menu: the main button opens the items, and a click on an item
    // reaches the listener set for its index.
    @Test
    public void mainButtonOpensItemsAndItemClickReachesItsListener() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FabWithMenu menu = new FabWithMenu(ctx, null);
        menu.addView(new FabMenuItem(ctx, null));
        menu.addView(new FabMenuItem(ctx, null));
        // With no inflater nothing else calls onFinishInflate; after it, the two added children
        // sit in the container checked next.
        menu.onFinishInflate();
        LinearLayout items = menu.findViewById(R.id.fwm_LL_container);
        assertEquals(2, items.getChildCount());
        // Only the second item's visibility is checked, closed here and open after the main
        // button.
        assertEquals(View.GONE, items.getChildAt(1).getVisibility());

        // The array lets the lambdas write the result; -1 means no listener ran.
        final int[] clicked = {-1};
        menu.setItemClickListener(0, v -> clicked[0] = 0);
        menu.setItemClickListener(1, v -> clicked[0] = 1);
        menu.findViewById(R.id.fwm_FAB_fab).performClick();
        assertEquals(View.VISIBLE, items.getChildAt(1).getVisibility());

        // The click goes to the item's own button inside it, not to the item view.
        items.getChildAt(1).findViewById(R.id.fmi_FAB_fab).performClick();
        assertEquals(1, clicked[0]);
    }
}
