/*
 * Shows a dialog that lets the user pick a parent survey, entity or shape from the tree under a
 * given survey, and reports the choice through ParentChoiceListener. newInstance stores the
 * settings as arguments, and onCreate reads them back, or reads saved state after recreation.
 * onCreate then registers dataListener with MyApplication.gisEngine and requests the survey tree
 * tagged with contentDescriptor. onSurveyLoaded accepts only replies with that tag, prunes the
 * tree in place with filterSurvey and hands it to the CandidateObjectView. onShow wires the list's
 * selection callback, and onDestroy unregisters dataListener.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import unnamed.SurveyUnit;
import unnamed.Feature;
import unnamed.PointGroupItem;
import unnamed.Survey;
import unnamed.Entity;
import unnamed.TreeNodeRecord;
import unnamed.DataManager;
import unnamed.SurveyEntity;
import unnamed.Shape;

public class ChooseParentDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener
{
	/**
	 * Root survey whose tree is listed; it is passed back as root in every callback, and if it is
	 * null after onCreate the fragment dismisses itself.
	 */
	public SurveyUnit		survey				= null;
	//1 - parents are Surveys only
	//2 - parents are Entities only
	//3 - parents are Shapes only
	//4 - can only choose root Survey, not Parent object
	public int				parentOfType		= 0;
	/**
	 * Filtered tree given to the list; after recreation it is restored from saved state and
	 * onCreate also requests it again.
	 */
	public Survey dbSurvey;
	/**
	 * 0 keeps all shapes and 1 removes every shape of type 1. Any other nonzero value removes a
	 * type-1 shape only when getNumPoints() is above 0; with 2, a type-1 shape with 3 points goes
	 * and one with 0 points stays.
	 */
	public int				excludeSinglePointShapes	= 0;
	/**
	 * When true the dialog gets a neutral Back button that calls onBack instead of onResult.
	 */
	public boolean			offerBack	= true;
	/**
	 * Tag sent with requestSurveyTree and matched in onSurveyLoaded, so replies meant for other
	 * requesters are ignored; it is also returned in each callback.
	 */
	public String contentDescriptor = "ChooseParentDialogFragment";
	public CharSequence title = "";
	/**
	 * Built once in onCreateDialog and reused; the other methods reach the choose_parent_COlist
	 * view through it.
	 */
	public AlertDialog dialog;
	// Receiver of the chosen parent
	public ParentChoiceListener parentListener;
	
	// Implemented by whoever wants to be told which parent was chosen
	public interface ParentChoiceListener
	{
		/**
		 * Result codes used here are 0 when a feature was chosen, -1 when a selection carried no
		 * feature, and -2 for the Cancel button or the back key.
		 */
		void onResult(int result, SurveyUnit root, Feature parentFeature, SurveyUnit parentSurvey, Entity parentEntity, Shape parentShape, int parentLevel, String contentDescriptor);
		void onBack(SurveyUnit root, Feature parentFeature, SurveyUnit parentSurvey, Entity parentEntity, Shape parentShape, int parentLevel, String icontentDescriptor);
	}
	
	// Use this instance creation method to provide arguments. We instantiate
	// method instead of constructor so we can pass parameters required at
	// creation time.
	public static ChooseParentDialogFragment newInstance(SurveyUnit survey, int parentOfType, int excludeSinglePointShapes, boolean offerBack, String contentDescriptor)
	{
		ChooseParentDialogFragment cpdf = new ChooseParentDialogFragment();

		// These keys must match the ones read in onCreate and written in onSaveInstanceState.
		Bundle args = new Bundle();
		args.putParcelable("survey", survey);
		args.putInt("parentOfType", parentOfType);
		args.putInt("excludeSinglePointShapes", excludeSinglePointShapes);
		args.putBoolean("offerBack", offerBack);
		args.putString("contentDescriptor", contentDescriptor);
		cpdf.setArguments(args);

		return cpdf;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Only build the dialog once

		if (dialog == null)
		{
			AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(getActivity());
			
			// Icon and title by the kind of parent asked for
			if (parentOfType == 0 || parentOfType == 1)
			{
				alertDialog_builder.setIcon(R.drawable.ic_menu_survey_color);
				alertDialog_builder.setTitle(R.string.selectparentsurvey);
			}
			else if (parentOfType == 2)
			{
				alertDialog_builder.setIcon(R.drawable.entity_icon_color);
				alertDialog_builder.setTitle(R.string.selectparententity);
			}
			else if (parentOfType == 3)
			{
				alertDialog_builder.setIcon(R.drawable.shape_icon_color);
				alertDialog_builder.setTitle(R.string.selectparentshape);
			}
			else if (parentOfType == 4)
			{
				alertDialog_builder.setIcon(R.drawable.ic_menu_survey_color);
				alertDialog_builder.setTitle(R.string.selectparentsurvey);
			}
			
			// The layout must contain choose_parent_COlist, which the other methods cast to
			// CandidateObjectView.
			alertDialog_builder.setView(R.layout.choose_parent);

			// Cancel button
			alertDialog_builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (parentListener != null)
					{
						parentListener.onResult(-2, survey, null, null, null, null, 0, contentDescriptor);
					}
 				}
			});
			
			if (offerBack)
			{
				// Back button
				alertDialog_builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (parentListener != null)
						{
							parentListener.onBack(survey,null,null,null, null, 0, contentDescriptor);
						}
	 				}
				});
			}
			
			dialog = alertDialog_builder.create();
			// An outside touch cannot close the dialog, since that path would close it without
			// calling the listener.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnShowListener(this);
			dialog.setOnKeyListener(new Dialog.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					// Checking only ACTION_UP reports one press once, not on both the down and the
					// up event.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
					{
						if (parentListener != null)
						{
							parentListener.onResult(-2, survey, null, null, null, null, 0, contentDescriptor);
						}
					}
					// Returning false leaves the dialog's normal back handling in place, so it
					// still cancels after reporting -2.
					return false;
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					if (ChooseParentDialogFragment.this.dialog!=null)
					{
						// clearListener drops the selection callback set in initCandidateList, so
						// the list cannot report after the dialog has closed.
						if (ChooseParentDialogFragment.this.dialog.findViewById(R.id.choose_parent_COlist) != null)
						{
							((CandidateObjectView) ChooseParentDialogFragment.this.dialog.findViewById(R.id.choose_parent_COlist)).clearListener();
						}
					}
				}
			});
		}

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		// DialogFragment puts its own dismiss listener on the dialog, so the list's listener is
		// cleared here.
		if (dialog != null && dialog.findViewById(R.id.choose_parent_COlist) != null)
		{
			((CandidateObjectView) dialog.findViewById(R.id.choose_parent_COlist)).clearListener();
		}
		// The list is cleared before super finishes the dismissal.
		super.onDismiss(dialogInterface);
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Notify the host if it implements the listener interface
		if (getParentFragment() instanceof ParentChoiceListener)
		{
			// Only a parent fragment is checked; any other receiver has to be assigned to the
			// public parentListener field.
			parentListener = (ParentChoiceListener) getParentFragment();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A fresh instance reads its arguments, while a recreated one reads saved state, which
		// also holds title and dbSurvey.
		if (savedInstanceState == null)
		{
			survey = getArguments().getParcelable("survey");
			parentOfType = getArguments().getInt("parentOfType", parentOfType);
			excludeSinglePointShapes = getArguments().getInt("excludeSinglePointShapes", excludeSinglePointShapes);
			offerBack = getArguments().getBoolean("offerBack", offerBack);
			contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
		}
		else
		{
			survey = savedInstanceState.getParcelable("survey");
			parentOfType = savedInstanceState.getInt("parentOfType", parentOfType);
			excludeSinglePointShapes = savedInstanceState.getInt("excludeSinglePointShapes", excludeSinglePointShapes);
			offerBack = savedInstanceState.getBoolean("offerBack", offerBack);
			contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
			title = savedInstanceState.getCharSequence("title", title);
			dbSurvey = savedInstanceState.getParcelable("dbSurvey");
		}

		if (survey == null)
		{
			// Without a root survey there is nothing to request.
			dismiss();
		}
		else
		{
			DataManager topographer= MyApplication.gisEngine;

			if (topographer != null)
			{
				// Registered before the request so the reply reaches dataListener. onDestroy removes it
				// again.
				topographer.addListener(dataListener);
			}
			
			// The reply is handled by dataListener.onSurveyLoaded, matched by contentDescriptor.
			loadSurvey();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Stop receiving data callbacks
		DataManager topographer = MyApplication.gisEngine;

		if(topographer!=null)
		{
			topographer.removeListener(dataListener);
		}
	}
	
	/**
	 * Maps parentOfType to the list's last level (0, 1 and 4 give 0, 2 gives 1, 3 gives 2) and
	 * sets dbSurvey, which may still be null before the tree arrives; onSurveyLoaded sets the data
	 * again later.
	 */
	public final void initCandidateList()
	{
		if (dialog != null)
		{
			if (parentOfType == 0 || parentOfType == 1)
			{
				((CandidateObjectView) dialog.findViewById(R.id.choose_parent_COlist)).setLastLevel(0);
			}
			else if (parentOfType == 2)
			{
				((CandidateObjectView) dialog.findViewById(R.id.choose_parent_COlist)).setLastLevel(1);
			}
			else if (parentOfType == 3)
			{
				((CandidateObjectView) dialog.findViewById(R.id.choose_parent_COlist)).setLastLevel(2);
			}
			else if (parentOfType == 4)
			{
				((CandidateObjectView) dialog.findViewById(R.id.choose_parent_COlist)).setLastLevel(0);
			}

			((CandidateObjectView) dialog.findViewById(R.id.choose_parent_COlist)).setData(dbSurvey);
			((CandidateObjectView) dialog.findViewById(R.id.choose_parent_COlist)).
					setCandidateObjectViewListener(new CandidateObjectView.CandidateObjectViewListener()
			{
				// Either branch ends in dismiss(), so any selection closes the dialog even when no
				// listener is set.
				@Override
				public void onObjectSelected(TreeNodeRecord row, Feature selectedFeature, SurveyUnit selectedSurvey, Entity selectedEntity, Shape selectedShape, int parentLevel)
				{
					if (parentListener != null)
					{
						//Fire a callback with the selection
						if (selectedFeature != null)
						{
							parentListener.onResult(0, survey, selectedFeature, selectedSurvey, selectedEntity, selectedShape, parentLevel, contentDescriptor);
						}
						else
						{
							//Nothing selected, so report it with its own result code
							parentListener.onResult(-1, survey, null, null, null, null, parentLevel, contentDescriptor);
						}
					}
					
					//Close this dialog
					dismiss();
				}
			});
		}		
	}
	
	@Override
	public void onDestroyView()
	{
		// Clear the dismiss message before the view goes
		Dialog dialog = getDialog();

		// For a retained fragment, this stops the dismiss message from closing the dialog when its
		// view is torn down on a configuration change.
		if (dialog != null && getRetainInstance())
		{
			dialog.setDismissMessage(null);
		}

		super.onDestroyView();
	}
	
	/**
	 * Mutates the given tree in place and recurses into subsurveys when parentOfType is 2 or 3.
	 * With type 3, an entity whose only shape is a removed type-1 shape disappears, and a
	 * subsurvey left empty is dropped.
	 */
	public final void filterSurvey(Survey filterSurvey)
	{
		//Strip out relevant single-point shapes as non-options as siblings before
		//we do our main filter
		if (excludeSinglePointShapes != 0)
		{
			// Both loops run backwards so that removing index i or j does not shift an element
			// that has not been visited yet.
			for (int i = filterSurvey.countOwnEntities() - 1; i >= 0; i--)
			{
				for (int j = filterSurvey.getEntities().get(i).getShapeCount() - 1; j >= 0; j--)
				{
					if (filterSurvey.getEntities().get(i).getShapes().get(j).getShape().getType() == 1 &&
							(excludeSinglePointShapes == 1 || filterSurvey.getEntities().get(i).getShapes().get(j).getNumPoints() > 0))
					{
						filterSurvey.getEntities().get(i).getShapes().remove(j);
					}
				}
				
				// An entity whose shapes were all stripped is removed as well, so it is not
				// offered empty.
				if (filterSurvey.getEntities().get(i).getShapeCount() == 0)
				{
					filterSurvey.getEntities().remove(i);
				}
			}
		}
		
		//Drop the levels below the kind of parent being chosen
		if (parentOfType == 0 || parentOfType == 1)
		{
			filterSurvey.getEntities().clear();
		}
		else if (parentOfType == 2)
		{
			for (SurveyEntity surveyEntity : filterSurvey.getEntities())
			{
				surveyEntity.getShapes().clear();
			}
		}
		else if (parentOfType == 3)
		{
			for (SurveyEntity surveyEntity : filterSurvey.getEntities())
			{
				for (PointGroupItem pointGroupItem: surveyEntity.getShapes())
				{
					pointGroupItem.getPoints().clear();
				}				
			}
		}
		else if (parentOfType == 4)
		{
			filterSurvey.getEntities().clear();
		}
		
		// Areas are cleared at every level this method visits, whatever the parent type.
		filterSurvey.getAreas().clear();
		
		//Filter child surveys the same way, dropping those left empty
		if (parentOfType == 2 || parentOfType == 3)
		{
			// Backwards for the same reason, because an empty subsurvey is removed by index after
			// it has been filtered.
			for (int i = filterSurvey.countSubsurveys() - 1; i >= 0; i--)
			{
				filterSurvey(filterSurvey.getSubsurveys().get(i));
				
				// Survey decides emptiness, so only subsurveys that still hold candidates remain.
				if (filterSurvey.getSubsurveys().get(i).isEmpty())
				{
					filterSurvey.getSubsurveys().remove(i);
				}
			}
		}
		
		//Drop entities left without shapes
		if (parentOfType == 3)
		{
			// With parentOfType 3, points were cleared above but shapes kept; this removes
			// entities that never had shapes or lost them all.
			for (int i = filterSurvey.countOwnEntities() - 1; i >= 0; i--)
			{
				if (filterSurvey.getEntities().get(i).getShapeCount() == 0)
				{
					filterSurvey.getEntities().remove(i);
				}
			}
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so callbacks are not delivered to a host this fragment is no longer attached to.
		parentListener = null;
	}
	
	public final DataManager.DataCallback dataListener = new DataManager.DataCallback()
	{
		@Override
		public void onStatusChanged(int status)
		{
		}

		
		@Override
		public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag)
		{
			// A null contents value is ignored, leaving any earlier dbSurvey in place.
			if (tag.equals(ChooseParentDialogFragment.this.contentDescriptor) && contents != null)
			{
				dbSurvey = contents;
				// The tree is pruned before display, so the list only offers nodes of the wanted
				// level and above.
				filterSurvey(dbSurvey);
				
				// The reply may arrive before the dialog is built or its view inflated; in that
				// case initCandidateList sets the data on show.
				if (dialog!=null)
				{
					if (dialog.findViewById(R.id.choose_parent_COlist) != null)
					{
						((CandidateObjectView) dialog.findViewById(R.id.choose_parent_COlist)).setData(dbSurvey);
					}
				}
			}
		}
	};
	
	public final void loadSurvey()
	{
		DataManager topographer = MyApplication.gisEngine;

		if (topographer != null)
		{
			// Uses the root survey's id, and contentDescriptor as the tag that onSurveyLoaded
			// checks.
			topographer.requestSurveyTree(contentDescriptor, survey.getId(), false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Same keys as read in onCreate, plus title and dbSurvey.
		outState.putParcelable("survey", survey);
		outState.putInt("parentOfType", parentOfType);
		outState.putInt("excludeSinglePointShapes", excludeSinglePointShapes);
		outState.putBoolean("offerBack", offerBack);
		outState.putString("contentDescriptor", contentDescriptor);
		outState.putCharSequence("title", title);
		outState.putParcelable("dbSurvey", dbSurvey);
	}
	
	@Override
	public void onShow(DialogInterface dialog)
	{
		// The list view exists only once the dialog is shown, so the list is wired here rather
		// than in onCreateDialog.
		initCandidateList();
	}
}
