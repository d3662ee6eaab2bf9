package com.velrinex.mobiletopographergis.CustomViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxFadeView extends AppCompatCheckBox
{
    public CharSequence pendingText;
    public ValueAnimator fadeInAnimator, fadeOutAnimator;

    public int halfDuration;

    public CheckBoxFadeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAnimators();
    }

    /**
     * The fade-out runs the full duration and the fade-in half of it: 400 gives 400 ms out, then
     * 200 ms in, 600 ms in all. Odd values round down, so 401 gives 200.
     */
    public void setTextWithFade(CharSequence text, int duration)
    {
        //We store the text for later
        pendingText = text;

        //The fade in of the new text uses half of the duration
        halfDuration = duration / 2;

        fadeOutAnimator.setDuration(duration);
        fadeInAnimator.cancel();
        fadeOutAnimator.start();
    }

    public void setTextResWithFade(int resid, int duration)
    {
        CharSequence text = getResources().getText(resid);
        setTextWithFade(text, duration);
    }

    public void initAnimators()
    {
        fadeInAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        fadeOutAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);

        fadeOutAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {
                // Not needed
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                //Once the animation of fading out the old text has finished we start the fade in
                //of the new text.
                showPendingText();
            }

            // A cancelled fade-out never calls showPendingText, so the old text stays at whatever
            // alpha it reached.
            @Override
            public void onAnimationCancel(Animator animator) {
                // Not needed
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Not needed
            }
        });

    }

    public final void showPendingText()
    {
        fadeInAnimator.setDuration(halfDuration);
        fadeInAnimator.start();

        // The fade-in has just started from alpha 0, so the text swap itself is not visible.
        setText(pendingText);
    }
}
