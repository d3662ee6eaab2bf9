/*
 * Connects the dialog's input fields to the calculation. Each edit is first cached as text; for
 * the coordinate fields it is then copied into one of three point objects, the matching point
 * refresh runs, and computeResult is run again. Its return value goes to callSetOkEnabled, and
 * updateResult then redraws the output. Coordinate and first two distance edits share one updating
 * flag, so a single edit starts one round and any text the round writes into other watched fields
 * only updates their caches. In mode 7 the first two distances are mirrored into each other. The
 * division count is held at two or more, and the selected division is clamped to it in mode 5.
 * addTextWatchers needs the dialog field set first, and each call attaches another full set of
 * watchers to the same fields.
 */
package com.velrinex.mobiletopographergis.DialogFragments;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.a;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.R;
import unnamed.AppSettings;

/**
 * Serves as the dialog fragment and as the listener for dialog show events, window view events and
 * object selection. The text watchers below reach its state only through static-style accessors
 * that take the outer instance, such as getFirstPoint(IndirectPointFragment.this) and
 * setUpdating(IndirectPointFragment.this, true), rather than through fields directly.
 */
public class IndirectPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, WindowView.WindowViewListener, SelectObjectFragment.OnObjectSelectedListener {
    //region Fields

    public a dialog; // The dialog itself so we can select input fields
    /**
     * Starts at 0. The watchers read the mode through getPointMode, not from this field. Their
     * only mode checks are 7, which mirrors the first two distances, and 5, which clamps the
     * selected division.
     */
    public int pointMode = 0;
    public AppSettings settings = new AppSettings();
    //endregion

    //region Functions

    // Each input field writes its text back into the matching point and recalculates the result.
    // The updating flag stops the fields that are filled in while refreshing from triggering again.
    public final void addTextWatchers()
    {
        ((EditText) dialog.findViewById(R.id.irp_p1_ETlat)).addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged does any work. In every watcher in this method the other two
            // callbacks are left empty, so each edit is handled once, after Android has applied
            // the new text to the field.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cached text is compared with the field's new text, and if they match the
                // whole edit is ignored. For example, if the cache holds "45" and a refresh writes
                // "45" again, nothing runs; typing "45.5" gets through. The cached text must not
                // be null before the first edit, since equals is called on it.
                if (!getFirstLatText(IndirectPointFragment.this).equals(s.toString()))
                {
                    // The cache is written before the updating check. Text written into this field
                    // by a refresh is therefore still recorded, even though it starts no new
                    // round, and the cache stays in step with what the field shows. The value is
                    // read back by id through callGetEditTextValue rather than taken from s, the
                    // same way for every field below.
                    setFirstLatText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlat));
                    // Only an edit made while no round is running starts a round. The updating
                    // flag is shared by the point fields of all three points and by the first two
                    // distance fields, so a round started here also silences those watchers until
                    // it ends.
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        // Raising the flag before the point is changed matters because the refresh
                        // below may write into other watched fields. Android calls a watcher
                        // synchronously from setText, so those nested calls run inside this round
                        // and must find the flag already set.
                        setUpdating(IndirectPointFragment.this, true);

                        // The point takes the cached text stored just above, which is the same
                        // text callGetEditTextValue read from the field.
                        getFirstPoint(IndirectPointFragment.this).setPhi(getFirstLatText(IndirectPointFragment.this));

                        // Gets the id of the field the user just edited. Any text this refresh
                        // writes into the first point's other watched fields reaches their
                        // watchers while updating is still true. Those watchers therefore only
                        // refresh their caches and start no round of their own.
                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlat);
                        // The refresh runs before computeResult, so the calculation sees the first
                        // point after its other fields have been brought in line. Calling
                        // computeResult with false and handing its return value to
                        // callSetOkEnabled is the step every watcher in this method ends with, in
                        // this order.
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        // This follows callSetOkEnabled so that it shows the value just computed.
                        updateResult(IndirectPointFragment.this);

                        // Clearing the flag lets the next user edit start a new round. It is
                        // cleared only when the round finishes normally; an exception thrown from
                        // the steps above leaves it true.
                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlatdeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The degrees part of the first latitude has its own cached text, separate from
                // the cache for the full latitude field. The two caches are compared and updated
                // independently, so a refresh that rewrites one of them is noticed only by that
                // field's watcher.
                if (!getFirstLatDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLatDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlatdeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // The degrees text is handed to setPhiDeg as it stands. Turning it into a
                        // value and combining it with minutes and seconds happens inside the point
                        // object, not in this watcher.
                        getFirstPoint(IndirectPointFragment.this).setPhiDeg(getFirstLatDegText(IndirectPointFragment.this));

                        // The first point is refreshed with the degrees field's id. Any text the
                        // refresh puts into the full latitude, minutes or seconds fields lands
                        // while updating is true, so those fields' caches follow without starting
                        // further rounds.
                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlatdeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlatmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Follows the same rule as the degrees field: an edit that only repeats the cached
                // minutes text is dropped before any cache write or recomputation.
                if (!getFirstLatMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLatMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlatmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // The minutes text goes to setPhiMin, while degrees and seconds keep
                        // whatever the point already holds.
                        getFirstPoint(IndirectPointFragment.this).setPhiMin(getFirstLatMinText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlatmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlatsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The seconds of the first latitude get the same equality gate, so setting
                // identical seconds text from elsewhere costs nothing.
                if (!getFirstLatSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLatSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlatsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setPhiSec receives the cached seconds text, which was read back from the
                        // field by id two steps earlier.
                        getFirstPoint(IndirectPointFragment.this).setPhiSec(getFirstLatSecText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlatsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first longitude field repeats the latitude pattern with its own cache. An
                // unchanged longitude string leaves the point and the result as they are.
                if (!getFirstLonText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLonText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlon));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambda receives the whole longitude text for the first point.
                        // Splitting it into degree, minute and second parts, if any, is left to
                        // the point and the refresh that follows.
                        getFirstPoint(IndirectPointFragment.this).setLambda(getFirstLonText(IndirectPointFragment.this));

                        // Passing the longitude field's id lets this refresh run alongside the
                        // refreshes made for latitude and grid fields under the same single
                        // updating flag.
                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlon);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlondeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The degree part of the first longitude has its own cache, so editing it does not
                // compare against the full longitude text.
                if (!getFirstLonDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLonDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlondeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // The degrees text is stored on the point through setLambdaDeg before the
                        // refresh runs, so the refresh starts from the new degrees.
                        getFirstPoint(IndirectPointFragment.this).setLambdaDeg(getFirstLonDegText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlondeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlonmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes of the first longitude follow the shared rule: cache first, then at most
                // one round.
                if (!getFirstLonMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLonMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlonmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambdaMin updates only the minutes part of the first point's
                        // longitude.
                        getFirstPoint(IndirectPointFragment.this).setLambdaMin(getFirstLonMinText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlonmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlonsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last of the first point's longitude fields; it uses the same gate as the
                // minutes and degrees fields.
                if (!getFirstLonSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLonSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlonsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambdaSec receives the seconds text, and the refresh after it is what
                        // carries that change into the first point's other fields, if it writes
                        // any.
                        getFirstPoint(IndirectPointFragment.this).setLambdaSec(getFirstLonSecText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlonsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETalt)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first point's altitude field is handled like the angle fields, so an
                // altitude rewritten by a refresh never starts a round of its own.
                if (!getFirstAltText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstAltText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETalt));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setAlt receives raw text. No parsing happens in this watcher, so an
                        // empty or non-numeric altitude is passed on to the point unchanged.
                        getFirstPoint(IndirectPointFragment.this).setAlt(getFirstAltText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETalt);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETheight)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Height has its own cache, separate from altitude. An edit to one of them
                // compares only against that field's last cached text.
                if (!getFirstHeightText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstHeightText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETheight));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setHeight is the only point setter called by this watcher, and the
                        // point's height is set before the first point is refreshed.
                        getFirstPoint(IndirectPointFragment.this).setHeight(getFirstHeightText(IndirectPointFragment.this));

                        // After height changes, the refresh is the only step here that can bring
                        // the point's other shown fields in line; the result is computed only
                        // after it.
                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETheight);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgx)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first of three grid coordinate fields for the first point. It has its own
                // cache and gate, like the angle fields.
                if (!getFirstGridXText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridXText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgx));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGx receives the grid X text. The following refresh is where any link
                        // between grid and angular values, if the point keeps one, reaches the
                        // other fields.
                        getFirstPoint(IndirectPointFragment.this).setGx(getFirstGridXText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgx);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgy)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Y is guarded the same way, so a refresh driven by an edit to X or to an
                // angle can write Y without starting a second round.
                if (!getFirstGridYText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridYText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgy));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGy is called with the cached Y text before the refresh runs, which is
                        // the order used by every coordinate field.
                        getFirstPoint(IndirectPointFragment.this).setGy(getFirstGridYText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgy);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgz)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Z follows the same cache-then-guard steps as X and Y.
                if (!getFirstGridZText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridZText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgz));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGz stores the Z text on the first point; computeResult below then
                        // sees it.
                        getFirstPoint(IndirectPointFragment.this).setGz(getFirstGridZText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgz);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgzone)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This is the first point's grid zone. It is handed to setZone as text, like
                // the other fields.
                if (!getFirstGridZoneText(IndirectPointFragment.this).equals(s.toString()))
                {
                    // The zone text is read back by id, as the other fields are, before the guard
                    // decides whether a round starts.
                    setFirstGridZoneText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgzone));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // The zone is set on the point before the refresh, so the refresh works
                        // from the new zone.
                        getFirstPoint(IndirectPointFragment.this).setZone(getFirstGridZoneText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgzone);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgns)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This field's text is cached and compared like the zone field.
                if (!getFirstGridNsText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridNsText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgns));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setUtmNS receives the cached text. This watcher has no blank line
                        // between setting and refreshing, but it runs the same steps in the same
                        // order as the others.
                        getFirstPoint(IndirectPointFragment.this).setUtmNS(getFirstGridNsText(IndirectPointFragment.this));
                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgns);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETdistance)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first distance has no equality gate. Every change, including one written by
                // the second distance watcher in mode 7, updates this cache. Only the updating
                // flag then decides whether a round follows.
                setFirstDistanceText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETdistance));
                if (!isUpdating(IndirectPointFragment.this))
                {
                    setUpdating(IndirectPointFragment.this, true);

                    // In mode 7 both points share the same distance
                    if (getPointMode(IndirectPointFragment.this) == 7)
                    {
                        // Mirroring needs the content view; when getContentView returns null the
                        // copy is skipped, but the result is still computed below. The mirror is
                        // reached through getContentView rather than the dialog field.
                        if (getContentView(IndirectPointFragment.this) != null)
                        {
                            ((EditText) getContentView(IndirectPointFragment.this).findViewById(R.id.irp_p2_ETdistance)).setText(getFirstDistanceText(IndirectPointFragment.this));
                        }
                    }

                    // The distance is never written to a point object here. computeResult reads it
                    // from the cached text set above, and no point refresh runs for distance
                    // edits.
                    callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                    updateResult(IndirectPointFragment.this);

                    // Worked example in mode 7: typing "12" here caches "12", raises the flag and
                    // sets the second field to "12". The second watcher caches "12", finds the
                    // flag up and returns, then this round computes once and clears the flag.
                    setUpdating(IndirectPointFragment.this, false);
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETazimuth)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The azimuth watcher uses neither the equality gate nor the updating flag. Every
                // change, even text written during another field's round, caches the value and
                // immediately runs computeResult and updateResult.
                setFirstAzimuthText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETazimuth));
                // Since this runs without raising the flag, any text written into a guarded field
                // during this computation would start a full round inside it; in the shown
                // watchers the result steps themselves write no text.
                callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                updateResult(IndirectPointFragment.this);
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlat)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The second point's latitude watcher uses the same updating flag as the first
                // point. A round started in one point therefore blocks rounds in the other until
                // it finishes.
                if (!getSecondLatText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLatText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlat));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // getSecondPoint receives the cached latitude text through setPhi, the
                        // same setter the first point uses for its latitude.
                        getSecondPoint(IndirectPointFragment.this).setPhi(getSecondLatText(IndirectPointFragment.this));

                        // refreshSecondPoint is given the edited field's id. Its writes into the
                        // second point's other fields reach their watchers while the shared flag
                        // is up, so those only refresh their caches.
                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlat);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlatdeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Degrees of the second latitude have their own cache; equal text is ignored, as
                // for the first point.
                if (!getSecondLatDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLatDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlatdeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setPhiDeg stores the degrees on the second point only; the first and
                        // third points are not touched by this watcher.
                        getSecondPoint(IndirectPointFragment.this).setPhiDeg(getSecondLatDegText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlatdeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlatmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The second latitude's minutes are gated and cached separately from its degrees
                // and seconds.
                if (!getSecondLatMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLatMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlatmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // Only the minutes part of the second point's latitude changes before its
                        // refresh.
                        getSecondPoint(IndirectPointFragment.this).setPhiMin(getSecondLatMinText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlatmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlatsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds of the second latitude follow the same cache-then-guard steps.
                if (!getSecondLatSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLatSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlatsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setPhiSec is called before refreshSecondPoint, so the refresh reads the
                        // new seconds.
                        getSecondPoint(IndirectPointFragment.this).setPhiSec(getSecondLatSecText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlatsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The second longitude field mirrors the first point's longitude handling, with
                // caches kept apart per point.
                if (!getSecondLonText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLonText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlon));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambda on the second point receives the full longitude text.
                        getSecondPoint(IndirectPointFragment.this).setLambda(getSecondLonText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlon);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlondeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Second longitude degrees: a repeat of the cached text makes no change at all.
                if (!getSecondLonDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLonDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlondeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambdaDeg updates the second point; the refresh below carries the
                        // change on.
                        getSecondPoint(IndirectPointFragment.this).setLambdaDeg(getSecondLonDegText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlondeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlonmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes of the second longitude are cached before the guard, as in every
                // coordinate watcher here.
                if (!getSecondLonMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLonMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlonmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambdaMin changes only the minutes part of the second point's
                        // longitude.
                        getSecondPoint(IndirectPointFragment.this).setLambdaMin(getSecondLonMinText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlonmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlonsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last longitude part of the second point uses the same equality gate.
                if (!getSecondLonSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLonSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlonsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // The seconds text reaches the second point through setLambdaSec before
                        // the refresh and recomputation.
                        getSecondPoint(IndirectPointFragment.this).setLambdaSec(getSecondLonSecText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlonsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETalt)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Altitude of the second point is cached per point, so the same altitude text in
                // the first point's field does not affect this comparison.
                if (!getSecondAltText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondAltText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETalt));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setAlt on the second point receives raw text, with no parsing in the
                        // watcher.
                        getSecondPoint(IndirectPointFragment.this).setAlt(getSecondAltText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETalt);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETheight)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The second point's height is gated apart from its altitude.
                if (!getSecondHeightText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondHeightText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETheight));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setHeight updates the second point only; computeResult afterwards sees
                        // both points' current heights.
                        getSecondPoint(IndirectPointFragment.this).setHeight(getSecondHeightText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETheight);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgx)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid X for the second point: an unchanged string is ignored, and a new one is
                // cached before the shared guard.
                if (!getSecondGridXText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridXText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgx));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGx stores the cached text on the second point.
                        getSecondPoint(IndirectPointFragment.this).setGx(getSecondGridXText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgx);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgy)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Y for the second point follows the same cache-then-guard steps as X.
                if (!getSecondGridYText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridYText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgy));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGy on the second point comes before its refresh, in the usual order.
                        getSecondPoint(IndirectPointFragment.this).setGy(getSecondGridYText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgy);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgz)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Z of the second point is gated like X and Y.
                if (!getSecondGridZText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridZText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgz));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGz updates the second point; refreshSecondPoint follows with this
                        // field's id.
                        getSecondPoint(IndirectPointFragment.this).setGz(getSecondGridZText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgz);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgzone)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The second point's zone is compared and cached like the first point's zone.
                if (!getSecondGridZoneText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridZoneText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgzone));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setZone receives the text from the cache that was just written.
                        getSecondPoint(IndirectPointFragment.this).setZone(getSecondGridZoneText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgzone);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgns)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This field's text for the second point is handled like the matching field of the
                // first point.
                if (!getSecondGridNsText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridNsText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgns));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setUtmNS is followed by refreshSecondPoint, computeResult and
                        // updateResult, as for the other fields.
                        getSecondPoint(IndirectPointFragment.this).setUtmNS(getSecondGridNsText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgns);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETdistance)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Like the first distance, this caches every change without an equality gate, so a
                // value mirrored in from the first field is recorded here. The guard below then
                // stops it from starting a second round.
                setSecondDistanceText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETdistance));
                if (!isUpdating(IndirectPointFragment.this))
                {
                    setUpdating(IndirectPointFragment.this, true);

                    // In mode 7 both points share the same distance
                    if (getPointMode(IndirectPointFragment.this) == 7)
                    {
                        // When the content view is null in mode 7, the first distance field is
                        // left as it was, and only this distance's cache reflects the new value.
                        if (getContentView(IndirectPointFragment.this) != null)
                        {
                            ((EditText) getContentView(IndirectPointFragment.this).findViewById(R.id.irp_p1_ETdistance)).setText(getSecondDistanceText(IndirectPointFragment.this));
                        }
                    }

                    // Worked example in mode 7: typing "30" here sets the first distance field to
                    // "30". Its watcher caches "30" and returns because the flag is up. Then a
                    // single computation runs with both caches at "30".
                    callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                    updateResult(IndirectPointFragment.this);

                    // The flag is cleared only after the mirror and the computation, so the
                    // mirrored write above can never start a round of its own.
                    setUpdating(IndirectPointFragment.this, false);
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETazimuth)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The second azimuth, like the first, has no gate or flag: each text change caches
                // the value and recomputes at once, whether or not another round is running.
                setSecondAzimuthText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETazimuth));
                callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                updateResult(IndirectPointFragment.this);
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlat)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The third point's fields also use the shared updating flag, so a round in any of
                // the three points blocks rounds in the other two until it ends.
                if (!getThirdLatText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLatText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlat));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setPhi on getThirdPoint receives the cached latitude text.
                        getThirdPoint(IndirectPointFragment.this).setPhi(getThirdLatText(IndirectPointFragment.this));

                        // refreshThirdPoint is given the edited field's id; its writes into the
                        // third point's other watched fields only refresh their caches.
                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlat);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlatdeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Degrees of the third latitude have their own cache and equality gate.
                if (!getThirdLatDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLatDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlatdeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setPhiDeg stores the degrees on the third point before its refresh.
                        getThirdPoint(IndirectPointFragment.this).setPhiDeg(getThirdLatDegText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlatdeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlatmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes of the third latitude follow the same steps as the first two points.
                if (!getThirdLatMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLatMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlatmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setPhiMin changes only the minutes part of the third point's latitude.
                        getThirdPoint(IndirectPointFragment.this).setPhiMin(getThirdLatMinText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlatmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlatsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds of the third latitude: unchanged text is dropped, and new text is cached
                // and may start a round.
                if (!getThirdLatSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLatSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlatsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setPhiSec is followed by the third point's refresh and the shared result
                        // steps.
                        getThirdPoint(IndirectPointFragment.this).setPhiSec(getThirdLatSecText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlatsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The third longitude field works like its counterparts in the first two points,
                // with a cache of its own.
                if (!getThirdLonText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLonText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlon));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambda on the third point receives the full longitude text.
                        getThirdPoint(IndirectPointFragment.this).setLambda(getThirdLonText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlon);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlondeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Degrees of the third longitude are gated separately from the whole longitude
                // field.
                if (!getThirdLonDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLonDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlondeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambdaDeg updates the third point, and refreshThirdPoint runs next.
                        getThirdPoint(IndirectPointFragment.this).setLambdaDeg(getThirdLonDegText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlondeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlonmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes of the third longitude use the same cache-then-guard steps.
                if (!getThirdLonMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLonMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlonmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // Only the minutes part of the third point's longitude is set here.
                        getThirdPoint(IndirectPointFragment.this).setLambdaMin(getThirdLonMinText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlonmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlonsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds of the third longitude: equal text is ignored, and new text is cached
                // before the guard.
                if (!getThirdLonSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLonSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlonsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setLambdaSec passes the seconds text to the third point.
                        getThirdPoint(IndirectPointFragment.this).setLambdaSec(getThirdLonSecText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlonsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETalt)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Altitude of the third point has its own cache, separate from the first and
                // second points.
                if (!getThirdAltText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdAltText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETalt));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setAlt on the third point receives the raw text.
                        getThirdPoint(IndirectPointFragment.this).setAlt(getThirdAltText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETalt);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETheight)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The third point's height is compared with its own cached height text.
                if (!getThirdHeightText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdHeightText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETheight));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setHeight updates the third point before its refresh.
                        getThirdPoint(IndirectPointFragment.this).setHeight(getThirdHeightText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETheight);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgx)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid X for the third point is gated and cached like the others.
                if (!getThirdGridXText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridXText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgx));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGx stores the cached X text on the third point.
                        getThirdPoint(IndirectPointFragment.this).setGx(getThirdGridXText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgx);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgy)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Y for the third point follows the same rule.
                if (!getThirdGridYText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridYText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgy));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGy comes before refreshThirdPoint, in the usual order.
                        getThirdPoint(IndirectPointFragment.this).setGy(getThirdGridYText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgy);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgz)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Z for the third point: unchanged text causes no work.
                if (!getThirdGridZText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridZText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgz));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setGz updates the third point, and the result is computed after the
                        // refresh.
                        getThirdPoint(IndirectPointFragment.this).setGz(getThirdGridZText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgz);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgzone)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The third point's zone text is cached and compared like the other zones.
                if (!getThirdGridZoneText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridZoneText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgzone));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setZone receives the cached zone text for the third point.
                        getThirdPoint(IndirectPointFragment.this).setZone(getThirdGridZoneText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgzone);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgns)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This is the last coordinate field with the full gate, cache and shared-flag
                // pattern.
                if (!getThirdGridNsText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridNsText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgns));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setUtmNS on the third point is followed by the same three steps as every
                        // coordinate watcher.
                        getThirdPoint(IndirectPointFragment.this).setUtmNS(getThirdGridNsText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgns);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETdistance)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The third distance has no mirror, no equality gate and no updating flag: every
                // change caches the text and recomputes at once. A write to this field during
                // another round therefore triggers a nested computation.
                setThirdDistanceText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETdistance));
                callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                updateResult(IndirectPointFragment.this);
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_div_ETdiv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count is read as a number through getIntFromField, while setDivisionText
                // below reads the same field back as text.
                setDivisionCount(IndirectPointFragment.this, getIntFromField(IndirectPointFragment.this, R.id.irp_div_ETdiv));
                // At least two divisions are needed
                if (getDivisionCount(IndirectPointFragment.this) >= 2)
                {
                    // The text is stored only when the count is two or more, so the cached
                    // division text and count stay matched.
                    setDivisionText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_div_ETdiv));
                }
                else
                {
                    // Any count below two, such as 1, 0 or a negative value from getIntFromField,
                    // is raised to 2.
                    setDivisionCount(IndirectPointFragment.this, 2);
                    // The cached text is set to "2" to match the count. Nothing in this watcher
                    // writes back to the field, so the field keeps the typed text.
                    setDivisionText(IndirectPointFragment.this, "2");
                    // The division step is reset to 0 only when the count had to be raised; a
                    // valid count keeps the step unchanged.
                    setDivisionStep(IndirectPointFragment.this, 0);
                }

                // Keep the selected division inside the new range
                if (getSelectedDivision(IndirectPointFragment.this) > getDivisionCount(IndirectPointFragment.this) - 1)
                {
                    // The selected division is moved back into range only in mode 5; in other
                    // modes an index that is now out of range is kept as it is.
                    if (getPointMode(IndirectPointFragment.this) == 5)
                    {
                        // Divisions are numbered from 0, so the highest valid index is count minus
                        // 1. For example, with the selection at 4 and a new count of 3, the check
                        // is 4 > 2, so the selection becomes 2 and is shown.
                        setSelectedDivision(IndirectPointFragment.this, getDivisionCount(IndirectPointFragment.this) - 1);
                        showSelectedDivision(IndirectPointFragment.this);
                    }
                }

                // Divisions are updated after the count and selection are settled, and before the
                // result is computed, so computeResult works from the new divisions.
                updateDivisions(IndirectPointFragment.this);

                // This watcher does not raise the updating flag, so each change to the division
                // field recomputes at once, even inside another field's round.
                callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                updateResult(IndirectPointFragment.this);
            }
        });
    }

    /**
     * Handles the dialog's show callback and returns at once. No watcher, point or result is
     * changed when the dialog appears.
     */
    @Override
    public void onShow(DialogInterface dialogInterface)
    {
    }
    //endregion
}
