/*
 * Shows a dialog that collects import options for a file whose URIs, record counts, field list and
 * type codes the caller has already worked out, and reports the choices to a parent fragment.
 * newInstance packs the inputs into arguments, and onCreate unpacks them or a saved state.
 * onCreateDialog builds and caches an AlertDialog whose onShow callback wires the views in a fixed
 * order: layout transition, CGS button, per-type view setup, visibility pass, then file summary.
 * Checkbox and radio listeners call updateFieldVisibility, which reads cgs, filetype and
 * fieldState to show or hide rows. OK runs collectParameters, which encodes the view state into a
 * Bundle of keyed ints, strings and booleans, while cancel and the back key report BUTTON_NEGATIVE
 * with a null Bundle.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import androidx.documentfile.provider.DocumentFile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.CheckBoxFadeView;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.AnimatedLayoutTransition;
import unnamed.AppSettings;
import unnamed.DbfField;
import unnamed.DbfFieldAdapter;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.TextFormat;

public class GetImportParametersFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

	/**
	 * Set in onAttach from the parent fragment and cleared in onDetach. Every result path checks
	 * it for null first, so with no listener the buttons only close the dialog.
	 */
	public ImportParametersListener listener;

	/**
	 * Receives the outcome. result is 0 from OK or DialogInterface.BUTTON_NEGATIVE from cancel or
	 * back. The file and count arguments come back unchanged from the fields, and parameters is
	 * the Bundle built by collectParameters, or null on cancel.
	 */
	public interface ImportParametersListener {
		void onImportParametersResult(int result, Uri file1, Uri file2, Uri file3, int filetype, String delimiter, boolean header, int reccount, int[] contents, ArrayList<DbfField> fields, Bundle parameters, String contentDescriptor);
	}

	public static final String TAG = "GetImportParametersFragment";

	/**
	 * These values are defaults only. onCreate overwrites each one from the arguments or the saved
	 * state, and the getInt, getString and getBoolean calls fall back to these values when a key
	 * is missing.
	 */
	public int importType = 1;
	public Uri file1 = null;
	public Uri file2 = null;
	public Uri file3 = null;
	public int filetype = 1;
	public String delimiter = ",";
	public boolean header = false;
	public int reccount = 0;
	/**
	 * Per-type counts used when filetype is 5. refreshFileViews reads indexes 0 to 3, so in that
	 * case the array needs at least four entries.
	 */
	public int[] contents = null;
	public int shptype = 0;
	/**
	 * The list shared by both spinner adapters in setupViews. Every spinner position written into
	 * the result Bundle is an index into this list.
	 */
	public ArrayList<DbfField> fields = null;
	/**
	 * Passed back unchanged with every result, whether OK or cancel.
	 */
	public String contentDescriptor = "GetImportParametersFragment";

	/**
	 * Replaced by MapUtils.loadSettings in onCreate and on preference change. Its crsCode is the
	 * value the CGS button toggles cgs to, and the code passed to fieldState.
	 */
	public AppSettings settings = new AppSettings();

	// 4326 = WGS84
	public int cgs = 4326;

	/**
	 * Rebuilt through updateConversion from settings.crsCode in onCreate and on preference change.
	 * updateFieldVisibility only queries it, so its answers follow settings.crsCode, not the
	 * current cgs.
	 */
	public final FullPoint fieldState = new FullPoint();

	/**
	 * When invoked, it reloads settings, then refreshes the CGS button and fieldState in that
	 * order. cgs itself is not reassigned, so a new crsCode reaches cgs only when the button next
	 * toggles away from 4326.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			settings = MapUtils.loadSettings(getContext());
			updateCgsButton();
			fieldState.updateConversion(settings.crsCode);
		}
	};
	
	/**
	 * The dialog built in onCreateDialog and set back to null in onDestroyView. Every view lookup
	 * in the setup and update methods goes through it, and most of those methods do nothing while
	 * it is null.
	 */
	public AlertDialog importDialog;

	/**
	 * The argument keys written here must match the keys read back in onCreate and written in onSaveInstanceState.
	 * Mismatched keys silently fall back to the field defaults.
	 */
	public static GetImportParametersFragment newInstance(int importtype, Uri file1, Uri file2, Uri file3, int filetype, String delimiter, boolean header, int reccount, //
			int[] contents, int shptype, ArrayList<DbfField> fields, String contentdescriptor) {
		// Every input goes into the arguments Bundle, so the values survive the framework
		// recreating the fragment through its empty constructor.
		GetImportParametersFragment frag = new GetImportParametersFragment();
		Bundle args = new Bundle();
		args.putInt("importType", importtype);
		args.putParcelable("uri1", file1);
		args.putParcelable("uri2", file2);
		args.putParcelable("uri3", file3);
		args.putInt("fileType", filetype);
		args.putInt("recordCount", reccount);
		// The contents array travels under the dxfCounts key. refreshFileViews formats its first
		// four entries when filetype is 5.
		args.putIntArray("dxfCounts", contents);
		args.putString("delimiter", delimiter);
		args.putBoolean("hasHeader", header);
		args.putInt("shapeType", shptype);
		args.putParcelableArrayList("dbfFields", fields);
		args.putString("contentDescriptor", contentdescriptor);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Both dialog buttons dismiss the dialog after their click handler runs. OK hands the dialog
	 * to collectParameters, while cancel reports BUTTON_NEGATIVE directly.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The built dialog is cached and returned again on later calls until the view is
		// destroyed, so the builder setup runs once for each activity the dialog is shown in.
		if (null == importDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(R.drawable.target);
			builder.setTitle(R.string.importparameters);
			builder.setView(R.layout.import_parameters);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					collectParameters((AlertDialog) dialog);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (null != listener) {
						// The parameters argument is null on this path, so a listener must check
						// the result code before reading the Bundle.
						listener.onImportParametersResult(DialogInterface.BUTTON_NEGATIVE, file1, file2, file3, filetype, delimiter, header, reccount, contents, fields, null, contentDescriptor);
					}
				}
			});
			importDialog = builder.create();
			// An outside touch cannot close the dialog, so a tap beside it does not end the import
			// without reaching the listener.
			importDialog.setCanceledOnTouchOutside(false);
			// The layout given to setView is inflated when the dialog is first shown. That is why
			// the view setup runs from onShow, where the findViewById lookups can find the views.
			importDialog.setOnShowListener(this);
			importDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			        // Only the key-up event reports a result, so one back press notifies the
			        // listener once instead of once each for the down and up events.
			        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { // back key released
						if (null != listener) {
							listener.onImportParametersResult(DialogInterface.BUTTON_NEGATIVE, file1, file2, file3, filetype, delimiter, header, reccount, contents, fields, null, contentDescriptor);
						}
			        }
			        // Returning false leaves the event unconsumed, so the dialog still handles
			        // back as usual and closes after the listener has been told.
			        return false;
			    }
			});
		}
		return importDialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The listener is set only when getParentFragment() implements the interface. Otherwise it stays null and
		// every result is dropped without notice.
		if(getParentFragment() instanceof ImportParametersListener) {
			listener = (ImportParametersListener) getParentFragment();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance across configuration changes, so cgs and the loaded arguments stay
		// in memory. The retain check in onDestroyView depends on this flag.
		setRetainInstance(true);

		// Settings are loaded before either branch because the filetype 5 case reads
		// settings.crsCode to choose the starting cgs.
		settings = MapUtils.loadSettings(getContext());

		// Without saved state, the values come from the newInstance arguments. cgs is not among
		// them, so it stays 4326 unless filetype is 5.
		if (null == savedInstanceState) {
			importType = getArguments().getInt("importType", importType);
			file1 = getArguments().getParcelable("uri1");
			file2 = getArguments().getParcelable("uri2");
			file3 = getArguments().getParcelable("uri3");
			filetype = getArguments().getInt("fileType", filetype);
			delimiter = getArguments().getString("delimiter", delimiter);
			header = getArguments().getBoolean("hasHeader", header);
			reccount = getArguments().getInt("recordCount", reccount);
			contents = getArguments().getIntArray("dxfCounts");
			shptype = getArguments().getInt("shapeType", shptype);
			filetype = getArguments().getInt("fileType", filetype);
			fields = getArguments().getParcelableArrayList("dbfFields");
			contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
			if(filetype == 5) { // DXF
				// Input with filetype 5 starts in the configured coordinate system instead of
				// 4326. updateFieldVisibility then shows the grid rows from the first pass.
				cgs = settings.crsCode;
			}
		} else {
			// Saved state also carries cgs, so a CGS toggle made before recreation is kept.
			importType = savedInstanceState.getInt("importType", importType);
			file1 = savedInstanceState.getParcelable("uri1");
			file2 = savedInstanceState.getParcelable("uri2");
			file3 = savedInstanceState.getParcelable("uri3");
			filetype = savedInstanceState.getInt("fileType", filetype);
			delimiter = savedInstanceState.getString("delimiter", delimiter);
			header = savedInstanceState.getBoolean("hasHeader", header);
			reccount = savedInstanceState.getInt("recordCount", reccount);
			contents = savedInstanceState.getIntArray("dxfCounts");
			shptype = savedInstanceState.getInt("shapeType", shptype);
			filetype = savedInstanceState.getInt("fileType", filetype);
			fields = savedInstanceState.getParcelableArrayList("dbfFields");
			contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
			cgs = savedInstanceState.getInt("cgs", cgs);
		}

		// This runs after both branches and always uses settings.crsCode, whatever value cgs
		// holds.
		fieldState.updateConversion(settings.crsCode);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The width is set after the superclass step so the dialog spans the full window width.
		// getDialog() may return null, and then nothing changes.
		Dialog dialog = getDialog();
		if (dialog != null){
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// When getRetainInstance() is true, the dialog's dismiss message is cleared before the superclass step. A
		// later dismissal then no longer posts that stored message.
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
		// Cleared after super, so the next onCreateDialog builds a new dialog for the current
		// activity instead of returning the one tied to the old window.
		importDialog = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so a detached fragment never calls back into its former parent. onAttach sets it
		// again on reattach when the parent implements the interface.
		listener = null;
	}

	// shapefile Z and M geometry types
	public final boolean hasMeasures(int shptype) { 
		// Every code that hasZ accepts is also accepted here. A shape type with Z therefore offers
		// both the Z and the M radio options in setupViews, while the other four codes offer M
		// only.
		return 	(shptype == 11) ||
				(shptype == 13) ||
				(shptype == 15) ||
				(shptype == 18) ||
				(shptype == 21) ||
				(shptype == 23) ||
				(shptype == 25) ||
				(shptype == 28); 
	}

	// shapefile Z geometry types
	public final boolean hasZ(int shptype) { 
		// setupViews uses this to show the altitude and height Z options. Any code outside these
		// four hides them.
		return 	(shptype == 11) ||
				(shptype == 13) ||
				(shptype == 15) ||
				(shptype == 18);
	}

	/**
	 * Installs a new AnimatedLayoutTransition on the fields container each time the dialog is
	 * shown. onShow calls this before the visibility passes, so those changes to the container's
	 * children go through the transition. It assumes importDialog is set, which holds when it runs
	 * from onShow.
	 */
	public final void setupLayoutTransition(){
		LinearLayout fields = importDialog.findViewById(R.id.import_parameters_LL_fields);
		AnimatedLayoutTransition layoutTransition = new AnimatedLayoutTransition(false);
		fields.setLayoutTransition(layoutTransition);
	}

	/**
	 * Recomputes every dependent row from cgs, filetype, fieldState and the current checkbox and
	 * radio states. Any listener can call it after any change, and repeated calls with unchanged
	 * state leave the views as they are.
	 */
	public final void updateFieldVisibility() {
		if (null != importDialog) {
			// The zone/NS block shows only when cgs is not 4326 and fieldState reports a local
			// grid or a geocentric conversion. The two edit texts inside it then follow each
			// condition separately. With cgs 4326 all of them collapse, whatever fieldState says.
			importDialog.findViewById(R.id.import_parameters_LL_zonens).setVisibility((cgs != 4326) && (fieldState.hasLocalGrid() || fieldState.hasGeocentric()) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_ET_forcedzone).setVisibility((cgs != 4326) && fieldState.hasLocalGrid() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_ET_forcedns).setVisibility((cgs != 4326) && fieldState.hasGeocentric() ? View.VISIBLE : View.GONE);
			// The Z-value row appears only for filetype 5 input with a coordinate system other
			// than 4326.
			importDialog.findViewById(R.id.import_parameters_LL_zvalues).setVisibility((cgs != 4326) && (filetype == 5) ? View.VISIBLE : View.GONE);
			// The zone and NS checkboxes take both their enabled and checked states from one
			// condition each. Where the condition fails they are disabled and unchecked. Where it
			// holds, a box the user unticks is ticked again by the next visibility pass.
			// collectParameters reads these states.
			importDialog.findViewById(R.id.import_parameters_CB_zone).setEnabled((cgs != 4326) && fieldState.isUtmConverter());
			((CheckBoxFadeView) importDialog.findViewById(R.id.import_parameters_CB_zone)).setChecked((cgs != 4326) && fieldState.isUtmConverter());
			importDialog.findViewById(R.id.import_parameters_CB_nso).setEnabled((cgs != 4326) && fieldState.hasZone());
			((CheckBoxFadeView) importDialog.findViewById(R.id.import_parameters_CB_nso)).setChecked((cgs != 4326) && fieldState.hasZone());
			importDialog.findViewById(R.id.import_parameters_CV_Zone).setVisibility((cgs != 4326) && fieldState.hasLocalGrid() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_CV_Nso).setVisibility((cgs != 4326) && fieldState.hasGeocentric() ? View.VISIBLE : View.GONE);
			// Each optional value row opens only while its checkbox is ticked. The same checkboxes
			// decide which keys collectParameters writes.
			importDialog.findViewById(R.id.import_parameters_LL_labelfield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_label)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_altfield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_altitude)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_heifield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_height)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_hacfield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_haccuracy)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_vacfield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_vaccuracy)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_hdofield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_hdop)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_vdofield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_vdop)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_timfield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_timestamp)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_hmeasfield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_hmeasurements)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_vmeasfield).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_vmeasurements)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_ET_labelprefix).setVisibility(((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_prefix)).isChecked() ? View.VISIBLE : View.GONE);
			// The typed zone field appears only while the value radio button is chosen and cgs is
			// not 4326.
			importDialog.findViewById(R.id.import_parameters_ET_zonzone).setVisibility((cgs != 4326) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_zonvalue)).isChecked() ? View.VISIBLE : View.GONE);
			// The axis labels switch between northing/easting/Z and lat/lon/alt. The current
			// latitude text is compared first, so the 300 ms fade runs only on a real switch, not
			// on each of the many calls from the listeners.
			CharSequence latText = ((CheckBoxFadeView) importDialog.findViewById(R.id.import_parameters_CB_latitude)).getText();
			CharSequence latLabel = getString((cgs != 4326) ? R.string.northing_sc : R.string.lat);
			if (!latText.equals(latLabel)) {
				((CheckBoxFadeView) importDialog.findViewById(R.id.import_parameters_CB_latitude)).setTextResWithFade((cgs != 4326) ? R.string.northing_sc : R.string.lat, 300);
				((CheckBoxFadeView) importDialog.findViewById(R.id.import_parameters_CB_longitude)).setTextResWithFade((cgs != 4326) ? R.string.easting_sc : R.string.lon, 300);
				((CheckBoxFadeView) importDialog.findViewById(R.id.import_parameters_CB_altitude)).setTextResWithFade((cgs != 4326) ? R.string.zed_sc : R.string.alt, 300);
			}
			// Each field spinner shows only while its field radio option is selected in its group.
			// Any other option in the group needs no spinner.
			importDialog.findViewById(R.id.import_parameters_SP_labelfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_labeldbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_latfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_latdbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_lonfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_londbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_altfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_altdbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_heifield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_heidbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_zonfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_zondbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_nsofield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_nsodbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_hacfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hacdbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_vacfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vacdbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_hdofield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hdodbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_vdofield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vdodbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_timfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_timdbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_hmeasfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hmeasdbf)).isChecked() ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_SP_vmeasfield).setVisibility(((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vmeasdbf)).isChecked() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Writes the same keys that onCreate reads, plus cgs, which newInstance never writes.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("importType", importType);
		outState.putParcelable("uri1", file1);
		outState.putParcelable("uri2", file2);
		outState.putParcelable("uri3", file3);
		outState.putInt("fileType", filetype);
		outState.putString("delimiter", delimiter);
		outState.putBoolean("hasHeader", header);
		outState.putInt("recordCount", reccount);
		outState.putIntArray("dxfCounts", contents);
		outState.putInt("shapeType", shptype);
		outState.putParcelableArrayList("dbfFields", fields);
		outState.putString("contentDescriptor", contentDescriptor);
		outState.putInt("cgs", cgs);
	}

	/**
	 * Returns early when there is no dialog or the button is not yet in the view tree, so the
	 * preference listener can call it at any time. For 4326 it shows the fixed WGS84 string and
	 * passes 0 to setCoordSystem. Otherwise it shows the system's name from MapUtils and passes 1.
	 */
	public final void updateCgsButton() {
		if(null == importDialog || importDialog.findViewById(R.id.import_parameters_CGS_button) == null){
			return;
		}
		if (cgs == 4326) {
			((CGSButtonView) importDialog.findViewById(R.id.import_parameters_CGS_button)).setText(R.string.cwgs84);
			((CGSButtonView) importDialog.findViewById(R.id.import_parameters_CGS_button)).setCoordSystem(0, true);
		} else{
			((CGSButtonView) importDialog.findViewById(R.id.import_parameters_CGS_button)).setText(MapUtils.getCoordinateSystemName(getContext(), cgs));
			((CGSButtonView) importDialog.findViewById(R.id.import_parameters_CGS_button)).setCoordSystem(1, true);
		}
	}

	/**
	 * Called from onShow each time the dialog appears. setOnClickListener replaces any earlier
	 * listener, so click handlers never stack.
	 */
	public final void setupCgsButton() {
		updateCgsButton();

		importDialog.findViewById(R.id.import_parameters_CGS_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles between 4326 and settings.crsCode: from 4326 a click sets crsCode, and a
				// second click sets 4326 again. If crsCode is itself 4326, every click leaves cgs
				// at 4326. The button text is updated before the rows are recomputed.
				cgs = (cgs == 4326 ? settings.crsCode : 4326);
				updateCgsButton();
				updateFieldVisibility();
			}
		});
	}

	/**
	 * Sets per-type visibility and labels, installs the listeners, fills the spinners and moves
	 * selections off hidden radio buttons. It must run before updateFieldVisibility, which reads
	 * the radio states settled here.
	 */
	public final void setupViews() {
		if (null != importDialog) {
			// Filetype 5 swaps the field-mapping block for the contents block. Every other
			// filetype gets the field block.
			importDialog.findViewById(R.id.import_parameters_LL_fields).setVisibility((filetype != 5) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_TV_fields).setVisibility((filetype != 5) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_contents).setVisibility((filetype == 5) ? View.VISIBLE : View.GONE);
			// Within the contents block, importType 0, 1 and 2 show the points, linepoints and
			// polylinepoints checkboxes. importType 3 shows lines, polylines and the polyline
			// options. Other import types show none of them.
			importDialog.findViewById(R.id.import_parameters_CB_points).setVisibility((filetype == 5) && ((importType == 1) || (importType == 2) || (importType == 0)) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_CB_lines).setVisibility((filetype == 5) && (importType == 3) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_CB_polylines).setVisibility((filetype == 5) && (importType == 3) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_CB_linepoints).setVisibility((filetype == 5) && ((importType == 1) || (importType == 2) || (importType == 0)) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_CB_polylinepoints).setVisibility((filetype == 5) && ((importType == 1) || (importType == 2) || (importType == 0)) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_LL_polylines).setVisibility((filetype == 5) && (importType == 3) ? View.VISIBLE : View.GONE);
			// The label card shows for importType 1 to 4, and the two measurement cards show for
			// any importType except 0.
			importDialog.findViewById(R.id.import_parameters_CV_label).setVisibility((importType == 1) || (importType == 2) || (importType == 3) || (importType == 4) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_CV_Hmeasurements).setVisibility((importType != 0) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_CV_Vmeasurements).setVisibility((importType != 0) ? View.VISIBLE : View.GONE);

			// Only filetype 6 shows the extra shp radio options and relabels each field option as
			// a DBF field. The M options also require hasMeasures and the Z options require hasZ.
			// Other filetypes hide all of these options.
			importDialog.findViewById(R.id.import_parameters_RB_labelm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_labeldbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_latshplat).setVisibility((filetype == 6) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_latdbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_lonshplon).setVisibility((filetype == 6) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_londbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_altshpz).setVisibility((filetype == 6) && hasZ(shptype) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_RB_altshpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_altdbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_heishpz).setVisibility((filetype == 6) && hasZ(shptype) ? View.VISIBLE : View.GONE);
			importDialog.findViewById(R.id.import_parameters_RB_heishpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_heidbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_hacshpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hacdbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_vacshpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vacdbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_hdoshpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hdodbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_vdoshpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vdodbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_timshpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_timdbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_hmeasshpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hmeasdbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);
			importDialog.findViewById(R.id.import_parameters_RB_vmeasshpm).setVisibility((filetype == 6) && hasMeasures(shptype) ? View.VISIBLE : View.GONE);
			((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vmeasdbf)).setText(filetype == 6 ? R.string.dbffield_sc : R.string.field_sc);

			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_points)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecking points while linepoints and polylinepoints are both off ticks
					// linepoints again, so at least one of the three stays checked.
					if (!isChecked && !((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_linepoints)).isChecked() && !((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_polylinepoints)).isChecked()) {
						((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_linepoints)).setChecked(true);
					}
				}
			});
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_lines)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// lines and polylines guard each other: unchecking either one re-checks the
					// other, so the two are never both off. The re-check fires the other listener
					// with isChecked true, which does nothing, so there is no loop.
					if (!isChecked) {
						((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_polylines)).setChecked(true);
					}
				}
			});
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_polylines)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_lines)).setChecked(true);
					}
				}
			});
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_linepoints)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same rule as for points. Here points is the box that gets re-checked when
					// all three end up off.
					if (!isChecked && !((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_points)).isChecked() && !((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_polylinepoints)).isChecked()) {
						((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_points)).setChecked(true);
					}
				}
			});
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_polylinepoints)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same rule again. Unticking polylinepoints as the last checked option
					// re-checks points.
					if (!isChecked && !((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_points)).isChecked() && !((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_linepoints)).isChecked()) {
						((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_points)).setChecked(true);
					}
				}
			});
			// One shared listener for all optional checkboxes, and each change triggers a full
			// visibility pass. Its local name shadows the listener field inside this method, so
			// code here that means the parent callback must use this.listener.
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateFieldVisibility();
				}
			};
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_prefix)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_label)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_altitude)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_height)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_haccuracy)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_vaccuracy)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_hdop)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_vdop)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_timestamp)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_hmeasurements)).setOnCheckedChangeListener(listener);
			((CheckBox) importDialog.findViewById(R.id.import_parameters_CB_vmeasurements)).setOnCheckedChangeListener(listener);

			// Both adapters wrap the same fields list and differ only in the last constructor
			// flag. The label and nso spinners get the false-flag adapter, and all the others get
			// the true one.
			DbfFieldAdapter nfieldadapter = new DbfFieldAdapter(getContext(), fields, false);
			DbfFieldAdapter ffieldadapter = new DbfFieldAdapter(getContext(), fields, true);

			// preselect the first field of type 'N'
			int cIndex = 0;
			// cIndex stays 0 when no field matches or the list is empty. It is applied only to the
			// true-flag spinners, so the label and nso spinners keep their default selection.
			for (int ii = 0; ii < fields.size(); ii++) {
				if (fields.get(ii).getType() == 78) {
					cIndex = ii;
					break;
				}
			}
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_labelfield)).setAdapter(nfieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_latfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_lonfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_altfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_heifield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_zonfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_nsofield)).setAdapter(nfieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_hacfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_vacfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_hdofield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_vdofield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_timfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_hmeasfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_vmeasfield)).setAdapter(ffieldadapter);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_latfield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_lonfield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_altfield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_heifield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_zonfield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_hacfield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_vacfield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_hdofield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_vdofield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_timfield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_hmeasfield)).setSelection(cIndex);
			((Spinner) importDialog.findViewById(R.id.import_parameters_SP_vmeasfield)).setSelection(cIndex);

			// Any change of radio choice reruns updateFieldVisibility, so the matching spinner or
			// edit text appears.
			RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					updateFieldVisibility();
				}
			};
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_label)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_lat)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_lon)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_alt)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_hei)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_zone)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_nso)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_hac)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_vac)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_hdo)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_vdo)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_tim)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_hmeas)).setOnCheckedChangeListener(listener2);
			((RadioGroup) importDialog.findViewById(R.id.import_parameters_RG_vmeas)).setOnCheckedChangeListener(listener2);

			// These corrections run after listener2 is attached, so each forced setChecked also
			// triggers a visibility pass. A radio option that is hidden for this file but still
			// checked from an earlier state hands its selection to a visible fallback.
			if ((importDialog.findViewById(R.id.import_parameters_RB_labelm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_labelm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_labelcounter)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_latshplat).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_latshplat)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_latdbf)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_lonshplon).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_lonshplon)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_londbf)).setChecked(true);
			}
			// Z falls back to M before M falls back to the field option, so these checks must stay
			// in this order. With Z hidden and checked, altshpm becomes checked, and if altshpm is
			// hidden too, the next check moves the choice on to altdbf.
			if ((importDialog.findViewById(R.id.import_parameters_RB_altshpz).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_altshpz)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_altshpm)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_altshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_altshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_altdbf)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_heishpz).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_heishpz)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_heishpm)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_heishpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_heishpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_heidbf)).setChecked(true);
			}
			// zonshpm falls back to the typed zone value option rather than to a spinner.
			if ((importDialog.findViewById(R.id.import_parameters_RB_zonshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_zonshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_zonvalue)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_hacshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hacshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hacdbf)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_vacshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vacshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vacdbf)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_hdoshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hdoshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hdodbf)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_vdoshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vdoshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vdodbf)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_timshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_timshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_timdbf)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_hmeasshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hmeasshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_hmeasdbf)).setChecked(true);
			}
			if ((importDialog.findViewById(R.id.import_parameters_RB_vmeasshpm).getVisibility() == View.GONE) && ((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vmeasshpm)).isChecked()) {
				((RadioButton) importDialog.findViewById(R.id.import_parameters_RB_vmeasdbf)).setChecked(true);
			}

			// Initial focus goes to the latitude checkbox.
			importDialog.findViewById(R.id.import_parameters_CB_latitude).requestFocus();
		}
	}
	
	/**
	 * Shows the file name and a summary of counts for the current filetype. Filetypes other than
	 * 1, 2, 5 and 6 leave the summary text as it was.
	 */
	public final void refreshFileViews() {
		if (null != importDialog) {
			try {
				// The display name comes from the document provider. When that name is null, the
				// last path segment of the URI is used. Any exception blanks the name text and
				// logs the URI and message.
				String filename = DocumentFile.fromSingleUri(getContext(), file1).getName();
				if (null == filename) {
					filename = file1.getLastPathSegment();
				}
				((TextView) importDialog.findViewById(R.id.import_parameters_TV_file)).setText(filename);
			} catch (Exception e) {
				((TextView) importDialog.findViewById(R.id.import_parameters_TV_file)).setText("");
				Log.e("MobileTopographerGIS", TAG + ".refreshViews(" + file1 + "): " + e.getMessage());
			}
			switch (filetype) {
			case 1:
			case 2:
				((TextView) importDialog.findViewById(R.id.import_parameters_TV_filenums)).setText(getString(R.string.txtcontents, reccount) + (null != fields ? fields.size() : "-") + ")");
				break;
			case 5:
				((TextView) importDialog.findViewById(R.id.import_parameters_TV_filenums)).setText(getString(R.string.dxfcontents, contents[0], contents[1], contents[2], contents[3]));
				break;
			case 6:
				((TextView) importDialog.findViewById(R.id.import_parameters_TV_filenums)).setText(getString(R.string.shpcontents, TextFormat.geometryTypeName(shptype), reccount) + (null != fields ? fields.size() : "-") + ")");
				break;
			}
		}
	}

	/**
	 * The order matters. The transition is installed first and the CGS button next. setupViews
	 * then settles the radio states before updateFieldVisibility reads them, and refreshFileViews
	 * fills the text last.
	 */
	@Override
	public void onShow(DialogInterface dialog) {
		setupLayoutTransition();
		setupCgsButton();
		setupViews();
		updateFieldVisibility();
		refreshFileViews();
	}

	/**
	 * Reads every choice from the given dialog into a Bundle and sends it with result 0. Nothing
	 * happens when the dialog or the listener is null. Optional values are written only when their
	 * checkbox is ticked, so an absent key means that value was not requested.
	 */
	public final void collectParameters(AlertDialog dialog) {
		if (null != dialog) {
			if (null != listener) {
				Bundle extras = new Bundle();
				// The Bundle reports cgs only through this flag, which is true exactly when cgs is
				// 4326.
				extras.putBoolean("wgs84", cgs == 4326);
				if (filetype == 5) {
					// For filetype 5, only the checkboxes that setupViews showed for this import
					// type are written. Point options are written for importType 0, 1 and 2, and
					// line options for any other importType.
					if ((importType == 1) || (importType == 2) || (importType == 0)) {
						extras.putBoolean("points", ((CheckBox) dialog.findViewById(R.id.import_parameters_CB_points)).isChecked());
						extras.putBoolean("linePoints", ((CheckBox) dialog.findViewById(R.id.import_parameters_CB_linepoints)).isChecked());
						extras.putBoolean("polylinePoints", ((CheckBox) dialog.findViewById(R.id.import_parameters_CB_polylinepoints)).isChecked());
					} else {
						extras.putBoolean("lines", ((CheckBox) dialog.findViewById(R.id.import_parameters_CB_lines)).isChecked());
						extras.putBoolean("polylines", ((CheckBox) dialog.findViewById(R.id.import_parameters_CB_polylines)).isChecked());
						extras.putBoolean("onePolyline", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_one_polyline)).isChecked());
					}
					// -3 marks a zone that is missing or not a number. Empty text throws
					// NumberFormatException and leaves -3, while 33 is stored as 33. The edit text
					// is read even when it is hidden.
					int forcedZone = -3;
					try {
						forcedZone = Integer.parseInt(((EditText) dialog.findViewById(R.id.import_parameters_ET_forcedzone)).getText().toString());
					} catch (NumberFormatException e) {
						forcedZone = -3;
					}
					extras.putInt("forcedZone", forcedZone);
					// The forced NS text is stored as typed, without trimming, and may be empty.
					extras.putString("forcedNs", ((EditText) dialog.findViewById(R.id.import_parameters_ET_forcedns)).getText().toString());
					extras.putBoolean("zellipsoidal", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_ellipsoidal)).isChecked());
				} else {
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_label)).isChecked()) {
						if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_prefix)).isChecked()) {
							extras.putString("prefix", ((EditText) dialog.findViewById(R.id.import_parameters_ET_labelprefix)).getText().toString().trim());
						}
						// Label encoding: -2 for the counter option, -1 for the labelm option, and
						// otherwise the label spinner's position, such as 3 for the fourth field.
						extras.putInt("label", (((RadioButton) dialog.findViewById(R.id.import_parameters_RB_labelcounter)).isChecked() ? -2 : (((RadioButton) dialog.findViewById(R.id.import_parameters_RB_labelm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_labelfield)).getSelectedItemPosition())));
					}
					// Latitude and longitude are always written. -1 selects the latshplat or
					// lonshplon option, and any other value is a spinner position into fields.
					extras.putInt("latitude", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_latshplat)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_latfield)).getSelectedItemPosition());
					extras.putInt("longitude", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_lonshplon)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_lonfield)).getSelectedItemPosition());
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_altitude)).isChecked()) {
						// Altitude uses three codes: -2 for the Z option, -1 for M, and otherwise
						// a spinner position.
						extras.putInt("altitude", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_altshpz)).isChecked() ? -2 : (((RadioButton) dialog.findViewById(R.id.import_parameters_RB_altshpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_altfield)).getSelectedItemPosition()));
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_height)).isChecked()) {
						// Height follows the same three codes as altitude, read from its own radio
						// group and spinner.
						extras.putInt("height", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_heishpz)).isChecked() ? -2 : (((RadioButton) dialog.findViewById(R.id.import_parameters_RB_heishpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_heifield)).getSelectedItemPosition()));
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_zone)).isChecked()) {
						// Zone is a prefixed string: Z plus the trimmed typed value, such as Z33;
						// M for the zonshpm option; or F plus a spinner position, such as F2.
						extras.putString("zone", (((RadioButton) dialog.findViewById(R.id.import_parameters_RB_zonvalue)).isChecked() ? "Z" + ((EditText) dialog.findViewById(R.id.import_parameters_ET_zonzone)).getText().toString().trim() : (((RadioButton) dialog.findViewById(R.id.import_parameters_RB_zonshpm)).isChecked() ? "M" : "F" + ((Spinner) dialog.findViewById(R.id.import_parameters_SP_zonfield))
								.getSelectedItemPosition())));
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_nso)).isChecked()) {
						// NS is N or S from the two radio buttons, or F plus the nso spinner
						// position, such as F0.
						extras.putString("NS", (((RadioButton) dialog.findViewById(R.id.import_parameters_RB_nson)).isChecked() ? "N" : (((RadioButton) dialog.findViewById(R.id.import_parameters_RB_nsos)).isChecked() ? "S" : "F" + ((Spinner) dialog.findViewById(R.id.import_parameters_SP_nsofield)).getSelectedItemPosition())));
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_haccuracy)).isChecked()) {
						// The remaining optional values share one code: -1 for the shpm option,
						// and otherwise the spinner position.
						extras.putInt("haccuracy", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_hacshpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_hacfield)).getSelectedItemPosition());
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_vaccuracy)).isChecked()) {
						extras.putInt("vaccuracy", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_vacshpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_vacfield)).getSelectedItemPosition());
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_hdop)).isChecked()) {
						extras.putInt("hdop", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_hdoshpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_hdofield)).getSelectedItemPosition());
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_vdop)).isChecked()) {
						extras.putInt("vdop", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_vdoshpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_vdofield)).getSelectedItemPosition());
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_timestamp)).isChecked()) {
						extras.putInt("timestamp", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_timshpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_timfield)).getSelectedItemPosition());
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_hmeasurements)).isChecked()) {
						extras.putInt("hmeasurements", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_hmeasshpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_hmeasfield)).getSelectedItemPosition());
					}
					if (((CheckBox) dialog.findViewById(R.id.import_parameters_CB_vmeasurements)).isChecked()) {
						extras.putInt("vmeasurements", ((RadioButton) dialog.findViewById(R.id.import_parameters_RB_vmeasshpm)).isChecked() ? -1 : ((Spinner) dialog.findViewById(R.id.import_parameters_SP_vmeasfield)).getSelectedItemPosition());
					}
				}
				// Result 0 marks OK, while the cancel paths pass DialogInterface.BUTTON_NEGATIVE.
				// The file URIs, counts and fields go back unchanged next to the Bundle.
				listener.onImportParametersResult(0, file1, file2, file3, filetype, delimiter, header, reccount, contents, fields, extras, contentDescriptor);
			}
		}
	}
}
