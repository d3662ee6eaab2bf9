/*
 * Swaps a TextView's text with a fade: the old text fades out over the full duration, then the new
 * text is set as it fades back in over half that time. animateTextChange stores the pending text
 * and half duration, and the fade-out listener's end callback starts the fade-in.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextFadeView extends AppCompatTextView {

    public ValueAnimator fadeInAnimator;
    public ValueAnimator fadeOutAnimator;
    public CharSequence pendingText;
    public int halfDuration;

    public TextFadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimators();
    }

    /**
     * A duration of 400 gives a 400 ms fade-out and a 200 ms fade-in. Cancelling the fade-in first
     * stops it from running against the new fade-out, and a newer call replaces pendingText, so
     * only the latest text is shown.
     */
    public void animateTextChange(final CharSequence newText, int duration) {
        pendingText= newText;
        halfDuration = duration / 2;
        fadeOutAnimator.setDuration(duration);
        fadeInAnimator.cancel();
        fadeOutAnimator.start();

    }

    public void initAnimators() {
        fadeInAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        fadeOutAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        fadeOutAnimator
                .addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startFadeIn();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
    }

    public final void startFadeIn() {
        fadeInAnimator.setDuration(halfDuration);
        fadeInAnimator.start();
        // The text changes at the start of the fade-in, while alpha is still 0.
        setText(pendingText);
    }

    public void animateTextResource(int stringID, int duration) {

        CharSequence text = getResources().getText(stringID);
        animateTextChange(text, duration);
    }
}
