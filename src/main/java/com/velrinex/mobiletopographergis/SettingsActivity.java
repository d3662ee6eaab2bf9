/*
 * Shows the settings screen: it binds to MTGISService, places a SettingsFragment in the container,
 * and opens three information dialogs from the options menu. The service field is filled only
 * after the connection fires and is cleared on disconnect, so any code that reads it must expect
 * null. The binding made in onCreate is released in onDestroy, guarded by serviceBound.
 */
package com.velrinex.mobiletopographergis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrinex.mobiletopographergis.DialogFragments.AboutDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.VelrinexDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.HelpDialogFragment;
import com.velrinex.mobiletopographergis.NavigationFragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity  {

    public MTGISService service;
    public SettingsFragment settingsFragment = null;
    /**
     * True only when bindService returned true; it decides whether onDestroy may call
     * unbindService.
     */
    private boolean serviceBound = false;

     // *****************************************************************************************************************
     // Service connection arrangements
     // *****************************************************************************************************************
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds because MTGISService returns its LocalBinder and runs in this app's
            // process.
            MTGISService.LocalBinder binder = (MTGISService.LocalBinder) iBinder;
            service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };
    public final void setupToolbar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setSubtitle(R.string.surveys);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setTitle("Settings");
        }
    }
    public final void showAboutDialog() {
        new AboutDialogFragment().show(getSupportFragmentManager(), "AboutDialogFragment");
    }
    public final void showVelrinexDialog() {
        new VelrinexDialogFragment().show(getSupportFragmentManager(), "VelrinexDialogFragment");
    }
    public final void showHelpDialog() {
        new HelpDialogFragment().show(getSupportFragmentManager(), "HelpDialogFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_main);
        // BIND_ABOVE_CLIENT is passed without BIND_AUTO_CREATE, so this call does not create the
        // service; onServiceConnected fires only once the service is running.
        serviceBound = bindService(new Intent(this, MTGISService.class), serviceConnection, Context.BIND_ABOVE_CLIENT);
        setupToolbar();

        // The field starts null in every new activity instance, so a fresh SettingsFragment is
        // built each time.
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }

        // After recreation the fragment manager restores the fragment tagged SettingsFragment, and
        // this check keeps it in place instead of adding a second copy.
        if (getSupportFragmentManager().findFragmentByTag("SettingsFragment") == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, settingsFragment, "SettingsFragment").commit();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        // The binding is registered whenever bindService returned true, whether or not the service was running.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and each of the three menu items opens its dialog and
        // returns true to mark the event handled. Any other id is passed to the superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }else if (id == R.id.action_velrinex) {
            showVelrinexDialog();
            return true;
        }else if (id == R.id.action_help) {
            showHelpDialog();
            return true;
        }else if (id == R.id.action_about) {
            showAboutDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
