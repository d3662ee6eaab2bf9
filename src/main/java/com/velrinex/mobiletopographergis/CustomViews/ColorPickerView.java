/*
 * Draws a hue-by-brightness panel and turns touches back into colours. onDraw lays a left-to-right
 * hue gradient, darkens it with a top-to-bottom transparent-to-black gradient, and circles the
 * position of the current colour. onTouchEvent maps the touch point back through the same two
 * axes, stores the colour and notifies the listener. The color field is shared by both paths, and
 * each writer calls invalidate so the marker follows.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue (across) and brightness (down) panel at full saturation. A touch picks the colour under the
 * finger, keeping the current alpha, and reports it to the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public int color = Color.WHITE;
    public OnColorChangedListener listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(3f);
        marker.setColor(Color.BLACK);
        setMinimumHeight(200);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        int[] hues = new int[7];
        // Seven stops at 0, 60, ..., 300 and 360 % 360 = 0 make the gradient start and end on red,
        // so the full hue circle spans the width.
        for (int i = 0; i < 7; i++) hues[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        paint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // The black overlay goes from none at the top to opaque at the bottom, so brightness falls
        // from 1 to 0 down the view, matching the 1 - y / h used by onTouchEvent.
        paint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // This inverts the touch mapping, ignoring saturation: pure blue (hue 240, value 1) on a
        // 300-pixel-wide view sits at x = 200, y = 0.
        canvas.drawCircle(hsv[0] / 360f * w, (1f - hsv[2]) * h, 12f, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The minimum of 1 keeps the divisions below finite before layout; clamping to w - 1 and h
        // - 1 keeps hue under 360 and value above 0, e.g. x = 400 on a 360-wide view becomes 359,
        // hue 359.
        int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        float x = Math.max(0, Math.min(event.getX(), w - 1)), y = Math.max(0, Math.min(event.getY(), h - 1));
        color = Color.HSVToColor(Color.alpha(color), new float[]{x / w * 360f, 1f, 1f - y / h});
        invalidate();
        if (listener != null) listener.onColorChanged(color);
        // Consuming the event, including the first down, keeps the following move events coming,
        // so dragging updates the colour continuously.
        return true;
    }
}
