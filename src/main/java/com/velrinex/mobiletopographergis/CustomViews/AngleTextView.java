package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velrinex.mobiletopographergis.R;

/**
 * Draws one line of text rotated by angle degrees around its start point, and sizes itself to the
 * rotated text's bounding box plus padding.
 */
public class AngleTextView extends View {
	
    /**
     * Angle of the text
     */
    public float   angle    = 0;

    /**
     * Size of the text
     */
    public float   textSize = 16;
    
    /**
     * Height of the view
     */
    public int     height   = 0;

    /**
     * Width of the view
     */
    public int     width    = 0;

    /**
     * Text color.
     */
    public int     color    = Color.GRAY;

    /**
     * Shadow color.
     */
    public int     shadowColor    = Color.BLACK;

    /**
     * Text's position X
     */
    public float   textX    = 0;

    /**
     * Text's position Y
     */
    public float   textY    = 0;

    /**
     * Shadow's distance X.
     */
    public float shadowDx = 0.0f;

    /**
     * Shadow's distance Y.
     */
    public float shadowDy = 0.0f;

    /**
     * Shadow's blur radius.
     */
    public float shadowRadius = 0.0f;

    /**
     * Text to show.
     */
    public String  text     = "AngleView";

    /**
     * Paddings
     */
    public int padding;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;

    /**
     * Text typeface style
     */
    public int typefaceStyle = Typeface.NORMAL;

    /**
     * Used to draw the text.
     */
    public final Paint paint = new Paint();

    /**
     * Context
     */
    public Context context;

    /**
     * Class constructor
     *
     * @param context
     * @param attrs
     */
    public AngleTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Compute the dimension of the view and position of the text,
     * according to the angle of the text
     */
    public void computePosition() {
        // Normalize angle
        while (this.angle >= 360)
            this.angle -= 360;
        // Brings angle into [0, 360), so 370 becomes 10 and -30 becomes 330; quadrant below is
        // then always 0 to 3 and the switch covers every case.
        while (this.angle < 0)
            this.angle += 360;

        // The cast applies to angle before the division; truncation is safe because angle is
        // non-negative here.
        int quadrant = (int) this.angle / 90;
        // Angle within its quadrant, in radians; 100 degrees gives quadrant 1 and a of 10 degrees.
        double a = (Math.PI * (this.angle % 90)) / 180.0;
        double sin = Math.sin(a);
        double cos = Math.cos(a);
        // Here width holds the text size and height the measured text length; the formulas below
        // rely on this pairing.
        float width = this.paint.getTextSize();
        float height = this.paint.measureText(this.text);
        // Each case places the baseline start so the rotated text lands inside the box, and sizes
        // the box from the rotated extents. Quadrant 0, angle 30, size 20, length 100, no padding:
        // textY = 20*0.866 = 17.3, width = 100*0.866 + 20*0.5 = 96, height = 20*0.866 + 100*0.5 =
        // 67.
        switch (quadrant) {
            case 0:
                this.textX = this.paddingLeft;
                this.textY = (float) (this.paddingTop + cos * width);
                this.width = (int) (this.paddingLeft + height * cos + width * sin + this.paddingRight);
                this.height = (int) (this.paddingTop + width * cos + height * sin + this.paddingBottom);
                break;
            case 1:
                this.textX = (float) (this.paddingLeft + height * sin);
                this.textY = this.paddingTop + 0;
                this.width = (int) (this.paddingLeft + height * sin + width * cos + this.paddingRight);
                this.height = (int) (this.paddingTop + height * cos + width * sin + this.paddingBottom);
                break;
            case 2:
                this.textX = (float) (this.paddingLeft + width * sin + height * cos);
                this.textY = (float) (this.paddingTop + height * sin);
                this.width = (int) (this.paddingLeft + width * sin + height * cos + this.paddingRight);
                this.height = (int) (this.paddingTop + width * cos + height * sin + this.paddingBottom);
                break;
            case 3:
                this.textX = (float) (this.paddingLeft + width * cos);
                this.textY = (float) (this.paddingTop + height * cos + width * sin);
                this.width = (int) (this.paddingLeft + width * cos + height * sin + this.paddingRight);
                this.height = (int) (this.paddingTop + height * cos + width * sin + this.paddingBottom);
                break;
        }
    }

    /**
     * Read and cache the main styleable attributes.
     *
     * @param attrs
     */
    public final void readAttributes(AttributeSet attrs) {
        // The indices below are R.styleable.AngleTextView entries.
        final TypedArray a = this.context.getTheme().obtainStyledAttributes(attrs, R.styleable.AngleTextView, 0, 0);

        // The TypedArray is recycled even if a read throws.
        try {
            this.angle = a.getFloat(R.styleable.AngleTextView_angle, 0);
            this.color = a.getColor(R.styleable.AngleTextView_android_textColor, Color.GRAY);
            // -1 marks the shared padding as unset, so the per-side values stand.
            this.padding = a.getDimensionPixelSize(R.styleable.AngleTextView_android_padding, -1);
            this.paddingTop = a.getDimensionPixelSize(R.styleable.AngleTextView_android_paddingTop, 0);
            this.paddingBottom = a.getDimensionPixelSize(R.styleable.AngleTextView_android_paddingBottom, 0);
            this.paddingLeft = a.getDimensionPixelSize(R.styleable.AngleTextView_android_paddingLeft, 0);
            this.paddingRight = a.getDimensionPixelSize(R.styleable.AngleTextView_android_paddingRight, 0);
            // Size in pixels, 16 px when the attribute is absent.
            this.textSize = a.getDimensionPixelSize(R.styleable.AngleTextView_android_textSize, 16);
            String text = a.getString(R.styleable.AngleTextView_android_text);
            if (text != null)
                this.text = text;
            this.typefaceStyle = a.getInteger(R.styleable.AngleTextView_android_textStyle, Typeface.NORMAL);
            this.shadowColor = a.getColor(R.styleable.AngleTextView_android_shadowColor, Color.BLACK);
            this.shadowRadius = a.getFloat(R.styleable.AngleTextView_android_shadowRadius,0.0f);
            this.shadowDx = a.getFloat(R.styleable.AngleTextView_android_shadowDx,0.0f);
            this.shadowDy = a.getFloat(R.styleable.AngleTextView_android_shadowDy,0.0f);

        } finally {
            a.recycle();
        }
    }
    /**
     * Update the Paint instance according to the current settings.
     */
    public void updatePaint() {
        // Makes sure onDraw is called for this view.
        this.setWillNotDraw(false);
        this.setDrawingCacheEnabled(true);

        this.paint.setStyle(Style.FILL);
        this.paint.setTypeface(Typeface.defaultFromStyle(typefaceStyle));
        this.paint.setColor(this.color);
        this.paint.setTextSize(this.textSize);
        // A set shared padding overrides all four per-side values, including ones read from
        // attributes.
        if (this.padding != -1) {
            this.paddingTop = this.padding;
            this.paddingBottom = this.padding;
            this.paddingLeft = this.padding;
            this.paddingRight = this.padding;
        }
        // The shadow is applied only when some shadow value is non-zero, and never in the layout
        // editor preview.
        if ((this.shadowRadius != 0.0f || this.shadowDx != 0.0f || this.shadowDy != 0) && !this.isInEditMode()) {
            this.paint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);
        }

        // Recompute the view size and the text position.
        computePosition();

        // Force a redraw.
        this.invalidate();
        // Angle, text or size can change the view's size, so layout is requested as well as a
        // redraw.
        this.requestLayout();
    }

    /**
     * Initialize the view.
     *
     * @param context
     * @param attrs
     */
    public final void init(Context context,final AttributeSet attrs) {
        // Set first: readAttributes reads the theme through this.context.
        this.context = context;

        // Read attributes for custom configuration.
        readAttributes(attrs);

        this.updatePaint();
    }

    /**
     * Called by the system when the view is being created
     * or refreshed. Draws the text.
     *
     * @param canvas
     */
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics f = this.paint.getFontMetrics();

        // Draw the text on the canvas.
        canvas.rotate(this.angle, this.textX, this.textY);
        // The canvas turns about the baseline start; raising the baseline by the descent keeps
        // descenders inside the computed box.
        canvas.drawText(this.text, this.textX, this.textY - f.descent, this.paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                //Must be this size
                width = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                //Can't be bigger than...
                width = Math.min(this.width, widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                //Be whatever you want
                width = this.width;
                break;
            default:
                width = 0;
        }

        //Measure Height
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                //Must be this size
                height = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                //Can't be bigger than...
                height = Math.min(this.height, heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                //Be whatever you want
                height = this.height;
                break;
            default:
                height = 0;
        }

        //MUST CALL THIS
        width = Math.max(width, getSuggestedMinimumWidth());
        // this.width and this.height keep the natural size, so later passes start from it.
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(width, height);
    }

    /**
     * Set the angle of the text.
     *
     * @param angle
     */
    public void setAngle(final float angle) {
        // Any value is accepted; computePosition normalizes it.
        this.angle = angle;
        this.updatePaint();
    }

    /**
     * Set the color of the text.
     *
     * @param color
     */
    public void setColor(final int color) {
        this.color = color;
        this.updatePaint();
    }
    /**
     * Set the text.
     *
     * @param text
     */
    public void setText(final String text) {
        this.text = text;
        this.updatePaint();
    }

    /**
     * Set the size of the text.
     *
     * @param size
     */
    public void setTextsize(final int size) {
        // Size in pixels.
        this.textSize = size;
        this.updatePaint();
    }

    /**
     * Set the text.
     *
     * @param resId
     */
    public void setText(final int resId) {
        this.text = getResources().getText(resId).toString();
        this.updatePaint();
    }
}
