/*
 * A dialog fragment that edits one entity's label, notes, type, marker and three colors, then asks
 * the static engine on MyApplication to apply the change. newInstance packs the arguments,
 * onCreate reads them (or the saved edits after recreation), and onCreateDialog builds the
 * AlertDialog once. When the dialog shows, onShow wires the OK button and runs the setup methods,
 * which fill the views from the fields and attach listeners that write the user's choices back
 * into those same fields. saveEntity builds the request from the fields and sends it tagged with
 * contentDescriptor. surveyListener, registered in onCreate and removed in onDestroy, picks up the
 * matching reply, forwards it to the parent fragment's listener and dismisses the dialog.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.gridlayout.widget.GridLayout;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.AlphaPatternDrawable;
import unnamed.SurveyUnit;
import unnamed.MapUtils;
import unnamed.Survey;
import unnamed.BitmapUtils;
import unnamed.Entity;
import unnamed.DrawableResources;
import unnamed.DataManager;
import unnamed.DrawableSpinnerAdapter;
import unnamed.SurveyEntity;
import unnamed.Attribute;

/**
 * Implements OnShowListener so that the views from R.layout.entity_edit can be looked up and wired
 * in onShow, once the dialog has inflated them.
 */
public class EditEntityFragment extends AppCompatDialogFragment implements android.content.DialogInterface.OnShowListener
{

    /**
     * Receives the outcome: BUTTON_NEGATIVE with null entity and attribute when the user cancels,
     * or the status reported by the engine's update callback.
     */
    public interface EntityEditListener
	{
        void onEntityResult(int result, Entity entity, Attribute attribute,
							String contentDescriptor);
	}

	/**
	 * Set in onAttach only when the parent fragment implements the interface, and cleared in
	 * onDetach, so every call site checks it for null.
	 */
	public EntityEditListener listener;
	/**
	 * Used only by setupTypeSpinner, to look up the type this entity already has in that survey.
	 */
	public Survey callingSurvey;
	/**
	 * Parent unit of the entity; it goes into the saved Attribute and the parent text, and
	 * onCreate dismisses the dialog when it is null.
	 */
	public SurveyUnit survey = null;
	public Entity entity = null;
	/**
	 * Sent with the update request and compared in onEntityUpdated, so this dialog reacts only to
	 * replies tagged with its own descriptor; this default is kept when the argument is missing.
	 */
	public String contentDescriptor = "EditEntityFragment";

	/**
	 * Built once in onCreateDialog and set to null in onDestroyView; the setup methods and
	 * updateVisibility look up views through it.
	 */
	public AlertDialog dialog;
	/**
	 * Type number as the type spinner uses it, that is the spinner position plus 1; it stays 0
	 * until onCreate reads it from the entity or from saved state.
	 */
	public int entityType = 0;
	/**
	 * Marker number from 1 to 9, matching spinner position plus 1; -1 means none has been chosen.
	 */
	public int marker = -1;
	public int markerColor = Color.rgb(84, 255, 136);
	public int lineColor = Color.rgb(84, 255, 136);
	/**
	 * Same green as the defaults above, at alpha 128, so the fill is half transparent.
	 */
	public int fillColor = Color.argb(128, 84, 255, 136);

	/**
	 * Text that setupLabelValidation puts into the views; it comes from the entity on first
	 * creation and from saved state after recreation.
	 */
	public String entityLabel = null;
	public String entityNotes = null;

	/**
	 * Empty public constructor, which the framework needs to recreate the fragment; newInstance is
	 * the way to pass data.
	 */
	public EditEntityFragment()
	{
	}

	/**
	 * The survey and entity arguments are read in onCreate on every creation. The other arguments
	 * are read only on first creation, and saved state replaces them after that.
	 */
	public static EditEntityFragment newInstance(Survey callingSurvey,
												 SurveyUnit parent, Entity entity, int marker, int markercolor,
												 int linecolor, int fillcolor, String contentDescriptor)
	{
		EditEntityFragment fragment = new EditEntityFragment();
		Bundle args = new Bundle();
		args.putParcelable("callingSurvey", callingSurvey);
		args.putParcelable("survey", parent);
		args.putParcelable("entity", entity);

		args.putInt("marker", marker);
		args.putInt("markerColor", markercolor);
		args.putInt("lineColor", linecolor);
		args.putInt("fillColor", fillcolor);
		args.putString("contentDescriptor", contentDescriptor);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The AlertDialog is kept until the view is destroyed, so a configuration change builds a
		// new one for the new activity.
		if (dialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(R.drawable.entity_icon_color);
			builder.setTitle(getContext().getResources().getString(R.string.edit_entity));
			builder.setView(R.layout.entity_edit);
			// The null listener is replaced in onShow by one that calls saveEntity, which skips
			// the builder's automatic dismiss. The dialog therefore stays open on an empty label
			// and closes only when the engine's reply arrives.
			builder.setPositiveButton(R.string.ok, null);
			// The builder's own click handling dismisses the dialog after this reports the cancel.
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (listener != null)
					{
                        listener.onEntityResult(DialogInterface.BUTTON_NEGATIVE, null,
                                null, contentDescriptor);
					}
				}
			});
			dialog = builder.create();
			// Keeps a stray touch outside the dialog from dropping the user's edits.
			dialog.setCanceledOnTouchOutside(false);
			// onShow does all the view setup, because the layout's views can be found only once
			// the dialog is shown.
			dialog.setOnShowListener(this);
		}
		return dialog;

	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The listener is set only when getParentFragment() implements EntityEditListener. Otherwise it stays
		// null and results are not reported.
		if (getParentFragment() instanceof EntityEditListener)
		{
			listener = (EntityEditListener) getParentFragment();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields across configuration changes; onDestroyView clears
		// only the dialog, so a new one is built for the new activity.
		setRetainInstance(true);
		if (savedInstanceState == null)
		{
			callingSurvey = getArguments().getParcelable("callingSurvey");
			survey = getArguments().getParcelable("survey");
			entity = getArguments().getParcelable("entity");
			marker = getArguments().getInt("marker", marker);
			markerColor = getArguments().getInt("markerColor", markerColor);
			lineColor = getArguments().getInt("lineColor", lineColor);
			fillColor = getArguments().getInt("fillColor", fillColor);
			contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
			entityType = entity.getType();
		}
		else
		{
			// After recreation the parcelable survey and entity still come from the arguments,
			// while the user's in-progress choices come from the bundle written by
			// onSaveInstanceState.
			callingSurvey = getArguments().getParcelable("callingSurvey");
			survey = getArguments().getParcelable("survey");
			entity = getArguments().getParcelable("entity");
			entityType = savedInstanceState.getInt("entityType", entityType);
			marker = savedInstanceState.getInt("marker", marker);
			markerColor = savedInstanceState.getInt("markerColor", markerColor);
			lineColor = savedInstanceState.getInt("lineColor", lineColor);
			fillColor = savedInstanceState.getInt("fillColor", fillColor);

			entityLabel = savedInstanceState.getString("entityLabel", entityLabel);
			entityNotes = savedInstanceState.getString("entityNotes", entityNotes);
			contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
		}

		if (survey == null || entity == null)
		{
			dismiss();
		}
		else
		{
			// Label and notes start from the entity only on first creation; after recreation the
			// saved text wins.
			if (entity != null && savedInstanceState == null)
			{
				entityType = entity.getType();
				entityLabel = entity.getLabel();
				entityNotes = entity.getNotes();
			}
			if (MyApplication.gisEngine != null)
			{
				// Lets onEntityUpdated receive replies to the request sent by saveEntity; it is
				// paired with the removal in onDestroy so the callback does not outlive the
				// fragment.
				MyApplication.gisEngine.addListener(surveyListener);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (MyApplication.gisEngine != null)
		{
			MyApplication.gisEngine.removeListener(surveyListener);
		}
	}

	@Override
	public void onDestroyView()
	{
		Dialog dialog = getDialog();

		// Keep the retained dialog from being dismissed along with the view
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);

		super.onDestroyView();
		// Clearing the field makes onCreateDialog build a fresh dialog for the next view.
		this.dialog = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Prevents results from being reported to a parent that is no longer attached.
		listener = null;
	}

	/**
	 * Validates the label, builds the new Entity and Attribute from the current fields, and hands
	 * them to the engine. The request is answered asynchronously, so this method never dismisses;
	 * surveyListener does that when a reply with the same tag arrives.
	 */
	public final void saveEntity(final AlertDialog localDialog)
	{
		TextInputEditText etLabel = (TextInputEditText) getDialog().findViewById(R.id.entity_edit_ETLabel);
		// An empty label shows the error on the input layout and returns without sending anything,
		// so the dialog stays open for correction.
		if (etLabel.getText().length() == 0)
		{
			((TextInputLayout)getDialog().findViewById(R.id.entity_edit_TILlabel)).setError(
					getString(R.string.labelcannotbeempty));
			return;
		}

		// Keeps the original entity id so the engine updates the existing entity, while type,
		// label and notes come from what the user has set.
		Entity entity = new Entity(this.entity.getId(), entityType,
				((TextInputEditText) getDialog().findViewById(R.id.entity_edit_ETLabel)).getText().toString(),
				((EditText) localDialog.findViewById(R.id.entity_edit_ETNotes)).getText().toString());
        // The marker and the three colors are the fields last written by the marker spinner and
        // the color pickers.
        Attribute attribute = new Attribute(-1L, survey, entity,
				marker, markerColor, lineColor, fillColor);

        // If the engine is null, nothing is sent and the dialog stays open.
        if (MyApplication.gisEngine != null)
        {
			MyApplication.gisEngine.requestEntityUpdate(contentDescriptor, survey, entity, attribute);
        }
	}

	/**
	 * Each swatch shows its color as an SRC color filter drawn over an alpha pattern background. A
	 * tap opens the picker with id 0, 1 or 2 for marker, line or fill, the same ids that the
	 * switch in showColorPicker handles.
	 */
	public final void setupColorListeners()
	{
		// One drawable instance serves as the background of all three swatches.
		AlphaPatternDrawable df = new AlphaPatternDrawable(
				getContext().getResources().getDimensionPixelSize(
						R.dimen.colorpickerview_alphaRectSize));

		// MARKER COLOR PICKER
		((ImageView) dialog.findViewById(R.id.entity_edit_IVMarkercolor)).setColorFilter(
				markerColor, PorterDuff.Mode.SRC);
		dialog.findViewById(R.id.entity_edit_IVMarkercolor).setBackground(df);
		dialog.findViewById(R.id.entity_edit_IVMarkercolor).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showColorPicker(0, markerColor);
					}
				});

		// LINE COLOR PICKER
		((ImageView) dialog.findViewById(R.id.entity_edit_IVLinecolor)).setColorFilter(
				lineColor, PorterDuff.Mode.SRC);
		dialog.findViewById(R.id.entity_edit_IVLinecolor).setBackground(df);
		dialog.findViewById(R.id.entity_edit_IVLinecolor).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showColorPicker(1, lineColor);
					}
				});
		dialog.findViewById(R.id.entity_edit_IVLinecolor).setOnLongClickListener(
				new View.OnLongClickListener()
				{

					@Override
					public boolean onLongClick(View v)
					{
						// A long press copies the marker color into the line color. Only the field
						// and the swatch change; nothing is saved until OK.
						lineColor = markerColor;
						((ImageView) dialog.findViewById(R.id.entity_edit_IVLinecolor)).setColorFilter(
								lineColor, PorterDuff.Mode.SRC);
						MapUtils.showToastText(getContext(),
								R.drawable.entity_icon,
								getResources().getString(
										R.string.copiedfrommarker),
								Toast.LENGTH_LONG);
						return true;
					}
				});

		// FILL COLOR PICKER
		((ImageView) dialog.findViewById(R.id.entity_edit_IVFillcolor)).setColorFilter(
				fillColor, PorterDuff.Mode.SRC);
		dialog.findViewById(R.id.entity_edit_IVFillcolor).setBackground(df);
		dialog.findViewById(R.id.entity_edit_IVFillcolor).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showColorPicker(2, fillColor);
					}
				});
		dialog.findViewById(R.id.entity_edit_IVFillcolor).setOnLongClickListener(
				new View.OnLongClickListener()
				{

					@Override
					public boolean onLongClick(View v)
					{
						// Copies the line color with its alpha halved by integer division, for
						// example alpha 255 becomes 127 and alpha 128 becomes 64, while red, green
						// and blue stay the same.
						fillColor = Color.argb(Color.alpha(lineColor) / 2,
								Color.red(lineColor), Color.green(lineColor),
								Color.blue(lineColor));
						((ImageView) dialog.findViewById(R.id.entity_edit_IVFillcolor)).setColorFilter(
								fillColor, PorterDuff.Mode.SRC);
						MapUtils.showToastText(getContext(),
								R.drawable.survey_dark,
								getResources().getString(
										R.string.copiedfromline),
								Toast.LENGTH_LONG);
						return true;
					}
				});
	}

	/**
	 * Puts the stored label and notes into their fields, then attaches two listeners that show or
	 * clear the empty-label error on the label's input layout.
	 */
	public final void setupLabelValidation()
	{
		if (entityLabel != null)
		{
			((TextInputEditText) dialog.findViewById(R.id.entity_edit_ETLabel)).setText(entityLabel);
		}
		if (entityNotes != null)
		{
			((EditText) dialog.findViewById(R.id.entity_edit_ETNotes)).setText(entityNotes);
		}

		// On each key event, a non-empty label clears and disables the error and an empty one sets
		// it. Returning false lets the key be handled as usual.
		getDialog().findViewById(R.id.entity_edit_ETLabel).setOnKeyListener(
				new View.OnKeyListener()
				{
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						// The dialog can already be gone when a late key event arrives.
						if (getDialog() == null)
						{
							return false;
						}
						if (((TextInputEditText) v).getText().length() != 0)
						{
							((TextInputLayout)getDialog().findViewById(R.id.entity_edit_TILlabel)).setError(null);
							((TextInputLayout)getDialog().findViewById(R.id.entity_edit_TILlabel)).setErrorEnabled(false);
						}
						else
						{
							((TextInputLayout)getDialog().findViewById(R.id.entity_edit_TILlabel)).setError(
									getString(R.string.labelcannotbeempty));
						}
						return false;
					}
				});
		// Only losing focus with an empty label sets the error; gaining focus leaves it as it is.
		getDialog().findViewById(R.id.entity_edit_ETLabel).setOnFocusChangeListener(
				new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View arg0, boolean arg1)
					{
						if (!arg1)
						{
							if (((EditText) arg0).getText().length() == 0)
							{
								((TextInputLayout)getDialog().findViewById(R.id.entity_edit_TILlabel)).setError(
										getString(R.string.labelcannotbeempty));
							}
						}
					}
				});

	}

	/**
	 * Fills the marker spinner with nine drawables, whose positions 0 to 8 stand for markers 1 to
	 * 9, and keeps marker in step with the selection.
	 */
	public final void setupMarkerSpinner()
	{
		Spinner sp = (Spinner) dialog.findViewById(R.id.entity_edit_SPMarker);
		Drawable markers[] = new Drawable[9];
		// From API 21 the theme-aware getDrawable(id, theme) overload is used; older versions go
		// through DrawableResources.
		if (Build.VERSION.SDK_INT >= 21)
		{
			markers[0] = getResources().getDrawable(
					R.drawable.marker1, null);
			markers[1] = getResources().getDrawable(
					R.drawable.marker2, null);
			markers[2] = getResources().getDrawable(
					R.drawable.marker3b, null);
			markers[3] = getResources().getDrawable(
					R.drawable.marker4b, null);
			markers[4] = getResources().getDrawable(
					R.drawable.marker5b, null);
			markers[5] = getResources().getDrawable(
					R.drawable.marker6b, null);
			markers[6] = getResources().getDrawable(
					R.drawable.marker7b, null);
			markers[7] = getResources().getDrawable(
					R.drawable.marker8b, null);
			markers[8] = getResources().getDrawable(
					R.drawable.marker9b, null);
		}
		else
		{
			markers[0] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker1);
			markers[1] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker2);
			markers[2] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker3b);
			markers[3] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker4b);
			markers[4] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker5b);
			markers[5] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker6b);
			markers[6] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker7b);
			markers[7] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker8b);
			markers[8] = DrawableResources.getDrawable(getContext(),
					R.drawable.marker9b);
		}
		sp.setAdapter(new DrawableSpinnerAdapter(getContext(),
				R.layout.spinner_single_drawable_item, markers));

		// Marker numbers start at 1, -1 means no marker chosen yet
		sp.setSelection(marker == -1 ? 0 : marker - 1);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id)
			{
				// For example position 0 gives marker 1. Spinner also reports its first selection
				// once laid out, so a marker of -1 becomes 1 without the user choosing one.
				marker = position + 1;
				updateVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}

		});

	}

	/**
	 * Puts a LayoutTransition with a 300 ms start delay for all five change types on three
	 * containers, so the show and hide steps in updateVisibility and the label error are animated.
	 * The main and label containers also animate their parents; the grid does not.
	 */
	public final void setupLayoutTransitions()
	{
		// MAIN
		((LinearLayout) dialog.findViewById(R.id.entity_edit_LLMain)).setLayoutTransition(
				new LayoutTransition());
		LayoutTransition lt = ((LinearLayout) dialog.findViewById(R.id.entity_edit_LLMain)).getLayoutTransition();
		lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		lt.enableTransitionType(LayoutTransition.APPEARING);
		lt.enableTransitionType(LayoutTransition.DISAPPEARING);
		lt.enableTransitionType(LayoutTransition.CHANGING);
		lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
		lt.setStartDelay(LayoutTransition.APPEARING, 300);
		lt.setStartDelay(LayoutTransition.DISAPPEARING, 300);
		lt.setStartDelay(LayoutTransition.CHANGING, 300);
		lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
		lt.setAnimateParentHierarchy(true);

		// GRID
		((GridLayout) dialog.findViewById(R.id.entity_edit_GL_data)).setLayoutTransition(
				new LayoutTransition());
		lt = ((GridLayout) dialog.findViewById(R.id.entity_edit_GL_data)).getLayoutTransition();
		lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		lt.enableTransitionType(LayoutTransition.APPEARING);
		lt.enableTransitionType(LayoutTransition.DISAPPEARING);
		lt.enableTransitionType(LayoutTransition.CHANGING);
		lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
		lt.setStartDelay(LayoutTransition.APPEARING, 300);
		lt.setStartDelay(LayoutTransition.DISAPPEARING, 300);
		lt.setStartDelay(LayoutTransition.CHANGING, 300);
		lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
		lt.setAnimateParentHierarchy(false);

		// LABEL
		((TextInputLayout) dialog.findViewById(R.id.entity_edit_TILlabel)).setLayoutTransition(new LayoutTransition());
		lt = ((TextInputLayout) dialog.findViewById(R.id.entity_edit_TILlabel)).getLayoutTransition();
		lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		lt.enableTransitionType(LayoutTransition.APPEARING);
		lt.enableTransitionType(LayoutTransition.DISAPPEARING);
		lt.enableTransitionType(LayoutTransition.CHANGING);
		lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
		lt.setStartDelay(LayoutTransition.APPEARING, 300);
		lt.setStartDelay(LayoutTransition.DISAPPEARING, 300);
		lt.setStartDelay(LayoutTransition.CHANGING, 300);
		lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
		lt.setAnimateParentHierarchy(true);
	}

	/**
	 * Looks up the entity's current type in the calling survey (0 when it is not found) and limits
	 * which types the user may choose from there.
	 */
	public final void setupTypeSpinner()
	{
		int oldType = 0;

		// Find the type this entity has in the calling survey
		for (SurveyEntity surveyEntity : (java.util.ArrayList<SurveyEntity>) callingSurvey.collectAllEntities())
		{
			if (surveyEntity.getEntity().getId() == entity.getId())
			{
                oldType = surveyEntity.getType();
				break;
			}
		}
		final int typeCheck = oldType;

		Spinner typeSpin = (Spinner) dialog.findViewById(R.id.entity_edit_SPType);
		// The spinner is enabled under the same condition that enables position 0 in isEnabled
		// below.
		typeSpin.setEnabled(oldType == 0 || entityType == 1 || (entityType == 2 && oldType < 2));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				R.layout.spinner_single_item,
				getResources().getStringArray(R.array.entityTypes))
		{
			@Override
			public View getDropDownView(int position, View convertView,
										ViewGroup parent)
			{
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView;
				// Disabled entries are drawn gray and enabled ones black, matching what isEnabled
				// allows to be picked.
				if (isEnabled(position))
				{
					mTextView.setTextColor(Color.BLACK);
				}
				else
				{
					mTextView.setTextColor(Color.GRAY);
				}
				return mView;
			}

			// Position p stands for type p + 1. With oldType 0 every entry is enabled. Otherwise
			// type 1 allows positions 0 and 1, type 2 allows 0 and 1 when oldType is 1 but only 1
			// when oldType is 2 or more, type 3 allows only 2 and type 4 only 3. entityType is
			// read live, so the allowed set follows the current selection.
			@Override
			public boolean isEnabled(int position)
			{
				switch (position)
				{
					case 0:
						return (typeCheck == 0 || entityType == 1
								|| (entityType == 2 && typeCheck < 2));
					case 1:
						return (typeCheck == 0 || entityType == 1
								|| entityType == 2);
					case 2:
						return (typeCheck == 0 || entityType == 3);
					case 3:
						return (typeCheck == 0 || entityType == 4);
					default:
						return (super.isEnabled(position));
				}
			}
		};

		typeSpin.setAdapter(adapter);

		// Type numbers start at 1 while spinner positions start at 0, so type 3 selects position
		// 2.
		typeSpin.setSelection(entityType - 1);
		typeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id)
			{
				// For example position 2 gives type 3, for which updateVisibility shows the line
				// color but hides the fill color.
				entityType = position + 1;
				updateVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}

		});
	}

	/**
	 * Opens ColorPickerFragment as a child fragment, passing the picker id and the current color
	 * as arguments. The listener writes the chosen color into the matching field and swatch.
	 */
	public final void showColorPicker(final int picker, int oldColor)
	{
        ColorPickerFragment pickerDialog = new ColorPickerFragment();

        pickerDialog.setListener(
                new ColorPickerFragment.ColorPickedListener()
                {
                    @Override
                    public void onColorPicked(int picker, int color)
                    {
                        if (pickerDialog != null)
                        {
                            // The listener is dropped after the first pick, so each opened picker
                            // delivers at most one color.
                            pickerDialog.clearListener();
                        }
                        // Switches on the picker id reported back, which shadows the outer
                        // parameter; ids other than 0, 1 and 2 change nothing.
                        switch (picker)
                        {
                            case 0:
                                markerColor = color;
                                ((ImageView) dialog.findViewById(R.id.entity_edit_IVMarkercolor)).setColorFilter(markerColor,
                                        PorterDuff.Mode.SRC);
                                break;
                            case 1:
                                lineColor = color;
                                ((ImageView) dialog.findViewById(R.id.entity_edit_IVLinecolor)).setColorFilter(lineColor,
                                        PorterDuff.Mode.SRC);
                                break;
                            case 2:
                                fillColor = color;
                                ((ImageView) dialog.findViewById(R.id.entity_edit_IVFillcolor)).setColorFilter(fillColor,
                                        PorterDuff.Mode.SRC);
                                break;
                        }
                    }
                });

        Bundle args = new Bundle();
		args.putInt("picker", picker);
		args.putInt("oldColor", oldColor);
		pickerDialog.setArguments(args);
		pickerDialog.show(getChildFragmentManager(), "ColorPickerFragment");
	}

	/**
	 * Shows the parent survey and only the color pickers that fit the entity type
	 */
	public final void updateVisibility()
	{
		if (dialog != null)
		{
			if (dialog.findViewById(R.id.entity_edit_TVparent) != null)
			{
				((TextView) dialog.findViewById(R.id.entity_edit_TVparent)).setText(survey.getLabel() + " [" + survey.getId() + "]");
				((TextView) dialog.findViewById(R.id.entity_edit_TVparent)).setCompoundDrawablesWithIntrinsicBounds(
						BitmapUtils.getFeatureDrawable(getContext(), survey, 0,
								false), null, null, null);
			}
			// Type 3 shows the line color only, type 4 shows line and fill, and types 1 and 2 show
			// neither. The marker controls are never hidden. Each view is checked for null before
			// use.
			if (dialog.findViewById(R.id.entity_edit_TVLinecolor) != null)
			{
				dialog.findViewById(R.id.entity_edit_TVLinecolor).setVisibility(
						entityType != 4 && entityType != 3 ? View.GONE
								: View.VISIBLE);
			}
			if (dialog.findViewById(R.id.entity_edit_IVLinecolor) != null)
			{
				dialog.findViewById(R.id.entity_edit_IVLinecolor).setVisibility(
						entityType != 4 && entityType != 3 ? View.GONE
								: View.VISIBLE);
			}
			if (dialog.findViewById(R.id.entity_edit_TVFillcolor) != null)
			{
				dialog.findViewById(R.id.entity_edit_TVFillcolor).setVisibility(
						entityType != 4 ? View.GONE
								: View.VISIBLE);
			}
			if (dialog.findViewById(R.id.entity_edit_IVFillcolor) != null)
			{
				dialog.findViewById(R.id.entity_edit_IVFillcolor).setVisibility(
						entityType != 4 ? View.GONE
								: View.VISIBLE);
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

		// Saves the current choices, which the else branch in onCreate reads back after
		// recreation.
		outState.putInt("entityType", entityType);
		outState.putInt("marker", marker);
		outState.putInt("markerColor", markerColor);
		outState.putInt("lineColor", lineColor);
		outState.putInt("fillColor", fillColor);

		// The label and notes are read from the views here, since no listener copies typed text
		// into the fields; this needs the dialog to be non-null.
		entityLabel = ((TextInputEditText) dialog.findViewById(R.id.entity_edit_ETLabel)).getText().toString();
		entityNotes = ((EditText) dialog.findViewById(R.id.entity_edit_ETNotes)).getText().toString();
		outState.putString("entityLabel", entityLabel);
		outState.putString("entityNotes", entityNotes);
		outState.putString("contentDescriptor", contentDescriptor);
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// Stretch the dialog to the full width
			Window window = dialog.getWindow();
			// Runs on every start, so the width is applied again after the dialog is recreated.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        // Replacing the button's click listener after showing bypasses AlertDialog's automatic
        // dismiss, so saveEntity alone decides whether the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveEntity(dialog);
            }
        });

        // Transitions are installed before the other setup steps. setupTypeSpinner and
        // setupMarkerSpinner set entityType and marker before the final updateVisibility reads
        // them.
        setupLayoutTransitions();
        setupLabelValidation();
        setupTypeSpinner();
        setupMarkerSpinner();
        setupColorListeners();
        updateVisibility();
    }

    /**
     * Receives entity update replies from the engine for any requester; only those whose tag
     * equals this dialog's contentDescriptor are handled.
     */
    public final DataManager.DataCallback surveyListener = new DataManager.DataCallback()
	{

		@Override
		public void onEntityUpdated(int status, Entity entity, Attribute attribute, String tag)
		{
			if (tag.equals(EditEntityFragment.this.contentDescriptor))
			{
				// For status 0 the saved attribute is passed on. For every other status value
				// the listener gets a null attribute. The dialog is dismissed in both cases.
				if (status == 0)
				{
					if (listener != null)
					{
                        listener.onEntityResult(status, entity, attribute, tag);
					}
				}
				else if (listener != null)
				{
					listener.onEntityResult(status, entity, null,
							tag);
				}
				// The dialog closes after any matching reply, whether it succeeded or not.
				EditEntityFragment.this.dismiss();
			}
		}


    };

}
