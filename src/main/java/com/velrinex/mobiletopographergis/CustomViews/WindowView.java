/*
 * Wraps content declared in XML in a collapsible card. The window layout is inflated into this
 * FrameLayout, and the XML children are then moved into its container. init reads the XML
 * attributes into fields and then applies margins, frame, button wiring and layout transitions in
 * that order, since each step reads fields that readAttributes set. The field size holds the
 * state: 1 shows the content and a collapse icon, 0 hides the content and shows TV_title. The
 * button toggles size through setExpanded, which notifies the WindowViewListener and refreshes the
 * views. The fields are saved and restored as a Bundle, and child view state is left out.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.AnimatedLayoutTransition;
import unnamed.MapUtils;

public class WindowView extends FrameLayout {


    /**
     * Stays 0 (transparent) until readAttributes fills it. setupViews applies it to the card only
     * when hasFrame is true.
     */
    public int frameBackground;
    /**
     * Never null once readAttributes has run, because a missing attribute becomes "".
     */
    public String title = "";
    /**
     * When false, readAttributes forces size to 1 and setupViews hides the button, so the window
     * stays open.
     */
    public boolean expandable = true;
    public boolean hasFrame = true;
    /**
     * 1 means expanded and 0 collapsed. The button switches between the two through setExpanded.
     */
    public int size = 1;
    public int dividerColor = Color.BLACK;
    public int padding = 0, paddingLeft = 0, paddingRight = 0, paddingTop = 0, paddingBottom = 0;
    public int margin = 0, marginTop = 0, marginBottom = 0, marginLeft = 0, marginRight = 0;
    /**
     * In pixels. The default of 2 stays only when the windowElevation attribute is absent.
     */
    public int windowElevation = 2;
    public boolean animateLayoutChanges = true;
    /**
     * Taken from getTag() when it is a String, otherwise "WindowView".
     */
    public String tag = "WindowView";

    public Drawable expandIcon, collapseIcon;
    public WindowViewListener listener;

    public Context context;
    /**
     * Lets the anonymous button listeners pass this window to the WindowViewListener.
     */
    public WindowView self;
    /**
     * True until the first onMeasure, which copies this view's layout size inward once.
     */
    public boolean initialMeasure = true;

    public WindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Setup the frame and the listeners of the expand button
     */
    public final void setupViews() {
        CardView cardView = findViewById(R.id.CV_window);
        // Without a frame the card becomes transparent, flat and margin-free. This overrides the
        // card margins that applyMargins set just before. With a frame, both the card and the
        // button take windowElevation.
        if (!hasFrame) {
            if (Build.VERSION.SDK_INT >= 23) {
                cardView.setCardBackgroundColor(getResources().getColor(android.R.color.transparent, null));
            } else {
                cardView.setCardBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            cardView.setCardElevation(0);
            ((MarginLayoutParams) cardView.getLayoutParams()).setMargins(0, 0, 0, 0);
            cardView.requestLayout();
        } else {
            cardView.setCardElevation(windowElevation);
            FloatingActionButton fab = findViewById(R.id.window_fab);
            fab.setCompatElevation(windowElevation);
        }
        if (hasFrame)
            cardView.setCardBackgroundColor(frameBackground);
        FloatingActionButton fab = findViewById(R.id.window_fab);
        // A non-expandable window has no button, so it can change size only through setExpanded or
        // setSize.
        fab.setVisibility(expandable ? VISIBLE : GONE);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Size 1 becomes 0 and any other value becomes 1.
                setExpanded(size == 1 ? 0 : 1);
            }
        });
        fab.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is always consumed. Without a listener, a toast shows ic_expand
                // while expanded and ic_collapse otherwise.
                if (listener != null) {
                    listener.onFabLongClick(self, size);
                } else {
                    MapUtils.showToastResource(MyApplication.getAppContext(), size == 1 ? R.drawable.ic_expand : R.drawable.ic_collapse, R.string.expandcollapse, Toast.LENGTH_SHORT);
                }
                return true;
            }
        });
        // Makes the icon and visibility match the current size. setSize depends on this too.
        updateViews();
    }

    /**
     * Apply the margins to window
     */
    public final void applyMargins() {
        // The padding fields become margins of the content layout inside the card, and the margin
        // fields become margins of the card inside this view.
        CardView cardView = findViewById(R.id.CV_window);
        LinearLayout linearLayout = findViewById(R.id.LL_wincontent);
        ((MarginLayoutParams) linearLayout.getLayoutParams()).setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);
        ((MarginLayoutParams) cardView.getLayoutParams()).setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }

    /**
     * Apply layout animations
     */
    public final void applyLayoutTransitions() {
        // The three inner groups share one transitioner and the outer RL_window gets its own. With
        // animateLayoutChanges false all four get null, which removes the animations.
        LayoutTransition myTransitioner = new AnimatedLayoutTransition(false);
        ((ViewGroup) findViewById(R.id.RL_window)).setLayoutTransition(animateLayoutChanges ? new AnimatedLayoutTransition() : null);
        ((ViewGroup) findViewById(R.id.CV_window)).setLayoutTransition(animateLayoutChanges ? myTransitioner : null);
        ((ViewGroup) findViewById(R.id.LL_wincontent)).setLayoutTransition(animateLayoutChanges ? myTransitioner : null);
        ((ViewGroup) findViewById(R.id.win_container)).setLayoutTransition(animateLayoutChanges ? myTransitioner : null);
    }


    /**
     * Update the views depending on expanded/collapsed state
     */
    public final void updateViews() {
        // Size 1 shows the collapse icon and the content and hides TV_title. Size 0 shows the
        // expand icon and TV_title and hides the content. Any other value shows the expand icon
        // and hides both the content and TV_title.
        FloatingActionButton fab = findViewById(R.id.window_fab);
        fab.setImageDrawable(size == 1 ? collapseIcon : expandIcon);
        findViewById(R.id.TV_title).setVisibility(size == 0 ? VISIBLE : GONE);
        findViewById(R.id.LL_wincontent).setVisibility(size == 1 ? VISIBLE : GONE);
        ((AngleTextView) findViewById(R.id.ATV_title)).setText(title);
        ((TextView) findViewById(R.id.TV_title)).setText(title);
        // The divider color is applied on every refresh, so a color restored from the Bundle takes
        // effect here.
        findViewById(R.id.IV_divider).setBackgroundColor(dividerColor);

    }

    /**
     * Sets view properties based on xml attributes
     * @param attrs XML attributes
     */
    public final void readAttributes(AttributeSet attrs) {
        Resources.Theme t = context.getTheme();
        // Reading through the theme lets attributes that point at theme values resolve.
        TypedArray a = t.obtainStyledAttributes(attrs, R.styleable.WindowView, 0, 0);

        // The title may hold a literal string or a string resource id. A nonzero int is resolved as
        // a resource. If the int read fails, the literal is kept, and a missing value becomes "".
        title = a.getString(R.styleable.WindowView_android_title);
        int id = 0;
        try {
            id = a.getInt(R.styleable.WindowView_android_title, 0);
        } catch (Exception ignored) {
        }
        if (id != 0)
            title = getResources().getString(id);
        if (title == null)
            title = "";

        // expandable is read before size because it decides whether the size attribute is used at
        // all.
        expandable = a.getBoolean(R.styleable.WindowView_expandable, true);
        hasFrame = a.getBoolean(R.styleable.WindowView_hasFrame, true);
        // Without the attribute the frame is white.
        frameBackground = a.getColor(R.styleable.WindowView_frameBackground, ContextCompat.getColor(context, android.R.color.white));
        size = expandable ? a.getInt(R.styleable.WindowView_size, 1) : 1;
        dividerColor = a.getColor(R.styleable.WindowView_dividerColor, Color.BLACK);
        // Each side falls back to android:padding, which falls back to the dimension resource. For
        // example, padding 8px with paddingTop 4px gives top 4 and 8 on the other sides.
        padding = a.getDimensionPixelSize(R.styleable.WindowView_android_padding,
                (int) getResources().getDimension(R.dimen.windowView_default_padding));
        paddingLeft = a.getDimensionPixelSize(R.styleable.WindowView_android_paddingLeft, padding);
        paddingRight = a.getDimensionPixelSize(R.styleable.WindowView_android_paddingRight, padding);
        paddingTop = a.getDimensionPixelSize(R.styleable.WindowView_android_paddingTop, padding);
        paddingBottom = a.getDimensionPixelSize(R.styleable.WindowView_android_paddingBottom, padding);

        // Same fallback chain as the padding, with the result later applied to the card by
        // applyMargins.
        margin = a.getDimensionPixelSize(R.styleable.WindowView_android_layout_margin,
                (int) getResources().getDimension(R.dimen.windowView_default_margin));
        marginLeft = a.getDimensionPixelSize(R.styleable.WindowView_android_layout_marginLeft, margin);
        marginRight = a.getDimensionPixelSize(R.styleable.WindowView_android_layout_marginRight, margin);
        marginTop = a.getDimensionPixelSize(R.styleable.WindowView_android_layout_marginTop, margin);
        marginBottom = a.getDimensionPixelSize(R.styleable.WindowView_android_layout_marginBottom, margin);

        // The current field (2) is the default, so the value is kept when the attribute is absent.
        windowElevation = a.getDimensionPixelSize(R.styleable.WindowView_windowElevation, windowElevation);
        animateLayoutChanges = a.getBoolean(R.styleable.WindowView_android_animateLayoutChanges, animateLayoutChanges);
        if (getTag() != null && getTag() instanceof String)
            tag = (String) getTag();
        else
            tag = "WindowView";
        // The TypedArray is released before the icons load, since they do not need it.
        a.recycle();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            expandIcon = getResources().getDrawable(R.drawable.ic_expand, null);
            collapseIcon = getResources().getDrawable(R.drawable.ic_collapse, null);
        } else {
            expandIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_expand);
            collapseIcon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_collapse);
        }
        // Both icons are tinted white to sit on the button, and updateViews swaps between them.
        expandIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null), PorterDuff.Mode.SRC_IN);
        collapseIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null), PorterDuff.Mode.SRC_IN);

    }

    /**
     * Initialize window
     * @param context UI context
     * @param attrs XML attributes
     */
    public final void init(final Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is added as child 0 before the XML children arrive. onFinishInflate relies on
        // this to move only the later children.
        inflater.inflate(R.layout.window, this, true);
        self = this;
        this.context = context;
        // These steps must run in this order: the later three read the fields filled here, and
        // setupViews overrides margins that applyMargins set.
        readAttributes(attrs);
        applyMargins();
        setupViews();
        applyLayoutTransitions();
    }

    /**
     * Clear the window listener
     */
    public void clearListener() {
        // Afterwards the button long press falls back to the toast and expansion changes go
        // unreported.
        if (listener != null)
            listener = null;
    }

    /**
     * Moves the children declared in XML into the window container
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Each pass moves child 1, which keeps the XML children in order inside win_container. The
        // loop stops when only the inflated layout remains at index 0.
        while (getChildCount() > 1) {
            ViewGroup windowContainer = findViewById(R.id.win_container);
            View child = getChildAt(1);
            removeViewAt(1);
            windowContainer.addView(child, child.getLayoutParams());
        }
    }

    /**
     * On the first measure, apply this view's layout size to the inner layouts
     * @param widthMeasureSpec width measure spec
     * @param heightMeasureSpec height measure spec
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Copies this view's declared width and height, such as MATCH_PARENT or a fixed pixel
        // value, into the four inner layouts once. Later changes to this view's LayoutParams are
        // not copied inward.
        if (initialMeasure) {
            //Apply new measurements to all children
            RelativeLayout relativeLayout = findViewById(R.id.RL_window);
            // LayoutParams here is FrameLayout.LayoutParams, since RL_window is a direct child of
            // this FrameLayout.
            LayoutParams params = (LayoutParams) relativeLayout.getLayoutParams();
            params.width = getLayoutParams().width;
            params.height = getLayoutParams().height;

            CardView cardView = findViewById(R.id.CV_window);
            RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            cardParams.width = getLayoutParams().width;
            cardParams.height = getLayoutParams().height;


            LinearLayout linearLayout = findViewById(R.id.LL_wincontent);
            // CardView is a FrameLayout, so the content layout inside it also has FrameLayout
            // params.
            params = (LayoutParams) linearLayout.getLayoutParams();
            params.width = getLayoutParams().width;
            params.height = getLayoutParams().height;

            FrameLayout frameLayout = findViewById(R.id.win_container);
            LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            frameParams.width = getLayoutParams().width;
            frameParams.height = getLayoutParams().height;
            initialMeasure = false;
        }

        // The parent measures after the inner params are changed, so the first pass already uses
        // the copied sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Restore the window view instance
     * @param state saved state
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle from onSaveInstanceState is unpacked. Each key falls back to the current
        // field, and a null title keeps the current one.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The parent's own state is stored under "SuperClass" and must be handed back to it
            // first.
            super.onRestoreInstanceState(bundle.getParcelable("SuperClass"));
            String title = bundle.getString("title");
            if (title != null)
                this.title = title;
            expandable = bundle.getBoolean("expandable", expandable);
            hasFrame = bundle.getBoolean("hasFrame", hasFrame);
            frameBackground = bundle.getInt("frameBackground", frameBackground);
            size = bundle.getInt("size", size);
            dividerColor = bundle.getInt("dividerColor", dividerColor);
            padding = bundle.getInt("padding", padding);
            paddingLeft = bundle.getInt("paddingLeft", paddingLeft);
            paddingRight = bundle.getInt("paddingRight", paddingRight);
            paddingTop = bundle.getInt("paddingTop", paddingTop);
            paddingBottom = bundle.getInt("paddingBottom", paddingBottom);

            margin = bundle.getInt("margin", margin);
            marginLeft = bundle.getInt("marginLeft", marginLeft);
            marginRight = bundle.getInt("marginRight", marginRight);
            marginTop = bundle.getInt("marginTop", marginTop);
            marginBottom = bundle.getInt("marginBottom", marginBottom);

            windowElevation = bundle.getInt("windowelevation", windowElevation);
            animateLayoutChanges = bundle.getBoolean("animateLayoutChanges", animateLayoutChanges);
            // Only updateViews runs here, so the restored title, size and divider color are
            // applied at once. Frame, margin and transition fields reach the views when
            // setupViews, applyMargins or applyLayoutTransitions runs again.
            updateViews();

        } else
            super.onRestoreInstanceState(state);
    }

    /**
     * Save the window view instance
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // The keys here must match the ones read in onRestoreInstanceState. For example, elevation
        // uses "windowelevation" in both.
        Bundle bundle = new Bundle();
        bundle.putParcelable("SuperClass", super.onSaveInstanceState());

        bundle.putBoolean("expandable", expandable);
        bundle.putBoolean("hasFrame", hasFrame);
        bundle.putInt("frameBackground", frameBackground);
        bundle.putString("title", title);
        bundle.putInt("size", size);
        bundle.putInt("dividerColor", dividerColor);

        bundle.putInt("padding", padding);
        bundle.putInt("paddingLeft", paddingLeft);
        bundle.putInt("paddingRight", paddingRight);
        bundle.putInt("paddingTop", paddingTop);
        bundle.putInt("paddingBottom", paddingBottom);

        bundle.putInt("margin", margin);
        bundle.putInt("marginLeft", marginLeft);
        bundle.putInt("marginRight", marginRight);
        bundle.putInt("marginTop", marginTop);
        bundle.putInt("marginBottom", marginBottom);

        bundle.putInt("windowelevation", windowElevation);
        bundle.putBoolean("animateLayoutChanges", animateLayoutChanges);

        bundle.putBoolean("initialMeasure", initialMeasure);
        return bundle;
    }

    @Override
    public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Restores only this view's own state, so the views moved into win_container neither
        // receive nor supply saved state through this window.
        super.dispatchThawSelfOnly(container);
    }

    @Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view, the counterpart of the restore above.
        super.dispatchFreezeSelfOnly(container);
    }

    public boolean getAnimateLayoutChanges() {
        return animateLayoutChanges;
    }

    /**
     * Reapplies the transitions at once, so the change affects the next layout change.
     */
    public void setAnimateLayoutChanges(boolean animateLayoutChanges) {
        this.animateLayoutChanges = animateLayoutChanges;
        applyLayoutTransitions();
    }

    /**
     * Set expansion state
     * @param size state
     */
    public void setExpanded(int size) {
        // Setting the current value does nothing and calls no listener. On a change the listener
        // is notified before the views refresh.
        if (size != this.size) {
            this.size = size;
            if (listener != null)
                listener.onExpandedChanged(this, size);
            updateViews();
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Unlike setExpanded, this skips the listener and reruns setupViews, which rebuilds the frame
     * and the button listeners before refreshing the views.
     */
    public void setSize(int size) {
        this.size = size;
        setupViews();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        updateViews();
    }

    /**
     * Same as the String version, with the text flattened via toString(). A null argument would
     * throw here.
     */
    public void setTitle(CharSequence charSequence) {
        this.title = charSequence.toString();
        updateViews();
    }

    public void setWindowViewListener(WindowViewListener listener) {
        this.listener = listener;
    }

    /**
     * Handler for long clicks on the expand button and for expand/collapse changes
     */
    public interface WindowViewListener {
        /**
         * The default shows the same toast the window shows without a listener. Implementers
         * override it to replace that.
         */
        default void onFabLongClick(WindowView windowView, int size) {
            MapUtils.showToastResource(MyApplication.getAppContext(), size == 1 ? R.drawable.ic_expand : R.drawable.ic_collapse, R.string.expandcollapse, Toast.LENGTH_SHORT);
        }

        /**
         * Called from setExpanded only when the size actually changes. The default does nothing.
         */
        default void onExpandedChanged(WindowView windowView, int newSize) {
        }
    }
}
