/*
 * Shows and edits one point of a shape: its label, notes, photo and coordinates, which appear
 * either as WGS84 latitude and longitude (decimal or degrees, minutes and seconds) or as projected
 * gx, gy and gz values with zone and N/S fields. The point arrives through fragment arguments or
 * saved state, and its values become cached texts and a shared CoordinatePoint. User edits flow
 * from text watchers into that CoordinatePoint, from there into the other fields and the point,
 * and then to a parent fragment through PointDetailsListener. onCreate must run before
 * onCreateView, which must run before the setup steps in onViewCreated, because those steps read
 * rootView without checking it. A shared editing flag stops field refreshes from feeding back into
 * the watchers.
 */
package com.velrinex.mobiletopographergis.OtherFragments;

import androidx.core.content.ContextCompat;
import android.widget.PopupMenu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;

import unnamed.AnimatedLayoutTransition;
import unnamed.AppSettings;
import unnamed.BitmapUtils;
import unnamed.CoordinatePoint;
import unnamed.DrawableResources;
import unnamed.MapUtils;
import unnamed.Point2;
import unnamed.Shape;

/**
 * Implements the preference listener so that a change in the app settings reloads the units and
 * the coordinate system and redraws every field. It is registered in onResume and removed in
 * onPause, so it only reacts while the fragment is resumed.
 */
public class PointDetailsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    //Callback interface
    public interface PointDetailsListener {
        /**
         * Click event callback
         * @param newState New state of the lat_lon input mode
         * @param position Position of the point in its parent shape points list
         */
        void onLatLonModeChanged(boolean newState, int position);
        /**
         * Click event callback
         * @param newState New state of the CGS id
         * @param position Position of the point in its parent shape points list
         */
        void onSridChanged(int newState, int position);
        /**
         * Data change callback
         */
        void onDataChanged();
        /**
         * Click event callback
         * @param position Position of the point in its parent shape points list
         * @param offset Position offset of the point
         */
        void onPositionOffsetChanged(int position, int offset);
        /**
         * Map screenshot request callback
         * @param position Position of the point in its parent shape points list
         * @param point Point to take the screenshot for
         */
        void onScreenshotRequested(int position, Point2 point);
    }

    //Control booleans
    public final boolean ready = true;
    /**
     * Re-entry guard shared by every text watcher, refreshFieldsExcept and refreshUi. While it is
     * true, a watcher only stores the new text and skips the conversion, save and notify steps, so
     * programmatic setText calls can't start another full update pass.
     */
    public boolean editing = false;
    /**
     * true shows the decimal latitude and longitude rows and false shows the degree, minute and
     * second rows. It only matters while srid is 4326.
     */
    public boolean latLonMode = true;
    /**
     * Set by every setPhoto call. It is true when the user picked the photo (menu, camera or
     * gallery), which stops a PhotoLoadTask that finishes later from replacing that choice with
     * the stored picture.
     */
    public boolean photoChosen = false;
    /**
     * true only when setPhoto received a real bitmap. The placeholder image that is built for a
     * null bitmap leaves it false.
     */
    public boolean hasPhoto = false;
    //Listener
    public PointDetailsListener listener = null;
    /**
     * Null until onCreateView runs. The update methods check for null, but the setup methods and
     * readText assume it is already set.
     */
    public ViewGroup rootView = null;
    public Shape shape = null;
    public Point2 point = null;
    public String parent = "";
    /**
     * Index of the point in its parent shape's point list. It is passed back with every listener
     * callback so the parent can tell which point changed.
     */
    public int position;
    /**
     * Added to position for the shown position number. With the default -1 and position 3, the
     * text reads "2" until setOffset supplies the parent's value.
     */
    public int offset = -1;
    //WGS84 (EPSG:4326) by default
    public int srid = 4326;
    /**
     * Holds the latest vertical offset reported by the photo app bar while it collapses or
     * expands.
     */
    public int appBarOffset = 0;
    /**
     * Starts as a default AppSettings and is replaced on every preference change, first in
     * onResume. coords gets each new instance through setConfig.
     */
    public AppSettings settings = new AppSettings();
    /**
     * Single coordinate model behind all the fields. Every watcher writes into it, and
     * refreshFieldsExcept, saveCoordinates and the screenshot action read from it. It is created
     * with the initial settings object, so a later reassignment of settings only reaches it
     * through setConfig.
     */
    public final CoordinatePoint coords = new CoordinatePoint(MyApplication.getAppContext(), settings);
    /**
     * Bitmap shown in the picture view. After setPhoto it is the copy returned by the point, not
     * the bitmap that was passed in.
     */
    public Bitmap photo = null;
    /**
     * Path of the temporary camera file, set just before the camera launches. It is saved in the
     * instance state so the result can still be decoded and deleted if the fragment was recreated
     * while the camera was open.
     */
    public String photoPath = null;
    //Current texts of the input fields
    public String label = null;
    public String notes = null;
    public String lat = null;
    public String latDeg = null;
    public String latMin = null;
    public String latSec = null;
    public String lon = null;
    public String lonDeg = null;
    public String lonMin = null;
    public String lonSec = null;
    public String alt = null;
    public String height = null;
    public String gx = null;
    public String gZone = null;
    public String gNs = null;
    public String gy = null;
    public String gz = null;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them. Data is
     * passed through newInstance arguments instead.
     */
    public PointDetailsFragment() {
    }

    /**
     * The argument keys must match those read in onCreate() and those written in onSaveInstanceState().
     */
    public static PointDetailsFragment newInstance(String description, Shape parentShape, Point2 point, int position) {
        //Initialize fragment
        PointDetailsFragment f = new PointDetailsFragment();
        //Save arguments as fragment arguments
        Bundle args = new Bundle();
        // Shape and point travel as Parcelables. onCreate reads these keys only when there is no
        // saved state, so after recreation the saved bundle takes their place.
        args.putParcelable("dbrShape", parentShape);
        args.putParcelable("dbrPoint", point);
        args.putString("parent", description);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    /**
     * Chooses the visible fields from srid and latLonMode. With srid 4326 and latLonMode false,
     * the sexagesimal rows are shown, the decimal rows and all g rows are hidden, and the titles
     * read lat and lon. With any other srid, the titles switch to x and y and the g rows appear.
     * The height field's visibility is left as the layout sets it, and the unit labels are
     * rewritten each time from settings.
     */
    public final void updateFieldVisibility() {
        if (rootView != null) {
            // Titles are only clickable in WGS84 because clicking them toggles latLonMode, which
            // has no effect on the projected fields.
            rootView.findViewById(R.id.points_edit_TVlat).setClickable(srid == 4326);
            rootView.findViewById(R.id.points_edit_IV_lat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            ((TextView) rootView.findViewById(R.id.points_edit_TVlat)).setText(srid == 4326 ? R.string.lat : R.string.x);
            // Decimal and sexagesimal rows use opposite latLonMode tests, so exactly one of the
            // two is shown in WGS84 and neither is shown otherwise.
            rootView.findViewById(R.id.points_edit_LL_ETlatdec).setVisibility(srid == 4326 && latLonMode ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_LL_ETlatsex).setVisibility(srid == 4326 && !latLonMode ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_TVlon).setClickable(srid == 4326);
            rootView.findViewById(R.id.points_edit_IV_lon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            ((TextView) rootView.findViewById(R.id.points_edit_TVlon)).setText(srid == 4326 ? R.string.lon : R.string.y);
            rootView.findViewById(R.id.points_edit_LL_ETlondec).setVisibility(srid == 4326 && latLonMode ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_LL_ETlonsex).setVisibility(srid == 4326 && !latLonMode ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_TValt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_LL_ETalt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_TVgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_LL_ETgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_ETgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            // The zone and N/S inputs appear only in projected mode and only when coords reports
            // isIncomplete or isAltered, so their visibility can change after any coordinate edit
            // once this method runs again.
            rootView.findViewById(R.id.points_edit_ETgzone).setVisibility(srid != 4326 && coords.isIncomplete() ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_ETgns).setVisibility(srid != 4326 && coords.isAltered() ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_TVgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_LL_ETgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_TVgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.points_edit_LL_ETgz).setVisibility(srid == 4326 ? View.GONE : View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.points_edit_TValtm)).setText(MapUtils.getDistanceUnitName(getContext(), settings.units));
            ((TextView) rootView.findViewById(R.id.points_edit_TVhm)).setText(MapUtils.getDistanceUnitName(getContext(), settings.units));
            ((TextView) rootView.findViewById(R.id.points_edit_TVgxm)).setText(MapUtils.getDistanceUnitName(getContext(), settings.unitsEnz));
            ((TextView) rootView.findViewById(R.id.points_edit_TVgym)).setText(MapUtils.getDistanceUnitName(getContext(), settings.unitsEnz));
            ((TextView) rootView.findViewById(R.id.points_edit_TVgzm)).setText(MapUtils.getDistanceUnitName(getContext(), settings.unitsEnz));
        }

    }

    /**
     * A null or empty string gives NaN instead of throwing, for example "" -> NaN and "12.5" ->
     * 12.5. Any other non-numeric text also gives NaN.
     */
    public final double parseDouble(String d) {
        try {
            // Double.valueOf also accepts forms such as "1e3", giving 1000.0. The result is
            // auto-unboxed to the primitive double.
            return d != null && !d.isEmpty() ? Double.valueOf(d) : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Fills coords from the point first, then reads every representation back from it, so the
     * decimal, sexagesimal and projected texts all come from one conversion. It does nothing when
     * point is null.
     */
    public final void loadPointFields() {
        if (point != null) {
            // This call must come before the getters below, since each of them formats from the
            // state it sets.
            coords.setNamedPoint(point.getLabel(), point.getLatitude(), point.getLongitude(), point.getAltitude(), point.getHeight());
            label = point.getLabel();
            notes = point.getNotes();
            lat = coords.formatPhi();
            latDeg = coords.getPhiDeg();
            latMin = coords.getPhiMin();
            latSec = coords.getPhiSec();
            lon = coords.formatLambda();
            lonDeg = coords.getLambdaDeg();
            lonMin = coords.getLambdaMin();
            lonSec = coords.getLambdaSec();
            alt = coords.formatAlt();
            height = coords.formatHeight();
            gx = coords.formatGx();
            gZone = coords.getZoneText();
            gNs = coords.getUtmNSText();
            gy = coords.formatGy();
            gz = coords.formatGz();
        }
    }

    /**
     * Keeps appBarOffset in step with every scroll of the collapsing photo header. It has no
     * effect before the view exists.
     */
    public final void setupAppBar() {
        if (rootView != null) {
            ((AppBarLayout) rootView.findViewById(R.id.points_edit_AL_photo)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    appBarOffset = verticalOffset;
                }
            });
        }
    }

    /**
     * One click listener is shared by the latitude and longitude titles, so either title toggles
     * the same mode. The FAB opens the photo menu.
     */
    public final void setupButtons() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Redraws locally first, then reports the new mode with this point's position so
                // the parent can apply it elsewhere. The parent's changes arrive through
                // setLatLonModeAndRefresh.
                latLonMode = !latLonMode;
                updateFieldVisibility();
                //Notify listener of the new state
                if (PointDetailsFragment.this.listener!=null) {
                    PointDetailsFragment.this.listener.onLatLonModeChanged(latLonMode, position);
                }
            }
        };
        //Lat title -> toggle lat_lon mode
        rootView.findViewById(R.id.points_edit_TVlat).setOnClickListener(listener);
        //Lon title -> toggle lat_lon mode
        rootView.findViewById(R.id.points_edit_TVlon).setOnClickListener(listener);
        //FAB -> show menu
        rootView.findViewById(R.id.points_edit_FAB_photo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFabMenu(v);
            }
        });
    }

    /**
     * Writes the cached texts into the views, skipping any that are null. onViewCreated runs this
     * before setupTextWatchers, so these setText calls don't trigger the watchers.
     */
    public final void setupTextFields() {
        if (label != null) {
            ((TextInputEditText) rootView.findViewById(R.id.points_edit_ETlabel)).setText(label);
        }
        if (notes != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETnotes)).setText(notes);
        }
        if (lat != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETlat)).setText(lat);
        }
        if (latDeg != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETlatdeg)).setText(latDeg);
        }
        if (latMin != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETlatmin)).setText(latMin);
        }
        if (latSec != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETlatsec)).setText(latSec);
        }
        if (lon != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETlon)).setText(lon);
        }
        if (lonDeg != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETlondeg)).setText(lonDeg);
        }
        if (lonMin != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETlonmin)).setText(lonMin);
        }
        if (lonSec != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETlonsec)).setText(lonSec);
        }
        if (alt != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETalt)).setText(alt);
        }
        if (height != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETheight)).setText(height);
        }
        if (gx != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETgx)).setText(gx);
        }
        if (gZone != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETgzone)).setText(gZone);
        }
        if (gNs != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETgns)).setText(gNs);
        }
        if (gy != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETgy)).setText(gy);
        }
        if (gz != null) {
            ((EditText) rootView.findViewById(R.id.points_edit_ETgz)).setText(gz);
        }
        //Label key listener for errors
        rootView.findViewById(R.id.points_edit_ETlabel).setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (rootView!=null) {
                    // Shows or clears the empty-label error on each key event, using the text at
                    // the time the event arrives.
                    if (((TextInputEditText) v).getText().length() != 0) {
                        ((TextInputLayout) rootView.findViewById(R.id.points_edit_TILlabel)).setError(null);
                        ((TextInputLayout) rootView.findViewById(R.id.points_edit_TILlabel)).setErrorEnabled(false);
                    } else {
                        ((TextInputLayout) rootView.findViewById(R.id.points_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                    }
                }
                // Returning false leaves the key event unconsumed, so the field still receives the
                // typed character.
                return false;
            }
        });
        //Label focus change listener for errors
        rootView.findViewById(R.id.points_edit_ETlabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (rootView!=null) {
                    // On focus loss this only sets the error. Clearing it is left to the key
                    // listener.
                    if (!hasFocus) {
                        if (((EditText)v).getText().length()==0) {
                            ((TextInputLayout) rootView.findViewById(R.id.points_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                        }
                    }
                }
            }
        });
    }

    /**
     * Brings the button and the field set in line with the current srid before the click handler
     * is attached, so the first draw already matches a restored srid.
     */
    public final void setupCgsButton() {
        updateCgsButton();
        updateFieldVisibility();
        rootView.findViewById(R.id.points_edit_CGS_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Toggle between WGS84 and the configured projected system
                srid = srid == 4326 ? settings.crsCode : 4326;
                // The assignment above switches 4326 to settings.crsCode and any other value back
                // to 4326. Button and fields are redrawn before the parent is told, and field
                // texts are not rewritten here.
                updateCgsButton();
                updateFieldVisibility();
                //Notify listener of the new state
                if (PointDetailsFragment.this.listener!=null) {
                    PointDetailsFragment.this.listener.onSridChanged(srid, position);
                }
            }
        });
    }

    /**
     * Starts a background load only if no bitmap is held yet. point must be non-null. The result
     * goes through setPhoto(result, false) while the fragment is added and no photo was chosen
     * meanwhile, so a missing file ends up showing the placeholder.
     */
    public final void loadPhoto() {
        if (photo==null) {
            //Not loaded yet, trigger async task
            PhotoLoadTask task = new PhotoLoadTask();
            // point.getPicture() is passed as a file path. A null or empty path makes
            // doInBackground return null, which setPhoto turns into the placeholder.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, point.getPicture());
        }
    }

    /**
     * Only shape types 2, 3 and 4 let the position be clicked. For any other type, both the
     * position label and its value are hidden.
     */
    public final void setupPositionClick() {
        // getType() is called up to three times. A shape of any other type falls to the else
        // branch.
        if (shape.getType()==3 || shape.getType()==4 || shape.getType()==2) {
            rootView.findViewById(R.id.points_edit_TVposition).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifyPositionClicked();
                }
            });
        } else {
            //Position cannot be changed for other shape types
            rootView.findViewById(R.id.points_edit_TVpositionlabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.points_edit_TVposition).setVisibility(View.GONE);
        }
    }

    /**
     * Request code 0 is the camera capture from launchCamera and 1 is the gallery pick from
     * launchGallery. Any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // The capture is only decoded on RESULT_OK. Either way the temporary file is
                // deleted afterwards, because setPhoto has already stored the scaled bitmap on the
                // point.
                if (resultCode==Activity.RESULT_OK) {
                    //Scale photo contents to max size (200x200)
                    setPhoto(MapUtils.decodeScaledBitmap(photoPath, 200, 200), true);
                }
                // Any exception from the delete is swallowed, so a missing or locked file does not
                // interrupt the result handling.
                if (photoPath!=null) {
                    try {
                        //Delete temp file from photo capture
                        new File(photoPath).delete();
                    } catch (Exception e) {
                    }
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result without data or a Uri is ignored and leaves the current
                    // photo unchanged.
                    if (data != null && data.getData() != null) {
                        //Retrieve photo Uri from intent and scale it to max size (200x200)
                        Uri photoUri = data.getData();
                        setPhoto(MapUtils.decodeSampledBitmapFromUri(getContext(), photoUri, 200, 200), true);
                    }
                }
                break;
        }
    }

    /**
     * Every coordinate watcher follows the same steps. It ignores text equal to the cached copy,
     * stores the new text (so onSaveInstanceState saves it), and only when no edit pass is running does it push the
     * text into coords, refresh the other fields, write the point and notify the listener.
     */
    public final void setupTextWatchers() {
        //Label text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlabel)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the coordinate watchers, the label watcher writes the name straight into
                // coords and the point. It refreshes no other field and doesn't call
                // saveCoordinates.
                if (!label.equals(s.toString())) {
                    label = readText(R.id.points_edit_ETlabel);
                    if (!editing) {
                        editing = true;
                        coords.setName(label);
                        point.setLabel(label);
                        //Notify listener
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Notes text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETnotes)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Notes live only on the point, so this watcher neither touches coords nor
                // refreshes other fields.
                if (!notes.equals(s.toString())) {
                    notes = readText(R.id.points_edit_ETnotes);
                    if (!editing) {
                        editing = true;
                        point.setNotes(notes);
                        //Notify listener
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Lat text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlat)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example trace: typing "45.5" into the decimal latitude sets lat, and setPhi
                // updates coords. refreshFieldsExcept rewrites the degree, minute, second and
                // projected fields, whose watchers see editing true and only cache their new
                // texts. saveCoordinates then writes the point, and the parent is notified last.
                if (!lat.equals(s.toString())) {
                    lat = readText(R.id.points_edit_ETlat);
                    if (!editing) {
                        editing = true;
                        // coords must be updated before the refresh and the save, since both read
                        // from it. The field being typed in is left alone so its cursor and
                        // partial text stay as they are.
                        coords.setPhi(lat);
                        refreshFieldsExcept(R.id.points_edit_ETlat);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Lat deg text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlatdeg)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each sexagesimal part is set on its own, so coords combines it with the other
                // two parts it already holds.
                if (!latDeg.equals(s.toString())) {
                    latDeg = readText(R.id.points_edit_ETlatdeg);
                    if (!editing) {
                        editing = true;
                        coords.setPhiDeg(latDeg);
                        refreshFieldsExcept(R.id.points_edit_ETlatdeg);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Lat min text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlatmin)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!latMin.equals(s.toString())) {
                    latMin = readText(R.id.points_edit_ETlatmin);
                    if (!editing) {
                        editing = true;
                        coords.setPhiMin(latMin);
                        refreshFieldsExcept(R.id.points_edit_ETlatmin);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Lat sec text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlatsec)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!latSec.equals(s.toString())) {
                    latSec = readText(R.id.points_edit_ETlatsec);
                    if (!editing) {
                        editing = true;
                        coords.setPhiSec(latSec);
                        refreshFieldsExcept(R.id.points_edit_ETlatsec);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Lon text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlon)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same steps as the latitude watcher, applied to lambda.
                if (!lon.equals(s.toString())) {
                    lon = readText(R.id.points_edit_ETlon);
                    if (!editing) {
                        editing = true;
                        coords.setLambda(lon);
                        refreshFieldsExcept(R.id.points_edit_ETlon);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Lon deg text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlondeg)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!lonDeg.equals(s.toString())) {
                    lonDeg = readText(R.id.points_edit_ETlondeg);
                    if (!editing) {
                        editing = true;
                        coords.setLambdaDeg(lonDeg);
                        refreshFieldsExcept(R.id.points_edit_ETlondeg);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Lon min text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlonmin)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!lonMin.equals(s.toString())) {
                    lonMin = readText(R.id.points_edit_ETlonmin);
                    if (!editing) {
                        editing = true;
                        coords.setLambdaMin(lonMin);
                        refreshFieldsExcept(R.id.points_edit_ETlonmin);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Lon sec text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETlonsec)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            if (!lonSec.equals(s.toString())) {
                lonSec = readText(R.id.points_edit_ETlonsec);
                if (!editing) {
                    editing = true;
                    coords.setLambdaSec(lonSec);
                    refreshFieldsExcept(R.id.points_edit_ETlonsec);
                    saveCoordinates();
                    notifyListener();
                    editing = false;
                }
            }
            }
        });
        //Alt text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETalt)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Altitude and height go through coords too, so the projected gz and the other
                // fields follow them.
                if (!alt.equals(s.toString())) {
                    alt = readText(R.id.points_edit_ETalt);
                    if (!editing) {
                        editing = true;
                        coords.setAlt(alt);
                        refreshFieldsExcept(R.id.points_edit_ETalt);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Height text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETheight)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Height changes reach the point through saveCoordinates together with the other
                // three values, never on their own.
                if (!height.equals(s.toString())) {
                    height = readText(R.id.points_edit_ETheight);
                    if (!editing) {
                        editing = true;
                        coords.setHeight(height);
                        refreshFieldsExcept(R.id.points_edit_ETheight);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Gx text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETgx)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A projected input changes coords, so the geographic fields are recalculated and
                // the point's latitude and longitude follow.
                if (!gx.equals(s.toString())) {
                    gx = readText(R.id.points_edit_ETgx);
                    if (!editing) {
                        editing = true;
                        coords.setGx(gx);
                        refreshFieldsExcept(R.id.points_edit_ETgx);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Gy text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETgy)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!gy.equals(s.toString())) {
                    gy = readText(R.id.points_edit_ETgy);
                    if (!editing) {
                        editing = true;
                        coords.setGy(gy);
                        refreshFieldsExcept(R.id.points_edit_ETgy);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Gz text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETgz)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!gz.equals(s.toString())) {
                    gz = readText(R.id.points_edit_ETgz);
                    if (!editing) {
                        editing = true;
                        coords.setGz(gz);
                        refreshFieldsExcept(R.id.points_edit_ETgz);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //Zone text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETgzone)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The zone text changes how coords reads the projected values, so every other
                // field is recalculated from it.
                if (!gZone.equals(s.toString())) {
                    gZone = readText(R.id.points_edit_ETgzone);
                    if (!editing) {
                        editing = true;
                        coords.setZone(gZone);
                        refreshFieldsExcept(R.id.points_edit_ETgzone);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
        //NS text watcher
        ((EditText) rootView.findViewById(R.id.points_edit_ETgns)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // N/S is handled like the zone: coords receives the text, and the remaining fields
                // and the point follow.
                if (!gNs.equals(s.toString())) {
                    gNs = readText(R.id.points_edit_ETgns);
                    if (!editing) {
                        editing = true;
                        coords.setUtmNS(gNs);
                        refreshFieldsExcept(R.id.points_edit_ETgns);
                        saveCoordinates();
                        notifyListener();
                        editing = false;
                    }
                }
            }
        });
    }

    /**
     * Replaces the transitions of the four main grids with AnimatedLayoutTransition objects built
     * with false. It runs first in onViewCreated, before any setup step changes visibility.
     */
    public final void disableLayoutTransitions() {
        ((GridLayout) rootView.findViewById(R.id.points_edit_GL_parent)).setLayoutTransition(new AnimatedLayoutTransition(false));
        ((GridLayout) rootView.findViewById(R.id.points_edit_GL_content)).setLayoutTransition(new AnimatedLayoutTransition(false));
        ((GridLayout) rootView.findViewById(R.id.points_edit_GL_data)).setLayoutTransition(new AnimatedLayoutTransition(false));
        ((GridLayout) rootView.findViewById(R.id.points_edit_GL_extradata)).setLayoutTransition(new AnimatedLayoutTransition(false));
    }

    //Fragment methods
    @Override
    public void onAttach(Context context) {
        // Only a parent fragment that implements PointDetailsListener is used. With any other
        // parent, listener stays null and every callback is skipped.
        super.onAttach(context);
        //Save callback interface
        if (getParentFragment() instanceof PointDetailsListener) {
            listener = (PointDetailsListener) getParentFragment();
        }
    }

    /**
     * Used by the parent to push a coordinate system chosen elsewhere. It does not call
     * onSridChanged back, but refreshUi still sends onDataChanged.
     */
    public void setSridAndRefresh(int srid) {
        setSrid(srid);
        updateCgsButton();
        updateFieldVisibility();
        refreshUi();
    }

    /**
     * Parent-driven counterpart of the title click. It redraws without reporting
     * onLatLonModeChanged.
     */
    public void setLatLonModeAndRefresh(boolean mode) {
        setLatLonMode(mode);
        updateFieldVisibility();
        refreshUi();
    }

    /**
     * Stores a photo on the point and shows it. A null bitmap is replaced by the no_photo drawable
     * at 200x200 and leaves hasPhoto false. If that drawable can't be obtained, photo stays null
     * and null is what the point receives. point must be non-null.
     */
    public void setPhoto(Bitmap photo, boolean chosen) {
        photoChosen = chosen;
        // chosen is recorded before anything else, so even a placeholder chosen from the menu
        // blocks a later stored-photo load.
        if (photo!=null) {
            this.photo = photo;
            hasPhoto = true;
        } else {
            this.photo = null;
            hasPhoto = false;
            //Get no photo icon object
            Drawable d = DrawableResources.getDrawable(getContext(), R.drawable.no_photo);
            //Check if the drawable is a bitmap drawable
            if (d instanceof BitmapDrawable) {
                //It is a bitmap, decode it directly
                this.photo = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 200, 200);
            } else if (d!=null) {
                //Not a bitmap drawable, render it to a bitmap before proceeding
                this.photo = Bitmap.createBitmap(200,200, Bitmap.Config.ARGB_8888);
                // The canvas draws straight into the new bitmap, so the drawable's pixels end up
                // in this.photo.
                Canvas canvas = new Canvas(this.photo);
                // A Drawable draws inside its bounds, which start empty, so without setBounds
                // nothing would be drawn.
                d.setBounds(0, 0, 200, 200);
                d.setFilterBitmap(true);
                d.draw(canvas);
            }
        }
        //Save photo to point
        point.setPictureFromBitmap(getContext(), this.photo);
        // The field is replaced by the point's copy, so what is shown matches what the point
        // stores.
        this.photo = point.getPictureCopy(getContext());
        //If there's a rootView, try to use it
        if (rootView!=null) {
            //Try to get the photo ImageView object
            ImageView iv = (ImageView) rootView.findViewById(R.id.points_edit_IV_picture);
            // The ImageView is looked up and checked before use, and the bitmap is set after the
            // fade-in starts.
            if (iv != null) {
                //Fade its contents
                iv.startAnimation(AnimationUtils.loadAnimation(iv.getContext(), android.R.anim.fade_in));
                //Set the new bitmap
                iv.setImageBitmap(this.photo);
            }
        }
    }

    /**
     * New instance: reads the arguments and derives the texts from the point. Recreation: takes
     * the saved texts as they were typed. In both cases coords is rebuilt at the end from the
     * label and the parsed decimal texts, so an empty or non-numeric text such as "" becomes NaN.
     * With neither arguments nor saved state, every field stays null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Load data
        if (savedInstanceState==null) {
            //Check for arguments
            if (getArguments()!=null) {
                //Cast arguments to shape and points
                shape = getArguments().getParcelable("dbrShape");
                point = getArguments().getParcelable("dbrPoint");
                parent = getArguments().getString("parent");
                // The current field value, 0 for a fresh instance, is the fallback when the key is
                // missing.
                position = getArguments().getInt("position", position);
                //Load point fields
                loadPointFields();
            }
        } else {
            //Get shape instance and coordinate data
            shape = savedInstanceState.getParcelable("dbrShape");
            point = savedInstanceState.getParcelable("dbrPoint");
            parent = savedInstanceState.getString("parent");
            position = savedInstanceState.getInt("position", position);
            label = savedInstanceState.getString("pointLabel");
            notes = savedInstanceState.getString("pointNotes");
            lat = savedInstanceState.getString("pointLat");
            latDeg = savedInstanceState.getString("pointLatdeg");
            latMin = savedInstanceState.getString("pointLatmin");
            latSec = savedInstanceState.getString("pointLatsec");
            lon = savedInstanceState.getString("pointLon");
            lonDeg = savedInstanceState.getString("pointLondeg");
            lonMin = savedInstanceState.getString("pointLonmin");
            lonSec = savedInstanceState.getString("pointLonsec");
            alt = savedInstanceState.getString("pointAlt");
            height = savedInstanceState.getString("pointHeight");
            gx = savedInstanceState.getString("pointGx");
            gZone = savedInstanceState.getString("pointGzone");
            gNs = savedInstanceState.getString("pointGns");
            gy = savedInstanceState.getString("pointGy");
            gz = savedInstanceState.getString("pointGz");
            photoPath = savedInstanceState.getString("photoPath");
        }
        //Create initial coordinate data
        coords.setNamedPoint(label, parseDouble(lat), parseDouble(lon), parseDouble(alt), parseDouble(height));
    }

    /**
     * Updates the shown number at once. Before the view exists, updatePositionText does nothing
     * and refreshUi shows the value later.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        updatePositionText();
    }

    /**
     * Sets the field only. setSridAndRefresh also redraws the button and the fields.
     */
    public void setSrid(int srid) {
        this.srid = srid;
    }

    public void setLatLonMode(boolean latLonMode) {
        this.latLonMode = latLonMode;
    }

    /**
     * Request code 1 matches the gallery branch of onActivityResult, and the chooser limits the
     * pick to image MIME types.
     */
    public final void launchGallery() {
        //Prepare photo picking intent (images only)
        Intent intent = new Intent();
        // setType before setAction gives an ACTION_GET_CONTENT intent for any image type.
        intent.setType("image/*");
        //Only get content
        intent.setAction(Intent.ACTION_GET_CONTENT);
        //Launch selection activity
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Starts the camera with the output going to a temporary file, whose path is kept in
     * photoPath. If no camera app resolves or the file can't be created, nothing is launched.
     */
    public final void launchCamera() {
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //Make sure the activity can be handled
        if (camIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File imageFile = null;
            try {
                //Obtain current activity and directory as well
                Activity current = getActivity();
                // The app-specific pictures directory holds the temporary file, and
                // onActivityResult deletes it after decoding.
                File imageDir = current.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                //Prepare full size image filename
                imageFile = File.createTempFile("MTP", ".jpg", imageDir);
            } catch (IOException io) {
                // On an IOException imageFile stays null, so the launch below is skipped after
                // this log line.
                Log.e("MobileTopographerGIS", "PointDetailsFragment.launchCamera(): Error creating TMP file to store the photo!");
            }
            //Make sure the image file is valid
            if (imageFile != null) {
                //Store temp file path
                photoPath = imageFile.getAbsolutePath();
                //Pass Uri to output intent
                camIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),
                        "com.velrinex.mobiletopographergis.fileprovider", imageFile));
                //Launch intent
                startActivityForResult(camIntent, 0);
            }
        }
    }

    /**
     * Sends the position and offset to the parent, which decides what a position click does.
     * Nothing happens without a listener.
     */
    public final void notifyPositionClicked() {
        if (listener!=null) {
            //Inform the listener about the position change
            listener.onPositionOffsetChanged(position, offset);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.points_edit_details, container, false);
        rootView = (ViewGroup)view;
        return view;
    }

    /**
     * Builds the photo popup with four actions: no photo, take photo, gallery and map screenshot.
     * Each of them returns true, and unknown items return false.
     */
    public final void showFabMenu(View v) {
        //Initialize wrapped popup menu
        PopupMenu menu = new PopupMenu(v.getContext(), v);
        //Make it possible to see the icons of the popup menu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            menu.setForceShowIcon(true);
        //Load popup menu from XML resource
        menu.getMenuInflater().inflate(R.menu.fab_photo_menu, menu.getMenu());
        //Add listener to handle item selection
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            // Handles the item picked from the popup menu.
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //Respond to menu item click
                switch (item.getItemId()) {
                    // The placeholder is passed as a user choice, so a pending stored-photo load
                    // won't overwrite it.
                    case R.id.fab_photo_action_no_photo:
                        setPhoto(null, true);
                        return true;
                    // A check against 0 (PERMISSION_GRANTED) comes first. Without the camera
                    // permission, a toast asks for it and no permission request is made.
                    case R.id.fab_photo_action_take_photo:
                        //Check the camera permission
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == 0) {
                            launchCamera();
                        } else {
                            //Permission not granted, show a hint
                            MapUtils.showToastText(getContext(),
                                    R.drawable.camera_dark,
                                    getString(R.string.grantcamerapermission),
                                    Toast.LENGTH_LONG);
                        }
                        return true;
                    case R.id.fab_photo_action_gallery:
                        launchGallery();
                        return true;
                    // Sends the edit position and a point for the screenshot, but only when a
                    // listener is attached.
                    case R.id.fab_photo_action_map_screenshoot:
                        if (listener!=null) {
                            // When coords is valid, a new Point2 carries its phi and lambda, with
                            // the other arguments zeroed or empty. Otherwise the stored point is
                            // sent as it is.
                            if (coords.isValid()) {
                                //Send a temporary point at the current coordinates
                                listener.onScreenshotRequested(position, new Point2(-1L, "", coords.getPhi(), coords.getLambda(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0L, 0, 0, "", ""));
                            } else {
                                //Just send the point
                                listener.onScreenshotRequested(position, point);
                            }
                        }
                        return true;
                }
                return false;
            }
        });
        //Show popup menu
        menu.show();
    }

    /**
     * Stores all four values or none. Whenever coords reports invalid, latitude, longitude,
     * altitude and height all become NaN, so the point never holds part of an edit. Projected
     * values reach the point only through these geographic values.
     */
    public final void saveCoordinates() {
        if (coords.isValid()) {
            point.setLatitude(coords.getPhi());
            point.setLongitude(coords.getLambda());
            point.setAltitude(coords.getAlt());
            point.setHeight(coords.getHeight());
        } else {
            point.setLatitude(Double.NaN);
            point.setLongitude(Double.NaN);
            point.setAltitude(Double.NaN);
            point.setHeight(Double.NaN);
        }
    }

    /**
     * Clearing the listener means callbacks made after detaching go nowhere, and onAttach sets it
     * again on the next attach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        //Remove listener
        listener = null;
    }

    /**
     * Sends onDataChanged after every watcher pass and at the end of every refreshUi.
     */
    public final void notifyListener() {
        if (listener!=null) {
            listener.onDataChanged();
        }
    }

    /**
     * Rewrites every coordinate field from coords except the one with the given id. For example,
     * while the user types in gx, all the other geographic and projected fields follow and gx is
     * left as typed. Each setText fires that field's watcher, so callers must hold editing true.
     * Label and notes are not touched.
     */
    public final void refreshFieldsExcept(int id) {
        if (rootView!=null) {
            // Comparing ids lets one method serve every watcher. An id that matches no field, such
            // as 0, rewrites them all.
            if (id!=R.id.points_edit_ETlat) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETlat)).setText(coords.formatPhi());
            }
            if (id!=R.id.points_edit_ETlatdeg) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETlatdeg)).setText(coords.getPhiDeg());
            }
            if (id!=R.id.points_edit_ETlatmin) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETlatmin)).setText(coords.getPhiMin());
            }
            if (id!=R.id.points_edit_ETlatsec) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETlatsec)).setText(coords.getPhiSec());
            }
            if (id!=R.id.points_edit_ETlon) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETlon)).setText(coords.formatLambda());
            }
            if (id!=R.id.points_edit_ETlondeg) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETlondeg)).setText(coords.getLambdaDeg());
            }
            if (id!=R.id.points_edit_ETlonmin) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETlonmin)).setText(coords.getLambdaMin());
            }
            if (id!=R.id.points_edit_ETlonsec) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETlonsec)).setText(coords.getLambdaSec());
            }
            if (id!=R.id.points_edit_ETalt) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETalt)).setText(coords.formatAlt());
            }
            if (id!=R.id.points_edit_ETheight) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETheight)).setText(coords.formatHeight());
            }
            if (id!=R.id.points_edit_ETgx) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETgx)).setText(coords.formatGx());
            }
            if (id!=R.id.points_edit_ETgzone) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETgzone)).setText(coords.getZoneText());
            }
            if (id!=R.id.points_edit_ETgns) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETgns)).setText(coords.getUtmNSText());
            }
            if (id!=R.id.points_edit_ETgy) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETgy)).setText(coords.formatGy());
            }
            if (id!=R.id.points_edit_ETgz) {
                ((EditText) rootView.findViewById(R.id.points_edit_ETgz)).setText(coords.formatGz());
            }
        }
    }

    /**
     * String concatenation turns the sum into text. With offset 1 and position 0, it shows "1".
     */
    public final void updatePositionText() {
        if (rootView!=null) {
            ((TextView) rootView.findViewById(R.id.points_edit_TVposition)).setText("" + (offset+position));
        }
    }

    /**
     * Redraws the whole page from point, shape, photo and coords, and requires point and shape to
     * be non-null. The label and notes setText calls run without the guard, so their watchers take
     * the full path whenever the point's text differs from the cached one.
     */
    public final void refreshUi() {
        if (rootView!=null) {
            ((TextView) rootView.findViewById(R.id.points_edit_TVparent)).setText(parent);
            ((TextView) rootView.findViewById(R.id.points_edit_TVparent)).setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), shape, 0, false), null, null, null);
            // Reuses the same text as setOffset, so both paths show offset plus position.
            updatePositionText();
            ((ImageView) rootView.findViewById(R.id.points_edit_IV_picture)).setImageBitmap(photo);
            ((TextView) rootView.findViewById(R.id.points_edit_ETlabel)).setText(point.getLabel());
            ((TextView) rootView.findViewById(R.id.points_edit_ETnotes)).setText(point.getNotes());
            // 0 is not a field id, so all coordinate fields are rewritten. With the guard up their
            // watchers only record the new texts and don't read the shown, rounded values back.
            editing = true;
            refreshFieldsExcept(0);
            editing = false;
            ((TextView) rootView.findViewById(R.id.points_edit_TVaccdata)).setText("" + (point.getHorizontalAccuracy() == -1.0 ? "-" : MapUtils.formatDistance(getContext(), settings.units, point.getHorizontalAccuracy(), 1, true)));
            ((TextView) rootView.findViewById(R.id.points_edit_TVhdopdata)).setText("" + (point.getHdop() == -1.0 ? "-" : (Object) Double.valueOf(point.getHdop())));
            ((TextView) rootView.findViewById(R.id.points_edit_TVvdopdata)).setText("" + (point.getVdop() != -1.0 ? (Object) Double.valueOf(point.getVdop()) : "-"));
            ((TextView) rootView.findViewById(R.id.points_edit_TVmeasdata)).setText(point.getHMeasurements() + "/" + point.getVMeasurements());
            ((TextView) rootView.findViewById(R.id.points_edit_TVtimestampdata)).setText("" + point.getTimestamp());
            // Every refresh, including those in onResume and after a preference change, ends with
            // onDataChanged to the parent.
            notifyListener();
        }
    }

    /**
     * The keys must match the ones restored in onCreate(). The cached texts are saved as typed,
     * including invalid or partial input.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("dbrShape", shape);
        outState.putParcelable("dbrPoint", point);
        outState.putString("parent", parent);
        outState.putInt("position", position);
        outState.putString("pointLabel", label);
        outState.putString("pointNotes", notes);
        outState.putString("pointLat", lat);
        outState.putString("pointLatdeg", latDeg);
        outState.putString("pointLatmin", latMin);
        outState.putString("pointLatsec", latSec);
        outState.putString("pointLon", lon);
        outState.putString("pointLondeg", lonDeg);
        outState.putString("pointLonmin", lonMin);
        outState.putString("pointLonsec", lonSec);
        outState.putString("pointAlt", alt);
        outState.putString("pointHeight", height);
        outState.putString("pointGx", gx);
        outState.putString("pointGzone", gZone);
        outState.putString("pointGns", gNs);
        outState.putString("pointGy", gy);
        outState.putString("pointGz", gz);
        // photoPath is saved so that a capture returning after recreation can still be decoded and
        // its temporary file deleted.
        outState.putString("photoPath", photoPath);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the listener, then calls it once with a null key. The settings that changed
        // while paused, or the first real settings after the default AppSettings, are loaded right
        // away. The handler ignores the key, so null is accepted.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getContext()), null);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so that no preference callback reaches a paused
        // fragment.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Reloads all settings whatever key changed. coords gets them before the visibility checks and
     * refreshUi read it, so the units, zone and N/S logic and the formatted texts follow the new
     * settings.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //Cache updated settings
        settings = MapUtils.loadSettings(getContext());
        //Pass the new settings to the coordinate data
        coords.setConfig(settings);
        //Update button and fields
        updateFieldVisibility();
        updateCgsButton();
        //Now update all
        refreshUi();
    }

    /**
     * Order of the setup steps: transitions, app bar and position come first, then the photo load
     * and the buttons. setupTextFields runs before setupTextWatchers so that the initial texts
     * don't fire the watchers, and refreshUi runs last to redraw everything from coords and the
     * point.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every setup step below reads rootView, which onCreateView has set by this point.
        super.onViewCreated(view, savedInstanceState);
        //Replace layout transitions of the 4 main viewgroups
        disableLayoutTransitions();
        //Setup app bar scrolling
        setupAppBar();
        //Setup position text view
        setupPositionClick();
        //Load bitmap
        loadPhoto();
        //Setup CGS button
        setupCgsButton();
        //Setup other buttons
        setupButtons();
        //Now that everything is setup, apply correct field set
        updateFieldVisibility();
        //Setup text fields
        setupTextFields();
        //Setup input text handlers
        setupTextWatchers();
        //Finally, refresh UI accordingly
        refreshUi();
    }

    /**
     * Sets the button's text and coordinate system index from srid. It skips the update when the
     * view or the button is missing.
     */
    public final void updateCgsButton() {
        if (rootView!=null) {
            if (rootView.findViewById(R.id.points_edit_CGS_button) != null) {
                // 4326 gets the WGS84 label and index 0. Any other srid gets its name from
                // MapUtils and index 1.
                if (srid == 4326) {
                    ((CGSButtonView) rootView.findViewById(R.id.points_edit_CGS_button)).setText(R.string.cwgs84);
                    ((CGSButtonView) rootView.findViewById(R.id.points_edit_CGS_button)).setCoordSystem(0, true);
                } else {
                    ((CGSButtonView) rootView.findViewById(R.id.points_edit_CGS_button)).setText(MapUtils.getCoordinateSystemName(getContext(), srid));
                    ((CGSButtonView) rootView.findViewById(R.id.points_edit_CGS_button)).setCoordSystem(1, true);
                }
            }
        }
    }

    /**
     * Requires rootView and an EditText with that id. The watchers use it to cache the current
     * text.
     */
    public final String readText(int id) {
        return ((EditText) rootView.findViewById(id)).getText().toString();
    }

    /**
     * Inner class, so onPostExecute can call setPhoto and read photoChosen on this fragment. The
     * decode runs on the thread pool given in loadPhoto, and the result comes back on the main
     * thread.
     */
    public class PhotoLoadTask extends AsyncTask <String, Void, Bitmap> {

        @Override
        public Bitmap doInBackground(String... params) {
            Bitmap result = null;
            // A null or empty path skips decoding and returns null, which becomes the placeholder.
            if (params[0] != null && !params[0].equals("")) {
                //Prepare for photo loading
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig= Bitmap.Config.ARGB_8888;
                // Decodes the full file without scaling. decodeFile returns null when the file is
                // missing or can't be decoded.
                result = BitmapFactory.decodeFile(params[0], options);
            }
            return result;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // chosen is false because this is a reload of the stored photo and not a new user
            // choice. A fragment left or recreated before the load ended has no context to show it,
            // and a photo the user chose meanwhile (a capture returned to a recreated page) stays.
            if (isAdded() && !photoChosen)
                setPhoto(result, false);
        }
    }

}
