/*
 * Edits one survey point in a dialog: its label, its notes, its photo, its position in the parent
 * shape, and its coordinates in several linked forms. The linked forms are decimal and
 * degree-minute-second latitude and longitude, altitude and height, and projected x, zone,
 * north/south, y and z. onCreate fills a CoordinatePoint calculator and a set of string fields
 * from the arguments or the saved state. onShow then wires the views, writes the strings into them
 * and attaches text watchers. Each watcher feeds one edited field into the calculator, rewrites
 * the other fields from it, mirrors the result onto dbrPoint and enables or disables OK. OK sends
 * a create or update request to MyApplication.gisEngine, and the matching data callback reports to
 * the PointEditListener and dismisses the dialog.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import androidx.core.content.ContextCompat;
import android.widget.PopupMenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;

import unnamed.AnimatedLayoutTransition;
import unnamed.AppSettings;
import unnamed.BitmapUtils;
import unnamed.CoordinatePoint;
import unnamed.DataManager;
import unnamed.DialogAction;
import unnamed.DrawableResources;
import unnamed.Entity;
import unnamed.MapUtils;
import unnamed.PlacedEntity;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.Shape;
import unnamed.SurveyEntity;
import unnamed.ShapePointLink;
import unnamed.Survey;
import unnamed.SurveyUnit;
import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Implements OnShowListener because the views only exist once the AlertDialog is shown, so all
 * wiring happens in onShow; ChoosePositionListener receives the index picked in the position
 * chooser through onResult.
 */
public class EditPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, ChoosePositionDialogFragment.ChoosePositionListener {

    // data
    public String title = "";
    /**
     * Used only for lookups: findSurveyEntity searches its entities by id, and choosePosition
     * searches its shapes.
     */
    public Survey callingSurvey = null;
    /**
     * dbrSurvey, dbrEntity and dbrShape are read from the arguments on every creation, because
     * onSaveInstanceState does not store them; bindViews prints their labels and ids as the parent
     * path.
     */
    public SurveyUnit dbrSurvey = null;
    public Entity dbrEntity = null;
    /**
     * The shape's id is the parent passed to requestPointCreate, and its type decides in
     * setupPositionClick whether the position can be changed.
     */
    public Shape dbrShape = null;
    /**
     * Working point being edited. An id of -1 sends savePoint down the create path; any other id
     * sends it down the update path. The text watchers, syncCoordinates and setPhoto all write
     * into it while the dialog is open.
     */
    public Point2 dbrPoint = null;
    /**
     * Index of the point within its shape. It is sent with create and update requests, shown by
     * updatePositionText, and replaced by onResult.
     */
    public int position = -1;
    /**
     * Tag sent with every data manager request; the callbacks in surveyListener only react when
     * the returned tag equals it, so two open editors with different tags do not consume each
     * other's results.
     */
    public String contentDescriptor = "EditPointFragment";
    /**
     * 4326 selects the latitude/longitude layout. Any other value selects the projected x/y/z
     * layout, and the CGS button only ever switches between 4326 and units.crsCode.
     */
    public int cgsCode = 4326;
    /**
     * Replaced in onCreate by MapUtils.loadSettings; units.units labels altitude and height, and
     * units.unitsEnz labels the projected fields.
     */
    public AppSettings units = new AppSettings();
    /**
     * Chooses between the single decimal latitude and longitude fields and the
     * degree/minute/second rows; only restored from saved state, so each first creation starts in
     * decimal mode.
     */
    public boolean decimalDegrees = true;
    /**
     * Re-entrancy guard shared by all text watchers, set while one watcher rewrites the other
     * fields so their watchers only record text and do not recompute.
     */
    public boolean updating = false;

    // calculator
    public final CoordinatePoint pointCalculator = new CoordinatePoint(MyApplication.getAppContext(), units);

    // ui data
    public Bitmap photo = null;
    /**
     * True when photo holds a real image, false when it holds the no_photo placeholder built in
     * setPhoto.
     */
    public boolean hasPicture = false;
    /**
     * True once the user has picked, taken or removed a photo in this dialog; savePoint only
     * replaces the stored picture when it is set.
     */
    public boolean hasNewPicture = false;
    /**
     * Absolute path of the camera output file created in openCamera; it is kept in saved state so
     * the capture can still be found after recreation.
     */
    public String tempPhotoPath = null;
    /**
     * Selects fab_photo_menu, which has the map screenshot entry, or fab_photo_menu_no_map.
     */
    public boolean offerMapScreenshot = true;

    //  ui fields
    public String label = null;
    public String notes = null;    
    /**
     * The coordinate strings hold the last text of each field. They are what onSaveInstanceState
     * keeps, and each watcher compares against them to skip text that has not changed.
     */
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
    public String gzone = null;
    public String gns = null;
    public String gy = null;
    public String gz = null;

    // result listener
    public PointEditListener listener; 

    // dialog
    public AlertDialog alertDialog;

    // event listener
    public final DataManager.DataCallback surveyListener = new DataManager.DataCallback() {

        // Fires for point creations this listener hears about; the tag check restricts it to
        // requests sent by this dialog.
        @Override
        public void onPointCreated(int status, Point2 point, ShapePointLink link, String tag) {
            if (tag.equals(contentDescriptor)) {
                if (listener != null) {
                    // For status 0 the item and link position come from the callback.
                    // Otherwise the dialog reports its own dbrPoint and position.
                    if (status == 0)
                        listener.onPointSaved(status, dbrSurvey, dbrEntity, dbrShape, point, link.getPosition(), contentDescriptor);
                    else
                        listener.onPointSaved(status, dbrSurvey, dbrEntity, dbrShape, dbrPoint, position, contentDescriptor);
                }
                // dismiss() is called whether or not a listener is attached.
                dismiss();
            }
        }

        // Same reporting as onPointCreated, for the update path taken when dbrPoint already has an
        // id.
        @Override
        public void onPointUpdated(int status, Point2 point, ShapePointLink link, String tag) {
            if (tag.equals(contentDescriptor)) {
                if (listener != null) {
                    // On status 0 the link's position is reported, so the listener gets the index
                    // the data manager actually used rather than the one the dialog asked for.
                    if (status == 0)
                        listener.onPointSaved(status, dbrSurvey, dbrEntity, dbrShape, point, link.getPosition(), contentDescriptor);
                    else
                        listener.onPointSaved(status, dbrSurvey, dbrEntity, dbrShape, dbrPoint, position, contentDescriptor);
                }
                dismiss();
            }
        }

        // Status changes need no reaction while editing a single point.
        @Override public void onStatusChanged(int status) { }

    };

    /**
     * Everything goes through the argument Bundle so it can be read back in onCreate. The key
     * "offerMapScreenshoot" keeps this spelling in all four places it is used, and they must stay
     * identical.
     */
    public static EditPointFragment newInstance(Survey survey, SurveyUnit dbrSurvey, Entity entity, Shape shape, Point2 dbrPoint, int position, boolean offerMapScreenShot, String title, String contentDescriptor)  {
        final EditPointFragment fragment = new EditPointFragment();
        final Bundle args = new Bundle();
        args.putParcelable("callingSurvey", survey);
        args.putParcelable("dbrSurvey", dbrSurvey);
        args.putParcelable("dbrEntity", entity);
        args.putParcelable("dbrShape", shape);
        // onCreate wraps this parcel with the Point2(Point2) constructor on first creation and
        // edits that wrapped point, not the object passed in here.
        args.putParcelable("dbrPoint", dbrPoint);
        // -1 is also the field default when the argument is absent.
        args.putInt("position", position);
        args.putBoolean("offerMapScreenshoot", offerMapScreenShot);
        args.putString("title", title);
        args.putString("contentDescriptor", contentDescriptor);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the AlertDialog shell only; the form itself comes from R.layout.point_edit and is
     * wired in onShow.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.point_icon);
        builder.setTitle(title);
        builder.setView(R.layout.point_edit);

        // A null listener still creates the OK button. onShow then replaces its click listener, so
        // the AlertDialog's automatic dismiss on a positive click never runs and a failed
        // validation leaves the form open.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Cancel reports status -2 with null survey, entity, shape and point and position
                // -1, so a listener can tell a cancel from a save.
                if (listener != null)
                    listener.onPointSaved(-2, null, null, null, null, -1, contentDescriptor);
            }
        });

        alertDialog = builder.create();
        // Taps outside the dialog do not close it, so edits are only dropped through Cancel.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(this);
        return alertDialog;
    }

    /**
     * Request codes 0 and 1 are the camera and gallery intents started by openCamera and
     * openGallery; both decoded images are scaled to at most 200x200 before setPhoto marks them as
     * new.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Camera result: the full image was written to tempPhotoPath through EXTRA_OUTPUT, so
            // the returned Intent is not read.
            case 0:
                if (resultCode == Activity.RESULT_OK)
                    setPhoto(MapUtils.decodeScaledBitmap(tempPhotoPath, 200, 200), true);

                // The temp file is deleted whether the capture succeeded or not; on success
                // setPhoto has already put the decoded bitmap into dbrPoint, so the file is not
                // read again by this code.
                if (tempPhotoPath != null) {
                    try {
                        final File file = new File(tempPhotoPath);
                        file.delete();
                    } catch (Exception ignored) { }
                }
                break;
            // Gallery result: the image arrives as a content Uri in the returned Intent and is
            // only used when all three checks pass.
            case 1:
                if ((resultCode == Activity.RESULT_OK)
                    && (data != null)
                    && (data.getData() != null)) {
                    final Uri selectedImageUri = data.getData();
                        setPhoto(MapUtils.decodeSampledBitmapFromUri(getContext(), selectedImageUri, 200, 200), true);
                }
                break;
        }
    }

    /**
     * A listener set directly on the fragment before it is attached survives unless the parent
     * fragment provides one.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is taken from getParentFragment() only when it implements PointEditListener. Otherwise any
        // listener assigned earlier is kept.
        if (getParentFragment() instanceof PointEditListener)
            listener = (PointEditListener)getParentFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as photo across configuration changes;
        // onDestroyView clears the dismiss message for the same reason.
        setRetainInstance(true);

        // On first creation the form is filled from the arguments. On recreation the saved strings
        // are used instead, so in-progress edits survive.
        // Settings are reloaded on every creation, before the fields are formatted, so unit
        // changes apply.
        units = MapUtils.loadSettings(getContext());
        pointCalculator.setConfig(units);
        // A null savedInstanceState means first creation, so every value comes from the
        // newInstance arguments.
        if (savedInstanceState == null) {
            title = getArguments().getString("title", getString(R.string.edit_point));
            callingSurvey = getArguments().getParcelable("callingSurvey");
            dbrSurvey = getArguments().getParcelable("dbrSurvey");
            dbrEntity = getArguments().getParcelable("dbrEntity");
            dbrShape = getArguments().getParcelable("dbrShape");
            // A missing "dbrPoint" argument would reach the Point2 copy constructor as null, so
            // newInstance is expected to receive a point.
            dbrPoint = new Point2((Point2)getArguments().getParcelable("dbrPoint"));
            // Each argument read passes the current field as its default, so an absent key leaves
            // the initial value in place.
            position = getArguments().getInt("position", position);
            offerMapScreenshot = getArguments().getBoolean("offerMapScreenshoot", offerMapScreenshot);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);

            // Fills every display string from dbrPoint through the calculator, formatted with the
            // settings just loaded.
            loadPointFields();
        } else {
            // Recreation branch. cgsCode and decimalDegrees are only read here, so the user's
            // chosen layout survives a rotation but a fresh dialog always opens in WGS84 decimal
            // mode.
            cgsCode = savedInstanceState.getInt("cgs", cgsCode);
            decimalDegrees = savedInstanceState.getBoolean("decimal", decimalDegrees);
            tempPhotoPath = savedInstanceState.getString("tempPhotoPath", tempPhotoPath);
            hasPicture = savedInstanceState.getBoolean("hasPicture", hasPicture);
            hasNewPicture = savedInstanceState.getBoolean("hasNewPicture", hasNewPicture);

            position = savedInstanceState.getInt("position", position);
            title = savedInstanceState.getString("title", title);
            label = savedInstanceState.getString("pointLabel", label);
            notes = savedInstanceState.getString("pointNotes", notes);
            lat = savedInstanceState.getString("pointLat", lat);
            latDeg = savedInstanceState.getString("pointLatdeg", latDeg);
            latMin = savedInstanceState.getString("pointLatmin", latMin);
            latSec = savedInstanceState.getString("pointLatsec", latSec);
            lon = savedInstanceState.getString("pointLon", lon);
            lonDeg = savedInstanceState.getString("pointLondeg", lonDeg);
            lonMin = savedInstanceState.getString("pointLonmin", lonMin);
            lonSec = savedInstanceState.getString("pointLonsec", lonSec);
            alt = savedInstanceState.getString("pointAlt", alt);
            height = savedInstanceState.getString("pointHeight", height);
            gx = savedInstanceState.getString("pointGx", gx);
            gzone = savedInstanceState.getString("pointGzone", gzone);
            gns = savedInstanceState.getString("pointGns", gns);
            gy = savedInstanceState.getString("pointGy", gy);
            gz = savedInstanceState.getString("pointGz", gz);

            offerMapScreenshot = savedInstanceState.getBoolean("offerMapScreenshoot", offerMapScreenshot);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);

            // Survey, entity and shape are not in the saved state, so they come from the arguments
            // again, while dbrPoint comes from the saved state because the watchers have been
            // editing it.
            callingSurvey = getArguments().getParcelable("callingSurvey");
            dbrSurvey = getArguments().getParcelable("dbrSurvey");
            dbrEntity = getArguments().getParcelable("dbrEntity");
            dbrShape = getArguments().getParcelable("dbrShape");
            dbrPoint = savedInstanceState.getParcelable("dbrPoint");
        }

        // Without a point there is nothing to edit. dismiss() is called and no data listener is
        // registered.
        if (dbrPoint == null)
            dismiss();
        else {
            // The calculator is reseeded from the strings, with null or empty mapped to NaN by
            // parseCoordinate. The alt and height strings are in the user's units and are read
            // back in metres.
            pointCalculator.setNamedPoint(label, 
                                          parseCoordinate(lat),
                                          parseCoordinate(lon),
                                          MapUtils.convertToMeters(parseCoordinate(alt), units.units),
                                          MapUtils.convertToMeters(parseCoordinate(height), units.units));
            // Removed again in onDestroy. Keep the two in step so the listener is not left attached after
            // the fragment goes away.
            if (MyApplication.gisEngine != null)
                MyApplication.gisEngine.addListener(surveyListener);
        }
    }

    /**
     * Pairs with the addListener call in onCreate; both check gisEngine, so a null engine skips
     * both sides.
     */
    @Override public void onDestroy() {
        super.onDestroy();

        if (MyApplication.gisEngine != null)
            MyApplication.gisEngine.removeListener(surveyListener);
    }

    /**
     * The dismiss message is cleared before super.onDestroyView() runs, so the retained instance's
     * dialog is torn down without sending it.
     */
    @Override public void onDestroyView() {
        final Dialog dialog = getDialog();
        // With the dismiss message cleared, dismissing the dialog no longer sends its stored
        // message while getRetainInstance() holds.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * A later onAttach can set it again from the parent fragment.
     */
    @Override public void onDetach() {
        super.onDetach();
        // Dropped so the fragment stops holding on to the host after onDetach.
        listener = null;
    }

    /**
     * Linear scan of the calling survey's entities by id; returns null when none matches, which
     * showPhotoMenu handles by sending a null icon.
     */
    public final SurveyEntity findSurveyEntity() {
        for (SurveyEntity pe : callingSurvey.getEntities()) {
            if (pe.getEntity().getId() == dbrEntity.getId())
                return pe;
        }

        return null;
    }

    /**
     * Does nothing until the dialog has inflated the CGS button.
     */
    public final void updateCgsButton() {
        if ((alertDialog != null)
            && (alertDialog.findViewById(R.id.point_edit_CGS_button) != null)) {

            // Example: with cgsCode 4326 the button reads the WGS84 string in mode 0; after a
            // toggle to units.crsCode it shows MapUtils.getCoordinateSystemName for that code in
            // mode 1.
            if (cgsCode == 4326) {
                ((CGSButtonView)alertDialog.findViewById(R.id.point_edit_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView)alertDialog.findViewById(R.id.point_edit_CGS_button)).setCoordSystem(0, true);
            } else {
                ((CGSButtonView)alertDialog.findViewById(R.id.point_edit_CGS_button)).setText(MapUtils.getCoordinateSystemName(getContext(), cgsCode));
                ((CGSButtonView)alertDialog.findViewById(R.id.point_edit_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * Recomputes every row from cgsCode, decimalDegrees and two calculator flags; it is safe to
     * call repeatedly and is called after each toggle. Example: cgsCode 4326 and decimalDegrees
     * false shows the degree/minute/second rows and altitude and hides the decimal, x, y and z
     * rows.
     */
    public final void updateFieldVisibility() {
        if (alertDialog != null) {
            // The latitude and longitude labels are only clickable in WGS84, where a click toggles
            // decimalDegrees; in projected mode they read x and y.
            alertDialog.findViewById(R.id.point_edit_TVlat).setClickable(cgsCode == 4326);
            alertDialog.findViewById(R.id.point_edit_IV_lat).setVisibility(cgsCode == 4326 ? View.VISIBLE : View.GONE);
            ((TextView) alertDialog.findViewById(R.id.point_edit_TVlat)).setText(cgsCode == 4326 ? R.string.lat : R.string.x);
            alertDialog.findViewById(R.id.point_edit_LL_ETlatdec).setVisibility(cgsCode == 4326 && decimalDegrees ? View.VISIBLE : View.GONE);
            alertDialog.findViewById(R.id.point_edit_LL_ETlatsex).setVisibility(cgsCode == 4326 && !decimalDegrees ? View.VISIBLE : View.GONE);

            alertDialog.findViewById(R.id.point_edit_TVlon).setClickable(cgsCode == 4326);
            alertDialog.findViewById(R.id.point_edit_IV_lon).setVisibility(cgsCode == 4326 ? View.VISIBLE : View.GONE);
            ((TextView) alertDialog.findViewById(R.id.point_edit_TVlon)).setText(cgsCode == 4326 ? R.string.lon : R.string.y);
            alertDialog.findViewById(R.id.point_edit_LL_ETlondec).setVisibility(cgsCode == 4326 && decimalDegrees ? View.VISIBLE : View.GONE);
            alertDialog.findViewById(R.id.point_edit_LL_ETlonsex).setVisibility(cgsCode == 4326 && !decimalDegrees ? View.VISIBLE : View.GONE);

            alertDialog.findViewById(R.id.point_edit_TValt).setVisibility(cgsCode == 4326 ? View.VISIBLE : View.GONE);
            alertDialog.findViewById(R.id.point_edit_LL_ETalt).setVisibility(cgsCode == 4326 ? View.VISIBLE : View.GONE);

            alertDialog.findViewById(R.id.point_edit_TVgx).setVisibility(cgsCode != 4326 ? View.VISIBLE : View.GONE);
            alertDialog.findViewById(R.id.point_edit_LL_ETgx).setVisibility(cgsCode != 4326 ? View.VISIBLE : View.GONE);
            alertDialog.findViewById(R.id.point_edit_ETgx).setVisibility(cgsCode != 4326 ? View.VISIBLE : View.GONE);
            // In projected mode the zone field appears only while pointCalculator.isIncomplete()
            // is true, and the north/south field only while isAltered() is true.
            alertDialog.findViewById(R.id.point_edit_ETgzone).setVisibility(cgsCode != 4326 && pointCalculator.isIncomplete() ? View.VISIBLE : View.GONE);
            alertDialog.findViewById(R.id.point_edit_ETgns).setVisibility(cgsCode != 4326 && pointCalculator.isAltered() ? View.VISIBLE : View.GONE);

            alertDialog.findViewById(R.id.point_edit_TVgy).setVisibility(cgsCode != 4326 ? View.VISIBLE : View.GONE);
            alertDialog.findViewById(R.id.point_edit_LL_ETgy).setVisibility(cgsCode != 4326 ? View.VISIBLE : View.GONE);
            alertDialog.findViewById(R.id.point_edit_TVgz).setVisibility(cgsCode != 4326 ? View.VISIBLE : View.GONE);
            // Unit labels are refreshed here too, so a change to the loaded settings shows up the
            // next time visibility is updated.
            alertDialog.findViewById(R.id.point_edit_LL_ETgz).setVisibility(cgsCode == 4326 ? View.GONE : View.VISIBLE);

            ((TextView) alertDialog.findViewById(R.id.point_edit_TValtm)).setText(MapUtils.getDistanceUnitName(getContext(), units.units));
            ((TextView) alertDialog.findViewById(R.id.point_edit_TVhm)).setText(MapUtils.getDistanceUnitName(getContext(), units.units));
            ((TextView) alertDialog.findViewById(R.id.point_edit_TVgxm)).setText(MapUtils.getDistanceUnitName(getContext(), units.unitsEnz));
            ((TextView) alertDialog.findViewById(R.id.point_edit_TVgym)).setText(MapUtils.getDistanceUnitName(getContext(), units.unitsEnz));
            ((TextView) alertDialog.findViewById(R.id.point_edit_TVgzm)).setText(MapUtils.getDistanceUnitName(getContext(), units.unitsEnz));
        }
    }

    /**
     * Used only in onCreate to turn restored strings back into numbers for the calculator.
     */
    public final double parseCoordinate(String val) {
        // Null or "" gives NaN, and "12.5" gives 12.5. Any other non-numeric text, such as "1,5",
        // also gives NaN.
        try {
            // Double.valueOf also accepts forms such as "1e3", giving 1000.0, and "-0.5".
            return ((val == null || val.isEmpty())) ? Double.NaN : Double.valueOf(val);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Seeds the calculator from the stored point, then reads every display string back from it, so
     * the fields show the calculator's formatting and not the raw doubles; a null dbrPoint leaves
     * the strings untouched.
     */
    public final void loadPointFields() {
        if (dbrPoint != null) {
            pointCalculator.setNamedPoint(dbrPoint.getLabel(),
                                          dbrPoint.getLatitude(),
                                          dbrPoint.getLongitude(),
                                          dbrPoint.getAltitude(),
                                          dbrPoint.getHeight());
            // Label and notes need no formatting and are copied straight from the point.
            label = dbrPoint.getLabel();
            notes = dbrPoint.getNotes();
            lat = pointCalculator.formatPhi();
            latDeg = pointCalculator.getPhiDeg();
            latMin = pointCalculator.getPhiMin();
            latSec = pointCalculator.getPhiSec();
            lon = pointCalculator.formatLambda();
            lonDeg = pointCalculator.getLambdaDeg();
            lonMin = pointCalculator.getLambdaMin();
            lonSec = pointCalculator.getLambdaSec();
            alt = pointCalculator.formatAlt();
            height = pointCalculator.formatHeight();
            gx = pointCalculator.formatGx();
            gzone = pointCalculator.getZoneText();
            gns = pointCalculator.getUtmNSText();
            gy = pointCalculator.formatGy();
            gz = pointCalculator.formatGz();
        }
    }

    /**
     * On an empty label or invalid coordinates this returns and the dialog stays open. On success
     * it does not close the dialog either; that is left to the data manager callbacks, which call
     * dismiss() when the matching tag comes back. With no data manager nothing is stored.
     */
    public final void savePoint(AlertDialog dialog) {
        // check label
        if (label.isEmpty()) {
            ((TextInputLayout) dialog.findViewById(R.id.point_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
            return;
        }

        // check coordinates
        if (!pointCalculator.isValid()) {
            MapUtils.showOutOfBoundsDialog(getActivity(), pointCalculator.getCalculator());
            return;
        }

        // Builds the saved point from two sources: id, accuracies, DOP values, timestamp and
        // measurement counts are kept from dbrPoint, and label, notes and coordinates come from
        // the edited form. The picture string starts empty and is set just below.
        final Point2 pt = new Point2(dbrPoint.getId(),
                                     label,
                                     pointCalculator.getPhi(),
                                     pointCalculator.getLambda(),
                                     pointCalculator.getAlt(),
                                     pointCalculator.getHeight(),
                                     dbrPoint.getHorizontalAccuracy(),
                                     dbrPoint.getVerticalAccuracy(),
                                     dbrPoint.getHdop(),
                                     dbrPoint.getVdop(),
                                     dbrPoint.getTimestamp(),
                                     dbrPoint.getHMeasurements(),
                                     dbrPoint.getVMeasurements(),
                                     "",
                                     notes);
        // Example: choosing "no photo" calls setPhoto(null, true), which leaves hasNewPicture true
        // and hasPicture false, so the picture becomes "". A camera or gallery image sets both
        // flags and is encoded from photo. Without a new picture, dbrPoint's current picture is
        // kept.
        if (hasNewPicture) {
            if (hasPicture)
                pt.setPictureFromBitmap(getContext(), photo);
            else pt.setPicture("");
        } else pt.setPicture(dbrPoint.getPicture());
        
        // store the point
        if (MyApplication.gisEngine != null) {
            // Id -1 means the point is new: it is created under the shape's id at position.
            // Otherwise the point and a fresh ShapePointLink with id -1 at position go to
            // requestPointUpdate.
            if (pt.getId() == -1)
                MyApplication.gisEngine.requestPointCreate(contentDescriptor,
                                            dbrShape.getId(),
                                            pt.getLabel(),
                                            pt.getLatitude(),
                                            pt.getLongitude(),
                                            pt.getAltitude(),
                                            pt.getHeight(),
                                            pt.getHorizontalAccuracy(),
                                            pt.getVerticalAccuracy(),
                                            pt.getHdop(),
                                            pt.getVdop(),
                                            pt.getTimestamp(),
                                            pt.getHMeasurements(),
                                            pt.getVMeasurements(),                      
                                            pt.getPicture(),
                                            pt.getNotes(),
                                            position);      
            else {
                MyApplication.gisEngine.requestPointUpdate(contentDescriptor,
                                          dbrShape,
                                          pt,
                                          new ShapePointLink(-1,
                                                             dbrShape,
                                                             pt,
                                                             position));
            }
        }
    }

    /**
     * Both coordinate labels flip the same flag, so tapping either one switches latitude and
     * longitude between decimal and degree/minute/second together.
     */
    public final void setupClickListeners() {
        alertDialog.findViewById(R.id.point_edit_TVlat).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                decimalDegrees = !decimalDegrees;
                updateFieldVisibility();
            }
        });

        alertDialog.findViewById(R.id.point_edit_TVlon).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                decimalDegrees = !decimalDegrees;
                updateFieldVisibility();
            }
        });

        alertDialog.findViewById(R.id.point_edit_FAB_photo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPhotoMenu(v);
            }
        });
    }

    /**
     * Fields whose string is null keep the text from the layout. This runs before addTextWatchers
     * in onShow, so filling the fields here does not trigger any watcher.
     */
    public final void bindFieldValues() {
        if (label != null)
            ((TextInputEditText)alertDialog.findViewById(R.id.point_edit_ETlabel)).setText(label);

        if (notes != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETnotes)).setText(notes);

        if (lat != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETlat)).setText(lat);

        if (latDeg != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatdeg)).setText(latDeg);

        if (latMin != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatmin)).setText(latMin);

        if (latSec != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatsec)).setText(latSec);

        if (lon != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETlon)).setText(lon);

        if (lonDeg != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETlondeg)).setText(lonDeg);

        if (lonMin != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETlonmin)).setText(lonMin);

        if (lonSec != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETlonsec)).setText(lonSec);

        if (alt != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETalt)).setText(alt);

        if (height != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETheight)).setText(height);

        if (gx != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETgx)).setText(gx);

        if (gzone != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETgzone)).setText(gzone);

        if (gns != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETgns)).setText(gns);

        if (gy != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETgy)).setText(gy);

        if (gz != null)
            ((EditText)alertDialog.findViewById(R.id.point_edit_ETgz)).setText(gz);

        // Returning false lets the key still reach the field; the error is shown or cleared as the
        // user types into the label.
        alertDialog.findViewById(R.id.point_edit_ETlabel).setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (alertDialog != null)
                    if (((TextInputEditText)v).getText().length() != 0) {
                        ((TextInputLayout) alertDialog.findViewById(R.id.point_edit_TILlabel)).setError(null);
                        ((TextInputLayout) alertDialog.findViewById(R.id.point_edit_TILlabel)).setErrorEnabled(false);
                    } else ((TextInputLayout) alertDialog.findViewById(R.id.point_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                return false;
            }
        });

        // Only on losing focus with an empty label is the error shown; regaining focus leaves it
        // in place until the key listener clears it.
        alertDialog.findViewById(R.id.point_edit_ETlabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (alertDialog != null && !hasFocus)
                    if (((EditText)v).getText().length() == 0)
                        ((TextInputLayout)alertDialog.findViewById(R.id.point_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
            }
        });
    }

    /**
     * Sets the button and layout for the current cgsCode first, then installs the toggle. Each tap
     * alternates between 4326 and units.crsCode; if crsCode is itself 4326, a tap changes nothing
     * visible.
     */
    public final void setupCgsToggle() {
        updateCgsButton();
        updateFieldVisibility();

        alertDialog.findViewById(R.id.point_edit_CGS_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                cgsCode = (cgsCode == 4326) ? units.crsCode : 4326;
                updateCgsButton();
                updateFieldVisibility();
            }
        });
    }

    /**
     * Runs only while no bitmap is held. After a retained recreation, or after onActivityResult
     * has already set a photo, the stored picture is not decoded again over it.
     */
    public final void loadPhotoAsync() {
        if (photo == null)
            new PhotoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dbrPoint.getPicture());
    }

    /**
     * Shape types 2, 3 and 4 get a clickable position that opens the chooser; for any other type,
     * or a null shape, the position label and value are hidden.
     */
    public final void setupPositionClick() {
        if (dbrShape != null &&
            (dbrShape.getType() == 3
             || dbrShape.getType() == 4
             || dbrShape.getType() == 2))
            alertDialog.findViewById(R.id.point_edit_TVposition).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    choosePosition();
                }
            });
        else {
            alertDialog.findViewById(R.id.point_edit_TVpositionlabel).setVisibility(View.GONE);
            alertDialog.findViewById(R.id.point_edit_TVposition).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the current text of any EditText in the dialog.
     */
    public final String getFieldText(int fieldResource) {
        return ((EditText)alertDialog.findViewById(fieldResource)).getText().toString();
    }

    /**
     * Installs one watcher per field. Each compares the new text with its stored string and
     * ignores unchanged text. A change always updates the string; only when updating is false does
     * it also recompute. Label and notes touch only dbrPoint and the OK button, and every
     * coordinate watcher follows the latitude pattern.
     */
    public final void addTextWatchers() {
        // label and notes are compared against their own stored text
        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlabel)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // The comparison is written s.equals(label), so it still works while label is
                // null.
                if (!s.toString().equals(label)) {
                    label = getFieldText(R.id.point_edit_ETlabel);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setName(label);
                        dbrPoint.setLabel(label);
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETnotes)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Notes do not feed the calculator, so no other field is rewritten and no
                // coordinate sync is needed.
                if (!s.toString().equals(notes)) {
                    notes = getFieldText(R.id.point_edit_ETnotes);
                    if (!updating) {
                        updating = true;
                        dbrPoint.setNotes(notes);
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlat)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Example: typing "45.5" into latitude stores the text, sets the calculator's phi
                // and rewrites the other fields. Their watchers then only store the new text,
                // since updating is true. The valid or NaN coordinates are then copied onto
                // dbrPoint and OK is re-evaluated before the flag is cleared.
                if (!lat.equals(s.toString())) {
                    lat = getFieldText(R.id.point_edit_ETlat);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setPhi(lat);
                        refreshFieldsExcept(R.id.point_edit_ETlat);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatdeg)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Degree part of the sexagesimal latitude; the decimal latitude and the minute and
                // second fields are rewritten from the calculator.
                if (!latDeg.equals(s.toString())) {
                    latDeg = getFieldText(R.id.point_edit_ETlatdeg);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setPhiDeg(latDeg);
                        refreshFieldsExcept(R.id.point_edit_ETlatdeg);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatmin)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Minute part of the latitude; it is passed to setPhiMin as typed, so the
                // calculator decides how an out-of-range or empty value is handled.
                if (!latMin.equals(s.toString())) {
                    latMin = getFieldText(R.id.point_edit_ETlatmin);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setPhiMin(latMin);
                        refreshFieldsExcept(R.id.point_edit_ETlatmin);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatsec)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Second part of the latitude, handled the same way through setPhiSec.
                if (!latSec.equals(s.toString())) {
                    latSec = getFieldText(R.id.point_edit_ETlatsec);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setPhiSec(latSec);
                        refreshFieldsExcept(R.id.point_edit_ETlatsec);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlon)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Decimal longitude; this is the counterpart of the latitude watcher, using
                // setLambda.
                if (!lon.equals(s.toString())) {
                    lon = getFieldText(R.id.point_edit_ETlon);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setLambda(lon);
                        refreshFieldsExcept(R.id.point_edit_ETlon);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlondeg)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Degree part of the sexagesimal longitude.
                if (!lonDeg.equals(s.toString())) {
                    lonDeg = getFieldText(R.id.point_edit_ETlondeg);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setLambdaDeg(lonDeg);
                        refreshFieldsExcept(R.id.point_edit_ETlondeg);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlonmin)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Minute part of the sexagesimal longitude.
                if (!lonMin.equals(s.toString())) {
                    lonMin = getFieldText(R.id.point_edit_ETlonmin);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setLambdaMin(lonMin);
                        refreshFieldsExcept(R.id.point_edit_ETlonmin);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETlonsec)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Second part of the sexagesimal longitude.
                if (!lonSec.equals(s.toString())) {
                    lonSec = getFieldText(R.id.point_edit_ETlonsec);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setLambdaSec(lonSec);
                        refreshFieldsExcept(R.id.point_edit_ETlonsec);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETalt)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Altitude text is in the distance unit shown next to it (units.units); changing
                // it also rewrites the projected fields from the calculator.
                if (!alt.equals(s.toString())) {
                    alt = getFieldText(R.id.point_edit_ETalt);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setAlt(alt);
                        refreshFieldsExcept(R.id.point_edit_ETalt);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETheight)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Height is entered in the same unit as altitude, through setHeight.
                if (!height.equals(s.toString())) {
                    height = getFieldText(R.id.point_edit_ETheight);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setHeight(height);
                        refreshFieldsExcept(R.id.point_edit_ETheight);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETgx)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Projected x in units.unitsEnz; after setGx the latitude and longitude fields are
                // rewritten, so edits in either system keep the other in step.
                if (!gx.equals(s.toString())) {
                    gx = getFieldText(R.id.point_edit_ETgx);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setGx(gx);
                        refreshFieldsExcept(R.id.point_edit_ETgx);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETgy)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Projected y, handled through setGy.
                if (!gy.equals(s.toString())) {
                    gy = getFieldText(R.id.point_edit_ETgy);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setGy(gy);
                        refreshFieldsExcept(R.id.point_edit_ETgy);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETgz)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Projected z, handled through setGz.
                if (!gz.equals(s.toString())) {
                    gz = getFieldText(R.id.point_edit_ETgz);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setGz(gz);
                        refreshFieldsExcept(R.id.point_edit_ETgz);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETgzone)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Zone text goes through setZone; the field is only visible in projected mode
                // while the calculator reports the point as incomplete.
                if (!gzone.equals(s.toString())) {
                    gzone = getFieldText(R.id.point_edit_ETgzone);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setZone(gzone);
                        refreshFieldsExcept(R.id.point_edit_ETgzone);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });

        ((EditText)alertDialog.findViewById(R.id.point_edit_ETgns)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // North/south text goes through setUtmNS; the field is only visible in projected
                // mode while the calculator reports the point as altered.
                if (!gns.equals(s.toString())) {
                    gns = getFieldText(R.id.point_edit_ETgns);
                    if (!updating) {
                        updating = true;
                        pointCalculator.setUtmNS(gns);
                        refreshFieldsExcept(R.id.point_edit_ETgns);
                        syncCoordinates();
                        updateOkButton();
                        updating = false;
                    }
                }
            }
        });
    }

    /**
     * Backing out of the position chooser leaves the current position unchanged.
     */
    @Override public void onBack(DialogAction buttonID, String tag) { }

    /**
     * The tag must equal the one passed to ChoosePositionDialogFragment.newInstance in
     * choosePosition; bindViews then redraws the form, including the new position text.
     */
    @Override public void onResult(int requestCode, int position, String tag) {
        if ((requestCode == 0) && (tag.equals("EditPointFragment.ChoosePosition"))) {
            this.position = position;

            bindViews();
        }
    }
    
    /**
     * These keys must match the ones read in onCreate. The photo bitmap is not stored here;
     * loadPhotoAsync decodes it again from the path.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        // Saved from the string fields rather than the views, so the last text seen by each
        // watcher is restored even when it was not a valid coordinate.
        super.onSaveInstanceState(outState);

        outState.putInt("cgs", cgsCode);
        outState.putBoolean("decimal", decimalDegrees);
        outState.putString("tempPhotoPath", tempPhotoPath);
        outState.putBoolean("hasPicture", hasPicture);
        outState.putBoolean("hasNewPicture", hasNewPicture);

        outState.putInt("position", position);
        outState.putString("title", title);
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
        outState.putString("pointGzone", gzone);
        outState.putString("pointGns", gns);
        outState.putString("pointGy", gy);
        outState.putString("pointGz", gz);

        outState.putBoolean("offerMapScreenshoot", offerMapScreenshot);
        outState.putString("contentDescriptor", contentDescriptor);
        // The working point is saved with the watchers' edits, and onCreate reads it back in place
        // of the argument.
        outState.putParcelable("dbrPoint", dbrPoint);
    }

    /**
     * Layout transitions are turned off on both grids so the many visibility changes made in
     * onShow and on each toggle happen without animation.
     */
    public final void disableLayoutTransitions() {
        ((GridLayout)alertDialog.findViewById(R.id.point_edit_GL_content)).setLayoutTransition(new AnimatedLayoutTransition(false));
        ((GridLayout)alertDialog.findViewById(R.id.point_edit_GL_data)).setLayoutTransition(new AnimatedLayoutTransition(false));
    }

    /**
     * The window size is set here rather than in onCreateDialog because it takes effect once the
     * dialog's window exists.
     */
    @Override public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Applied on every onStart() so the dialog spans the full width, while its height follows
            // the form.
            final int width = ViewGroup.LayoutParams.MATCH_PARENT;
            final int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Decodes the stored picture file off the main thread and hands the bitmap to setPhoto as a
     * stored picture, not a new one.
     */
    public class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * A null or empty path returns null, which setPhoto turns into the placeholder. The stored
         * file is decoded at full size in ARGB_8888, unlike the 200x200 decodes in onActivityResult.
         */
        public Bitmap decodePhoto(String... params) {
            Bitmap b = null;
            if ((params[0] != null) && !params[0].equals("")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                b = BitmapFactory.decodeFile(params[0], options);
            }

            return b;
        }
        /**
         * Delivers the decoded bitmap, or null, to setPhoto with newPicture false, so loading the
         * existing picture does not count as a change in savePoint.
         */
        public void showPhoto(Bitmap result) {
            super.onPostExecute(result);

            setPhoto(result, false);
        }

        /**
         * AsyncTask runs this on the executor thread passed to executeOnExecutor, and runs
         * onPostExecute on the main thread.
         */
        @Override public Bitmap doInBackground(String... params) {
            return decodePhoto(params);
        }

        @Override public void onPostExecute(Bitmap result) {
            showPhoto(result);
        }
    }

    /**
     * Sets both flags and the bitmap, stores the bitmap in dbrPoint, then shows it. A null bitmap
     * yields a placeholder built from R.drawable.no_photo, so photo is non-null whenever that
     * drawable loads.
     */
    public void setPhoto(Bitmap b, boolean newPicture) {
        hasNewPicture = newPicture;
        if (b != null) {
            photo = b;
            hasPicture = true;
        } else {
            photo = null;
            final Drawable drawableSource = DrawableResources.getDrawable(getContext(), R.drawable.no_photo);
            // A bitmap drawable is decoded at a sampled size; any other drawable, such as a
            // vector, is drawn into a new 200x200 ARGB_8888 bitmap.
            if (drawableSource instanceof BitmapDrawable) {
                photo = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 200, 200);
            } else if (drawableSource != null) {
                photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(photo);
                drawableSource.setBounds(0, 0, 200, 200);
                drawableSource.setFilterBitmap(true);
                drawableSource.draw(canvas);
            }
            // The placeholder counts as no picture, so savePoint writes "" for it when the change
            // is new.
            hasPicture = false;
        }
        // The point receives even the placeholder, and photo is then replaced by the copy dbrPoint
        // returns, so the image shown matches what the point holds.
        dbrPoint.setPictureFromBitmap(getContext(), photo);
        photo = dbrPoint.getPictureCopy(getContext());

        // Before the dialog exists only the fields change; bindViews later shows photo in the
        // image view.
        if (alertDialog != null) {
            ImageView iv = (ImageView) alertDialog.findViewById(R.id.point_edit_IV_picture);
            if (iv != null) {
                Animation fadeIn = AnimationUtils.loadAnimation(iv.getContext(), android.R.anim.fade_in);
                iv.startAnimation(fadeIn);
                iv.setImageBitmap(photo);
            }
        }
    }

    /**
     * Order matters. Transitions are disabled before any visibility change, and the fields are
     * filled before the watchers are added so the initial text does not trigger them. bindViews
     * runs last, once everything is wired.
     */
    @Override public void onShow(DialogInterface dialog) {
        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // savePoint runs its own checks and never dismisses; the dialog closes only from
                // the data manager callback.
                savePoint(alertDialog);
            }
        });

        disableLayoutTransitions();
        setupPositionClick();
        loadPhotoAsync();
        setupCgsToggle();
        setupClickListeners();
        updateFieldVisibility();
        bindFieldValues();
        addTextWatchers();

        bindViews();
    }

    /**
     * Request code 1 is read by the gallery branch of onActivityResult.
     */
    public final void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 must match the gallery case in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Does nothing when no app can handle the capture intent or the temp file cannot be created.
     * Otherwise the camera writes into that file through a FileProvider content Uri, and the
     * result arrives under request code 0.
     */
    public final void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // The file is created in the app's external Pictures directory with a "MTP" prefix
                // and a ".jpg" suffix.
                photoFile = File.createTempFile("MTP", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "EditPointFragment.openCamera(): Error creating TMP file to store the photo!");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The path is kept in a field that goes into the saved state, so onActivityResult can still
                // decode the capture if the fragment was recreated while the camera was in front.
                tempPhotoPath = photoFile.getAbsolutePath();
                Uri photoURI = FileProvider.getUriForFile(getContext(),
                                                   "com.velrinex.mobiletopographergis.fileprovider",
                                                   photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    /**
     * Opens the chooser for the shape group whose shape id matches dbrShape. The third argument
     * tells it whether the point already exists (id other than -1), and the tag comes back through
     * onResult.
     */
    public final void choosePosition() {
        for (PointGroupItem group : (java.util.ArrayList<PointGroupItem>) callingSurvey.collectOwnShapes()) {
            if (group.getShape().getId() == dbrShape.getId())
                ChoosePositionDialogFragment.newInstance(group, position, dbrPoint.getId() != -1, false, "EditPointFragment.ChoosePosition").show(getChildFragmentManager(), "EditPointFragment.ChoosePositionDialogFragment");
        }
    }

    /**
     * Icons are forced visible only on API 29 (Q) and later, where PopupMenu.setForceShowIcon
     * exists.
     */
    public final void showPhotoMenu(View v) {
        PopupMenu pm = new PopupMenu(v.getContext(), v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            pm.setForceShowIcon(true);

        MenuInflater menuInflater = pm.getMenuInflater();
        if (offerMapScreenshot)
            menuInflater.inflate(R.menu.fab_photo_menu, pm.getMenu());
        else menuInflater.inflate(R.menu.fab_photo_menu_no_map, pm.getMenu());
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Removing the photo passes null, which sets the placeholder and marks the
                    // change as new.
                    case R.id.fab_photo_action_no_photo:
                        setPhoto(null,  true);
                        return true;
                    case R.id.fab_photo_action_take_photo:
                        // Without the camera permission the user only gets a toast asking for it;
                        // the permission is not requested here.
                        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            openCamera();
                        else MapUtils.showToastText(getContext(), R.drawable.camera_dark, getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        return true;
                    case R.id.fab_photo_action_gallery:
                        openGallery();
                        return true;
                    // The point and its entity icon go to the listener; the icon is null when the
                    // entity is not found. With NaN latitude or longitude the working dbrPoint is
                    // sent. Otherwise a new Point2 with id -1, the calculator's coordinates and
                    // zeros elsewhere is sent.
                    case R.id.fab_photo_action_map_screenshoot:
                        if (listener != null) {
                            SurveyEntity currentEntity = findSurveyEntity();
                            if (Double.isNaN(pointCalculator.getPhi()) || Double.isNaN(pointCalculator.getLambda())) {
                                if (currentEntity != null)
                                    listener.onPointLocated(dbrPoint, currentEntity.getIcon(getResources()));
                                else listener.onPointLocated(dbrPoint, null);
                            } else {
                                if (currentEntity != null)
                                    listener.onPointLocated(new Point2(-1, "", pointCalculator.getPhi(), pointCalculator.getLambda(), 0, 0, 0, 0, 0, 0, 0, 0, 0, "", ""), currentEntity.getIcon(getResources()));
                                else listener.onPointLocated(new Point2(-1, "", pointCalculator.getPhi(), pointCalculator.getLambda(), 0, 0, 0, 0, 0, 0, 0, 0, 0, "", ""), null);
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        pm.show();
    }

    /**
     * Mirrors the calculator onto dbrPoint. When it is not valid, all four values become NaN; for
     * example, clearing the latitude text leaves dbrPoint with NaN latitude, longitude, altitude
     * and height until the input is valid again.
     */
    public final void syncCoordinates() {
        if (pointCalculator.isValid()) {
            dbrPoint.setLatitude(pointCalculator.getPhi());
            dbrPoint.setLongitude(pointCalculator.getLambda());
            dbrPoint.setAltitude(pointCalculator.getAlt());
            dbrPoint.setHeight(pointCalculator.getHeight());
        } else {
            dbrPoint.setLatitude(Double.NaN);
            dbrPoint.setLongitude(Double.NaN);
            dbrPoint.setAltitude(Double.NaN);
            dbrPoint.setHeight(Double.NaN);
        }
    }

    /**
     * OK is enabled only with a non-empty label and a valid calculator, the same two checks
     * savePoint makes.
     */
    public final void updateOkButton() {
        if (alertDialog != null)
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!label.isEmpty() && pointCalculator.isValid());
    }

    /**
     * Rewrites all fifteen coordinate fields from the calculator except the one whose id is
     * passed. Passing 0, as bindViews does, rewrites all of them, because 0 is never a valid
     * resource id.
     */
    public final void refreshFieldsExcept(int exceptId) {
        if (alertDialog != null) {
            if (exceptId != R.id.point_edit_ETlat)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETlat)).setText(pointCalculator.formatPhi());
            
            if (exceptId != R.id.point_edit_ETlatdeg)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatdeg)).setText(pointCalculator.getPhiDeg());
            
            if (exceptId != R.id.point_edit_ETlatmin)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatmin)).setText(pointCalculator.getPhiMin());

            if (exceptId != R.id.point_edit_ETlatsec)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETlatsec)).setText(pointCalculator.getPhiSec());
            
            if (exceptId != R.id.point_edit_ETlon)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETlon)).setText(pointCalculator.formatLambda());

            if (exceptId != R.id.point_edit_ETlondeg)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETlondeg)).setText(pointCalculator.getLambdaDeg());

            if (exceptId != R.id.point_edit_ETlonmin)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETlonmin)).setText(pointCalculator.getLambdaMin());

            if (exceptId != R.id.point_edit_ETlonsec)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETlonsec)).setText(pointCalculator.getLambdaSec());

            if (exceptId != R.id.point_edit_ETalt)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETalt)).setText(pointCalculator.formatAlt());

            if (exceptId != R.id.point_edit_ETheight)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETheight)).setText(pointCalculator.formatHeight());

            if (exceptId != R.id.point_edit_ETgx)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETgx)).setText(pointCalculator.formatGx());

            if (exceptId != R.id.point_edit_ETgzone)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETgzone)).setText(pointCalculator.getZoneText());

            if (exceptId != R.id.point_edit_ETgns)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETgns)).setText(pointCalculator.getUtmNSText());

            if (exceptId != R.id.point_edit_ETgy)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETgy)).setText(pointCalculator.formatGy());

            if (exceptId != R.id.point_edit_ETgz)
                ((EditText)alertDialog.findViewById(R.id.point_edit_ETgz)).setText(pointCalculator.formatGz());
        }
    }

    /**
     * Shows the position as a plain integer, so -1 appears as "-1".
     */
    public final void updatePositionText() {
        if (alertDialog != null)
            ((TextView)alertDialog.findViewById(R.id.point_edit_TVposition)).setText("" + position);
    }

    /**
     * Redraws the whole form from the model. The parent line reads like "Site[3] / Roads[7] / Line
     * A[12]" with the shape's icon on its left, and accuracy, HDOP and VDOP values of -1 are shown
     * as "-".
     */
    public final void bindViews() {
        if (alertDialog != null) {
            ((TextView) alertDialog.findViewById(R.id.point_edit_TVparent)).setText(dbrSurvey.getLabel() + "[" + dbrSurvey.getId() + "] / " +
                                                                                    dbrEntity.getLabel() + "[" + dbrEntity.getId() + "] / " +
                                                                                    dbrShape.getLabel() + "[" + dbrShape.getId() + "]");
            ((TextView) alertDialog.findViewById(R.id.point_edit_TVparent)).setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), dbrShape, 0, false), null, null, null);

            updatePositionText();

            ((ImageView)alertDialog.findViewById(R.id.point_edit_IV_picture)).setImageBitmap(photo);

            ((TextView)alertDialog.findViewById(R.id.point_edit_ETlabel)).setText(dbrPoint.getLabel());
            ((TextView)alertDialog.findViewById(R.id.point_edit_ETnotes)).setText(dbrPoint.getNotes());

            // Runs while updating is false, so any field whose formatted text differs from its
            // stored string runs its full watcher path.
            refreshFieldsExcept(0);

            ((TextView)alertDialog.findViewById(R.id.point_edit_TVaccdata)).setText("" + (dbrPoint.getHorizontalAccuracy() == -1 ? "-" : MapUtils.formatDistance(getContext(), units.units, dbrPoint.getHorizontalAccuracy(), 1, true)));
            ((TextView)alertDialog.findViewById(R.id.point_edit_TVhdopdata)).setText("" + (dbrPoint.getHdop() == -1 ? "-" : dbrPoint.getHdop()));
            ((TextView)alertDialog.findViewById(R.id.point_edit_TVvdopdata)).setText("" + (dbrPoint.getVdop() == -1 ? "-" : dbrPoint.getVdop()));
            ((TextView)alertDialog.findViewById(R.id.point_edit_TVmeasdata)).setText(dbrPoint.getHMeasurements() + "/" + dbrPoint.getVMeasurements());
            ((TextView)alertDialog.findViewById(R.id.point_edit_TVtimestampdata)).setText("" + dbrPoint.getTimestamp());

            updateOkButton();
        }
    }

    // interfaces
    public interface PointEditListener {
        /**
         * requestCode carries the status: -2 for cancel, 0 with the saved point and its link's
         * position, or any other data manager status with the dialog's own point and position.
         */
        void onPointSaved(int requestCode, SurveyUnit referenceSurvey, Entity entity, Shape shape, Point2 newPoint, int position, String tag);
        /**
         * Receives the point to show for a map screenshot and the icon of its entity, or null.
         */
        void onPointLocated(Point2 point, BitmapDescriptor descriptor);
    }
}
