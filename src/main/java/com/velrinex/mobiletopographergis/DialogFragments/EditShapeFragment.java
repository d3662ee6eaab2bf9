/*
 * Shows a dialog for editing a shape's label and notes, its position and, for shape type 4, a
 * container subtype, then asks the DataManager in MyApplication.gisEngine to save the result.
 * newInstance packs the inputs into arguments, onCreate reads them (or saved state) and registers
 * dataCallback, and onCreateDialog builds the AlertDialog. onShow wires the OK button and then
 * runs the setup methods. OK runs saveShape, which calls requestShapeUpdate. The answer comes back
 * through dataCallback, which is matched by contentDescriptor, passed to the parent fragment's
 * ShapeEditListener, and then closes the dialog; Cancel reports -2 straight away.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.gridlayout.widget.GridLayout;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.BitmapUtils;
import unnamed.DataManager;
import unnamed.DialogAction;
import unnamed.Entity;
import unnamed.PlacedEntity;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;

/**
 * Implements OnShowListener because the dialog's views and buttons can only be looked up once the
 * AlertDialog is shown. Implements ChoosePositionListener to receive the position picked in the
 * child ChoosePositionDialogFragment.
 */
public class EditShapeFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, ChoosePositionDialogFragment.ChoosePositionListener {

	/**
	 * Only used in onCreate, to find the SurveyEntity that is handed to the position chooser.
	 */
	public Survey callingSurvey;
	/**
	 * Its label and id fill the parent text view; if it is null, onCreate dismisses the fragment.
	 */
	public SurveyUnit survey = null;
	public Entity entity = null;
	public Shape shape = null; 
	/**
	 * Stays null when callingSurvey is null or none of its entities has the same id as entity.
	 */
	public SurveyEntity surveyEntity = null;
	/**
	 * Tag sent with requestShapeUpdate and checked in dataCallback, so only replies to this
	 * fragment's own request are handled; it is also passed on to the listener.
	 */
	public String contentDescriptor = "EditShapeFragment";

	public ShapeEditListener listener;	
	
    public AlertDialog dialog;

    /**
     * Value 4 is the only type that shows the subtype spinner and keeps container when saving. The
     * type spinner selects shapeType-1, so types count from 1.
     */
    public int shapeType = 0;
    public int position = -1;
    
    /**
     * An index into the shapeSubtypes array; -1 means the subtype spinner is never set up.
     */
    public int container= -1;
    
    /**
     * Holds label and notes text between onCreate and setupFields; onSaveInstanceState refreshes
     * both from the views.
     */
    public String shapeLabel = null;
    public String shapeNotes = null;

    //------------------------------------------------------------------------------------
	public static EditShapeFragment newInstance(Survey callingSurvey, SurveyUnit survey, Entity entity, Shape shape, int position, int optContainer, String descriptor)
	{
        // Every input goes into the arguments Bundle rather than into fields, so onCreate can read
        // it back after the fragment is recreated. Passing optContainer -1 leaves the subtype
        // spinner unset.
        EditShapeFragment f = new EditShapeFragment();

        Bundle args = new Bundle();

        args.putParcelable("callingSurvey", callingSurvey);
        args.putParcelable("survey", survey);
        args.putParcelable("entity", entity);
        args.putParcelable("shape", shape);
        args.putInt("position", position);
        args.putInt("container", optContainer);
        args.putString("contentDescriptor", descriptor);

        f.setArguments(args);

        return f;		
	}

	@Override
 	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Built once per view; onDestroyView clears it so a new activity gets a new dialog.
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setIcon(R.drawable.shape_icon_color);
			builder.setTitle(getContext().getResources().getString(R.string.edit_shape));

			builder.setView(R.layout.shape_edit);
			
			// The null listener stops AlertDialog from closing itself on OK; onShow installs the
			// real handler, so an empty label keeps the dialog open.
			builder.setPositiveButton(R.string.ok, null);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel gives -2 with null shape and placed entity, and the AlertDialog
					// closes itself.
					if (listener != null)
						listener.onShapeEdited(-2, null, null, contentDescriptor);

				}
			});

			dialog = builder.create();
			
			// Touching outside the dialog does not close it, so input is only left through OK or
			// Cancel.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnShowListener(this);

		}
		
		return dialog;
	}
	 
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// Only a parent fragment can be the listener. When the fragment is shown from an activity,
		// listener stays null and results are not delivered.
		if (getParentFragment() instanceof ShapeEditListener) {
			listener = (ShapeEditListener)getParentFragment();	
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Keeps this instance and its fields across configuration changes, which is why
		// onDestroyView clears the dismiss message and the dialog field.
		setRetainInstance(true);
		
		// If the fragment is being restored from a previous state, only the survey, entity and
		// shape are read from the arguments.
		if (savedInstanceState == null) {
			callingSurvey = getArguments().getParcelable("callingSurvey");
			survey = getArguments().getParcelable("survey");
			entity = getArguments().getParcelable("entity");
			shape = getArguments().getParcelable("shape");
			// Using the field itself as the default keeps -1 when the key is absent.
			position =  getArguments().getInt("position", position);
			container = getArguments().getInt("container", container);
			contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);

			shapeType = shape.getType();
			
			if (callingSurvey != null) {
				// Get the survey entity corresponding to the current entity.
				for (SurveyEntity se : callingSurvey.getEntities()) {
					// Ids are compared with ==, and the first matching entity wins.
					if (se.getEntity().getId() == entity.getId()) {
						surveyEntity = se;
						break;	
					}
				}
			}
		}
		else {
			callingSurvey = getArguments().getParcelable("callingSurvey");
			survey = getArguments().getParcelable("survey");
			entity = getArguments().getParcelable("entity");
			shape = getArguments().getParcelable("shape");
			// Type, position, container, texts and descriptor come from the saved Bundle, so edits
			// made before recreation win over the original arguments.
			shapeType = savedInstanceState.getInt("shapeType", shapeType);
			position = savedInstanceState.getInt("position", position);
			container = savedInstanceState.getInt("container", container);
			
			shapeLabel = savedInstanceState.getString("shapeLabel", shapeLabel);
			shapeNotes = savedInstanceState.getString("shapeNotes", shapeNotes);
			
			contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);;
		}

		// Bail on this fragment if there is incorrect information being passed in.
		if ((survey == null) || (entity == null) || (shape == null))
			dismiss();
		else {
			// On a fresh start only, label and notes are copied from the shape; on restore the
			// saved text is kept.
			if (shape != null && savedInstanceState == null) {
				shapeType = shape.getType();
				shapeLabel = shape.getLabel();
				shapeNotes = shape.getNotes();
			}
			
			// The callback stays registered from here until onDestroy, not just while the dialog
			// view exists, so a reply arriving during view recreation is still handled. If
			// gisEngine is null, no reply can ever arrive.
			DataManager topographer = MyApplication.gisEngine;
			if (topographer != null) {
				topographer.addListener(dataCallback);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		DataManager topographer = MyApplication.gisEngine;
		if (topographer != null) {
			topographer.removeListener(dataCallback);
		}
	}
	
	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		
		// For a retained fragment, clearing the dismiss message stops the view teardown from
		// dismissing the fragment itself.
		if ((dialog != null) && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
	 	
		super.onDestroyView();
		// Clearing the field makes the next onCreateDialog build a fresh AlertDialog for the new
		// view.
		this.dialog = null;
	}
	
	@Override
	public void onDetach()
	{
        super.onDetach();

        // After detach, replies handled by dataCallback still dismiss the fragment but reach no
        // listener.
        listener = null;
	}

	public final void saveShape(AlertDialog alertDialog) {
		
		// An empty label only sets the error; nothing is sent and the dialog stays open.
		if (((TextInputEditText)getDialog().findViewById(R.id.shape_edit_ETLabel)).getText().length() == 0) {
			((TextInputLayout)getDialog().findViewById(R.id.shape_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
		}
		else {
			// The new Shape keeps the original id and type and takes label and notes from the
			// views. For example, with shapeType 2 and container 1, the PlacedEntity is built with
			// container -1.
			Shape newShape = new Shape(shape.getId(), shapeType, ((TextInputEditText)getDialog().findViewById(R.id.shape_edit_ETLabel)).getText().toString(), ((EditText)alertDialog.findViewById(R.id.shape_edit_ETNotes)).getText().toString());
			// The container only applies to shape type 4.
			PlacedEntity placedEntity = new PlacedEntity(-1L, entity, newShape, position, shapeType == 4 ? container : -1);

			DataManager topographer = MyApplication.gisEngine;
			if (topographer != null) {
				// Nothing is returned here; the outcome arrives in dataCallback.onShapeUpdated
				// under contentDescriptor. If gisEngine is null, OK does nothing.
				topographer.requestShapeUpdate(contentDescriptor, entity, newShape, placedEntity);
			}
		}
	}

	public final void setupFields()
	{
		// Null values leave whatever text the layout provides.
		if (shapeLabel != null)
			((TextInputEditText)dialog.findViewById(R.id.shape_edit_ETLabel)).setText(shapeLabel);
		
		if (shapeNotes != null) {
			((EditText)dialog.findViewById(R.id.shape_edit_ETNotes)).setText(shapeNotes);
		}
		
		// The key listener runs before the EditText handles the key, so the length check sees the
		// text as it was before that key. Returning false lets the key be typed normally.
		this.getDialog().findViewById(R.id.shape_edit_ETLabel).setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (((TextInputEditText)v).getText().length() != 0) {
					((TextInputLayout)getDialog().findViewById(R.id.shape_edit_TILlabel)).setError(null);
					((TextInputLayout)getDialog().findViewById(R.id.shape_edit_TILlabel)).setErrorEnabled(false);
				}
				else
					((TextInputLayout)getDialog().findViewById(R.id.shape_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
				
				return false;
			}
		});
		
		
		this.getDialog().findViewById(R.id.shape_edit_ETLabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the label field while it is empty shows the error, even before OK is
				// pressed.
				if (!hasFocus && (((EditText)v).getText().length() == 0)) {
					((TextInputLayout)getDialog().findViewById(R.id.shape_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
				}
			}
		});
		
	}

    public final void setupSubtypeSpinner()
    {
    	// The adapter, selection and listener are only set when a container was given.
    	if (container != -1) {
	    	Spinner spSubtype = (Spinner)dialog.findViewById(R.id.shape_edit_SPSubtype);
	    	
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_single_item, getResources().getStringArray(R.array.shapeSubtypes)) {
	    		
	    		@Override
	    	    public boolean isEnabled(int position) {
	    	        // Item 0 can always be picked, item 1 only after a position past 0 has been
	    	        // chosen, and every later item only when the entity's type is 4. For example,
	    	        // with position 0 and entity type 2, only item 0 is enabled.
	    	        switch (position) {
	    	        case 0:
	    	            return true;
	    	        case 1:
	    	            // Only selectable once the chosen position is past the start.
	    	            return EditShapeFragment.this.position > 0;
	    	        default:
	    	        	return entity.getType() == 4;
	    	        }
	    	    }
	    		
	    	    @Override
	    	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    	        // Disabled items are drawn grey so the user can see why a tap does nothing.
	    	        View mView = super.getDropDownView(position, convertView, parent);
	    	        TextView mTextView = (TextView) mView;
	    	        if (isEnabled(position)) {
	    	            mTextView.setTextColor(Color.BLACK);
	    	        } else {
	    	            mTextView.setTextColor(Color.GRAY);
	    	        }
	    	        return mView;
	    	    }

	    	};
	    	
	    	spSubtype.setAdapter(adapter);
	    	spSubtype.setSelection(container);
	    	spSubtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The chosen index is written back to container, which saveShape and
					// onSaveInstanceState read; updateViews then refreshes the dialog.
					container = position;
					updateViews();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
    	}
    }
    
	/**
	 * All three containers animate every change type after a 300 ms delay, so shown or hidden
	 * views such as the subtype spinner and the label error slide in and out.
	 */
	public final void setupLayoutTransitions() {
    	
    	((LinearLayout)dialog.findViewById(R.id.shape_edit_LLMain)).setLayoutTransition(new LayoutTransition());
    	
    	LayoutTransition changeTransitions = ((LinearLayout)dialog.findViewById(R.id.shape_edit_LLMain)).getLayoutTransition();
    	
    	changeTransitions.enableTransitionType(LayoutTransition.CHANGING);
    	changeTransitions.enableTransitionType(LayoutTransition.APPEARING);
    	changeTransitions.enableTransitionType(LayoutTransition.DISAPPEARING);
    	changeTransitions.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
    	changeTransitions.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    	
    	changeTransitions.setStartDelay(LayoutTransition.CHANGING, 300);
    	changeTransitions.setStartDelay(LayoutTransition.APPEARING, 300);
    	changeTransitions.setStartDelay(LayoutTransition.DISAPPEARING, 300);
    	changeTransitions.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
    	changeTransitions.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING,300);
    	
    	// Lets the main layout's parents animate as well, so the dialog window resizes smoothly.
    	changeTransitions.setAnimateParentHierarchy(true);

    	((GridLayout)dialog.findViewById(R.id.shape_edit_GL_data)).setLayoutTransition(new LayoutTransition());
    	
    	LayoutTransition fieldsLayoutTransition = ((GridLayout)dialog.findViewById(R.id.shape_edit_GL_data)).getLayoutTransition();
    	
    	fieldsLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
    	fieldsLayoutTransition.enableTransitionType(LayoutTransition.APPEARING);
    	fieldsLayoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
    	fieldsLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
    	fieldsLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    	
    	fieldsLayoutTransition.setStartDelay(LayoutTransition.CHANGING, 300);
    	fieldsLayoutTransition.setStartDelay(LayoutTransition.APPEARING, 300);
    	fieldsLayoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
    	fieldsLayoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
    	fieldsLayoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
    	
    	// The grid animates only its own children, not its parents.
    	fieldsLayoutTransition.setAnimateParentHierarchy(false);


    	((TextInputLayout)dialog.findViewById(R.id.shape_edit_TILlabel)).setLayoutTransition(new LayoutTransition());
    	
    	LayoutTransition labelLayoutTransition = ((TextInputLayout)dialog.findViewById(R.id.shape_edit_TILlabel)).getLayoutTransition();
    	
    	labelLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
    	labelLayoutTransition.enableTransitionType(LayoutTransition.APPEARING);
    	labelLayoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
    	labelLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
    	labelLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    	
    	labelLayoutTransition.setStartDelay(LayoutTransition.CHANGING, 300);
    	labelLayoutTransition.setStartDelay(LayoutTransition.APPEARING, 300);
    	labelLayoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
    	labelLayoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
    	labelLayoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
    	
    	// The label layout's parents animate too, so the error text appearing or disappearing
    	// moves the rows around it smoothly.
    	labelLayoutTransition.setAnimateParentHierarchy(true);

	}

	public final void setupTypeSpinner() {
		
		Spinner spType = (Spinner)dialog.findViewById(R.id.shape_edit_SPType);
		// The spinner only displays the type. For example, type 4 selects item 3.
		spType.setEnabled(false);
		spType.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_single_item, getResources().getStringArray(R.array.shapeTypes)));
		spType.setSelection(shapeType-1);
	}    

    public final void showPositionDialog() {
		
		// Passes whether the shape has an id other than -1L. The tag given here is the one
		// onResult checks. The child fragment manager makes this fragment the host of the chooser.
		ChoosePositionDialogFragment f = ChoosePositionDialogFragment.newInstance(surveyEntity, position, shape.getId() != -1L, false, "EditShapeFragment.ChoosePosition");
		f.show(getChildFragmentManager(), "ChoosePositionDialogFragment");
    }
    
    public final void updateViews()
    {
    	// Does nothing until the dialog exists, and checks each view for null, so it can be called
    	// from any callback.
    	if (dialog != null) {
    		if (dialog.findViewById(R.id.shape_edit_TVparent) != null) {
    			((TextView)dialog.findViewById(R.id.shape_edit_TVparent)).setText(survey.getLabel() + " [" + survey.getId() + "]");
    			((TextView)dialog.findViewById(R.id.shape_edit_TVparent)).setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), survey, 0 , false), null, null, null);
    		}
    		if (dialog.findViewById(R.id.shape_edit_SPSubtype) != null)
    			dialog.findViewById(R.id.shape_edit_SPSubtype).setVisibility(shapeType != 4 ? View.GONE : View.VISIBLE);
    		if (dialog.findViewById(R.id.shape_edit_TVposition) != null)
    			((TextView)dialog.findViewById(R.id.shape_edit_TVposition)).setText("" + position);
    	}
    }
    
	// The position dialog is opened without a Back button, so there is nothing to go back to.
	@Override
	public void onBack(DialogAction item, String descriptor) {
	}

	@Override
	public void onResult(int result, int position, String descriptor) {
		// Only result 0 for this fragment's own chooser is used; a returned position of -1 changes
		// nothing.
		if ((result == 0) && descriptor.equals("EditShapeFragment.ChoosePosition")) {
        	if (position != -1) {
        		this.position = position;
        		
        		// Choosing position 0 for a type-4 shape resets container to 0, because subtype
        		// item 1 is disabled at position 0; the spinner is moved to match.
        		if ((this.shape.getType() == 4) && (this.position == 0)) {
        			container = 0;
            		if (dialog != null) {
            	    	if (dialog.findViewById(R.id.shape_edit_SPSubtype) != null) {
            	    		((Spinner)dialog.findViewById(R.id.shape_edit_SPSubtype)).setSelection(container);
            	    	}
            		}
        		}
      		
        		updateViews();
        	}
		}		
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("shapeType", shapeType);
		outState.putInt("position", position);
		outState.putInt("container", container);
		
		// The assignment also copies the current view text into shapeLabel and shapeNotes, so the
		// fields match what was saved.
		outState.putString("shapeLabel", shapeLabel = ((TextInputEditText)dialog.findViewById(R.id.shape_edit_ETLabel)).getText().toString());
		outState.putString("shapeNotes", shapeNotes = ((EditText)dialog.findViewById(R.id.shape_edit_ETNotes)).getText().toString());
		
		outState.putString("contentDescriptor", contentDescriptor);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Dialog dialog = getDialog();
		// Stretches the dialog window to full width, which the AlertDialog does not do by default.
		if (dialog != null)
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onShow(DialogInterface d) {
		// The button exists only once the dialog is shown. This handler replaces the empty one
		// from onCreateDialog and never closes the dialog itself.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditShapeFragment.this.saveShape(dialog);
			
			}
		});

		// The transitions are set before any view changes so that later changes animate;
		// updateViews runs last, after the fields and spinners are filled.
		setupLayoutTransitions();
		setupPositionView();
		setupFields();
		setupTypeSpinner();
		setupSubtypeSpinner();
		updateViews();
		
	}
	
	public final DataManager.DataCallback dataCallback = new DataManager.DataCallback() {
		
		@Override
		public void onShapeUpdated(int status, Shape shape, PlacedEntity link, String tag) {
			// Updates for other tags are ignored. A status other than 0 passes a null link, and
			// the fragment is dismissed whether the update succeeded or failed.
			if (tag.equals(contentDescriptor)) { 
				if (listener != null) {
					if (status == 0) {
						listener.onShapeEdited(status, shape, link, tag);
					}
					else {
						listener.onShapeEdited(status, shape, null, tag);
					}
				}
				
				EditShapeFragment.this.dismiss();
			}
		}


	};
	
	public final void setupPositionView() {
		// Tapping the position text opens the chooser, whose answer arrives in onResult.
		this.getDialog().findViewById(R.id.shape_edit_TVposition).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPositionDialog();
			}
		});
		
	}

	
	//*** Nested interface for listener definitions
	public interface ShapeEditListener {
		/**
		 * Called when editing the shape has finished or was cancelled.
		 * @param result The result of the operation; 0 on success, -2 when cancelled.
		 * @param shape The shape returned by the edit, or null when cancelled.
		 * @param placedEntity The placed entity on success, otherwise null.
		 * @param descriptor The descriptor of this request.
		 */
		void onShapeEdited(int result, Shape shape, PlacedEntity placedEntity, String descriptor);
	}
}
