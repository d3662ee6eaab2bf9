/*
 * Converts a point between geographic coordinates (latitude, longitude and a height) and grid
 * coordinates (X, Y, Z plus the ETgzone and ETgns fields) in the coordinate system chosen in the
 * app settings, as an Android fragment screen. Four fields hold the screen state. forward picks
 * which side is typed in. inputFormat picks decimal or degree-minute-second fields. ellipsoidal
 * picks which of the two height fields is the input. showingValues records that a result is on
 * screen. A convert tap runs convertInput, which reads the visible fields into the latitude and
 * longitude holders and the shared FullPoint converter. Then refreshResults writes the converter's
 * formatted output into the result labels, and updateVisibility decides which inputs and labels
 * are shown. Settings are reloaded on each resume, and a changed coordinate-system code is pushed
 * into the converter before any shown result is recomputed.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.WrongFormatDialogFragment;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.R;

import unnamed.AppSettings;
import unnamed.DmsConverter;
import unnamed.FullPoint;
import unnamed.MapUtils;

public class ConvertFragment extends Fragment {
    /**
     * Set only when the host Context implements ConvertListener. It stays null otherwise and is
     * cleared again in onDetach, so every use checks for null.
     */
    public ConvertListener listener;
    /**
     * true means latitude/longitude are typed in and grid values are the result; false means grid
     * values are typed in. Flipped only by toggleDirection and saved under the key "forward".
     */
    public boolean forward = true;
    /**
     * Chooses which height field is read as input. When true, the forward direction reads ETalt
     * and the reverse direction reads ETgz as the wgsh value, with orthoh passed as NaN. When
     * false, ETwgsheight or ETcgsheight is read as orthoh and wgsh is NaN.
     */
    public boolean ellipsoidal = true;
    /**
     * 0 selects the decimal fields ETlat/ETlon and 1 the degree/minute/second groups. In the
     * reverse direction it also chooses how refreshResults prints latitude and longitude.
     */
    public int inputFormat = 0;
    /**
     * Set by refreshResults when a result is within bounds and cleared when it is not, or when the
     * direction flips. onResume reconverts when it is set, and toggleHeightType uses it to choose
     * between refilling fields from the converter and moving typed text.
     */
    public boolean showingValues = false;
    /**
     * The single point object shared by convertInput (which writes it) and
     * refreshResults/updateVisibility (which read it); it is never replaced.
     */
    public final FullPoint converter = new FullPoint();
    /**
     * convertInput updates these two holders in place, while toggleFormat swaps in new instances
     * built from the typed text.
     */
    public DmsConverter latitude = new DmsConverter();
    public DmsConverter longitude = new DmsConverter();
    /**
     * Grows from zero to full size about the view's own centre; its timing is set in
     * configureAnimations.
     */
    public final Animation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    /**
     * Starts one full own-height below its final place (Y from 1 to 0, relative to self) and
     * slides up.
     */
    public final Animation slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    /**
     * Loaded in onCreate and reloaded on every onResume, so unit and coordinate-system changes
     * made while the screen was away are picked up.
     */
    public AppSettings settings;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The instanceof check means a host without the interface just leaves listener null
        // instead of failing on the cast.
        if (context instanceof ConvertListener) {
            this.listener = (ConvertListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps onViewCreated from calling into an activity the fragment no
        // longer belongs to.
        this.listener = null;
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.convert,container,false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Must happen here, before onViewCreated, because that method reads settings.crsCode for
        // the coordinate-system label.
        this.settings = MapUtils.loadSettings(getActivity());
        // The code stored here is what onResume later compares against the reloaded settings to
        // detect a coordinate-system change.
        this.converter.setPrefags(this.settings.crsCode);

        // Casts the host to MainActivity, so any other host class throws ClassCastException here;
        // the service call is skipped while getService returns null.
        if (((MainActivity) this.getActivity()).getService() != null) {
            ((MainActivity) this.getActivity()).getService().recordFailure();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded before updateVisibility because that method picks the unit labels from
        // settings.units and settings.unitsEnz.
        this.settings = MapUtils.loadSettings(getContext());

        updateVisibility();
        updateInvertButton();

        //If user changed coordinate system, we update the conversion.
        if (getView() != null && converter.isInitialized()) {
            // A differing code means the user picked another coordinate system elsewhere; the
            // converter is re-targeted and the label at the top is rewritten to match.
            if (converter.getPrefags() != this.settings.crsCode) {
                converter.updateConversion(this.settings.crsCode);
                ((TextView) getView().findViewById(R.id.TVcurcs)).setText(MapUtils.getCoordinateSystemName(getContext(), settings.crsCode));
            }
        }

        // Rebuilds the result from the current field text, so a shown result reappears in the
        // reloaded units and coordinate system rather than the old ones.
        if (showingValues) {
            convertInput();
            refreshResults();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these four flags are stored; the converter and the latitude/longitude holders are
        // not, and are rebuilt from the fields by convertInput when needed.
        outState.putBoolean("forward", this.forward);
        outState.putBoolean("ellipsoidal", this.ellipsoidal);
        outState.putInt("iformat", this.inputFormat);
        outState.putBoolean("showingvalues", this.showingValues);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Order matters: animations are configured before animateLayoutIn starts them, and the
        // listener is told last, once every button already has its handlers.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) getView().findViewById(R.id.TVcurcs)).setText(MapUtils.getCoordinateSystemName(getContext(), this.settings.crsCode));
        bindClickListeners();
        bindLongClickListeners();
        configureAnimations();
        animateLayoutIn();
        if (this.listener != null) this.listener.onViewReady();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is null on first creation, so the field initializers (forward, ellipsoidal,
        // format 0, no values) stand; the defaults below repeat those same values.
        if (savedInstanceState != null) {
            this.forward = savedInstanceState.getBoolean("forward", true);
            this.ellipsoidal = savedInstanceState.getBoolean("ellipsoidal", true);
            this.inputFormat = savedInstanceState.getInt("iformat", 0);
            this.showingValues = savedInstanceState.getBoolean("showingvalues", false);
        }
    }

    // A lone sign or decimal point, which a numeric field accepts while typing, is read as zero.
    private static Double parseDecimal(String text) {
        // Any other text goes to Double.valueOf, so "-1.5" gives -1.5 while text such as "1-" or
        // "" throws NumberFormatException; callers fill empty fields before parsing.
        if (text.equals("-") || text.equals(".") || text.equals("-.")) {
            return Double.valueOf(0.0);
        }
        return Double.valueOf(text);
    }

    private static Integer parseWhole(String text) {
        // Only a lone "-" is mapped to zero; an empty string would throw, which is why callers
        // write "0" into blank degree fields first.
        return text.equals("-") ? Integer.valueOf(0) : Integer.valueOf(text);
    }

    //Show a dialog telling the user the input format is wrong.
    public final void showWrongFormatDialog() {
        DialogFragment dialog = new WrongFormatDialogFragment();
        // The dialog is attached to the activity's fragment manager under a fixed tag.
        dialog.show(getActivity().getSupportFragmentManager(), "WrongFormatDialogFragment");
    }

    /**
     * Handles the convert button. Stale results are cleared, the fields are read into the
     * converter, and then a toast echoes the input in the other angle notation before the results
     * are redrawn. In the forward DMS case, invalid degree/minute/second input stops at the
     * wrong-format dialog with no result shown.
     */
    public void onConvertClick(View v) {
        //Clear values based on the direction of conversion.
        clearResults(this.forward ? 1 : 2);
        this.convertInput();
        if (this.forward) { //At latitude and longitude input.
            // In the decimal case the toast shows the typed decimal degrees back as DMS text with
            // 6 decimals; refreshResults still runs after an out-of-bounds dialog and then leaves
            // the results empty with the add button disabled.
            if (this.inputFormat == 0) {
                if (this.converter.isOutOfBounds()) {
                    clearResults(1);
                    MapUtils.showOutOfBoundsDialog(this.getActivity(), this.converter);
                }
                MapUtils.showToastText(this.getContext(),
                        0,
                        this.latitude.dmsText(6) + "\n" + this.longitude.dmsText(6),
                        Toast.LENGTH_LONG);
                refreshResults();
            } else {  //For coordinates in DMS
                // convertInput only updates the converter when both angles are valid, so the
                // bounds check and result here are reached only for input that parsed correctly.
                if (!(this.latitude.isInvalid() || this.longitude.isInvalid())) {
                    if (this.converter.isOutOfBounds()) {
                        clearResults(1);
                        MapUtils.showOutOfBoundsDialog(this.getActivity(), this.converter);
                    }
                    MapUtils.showToastText(this.getContext(),
                            0,
                            this.latitude.decimalDegrees(8) + '°' + '\n' + this.longitude.decimalDegrees(8) + '°',
                            Toast.LENGTH_LONG);
                    refreshResults();
                } else {
                    clearResults(1);
                    this.showWrongFormatDialog();
                }
            }
        } else { //At grid coordinates input.
            // In the reverse direction latitude and longitude were copied out of the converter by
            // convertInput, so the toast shows the computed position in whichever notation
            // inputFormat selects.
            if (this.converter.isOutOfBounds()) {
                clearResults(2);
                MapUtils.showOutOfBoundsDialog(this.getActivity(), this.converter);
            } else if (this.inputFormat == 0) {
                MapUtils.showToastText(this.getContext(),
                        0,
                        this.latitude.dmsText(6) + '\n' + this.longitude.dmsText(6),
                        Toast.LENGTH_LONG);
            } else {
                MapUtils.showToastText(this.getContext(),
                        0,
                        this.latitude.decimalDegrees(8) + '°' + '\n' + this.longitude.decimalDegrees(8) + '°',
                        Toast.LENGTH_LONG);
            }
            this.refreshResults();
        }
    }

    public void onAddPointClick(View v) {
    }

    public void toggleFormat(View view) {
        // Without a view the whole toggle is skipped, so inputFormat is left unchanged in that
        // case.
        if (this.getView() != null) {
            // Switches between 0 and 1; any other value would become 1.
            this.inputFormat = this.inputFormat == 1
                    ? 0
                    : 1;

            if (this.forward) {
                // inputFormat is already flipped, so a value of 1 here means the user was on the
                // decimal fields and their text is carried into the DMS fields.
                if (this.inputFormat != 0) {
                    if (((EditText) this.getView().findViewById(R.id.ETlat)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlatdeg)).setText("");
                        ((EditText) this.getView().findViewById(R.id.ETlatmin)).setText("");
                        ((EditText) this.getView().findViewById(R.id.ETlatsec)).setText("");
                    } else {
                        // For example, ETlat "-12.5" becomes a DmsConverter whose degrees, minutes
                        // and seconds (6 decimals) fill the three latitude fields. Non-numeric
                        // text other than a lone sign or point throws NumberFormatException here.
                        this.latitude = new DmsConverter(parseDecimal(((EditText) this.getView().findViewById(R.id.ETlat)).getText().toString()));
                        ((EditText) this.getView().findViewById(R.id.ETlatdeg)).setText(this.latitude.degreesText());
                        ((EditText) this.getView().findViewById(R.id.ETlatmin)).setText(this.latitude.minutesText());
                        ((EditText) this.getView().findViewById(R.id.ETlatsec)).setText(this.latitude.secondsText(6));
                    }
                    if (((EditText) this.getView().findViewById(R.id.ETlon)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlondeg)).setText("");
                        ((EditText) this.getView().findViewById(R.id.ETlonmin)).setText("");
                        ((EditText) this.getView().findViewById(R.id.ETlonsec)).setText("");
                    } else {
                        this.longitude = new DmsConverter(parseDecimal(((EditText) this.getView().findViewById(R.id.ETlon)).getText().toString()));
                        ((EditText) this.getView().findViewById(R.id.ETlondeg)).setText(this.longitude.degreesText());
                        ((EditText) this.getView().findViewById(R.id.ETlonmin)).setText(this.longitude.minutesText());
                        ((EditText) this.getView().findViewById(R.id.ETlonsec)).setText(this.longitude.secondsText(6));
                    }
                    ((EditText) this.getView().findViewById(R.id.ETlat)).setText("");
                    ((EditText) this.getView().findViewById(R.id.ETlon)).setText("");
                } else {
                    // If all three latitude parts are blank the decimal field is simply left
                    // blank; as soon as one part has text the others are defaulted so the parse
                    // below has a number for each.
                    if ((((EditText) this.getView().findViewById(R.id.ETlatdeg)).getText().toString().equals(""))
                            && (((EditText) this.getView().findViewById(R.id.ETlatmin)).getText().toString().equals(""))
                            && (((EditText) this.getView().findViewById(R.id.ETlatsec)).getText().toString().equals(""))) {
                        ((EditText) this.getView().findViewById(R.id.ETlat)).setText("");
                    } else {
                        // For example, degrees "45" with minutes and seconds blank become "45",
                        // "0" and "0.0", and ETlat then receives the 8-decimal text from
                        // decimalDegrees(8).
                        if (((EditText) this.getView().findViewById(R.id.ETlatdeg)).getText().toString().equals("")) {
                            ((EditText) this.getView().findViewById(R.id.ETlatdeg)).setText("0");
                        }
                        if (((EditText) this.getView().findViewById(R.id.ETlatmin)).getText().toString().equals("")) {
                            ((EditText) this.getView().findViewById(R.id.ETlatmin)).setText("0");
                        }
                        if (((EditText) this.getView().findViewById(R.id.ETlatsec)).getText().toString().equals("")) {
                            ((EditText) this.getView().findViewById(R.id.ETlatsec)).setText("0.0");
                        }
                        // Degrees go through parseWhole, so a lone "-" counts as 0. Minutes use
                        // Integer.valueOf directly and throw on "-" or on a fractional value.
                        this.latitude = new DmsConverter(parseWhole(((EditText) this.getView().findViewById(R.id.ETlatdeg)).getText().toString()),
                                Integer.valueOf(((EditText) this.getView().findViewById(R.id.ETlatmin)).getText().toString()),
                                parseDecimal(((EditText) this.getView().findViewById(R.id.ETlatsec)).getText().toString()));
                        ((EditText) this.getView().findViewById(R.id.ETlat)).setText(this.latitude.decimalDegrees(8));
                    }
                    // The longitude group follows the same rule as the latitude group: blank stays
                    // blank, a partly filled group gets "0"/"0.0" defaults.
                    if (((EditText) this.getView().findViewById(R.id.ETlondeg)).getText().toString().equals("")
                            && ((EditText) this.getView().findViewById(R.id.ETlonmin)).getText().toString().equals("")
                            && ((EditText) this.getView().findViewById(R.id.ETlonsec)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlon)).setText("");
                    } else {
                        if (((EditText) this.getView().findViewById(R.id.ETlondeg)).getText().toString().equals("")) {
                            ((EditText) this.getView().findViewById(R.id.ETlondeg)).setText("0");
                        }
                        if (((EditText) this.getView().findViewById(R.id.ETlonmin)).getText().toString().equals("")) {
                            ((EditText) this.getView().findViewById(R.id.ETlonmin)).setText("0");
                        }
                        if (((EditText) this.getView().findViewById(R.id.ETlonsec)).getText().toString().equals("")) {
                            ((EditText) this.getView().findViewById(R.id.ETlonsec)).setText("0.0");
                        }

                        this.longitude = new DmsConverter(parseWhole(((EditText) this.getView().findViewById(R.id.ETlondeg)).getText().toString()),
                                Integer.valueOf(((EditText) this.getView().findViewById(R.id.ETlonmin)).getText().toString()),
                                parseDecimal(((EditText) this.getView().findViewById(R.id.ETlonsec)).getText().toString()));
                        ((EditText) this.getView().findViewById(R.id.ETlon)).setText(this.longitude.decimalDegrees(8));
                    }
                    ((EditText) this.getView().findViewById(R.id.ETlatdeg)).setText("");
                    ((EditText) this.getView().findViewById(R.id.ETlatmin)).setText("");
                    ((EditText) this.getView().findViewById(R.id.ETlatsec)).setText("");
                    ((EditText) this.getView().findViewById(R.id.ETlondeg)).setText("");
                    ((EditText) this.getView().findViewById(R.id.ETlonmin)).setText("");
                    ((EditText) this.getView().findViewById(R.id.ETlonsec)).setText("");
                }
                // Only the forward direction shows angle input fields, so only it needs the
                // decimal and DMS field groups swapped.
                this.updateVisibility();
            } else {
                // In the reverse direction no input changes; only the latitude/longitude result
                // labels depend on inputFormat, so they are redrawn in the new notation.
                this.refreshResults();
            }

            this.updateInvertButton();
        }
    }

    public void toggleHeightType(View view) {
        // The flag flips even when there is no view, unlike toggleFormat.
        this.ellipsoidal = !this.ellipsoidal;
        if (getView() != null) {
            // When a result is shown, both height fields of the new layout are refilled from the
            // converter in plain (false) formatting rather than by moving text, so the next
            // convert reads a value consistent with the last result.
            if (showingValues) {
                ((EditText) this.getView().findViewById(R.id.ETalt)).setText(this.converter.formatAlt(this.getContext(), this.settings.units, false));
                ((EditText) this.getView().findViewById(R.id.ETwgsheight)).setText(this.converter.formatHeight(this.getContext(), this.settings.units, false));
                ((EditText) this.getView().findViewById(R.id.ETgz)).setText(this.converter.formatGz(this.getContext(), this.settings.unitsEnz, false));
                ((EditText) this.getView().findViewById(R.id.ETcgsheight)).setText(this.converter.formatHeight(this.getContext(), this.settings.units, false));
            } else {
                if (this.forward) {
                    // ellipsoidal has just become true, so text typed in ETwgsheight moves into
                    // ETalt, which is now the input. For example, "120" in ETwgsheight ends up in
                    // ETalt and ETwgsheight becomes blank.
                    if (this.ellipsoidal) {
                        ((EditText) this.getView().findViewById(R.id.ETalt)).setText((((EditText) this.getView().findViewById(R.id.ETwgsheight)).getText()));
                        ((EditText) this.getView().findViewById(R.id.ETwgsheight)).setText("");
                    } else {
                        ((EditText) this.getView().findViewById(R.id.ETwgsheight)).setText(((EditText) this.getView().findViewById(R.id.ETalt)).getText());
                        ((EditText) this.getView().findViewById(R.id.ETalt)).setText("");
                    }
                    ((TextView) this.getView().findViewById(R.id.TValtdata)).setText("");
                    ((TextView) this.getView().findViewById(R.id.TVwgsheightdata)).setText("");
                } else {
                    // Same move for the grid side: the ETgz/ETcgsheight pair trades its text, and
                    // the two matching result labels are emptied because they describe the old
                    // choice.
                    if (this.ellipsoidal) {
                        ((EditText) this.getView().findViewById(R.id.ETgz)).setText(((EditText) this.getView().findViewById(R.id.ETcgsheight)).getText());
                        ((EditText) this.getView().findViewById(R.id.ETcgsheight)).setText("");
                    } else {
                        ((EditText) this.getView().findViewById(R.id.ETcgsheight)).setText(((EditText) this.getView().findViewById(R.id.ETgz)).getText());
                        ((EditText) this.getView().findViewById(R.id.ETgz)).setText("");
                    }
                    ((TextView) this.getView().findViewById(R.id.TVgzdata)).setText("");
                    ((TextView) this.getView().findViewById(R.id.TVcgsheightdata)).setText("");
                }
            }

            // Run after the text moves so that the field now holding the value is the one made
            // visible.
            updateVisibility();

            // Focus goes to the height field that updateVisibility has just shown as the input for
            // this direction and height type.
            if (this.forward) {
                if (this.ellipsoidal) {
                    this.getView().findViewById(R.id.ETalt).requestFocus();
                } else {
                    this.getView().findViewById(R.id.ETwgsheight).requestFocus();
                }
            } else {
                if (this.ellipsoidal) {
                    this.getView().findViewById(R.id.ETgz).requestFocus();
                } else {
                    this.getView().findViewById(R.id.ETcgsheight).requestFocus();
                }
            }
        }
    }

    public void toggleDirection(View view) {
        // Everything from the old direction is discarded: no result is flagged as shown, so
        // onResume will not reconvert, and every input field and both result groups are emptied.
        this.forward = !this.forward;
        this.showingValues = false;
        this.clearAllFields();
        this.clearResults(1);
        this.clearResults(2);
        this.updateVisibility();
        this.updateInvertButton();
        if (this.getView() != null) {
            // Focus lands on the first input of the new direction: ETlat or ETlatdeg depending on
            // the angle format, or ETgx for grid input.
            if (this.forward) { //Request focus for the input fields.
                if (this.inputFormat == 0) {
                    this.getView().findViewById(R.id.ETlat).requestFocus();
                } else {
                    this.getView().findViewById(R.id.ETlatdeg).requestFocus();
                }
            } else {
                this.getView().findViewById(R.id.ETgx).requestFocus();
            }
        }
    }

    /**
     * Reads the visible inputs into the converter. Blank fields are first written back with
     * defaults, so the user sees the zeros that were used. Heights and grid values go through
     * MapUtils.convertToMeters with the unit codes from settings. Callers read converter, latitude
     * and longitude right after this call.
     */
    public final void convertInput() {
        // With no view nothing is read and the converter keeps its previous point.
        if (this.getView() != null) {
            // Exactly one of these two ends up a number and the other NaN, chosen by ellipsoidal.
            double wgsh, orthoh;
            if (this.forward) { //At latitude and longitude input
                // Both forward height fields are defaulted even though only one is read, so the
                // hidden one also holds "0.0" if the user toggles height type later.
                if (((EditText) this.getView().findViewById(R.id.ETalt)).getText().toString().equals("")) {
                    ((EditText) this.getView().findViewById(R.id.ETalt)).setText("0.0");
                }
                if (((EditText) this.getView().findViewById(R.id.ETwgsheight)).getText().toString().equals("")) {
                    ((EditText) this.getView().findViewById(R.id.ETwgsheight)).setText("0.0");
                }
                if (this.ellipsoidal) {
                    wgsh = MapUtils.convertToMeters(parseDecimal(((EditText) this.getView().findViewById(R.id.ETalt)).getText().toString()), this.settings.units);
                    orthoh = Double.NaN;
                } else {
                    wgsh = Double.NaN;
                    orthoh = MapUtils.convertToMeters(parseDecimal(((EditText) this.getView().findViewById(R.id.ETwgsheight)).getText().toString()), this.settings.units);
                }
                // Decimal mode fills blank ETlat/ETlon with "0.0" and loads the existing holders
                // in place.
                if (this.inputFormat == 0) {
                    if (((EditText) this.getView().findViewById(R.id.ETlat)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlat)).setText("0.0");
                    }
                    if (((EditText) this.getView().findViewById(R.id.ETlon)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlon)).setText("0.0");
                    }
                    this.latitude.setDecimal(parseDecimal(((EditText) this.getView().findViewById(R.id.ETlat)).getText().toString()));
                    this.longitude.setDecimal(parseDecimal(((EditText) this.getView().findViewById(R.id.ETlon)).getText().toString()));
                } else {
                    // Blank DMS parts become "0", including seconds; parseDecimal reads that as
                    // 0.0, the same as the "0.0" that toggleFormat writes.
                    if (((EditText) this.getView().findViewById(R.id.ETlatdeg)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlatdeg)).setText("0");
                    }
                    if (((EditText) this.getView().findViewById(R.id.ETlatmin)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlatmin)).setText("0");
                    }
                    if (((EditText) this.getView().findViewById(R.id.ETlatsec)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlatsec)).setText("0");
                    }
                    if (((EditText) this.getView().findViewById(R.id.ETlondeg)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlondeg)).setText("0");
                    }
                    if (((EditText) this.getView().findViewById(R.id.ETlonmin)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlonmin)).setText("0");
                    }
                    if (((EditText) this.getView().findViewById(R.id.ETlonsec)).getText().toString().equals("")) {
                        ((EditText) this.getView().findViewById(R.id.ETlonsec)).setText("0");
                    }
                    this.latitude.setDms(
                            parseWhole(((EditText) this.getView().findViewById(R.id.ETlatdeg)).getText().toString()),
                            Integer.valueOf(((EditText) this.getView().findViewById(R.id.ETlatmin)).getText().toString()),
                            parseDecimal(((EditText) this.getView().findViewById(R.id.ETlatsec)).getText().toString()));
                    this.longitude.setDms(
                            parseWhole(((EditText) this.getView().findViewById(R.id.ETlondeg)).getText().toString()),
                            Integer.valueOf(((EditText) this.getView().findViewById(R.id.ETlonmin)).getText().toString()),
                            parseDecimal(((EditText) this.getView().findViewById(R.id.ETlonsec)).getText().toString()));
                    // Integer.valueOf("-0") is 0, so the sign of a "-0" degree field is taken from its text
                    if (((EditText) this.getView().findViewById(R.id.ETlatdeg)).getText().toString().trim().startsWith("-") && !this.latitude.isInvalid())
                        this.latitude.setDecimal(-Math.abs(this.latitude.getDecimal()));
                    // For example, degrees "-0" with minutes "30": setDms sees a degree value of
                    // 0, so the decimal comes out non-negative, and this step turns it negative.
                    // It only applies to a holder that is valid, as for latitude above.
                    if (((EditText) this.getView().findViewById(R.id.ETlondeg)).getText().toString().trim().startsWith("-") && !this.longitude.isInvalid())
                        this.longitude.setDecimal(-Math.abs(this.longitude.getDecimal()));
                }
                // When either angle is invalid the converter is not touched and keeps the previous
                // point; onConvertClick's DMS branch shows the wrong-format dialog in that case.
                if (!(this.latitude.isInvalid() || this.longitude.isInvalid())) {
                    // The forward conversion passes an empty point name, whereas the reverse one
                    // keeps the converter's current name.
                    this.converter.setGeodeticDefault(this.settings.crsCode,
                            "",
                            this.latitude.getDecimal(),
                            this.longitude.getDecimal(),
                            wgsh,
                            orthoh);
                }
            } else { //At X Y Z input
                // Grid defaults: X, Y and Z get "0.0", ETgzone gets "-1" and ETgns gets "X". The
                // zone and ETgns fields get text even when updateVisibility hides them, so
                // Integer.valueOf and the converter never see an empty string from them.
                if (((EditText) this.getView().findViewById(R.id.ETgx)).getText().toString().equals("")) {
                    ((EditText) this.getView().findViewById(R.id.ETgx)).setText("0.0");
                }
                if (((EditText) this.getView().findViewById(R.id.ETgy)).getText().toString().equals("")) {
                    ((EditText) this.getView().findViewById(R.id.ETgy)).setText("0.0");
                }
                if (((EditText) this.getView().findViewById(R.id.ETgz)).getText().toString().equals("")) {
                    ((EditText) this.getView().findViewById(R.id.ETgz)).setText("0.0");
                }
                if (((EditText) this.getView().findViewById(R.id.ETgzone)).getText().toString().equals("")) {
                    ((EditText) this.getView().findViewById(R.id.ETgzone)).setText("-1");
                }
                if (((EditText) this.getView().findViewById(R.id.ETgns)).getText().toString().equals("")) {
                    ((EditText) this.getView().findViewById(R.id.ETgns)).setText("X");
                }
                if (((EditText) this.getView().findViewById(R.id.ETcgsheight)).getText().toString().equals("")) {
                    ((EditText) this.getView().findViewById(R.id.ETcgsheight)).setText("0.0");
                }
                // ETgz is converted with settings.unitsEnz but ETcgsheight with settings.units,
                // matching the unit labels TVgzm and TVchm that updateVisibility sets from those
                // two settings.
                if (this.ellipsoidal) {
                    wgsh = MapUtils.convertToMeters(parseDecimal(((EditText) this.getView().findViewById(R.id.ETgz)).getText().toString()), this.settings.unitsEnz);
                    orthoh = Double.NaN;
                } else {
                    wgsh = Double.NaN;
                    orthoh = MapUtils.convertToMeters(parseDecimal(((EditText) this.getView().findViewById(R.id.ETcgsheight)).getText().toString()), this.settings.units);
                }
                this.converter.setGeodeticWithZone(this.settings.crsCode,
                        this.converter.getName(),
                        MapUtils.convertToMeters(parseDecimal(((EditText) this.getView().findViewById(R.id.ETgx)).getText().toString()), this.settings.unitsEnz),
                        MapUtils.convertToMeters(parseDecimal(((EditText) this.getView().findViewById(R.id.ETgy)).getText().toString()), this.settings.unitsEnz),
                        wgsh,
                        orthoh,
                        Integer.valueOf(((EditText) this.getView().findViewById(R.id.ETgzone)).getText().toString()),
                        ((EditText) this.getView().findViewById(R.id.ETgns)).getText().toString());
                // The computed geographic position is copied back into the holders so
                // onConvertClick can toast it in either notation.
                this.latitude.setDecimal(this.converter.phi);
                this.longitude.setDecimal(this.converter.lambda);
            }
        }
    }

    /**
     * Empties every input field of both directions, hidden ones included, so convertInput cannot
     * pick up text left over from the other direction.
     */
    public void clearAllFields() {
        if (this.getView() != null) {
            ((EditText) this.getView().findViewById(R.id.ETlat)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETlon)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETlatdeg)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETlatmin)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETlatsec)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETlondeg)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETlonmin)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETlonsec)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETalt)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETwgsheight)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETgx)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETgy)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETgz)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETcgsheight)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETgzone)).setText("");
            ((EditText) this.getView().findViewById(R.id.ETgns)).setText("");
        }
    }

    /**
     * The direction code follows the same rule everywhere: 1 clears the grid results, and any
     * other value clears the latitude/longitude/altitude results. The two height result labels are
     * cleared in both cases.
     */
    public void clearResults(int direction) {
        if (this.getView() != null) {
            if (direction == 1) {
                ((TextView) this.getView().findViewById(R.id.TVgxdata)).setText("");
                ((TextView) this.getView().findViewById(R.id.TVgydata)).setText("");
                ((TextView) this.getView().findViewById(R.id.TVgzdata)).setText("");
            } else {
                ((TextView) this.getView().findViewById(R.id.TVlatdata)).setText("");
                ((TextView) this.getView().findViewById(R.id.TVlondata)).setText("");
                ((TextView) this.getView().findViewById(R.id.TValtdata)).setText("");
            }
            ((TextView) this.getView().findViewById(R.id.TVwgsheightdata)).setText("");
            ((TextView) this.getView().findViewById(R.id.TVcgsheightdata)).setText("");
        }
    }

    public void refreshResults() {
        if (this.getView() != null) {
            // The converter's getFromTo value is passed to clearResults, so it must use the same
            // 1-versus-other convention.
            if (this.converter.isOutOfBounds()) { //No valid result: clear it and disable adding the point.
                this.showingValues = false;
                this.getView().findViewById(R.id.IBaddPoint).setEnabled(false);
                ((ImageButton) this.getView().findViewById(R.id.IBaddPoint)).setImageResource(R.drawable.addtolist_dark_dis);
                this.clearResults(this.converter.getFromTo());
            } else {
                // Results for both sides are written every time; updateVisibility decides which
                // labels are visible, so the input side's labels are filled but hidden.
                this.showingValues = true;
                this.getView().findViewById(R.id.IBaddPoint).setEnabled(true);
                ((ImageButton) this.getView().findViewById(R.id.IBaddPoint)).setImageResource(R.drawable.addtolist_dark);
                // inputFormat 0 prints formatPhi/formatLambda and 1 prints the DMS strings, so in
                // the reverse direction the format toggle changes only how the result reads.
                if (this.inputFormat == 0) {
                    ((TextView) this.getView().findViewById(R.id.TVlatdata)).setText(this.converter.formatPhi());
                    ((TextView) this.getView().findViewById(R.id.TVlondata)).setText(this.converter.formatLambda());
                } else {
                    ((TextView) this.getView().findViewById(R.id.TVlatdata)).setText(this.converter.phiDms());
                    ((TextView) this.getView().findViewById(R.id.TVlondata)).setText(this.converter.lambdaDms());
                }
                ((TextView) this.getView().findViewById(R.id.TValtdata)).setText(this.converter.formatAlt(this.getContext(), this.settings.units, true));
                ((TextView) this.getView().findViewById(R.id.TVwgsheightdata)).setText(this.converter.formatHeight(this.getContext(), this.settings.units, true));
                ((TextView) this.getView().findViewById(R.id.TVgxdata)).setText(this.converter.formatFullCoordinate(this.getContext(), this.settings.unitsEnz, true));
                ((TextView) this.getView().findViewById(R.id.TVgydata)).setText(this.converter.formatGy(this.getContext(), this.settings.unitsEnz, true));
                ((TextView) this.getView().findViewById(R.id.TVgzdata)).setText(this.converter.formatGz(this.getContext(), this.settings.unitsEnz, true));
                ((TextView) this.getView().findViewById(R.id.TVcgsheightdata)).setText(this.converter.formatHeight(this.getContext(), this.settings.units, true));
            }
        }
    }

    public final void animateLayoutIn() {
        if (this.getView() != null) {
            // The same scaleAnimation instance runs on both panels, so they grow in step; the
            // bottom bar's slide starts after its own longer offset.
            this.getView().findViewById(R.id.RL_uppergs).startAnimation(this.scaleAnimation);
            this.getView().findViewById(R.id.RL_bottomgs).startAnimation(this.scaleAnimation);
            this.getView().findViewById(R.id.LL_bottombar).startAnimation(this.slideAnimation);
        }
    }

    public final void updateInvertButton() {
        if (this.getView() != null) {
            ((ImageButton) this.getView().findViewById(R.id.IBinvert)).setImageResource(this.forward ? R.drawable.convert_down : R.drawable.convert_up);
            this.getView().findViewById(R.id.BTconvert).setContentDescription(this.getString(this.forward ? R.string.cdbtconvert1 : R.string.cdbtconvert2));
        }
    }

    public final void bindClickListeners() {
        // getView is used without a null check because this is only called from onViewCreated,
        // where the view exists. Each handler just forwards to the fragment method of the same
        // role.
        this.getView().findViewById(R.id.BTconvert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConvertClick(v);
            }
        });
        this.getView().findViewById(R.id.IBinvert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDirection(v);
            }
        });
        this.getView().findViewById(R.id.IBchangeFormat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFormat(v);
            }
        });
        this.getView().findViewById(R.id.IBortho).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHeightType(v);
            }
        });
        this.getView().findViewById(R.id.IBaddPoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddPointClick(v);
            }
        });
    }

    public final void bindLongClickListeners() {
        if (this.getView() != null) {
            // Each long press shows the view's content description in a short toast, with an icon
            // (0 for the convert button, which has none); returning true consumes the press so no
            // click follows it.
            this.getView().findViewById(R.id.BTconvert).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToastText(v.getContext(), 0, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });
            this.getView().findViewById(R.id.IBinvert).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // forward is read at press time, so the toast icon matches the arrow currently
                    // shown on IBinvert.
                    MapUtils.showToastText(v.getContext(), forward ? R.drawable.convert_down : R.drawable.convert_up, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });
            this.getView().findViewById(R.id.IBchangeFormat).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToastText(v.getContext(), R.drawable.degsex_dark, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });
            this.getView().findViewById(R.id.IBortho).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToastText(v.getContext(), R.drawable.height_dark, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });
            this.getView().findViewById(R.id.IBaddPoint).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToastText(v.getContext(), R.drawable.addtolist_dark, v.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });
        }
    }

    public final void updateVisibility() {
        if (this.getView() != null) {
            // Grid labels (X, Y, Z) follow settings.unitsEnz and height labels follow
            // settings.units; codes 2 and 3 get their own strings and any other value gets the
            // default one.
            switch (this.settings.unitsEnz) {
                case 2:
                    ((TextView) this.getView().findViewById(R.id.TVgxm)).setText(R.string.monf);
                    ((TextView) this.getView().findViewById(R.id.TVgym)).setText(R.string.monf);
                    ((TextView) this.getView().findViewById(R.id.TVgzm)).setText(R.string.monf);
                    break;
                case 3:
                    ((TextView) this.getView().findViewById(R.id.TVgxm)).setText(R.string.monsf);
                    ((TextView) this.getView().findViewById(R.id.TVgym)).setText(R.string.monsf);
                    ((TextView) this.getView().findViewById(R.id.TVgzm)).setText(R.string.monsf);
                    break;
                default:
                    ((TextView) this.getView().findViewById(R.id.TVgxm)).setText(R.string.monm);
                    ((TextView) this.getView().findViewById(R.id.TVgym)).setText(R.string.monm);
                    ((TextView) this.getView().findViewById(R.id.TVgzm)).setText(R.string.monm);
                    break;
            }
            switch (this.settings.units) {
                case 2:
                    ((TextView) this.getView().findViewById(R.id.TValtm)).setText(R.string.monf);
                    ((TextView) this.getView().findViewById(R.id.TVwhm)).setText(R.string.monf);
                    ((TextView) this.getView().findViewById(R.id.TVchm)).setText(R.string.monf);
                    break;
                case 3:
                    ((TextView) this.getView().findViewById(R.id.TValtm)).setText(R.string.monsf);
                    ((TextView) this.getView().findViewById(R.id.TVwhm)).setText(R.string.monsf);
                    ((TextView) this.getView().findViewById(R.id.TVchm)).setText(R.string.monsf);
                    break;
                default:
                    ((TextView) this.getView().findViewById(R.id.TValtm)).setText(R.string.monm);
                    ((TextView) this.getView().findViewById(R.id.TVwhm)).setText(R.string.monm);
                    ((TextView) this.getView().findViewById(R.id.TVchm)).setText(R.string.monm);
                    break;
            }
            // Forward shows decimal or DMS angle inputs and turns grid values into result labels;
            // reverse hides all angle inputs, shows grid inputs and makes latitude, longitude and
            // heights results.
            if (this.forward) {
                if (this.inputFormat == 0) {
                    this.getView().findViewById(R.id.LL_ETlat).setVisibility(View.VISIBLE);
                    this.getView().findViewById(R.id.LL_ETlatsex).setVisibility(View.GONE);
                    this.getView().findViewById(R.id.LL_ETlon).setVisibility(View.VISIBLE);
                    this.getView().findViewById(R.id.LL_ETlonsex).setVisibility(View.GONE);
                } else {
                    this.getView().findViewById(R.id.LL_ETlat).setVisibility(View.GONE);
                    this.getView().findViewById(R.id.LL_ETlatsex).setVisibility(View.VISIBLE);
                    this.getView().findViewById(R.id.LL_ETlon).setVisibility(View.GONE);
                    this.getView().findViewById(R.id.LL_ETlonsex).setVisibility(View.VISIBLE);
                }
                this.getView().findViewById(R.id.TVlatdata).setVisibility(View.GONE);
                this.getView().findViewById(R.id.TVlondata).setVisibility(View.GONE);
                // Of the two height rows one is an input and the other shows its computed
                // counterpart. For example, with ellipsoidal true, ETalt is typed in and
                // TVwgsheightdata shows the result, while TValtdata and LL_ETwgsheight are hidden.
                this.getView().findViewById(R.id.LL_ETalt).setVisibility(this.ellipsoidal ? View.VISIBLE : View.GONE);
                this.getView().findViewById(R.id.TValtdata).setVisibility(this.ellipsoidal ? View.GONE : View.VISIBLE);
                this.getView().findViewById(R.id.LL_ETwgsheight).setVisibility(this.ellipsoidal ? View.GONE : View.VISIBLE);
                this.getView().findViewById(R.id.TVwgsheightdata).setVisibility(this.ellipsoidal ? View.VISIBLE : View.GONE);
                this.getView().findViewById(R.id.ETgx).setVisibility(View.GONE);
                this.getView().findViewById(R.id.TVgxm).setVisibility(View.GONE);
                this.getView().findViewById(R.id.ETgzone).setVisibility(View.GONE);
                this.getView().findViewById(R.id.ETgns).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETgy).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETgz).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETcgsheight).setVisibility(View.GONE);
                this.getView().findViewById(R.id.TVgxdata).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.TVgydata).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.TVgzdata).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.TVcgsheightdata).setVisibility(View.VISIBLE);
            } else {
                this.getView().findViewById(R.id.LL_ETlat).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETlatsex).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETlon).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETlonsex).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETalt).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETwgsheight).setVisibility(View.GONE);
                this.getView().findViewById(R.id.TVlatdata).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.TVlondata).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.TValtdata).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.TVwgsheightdata).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.ETgx).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.TVgxm).setVisibility(View.VISIBLE);
                // Zone and ETgns inputs appear only when the converter reports hasLocalGrid or
                // hasGeocentric, so their visibility follows the coordinate system loaded in
                // onCreate or onResume.
                this.getView().findViewById(R.id.ETgzone).setVisibility(converter.hasLocalGrid() ? View.VISIBLE : View.GONE);
                this.getView().findViewById(R.id.ETgns).setVisibility(converter.hasGeocentric() ? View.VISIBLE : View.GONE);
                this.getView().findViewById(R.id.TVgxdata).setVisibility(View.GONE);
                this.getView().findViewById(R.id.LL_ETgy).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.TVgydata).setVisibility(View.GONE);
                // The grid height pair works like the forward one: with ellipsoidal true, ETgz is
                // the input and TVcgsheightdata the result, and the reverse when false.
                this.getView().findViewById(R.id.LL_ETgz).setVisibility(this.ellipsoidal ? View.VISIBLE : View.GONE);
                this.getView().findViewById(R.id.TVgzdata).setVisibility(this.ellipsoidal ? View.GONE : View.VISIBLE);
                this.getView().findViewById(R.id.LL_ETcgsheight).setVisibility(this.ellipsoidal ? View.GONE : View.VISIBLE);
                this.getView().findViewById(R.id.TVcgsheightdata).setVisibility(this.ellipsoidal ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Needs a context, so it runs from onViewCreated before animateLayoutIn. The scale starts at
     * 250 ms and lasts 500 ms, ending at 750 ms, which is exactly when the 100 ms slide begins; it
     * ends at 850 ms.
     */
    public final void configureAnimations() {
        this.scaleAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        this.scaleAnimation.setStartOffset(250);
        this.scaleAnimation.setDuration(500);
        this.slideAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        this.slideAnimation.setStartOffset(750);
        this.slideAnimation.setDuration(100);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Implemented by the host activity to learn when the convert screen's view is built;
     * onViewReady is called at the end of onViewCreated, after all click handlers are bound.
     */
    public interface ConvertListener {
        void onViewReady();
    }
}
