/*
 * A LinearLayout that shows an expandable menu behind a main floating action button. The
 * constructor inflates the button-plus-container layout and reads the attributes. onFinishInflate
 * then moves every FabMenuItem declared as a direct XML child into the container and hides the
 * items without animation. Each tap on the main button flips the shared expanded flag and animates
 * the items in or out. The flag, the button image and the button's visibility survive
 * configuration changes through a Bundle.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrinex.mobiletopographergis.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;


public class FabWithMenu extends LinearLayout {
    public Context context;
    /**
     * Falls back to the app icon unless the image attribute overrides it. animateItems reapplies
     * it to the main button on every call.
     */
    public int imageResource = R.drawable.app_icon;
    public boolean parentFabVisible = true;
    /**
     * The single source of truth for menu state: initViews and animateItems read it, and the click
     * handler and setExpanded write it before animating.
     */
    public boolean expanded = false;

    public FabWithMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    /**
     * Runs after inflation, on restore and when parentFabVisible changes. Items moved on an
     * earlier call are no longer direct children, so a repeat call only re-sets the listener and
     * the button's visibility.
     */
    public final void initViews() {
        final FloatingActionButton parentFab = findViewById(R.id.fwm_FAB_fab);
        final LinearLayout container = findViewById(R.id.fwm_LL_container);

        if (parentFab != null) {
            parentFab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped first because animateItems decides between showing and
                    // hiding from its current value.
                    expanded = !expanded;
                    animateItems(true);
                }
            });
        }

        if (parentFab != null) {
            parentFab.setVisibility(parentFabVisible ? VISIBLE : GONE);
        }

        // Move the menu items declared as direct children into the item container
        if (container != null) {
            for (int x = 0; x < this.getChildCount(); x++) {
                View v = this.getChildAt(x);
                if (v instanceof FabMenuItem) {
                    v.setVisibility(expanded ? VISIBLE : GONE);
                    // Removing child x shifts every later child down one slot. The decrement makes
                    // the next pass re-read index x; with children [A, item, B], removing the item
                    // at 1 puts B at 1, which is checked next.
                    this.removeViewAt(x);
                    x--;
                    container.addView(v);
                    // The cast assumes the item carries LinearLayout params. Gravity is set after
                    // the move so that it takes effect inside the container.
                    LayoutParams lp = (LayoutParams) v.getLayoutParams();
                    lp.gravity = Gravity.RIGHT;
                    v.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * With customization false, items only switch between VISIBLE and GONE, with no animation.
     * Each FabMenuItem must hold a FrameLayout as its first child, or the cast fails.
     */
    public final void animateItems(boolean customization) {
        final FloatingActionButton parentFab = findViewById(R.id.fwm_FAB_fab);
        if (parentFab != null) {
            parentFab.setImageResource(imageResource);
        }

        final LinearLayout container = findViewById(R.id.fwm_LL_container);
        if (container != null) {
            for (int x = 0; x < container.getChildCount(); x++) {
                final View v = container.getChildAt(x);
                if (v instanceof FabMenuItem) {
                    FrameLayout frameLayout = (FrameLayout) ((FabMenuItem) v).getChildAt(0);
                    View tv = frameLayout.getChildAt(0);

                    if (expanded) {
                        v.setVisibility(VISIBLE);

                        if (customization) {
                            // Scales width from 0 to full with the pivot at the parent's right
                            // edge and vertical middle, so each item's first view grows leftward
                            // out of the right side.
                            Animation anim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
                                    Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.5f);
                            anim.setDuration(200L);
                            // Later items start sooner. With 3 items, scale offsets are 150, 100
                            // and 50 ms for x = 0, 1, 2, and the fade offsets below are one step
                            // shorter: 100, 50 and 0 ms.
                            anim.setStartOffset((container.getChildCount() - x) * 50L);
                            anim.setInterpolator(new DecelerateInterpolator());

                            Animation animAlpha = new AlphaAnimation(0.0f, 1.0f);
                            animAlpha.setDuration(200L);
                            animAlpha.setStartOffset((container.getChildCount() - x - 1) * 50L);
                            frameLayout.startAnimation(animAlpha);
                            tv.startAnimation(anim);
                        }
                    } else if (customization) {
                        // On collapse the first item fades first: x = 2 waits 50 ms.
                        Animation anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(200L);
                        anim.setStartOffset(x * 25L);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Visibility drops to GONE only after the fade ends; hiding
                                // earlier would cut the animation off.
                                v.setVisibility(GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        frameLayout.startAnimation(anim);
                    } else {
                        v.setVisibility(GONE);
                    }
                }
            }
        }
    }

    /**
     * Missing attributes keep the current field values, because those are passed as the defaults.
     */
    public final void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Reads this.context, so initLayout must set it first. With null attrs the field
            // defaults stay.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FabWithMenu, 0, 0);

            imageResource = a.getResourceId(R.styleable.FabWithMenu_image, imageResource);
            parentFabVisible = a.getBoolean(R.styleable.FabWithMenu_parentFabVisible, parentFabVisible);

            // The TypedArray must be recycled after reading.
            a.recycle();
        }
    }

    /**
     * The context field must be assigned before loadAttributes, which reads it rather than its
     * parameter.
     */
    public final void initLayout(Context context, AttributeSet attrs) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fab_with_menu, this, true);

        this.context = context;

        loadAttributes(attrs);
    }

    /**
     * The index counts the container's children. Out-of-range indexes are ignored. Inside each
     * item's FrameLayout, the label is child 0 and the button is child 1, and both get the same
     * listener so tapping either one acts alike.
     */
    public void setItemClickListener(int index, OnClickListener clk) {
        LinearLayout container = findViewById(R.id.fwm_LL_container);
        if (index < 0 || index >= container.getChildCount()) {
            return;
        }
        FabMenuItem item = (FabMenuItem) container.getChildAt(index);
        FrameLayout frameLayout = (FrameLayout) item.getChildAt(0);
        FloatingActionButton fab = (FloatingActionButton) frameLayout.getChildAt(1);
        TextView tv = (TextView) frameLayout.getChildAt(0);

        tv.setOnClickListener(clk);
        fab.setOnClickListener(clk);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        animateItems(false);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The parent's state sits under "SuperClass", the same key onSaveInstanceState writes.
            super.onRestoreInstanceState(bundle.getParcelable("SuperClass"));

            imageResource = bundle.getInt("fwmImageResource", imageResource);
            expanded = bundle.getBoolean("expanded", expanded);
            parentFabVisible = bundle.getBoolean("parentFabVisible", parentFabVisible);
            // Reapplies the restored parentFabVisible to the main button.
            initViews();

            // The button's visibility and the expanded state are reapplied here, without animation.
            if (expanded) {
                animateItems(false);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Every key here must match the keys read in onRestoreInstanceState.
        bundle.putParcelable("SuperClass", super.onSaveInstanceState());
        bundle.putInt("fwmImageResource", imageResource);
        bundle.putBoolean("expanded", expanded);
        bundle.putBoolean("parentFabVisible", parentFabVisible);
        return bundle;
    }

    public void setExpanded(boolean expanded) {
        // Requesting the state already held does nothing, so no animation replays.
        if (this.expanded != expanded) {
            this.expanded = expanded;
            animateItems(true);
        }
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setParentFabVisible(boolean parentFabVisible) {
        this.parentFabVisible = parentFabVisible;
        // initViews is what applies the new visibility to the main button.
        this.initViews();
    }

}
