/*
 * Compound LinearLayout button that shows a coordinate-system label beside a system icon and a
 * spinner triangle, with its children inflated from a layout resource. Construction runs init,
 * which inflates the children, reads the XML attributes, sets up the scale-in animation and then
 * applies the theme. applyTheme must run after readAttributes because it branches on theme, and
 * updateViews needs the inflated children. The public fields are the state that updateViews copies
 * into the children, and save and restore move all of them together in one Bundle.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrinex.mobiletopographergis.R;

public class CGSButtonView extends LinearLayout {

    /**
     * Text, colors and drawables shown by the button.
     */
    public String text;
    /**
     * textColor and shadowColor hold resolved color values, not resource ids; the three drawable
     * fields hold resource ids chosen by applyTheme.
     */
    public int textColor;
    public int shadowColor;
    public int wgsDrawable;
    public int crsDrawable;
    public int spinnerDrawable;

    /**
     * Background type
     * 0: dark
     * 1: light
     */
    public int theme;

    /**
     * Coordinate system:
     * 0: WGS84
     * 1: CRS
     */
    public int coordSystem;

    /**
     * Scale animation
     */
    public final Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    public CGSButtonView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context,attrs);
    }

    /**
     * Theme 0 picks the dark drawables with white text on a black shadow; any other value picks
     * the light drawables with red text on a white shadow. The colors are then resolved and pushed
     * to the children.
     */
    public final void applyTheme(Context context){

        setFocusable(true);
        setClickable(true);

        int textcolorId;
        int shadowColorId;
        if (theme == 0) {
            wgsDrawable = R.drawable.wgs2_dark;
            crsDrawable = R.drawable.utm2_dark;
            spinnerDrawable = R.drawable.spinner_triangle_dark;
            shadowColorId = android.R.color.black;
            textcolorId = android.R.color.white;
        } else {
            wgsDrawable = R.drawable.wgs2_light;
            crsDrawable = R.drawable.utm2_light;
            spinnerDrawable = R.drawable.spinner_triangle_light;
            textcolorId = R.color.red_700;
            shadowColorId = android.R.color.white;
        }
        // From API 23 on, getColor takes the context theme; older releases only have the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= 23) {
            this.textColor = getResources().getColor(textcolorId, context.getTheme());
            this.shadowColor = getResources().getColor(shadowColorId, context.getTheme());
        }else{
            this.textColor = context.getResources().getColor(textcolorId);
            this.shadowColor = context.getResources().getColor(shadowColorId);
        }
        updateViews();
    }

    /**
     * Needs the children inflated by init, because findViewById returns null before that and the
     * setter calls below would throw.
     */
    public final void updateViews() {
        final TextView textview = (TextView) findViewById(R.id.si_TVcurgs);
        textview.setTextColor(this.textColor);
        // A blur of 25 with no offset gives an even glow around the text in the shadow color.
        textview.setShadowLayer(25.0f,0f,0f,this.shadowColor);
        textview.setText(this.text);
        ImageView imageview = (ImageView) findViewById(R.id.si_IVcurgs);
        // coordSystem 0 shows the WGS icon; any other value shows the CRS icon.
        imageview.setImageResource(this.coordSystem == 0 ? this.wgsDrawable : this.crsDrawable);
        imageview = (ImageView) findViewById(R.id.si_IVspinner);
        imageview.setImageResource(this.spinnerDrawable);
    }

    /**
     * Function to read and cache the most used attributes in the custom xml style.
     *
     * @param context
     *          Context of the parent view.
     * @param attrs
     *          Attributes to read.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        // Without attrs the fields keep their defaults: theme 0 (dark), coordSystem 0, and text
        // null.
        if (attrs == null)
            return ;

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CGSButtonView,0,0);
        this.theme = a.getInteger(R.styleable.CGSButtonView_parent_background,0);
        this.coordSystem = a.getInteger(R.styleable.CGSButtonView_coordSystem,0);

        // The text attribute is read twice: as a string, and as a resource id when it holds a
        // resource reference. Any other value gives no id, which leaves resid at 0.
        this.text = a.getString(R.styleable.CGSButtonView_text);
        int resid = 0;
        try{
            resid = a.getResourceId(R.styleable.CGSButtonView_text, 0);
        } catch (Exception ignored){
        }
        // A resolved resource id overrides the raw string read above.
        if (resid != 0){
            this.text = getResources().getString(resid);
        }
        // Falls back to this label when the attribute is absent or resolves to null.
        if (this.text == null)
            this.text = "WGS 84";

        // Recycling returns the TypedArray to the pool, so it has to come after every read.
        a.recycle();
    }

    /**
     * Specific set-up of the view.
     *
     * @param context
     * @param attrs
     */
    public final void init(Context context, AttributeSet attrs) {
        // Inflate the xml UI and add it to the view.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated children are added straight to this layout,
        // which lets findViewById reach them.
        inflater.inflate(R.layout.cgsbutton, this, true);

        readAttributes(context, attrs);
        configureAnimation();

        applyTheme(context);
    }

    /**
     * Setup the animation used to scale the view in.
     */
    public final void configureAnimation() {
        // Scales from 0 to 1 around the view's center. The default start delay is 350 ms and the
        // duration is 250 ms.
        this.animation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        this.animation.setStartOffset(350);
        this.animation.setDuration(250);
    }

    /**
     * Update the coordinates systems.
     *
     * @param coordSystem
     */
    public void setCoordSystem(int coordSystem, boolean runAnimation) {
        // Ignores values other than 0 and 1, and ignores a repeat of the current system, so
        // nothing is refreshed or animated needlessly.
        if ( (coordSystem == 0 || coordSystem == 1) && this.coordSystem != coordSystem ) {
            this.coordSystem = coordSystem;
            updateViews();
            if (runAnimation) {
                if (this.animation != null) {
                    // The zero offset stays on the shared animation, so later playAnimation calls
                    // also start at once until the offset is set again.
                    this.animation.setStartOffset(0);
                    playAnimation();
                }
            }
        }
    }

    /**
     * Start this button animation after delaying it.
     *
     * @param delay
     *         The amount of time to wait, in milliseconds.
     */
    public void playAnimationDelayed(long delay) {
        // The new offset is kept after playing and applies to later playAnimation calls as well.
        this.animation.setStartOffset(delay);
        this.startAnimation(this.animation);
    }

    /**
     * Start this button animation.
     */
    public void playAnimation() {
        this.startAnimation(this.animation);
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle from onSaveInstanceState is unpacked here; any other state goes straight
        // to the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("SuperClass");
            super.onRestoreInstanceState(superState);
            // Keys must match those written in onSaveInstanceState. A missing key keeps the
            // current field value.
            this.theme = bundle.getInt("parent_background",this.theme);
            this.coordSystem = bundle.getInt("state",this.coordSystem);
            String s = bundle.getString("text");
            if (s != null)
                this.text = s;
            this.textColor = bundle.getInt("textColor",this.textColor);
            this.shadowColor = bundle.getInt("shadowColor",this.shadowColor);
            this.wgsDrawable = bundle.getInt("back_drawable_WGS",this.wgsDrawable);
            this.crsDrawable = bundle.getInt("back_drawable_CRS",this.crsDrawable);
            this.spinnerDrawable = bundle.getInt("spinner_drawable",this.spinnerDrawable);
            updateViews();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested under its own key so restore can hand it back unchanged.
        bundle.putParcelable("SuperClass", super.onSaveInstanceState());

        bundle.putInt("parent_background",this.theme);
        bundle.putInt("state",this.coordSystem);
        bundle.putString("text",this.text);
        bundle.putInt("textColor",this.textColor);
        bundle.putInt("shadowColor",this.shadowColor);
        bundle.putInt("back_drawable_WGS",this.wgsDrawable);
        bundle.putInt("back_drawable_CRS",this.crsDrawable);
        bundle.putInt("spinner_drawable",this.spinnerDrawable);
        return bundle;
    }

    /**
     * Updates the label only; colors and icons are left as they are.
     */
    public void setText(CharSequence text) {
        this.text = text.toString();
        TextView textview = (TextView) findViewById(R.id.si_TVcurgs);
        textview.setText(this.text);
    }

    public void setText(int textid) {
        this.text = getResources().getString(textid);
        TextView textview = (TextView) findViewById(R.id.si_TVcurgs);
        textview.setText(this.text);
    }

    @Override
    public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Restores only this view's own state, not its children's. The children get their content
        // from updateViews in onRestoreInstanceState instead.
        super.dispatchThawSelfOnly(container);
    }

    @Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves only this view's own state. Otherwise child views with the same ids in several
        // buttons would share one saved entry.
        super.dispatchFreezeSelfOnly(container);
    }

    /**
     * Sets the delay for the next playAnimation call; setCoordSystem with animation resets it to
     * 0.
     */
    public void setAnimationDelay(long delay) {
        this.animation.setStartOffset(delay);
    }
}
