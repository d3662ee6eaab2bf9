/*
 * Shows a splash screen that moves on to MainActivity after 5 seconds, or sooner when the user
 * presses back or taps the background image. Each path sets a flag and calls navigateToMain, which
 * removes the pending timeout before starting MainActivity and finishing.
 */
package com.velrinex.mobiletopographergis;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class SplashScreenActivity extends Activity {

    public Handler handler;
    public int delayMillis = 5000; // 5 Seconds
    public boolean enabled = true;

    public boolean timeoutReached = false;         // Set to 'TRUE' when the timer runs out. Used in navigateToMain().
    public boolean backPressed = false;            // Set to 'TRUE' if the user presses back or taps the splash. Used in navigateToMain().
    public void navigateToMain() {
        // A call with neither flag set does nothing. Removing the runnable stops the timer from
        // opening MainActivity again after a tap or back press.
        if(timeoutReached == true || backPressed == true) {
            handler.removeCallbacks(timeoutRunnable);
            Intent startMainActivityIntent = new Intent(this, MainActivity.class);
            startActivity(startMainActivityIntent);
            finish();
        }
    }
    public Runnable timeoutRunnable=new Runnable() {
        @Override
        public void run() {
            timeoutReached = true;
            navigateToMain();
        }
    };
    @Override
    public void onBackPressed() {
        this.backPressed = true;
        navigateToMain();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Setting the content view again replaces the views, so the click listener must be
        // attached to the new image.
        setContentView(R.layout.splash_screen);
        findViewById(R.id.splash_IV_blurredbackground).setClickable(true);
        findViewById(R.id.splash_IV_blurredbackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed = true;
                navigateToMain();
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

        findViewById(R.id.splash_IV_blurredbackground).setClickable(true);
        findViewById(R.id.splash_IV_blurredbackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed = true;
                navigateToMain();
            }
        });

        // Created in onCreate on the main thread, so the timeout runnable also runs on the UI
        // thread.
        this.handler = new Handler();

        handler.postDelayed(timeoutRunnable, delayMillis);
    }
    @Override
    public Object onRetainNonConfigurationInstance() {
        return this.handler;
    }
}
