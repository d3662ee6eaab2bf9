/*
 * Shows a dialog that lets the user pick a survey, entity, shape, point or area from a survey's
 * tree and asks MyApplication.gisEngine to remove it, reporting the outcome to a parent fragment.
 * onCreate reads the arguments, registers dataListener and requests the survey tree, which
 * onSurveyLoaded feeds into the list once it arrives. When the dialog shows, the list is set up,
 * and a selection either removes a subsurvey directly or first asks the engine to count instances.
 * A count above 1 removes at once; otherwise a UniqueInstanceFragment asks the user, and onConfirm
 * then queues the removal. Engine callbacks are matched by the contentDescriptor tag, passed to
 * the listener, and end with dismiss().
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import unnamed.SurveyItem;
import unnamed.SurveyUnit;
import unnamed.Feature;
import unnamed.AbstractEntity;
import unnamed.ArItem;
import unnamed.Survey;
import unnamed.PlacedEntity;
import unnamed.Entity;
import unnamed.TreeNodeRecord;
import unnamed.Point2;
import unnamed.DataManager;
import unnamed.ShapePointLink;
import unnamed.Shape;
import unnamed.AreaStyle;
import unnamed.Attribute;

/**
 * onShow runs the list setup, and onConfirm receives the answer from the UniqueInstanceFragment
 * shown in onInstancesCounted.
 */
public class RemoveObjectFragment extends AppCompatDialogFragment implements
		DialogInterface.OnShowListener,
		UniqueInstanceFragment.InstanceConfirmListener {

	/**
	 * result is -1 for a cancel. Otherwise it is the status from DataManager. type is the
	 * dialog type 1 to 5, and tag is the contentDescriptor.
	 */
	public interface ObjectRemoveListener {
		/**
		 * feature and at come from whichever engine callback ended the removal, such as a shape
		 * with its PlacedEntity link or a point with its ShapePointLink; a cancel passes null for
		 * both.
		 */
		void onRemove(int result, int type, Feature feature, AbstractEntity at, String tag);
	}

	/**
	 * Survey whose tree is listed; when it is null, onCreate dismisses without requesting
	 * anything.
	 */
	private SurveyUnit survey;
	/**
	 * Chooses what is removed, from 1 (survey) to 5 (area); it drives the title, the list depth
	 * and which engine call is made.
	 */
	private int type = 1;
	private ObjectRemoveListener listener;
	/**
	 * Stays null until onSurveyLoaded delivers the tree, so onShow may hand the list null if the
	 * tree has not arrived yet.
	 */
	private Survey surveyData;
	/**
	 * Cleared in onDestroyView, so onCreateDialog builds a new one for the next view.
	 */
	AlertDialog dialog;
	/**
	 * Sent as the tag on every engine request; callbacks carrying any other tag are ignored, so
	 * several instances can share the engine.
	 */
	private String contentDescriptor = "RemoveObjectFragment";

	/**
	 * Pass type 1 to 5 and a non-null survey; anything else makes onCreate dismiss the fragment.
	 */
	public static RemoveObjectFragment newInstance(SurveyUnit survey, int type, String tag) {
		RemoveObjectFragment ro = new RemoveObjectFragment();
		Bundle args = new Bundle();
		args.putParcelable("survey", survey);
		args.putInt("type", type);
		args.putString("contentDescriptor", tag);
		ro.setArguments(args);
		return ro;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is kept in the field until the view is destroyed, so later calls before then
		// return the same instance.
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// There is no default case; an unknown type gets no icon or title, and onCreate has
			// already dismissed it.
			switch (type) {
				case 1:
					builder.setIcon(R.drawable.ic_menu_survey_color);
					builder.setTitle(R.string.selectsurveytoremove);
					break;
				case 2:
					builder.setIcon(R.drawable.entity_icon_color);
					builder.setTitle(R.string.selectentitytoremove);
					break;
				case 3:
					builder.setIcon(R.drawable.shape_icon_color);
					builder.setTitle(R.string.selectshapetoremove);
					break;
				case 4:
					builder.setIcon(R.drawable.point_icon_color);
					builder.setTitle(R.string.selectpointtoremove);
					break;
				case 5:
					builder.setIcon(R.drawable.contours_color);
					builder.setTitle(R.string.selectareatoremove);
			}
			// The layout holds the CandidateObjectView objects_list_COlist that every later step
			// looks up.
			builder.setView(R.layout.remove_object);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// User cancelled the dialog
					if (listener != null) {
						listener.onRemove(-1, type, null, null, contentDescriptor);
					}
				}
			});
			// Create the AlertDialog object and return it
			dialog = builder.create();
			// Touches outside do not close the dialog; it ends through Cancel or through dismiss()
			// after a result.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnShowListener(this);
			// Detaches the list's listener so a closed dialog stops forwarding selections to the
			// engine.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					if (dialog != null) {
						if (((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)) != null) {
							((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).clearListener();
						}
					}

				}
			});
		}
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The listener is set only when getParentFragment() returns an ObjectRemoveListener. Otherwise no result
		// is delivered.
		Fragment f = getParentFragment();
		if (f instanceof ObjectRemoveListener) {
			listener = (ObjectRemoveListener) f;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retained, so the registered dataListener and the fields survive a configuration change.
		setRetainInstance(true);
		// Arguments are read on the first creation and saved state after that, with the current
		// field values as defaults.
		if (savedInstanceState == null) {
			survey = getArguments().getParcelable("survey");
			type = getArguments().getInt("type", type);
			contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
		} else {
			survey = savedInstanceState.getParcelable("survey");
			type = savedInstanceState.getInt("type", type);
			contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
		}
		// Only types 1 to 5 have a title, a list level and a request. Any other type calls dismiss(),
		// as a missing survey does.
		if (survey == null) {
			dismiss();
		} else {
			switch (type) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					break;
				default:
					dismiss();
			}
			// Registered before the tree request is sent, so the reply reaches onSurveyLoaded.
			if (MyApplication.gisEngine != null) {
				MyApplication.gisEngine.addListener(dataListener);
			}
			requestDelete();
		}
	}

	@Override
	public void onConfirm(int type, Feature object, Feature prevFeature, String contentDescriptor) {
		// A type of 0 goes ahead with the removal, and the dialog stays open until the engine's
		// removed callback dismisses it; any other value is reported as a cancel. Type 1 has no
		// case because a subsurvey is removed without a count or confirmation.
		if (type == 0) {
			switch (this.type) {
				case 2:
					if (MyApplication.gisEngine != null) {
						MyApplication.gisEngine.queueRemoveEntity(contentDescriptor, (SurveyUnit) object, (Entity) prevFeature);
					}
					break;
				case 3:
					if (MyApplication.gisEngine != null) {
						MyApplication.gisEngine.requestShapeRemove(contentDescriptor, (Entity) object, (Shape) prevFeature);
					}
					break;
				case 4:
					if (MyApplication.gisEngine != null) {
						MyApplication.gisEngine.requestPointRemove(contentDescriptor, (Shape) object, (Point2) prevFeature);
					}
					break;
				case 5:
					if (MyApplication.gisEngine != null) {
						MyApplication.gisEngine.queueRemoveArea(contentDescriptor, (SurveyUnit) object, (ArItem) prevFeature);
					}
			}
		} else {
			if (this.listener != null) {
				this.listener.onRemove(-1, this.type, null, null, contentDescriptor);
				dismiss();
			}
		}
	}

	/**
	 * Every callback first compares its tag with contentDescriptor; a result for this instance
	 * goes to the listener with the fragment's type, and then the dialog is dismissed.
	 */
	private final DataManager.DataCallback dataListener = new DataManager.DataCallback() {

		@Override
		public void onEntityRemoved(int status, Entity entity, Attribute attribute, String tag) {
			if (tag.equals(RemoveObjectFragment.this.contentDescriptor)) {
				if (listener != null) {
					listener.onRemove(status, type, entity, attribute, RemoveObjectFragment.this.contentDescriptor);
				}
				dismiss();
			}
		}

		@Override
		public void onShapeRemoved(int status, Shape shape, PlacedEntity link, String tag) {
			if (tag.equals(RemoveObjectFragment.this.contentDescriptor)) {
				if (listener != null) {
					listener.onRemove(status, type, shape, link, RemoveObjectFragment.this.contentDescriptor);
				}
				dismiss();
			}
		}

		@Override
		public void onAreaRemoved(int status, ArItem area, AreaStyle style, String tag) {
			if (tag.equals(RemoveObjectFragment.this.contentDescriptor)) {
				if (listener != null) {
					listener.onRemove(status, type, area, style, RemoveObjectFragment.this.contentDescriptor);
				}
				dismiss();
			}
		}

		@Override
		public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
			if (tag.equals(RemoveObjectFragment.this.contentDescriptor)) {
				// A reply without contents leaves the list as it was.
				if (contents == null) {
					return;
				}
				surveyData = contents;
				if (dialog != null)
					if (((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)) != null)
						((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setData(surveyData);
			}
		}

		// Status 0 continues the removal. A count above 1 goes straight to the per-type
		// DataManager call. Any other status is reported to the listener as the result, with
		// the two features wrapped in an AbstractEntity with id -1.
		@Override
		public void onInstancesCounted(int status, Feature parent, Feature child, long count, String tag) {
			if (tag.equals(RemoveObjectFragment.this.contentDescriptor)) {
				if (status == 0) {
					if (count > 1) {
						if (MyApplication.gisEngine != null) {
							switch (type) {
								case 2:
									MyApplication.gisEngine.queueRemoveEntity(tag, (SurveyUnit) parent,
											(Entity) child);
									break;
								case 3:
									MyApplication.gisEngine.requestShapeRemove(tag, (Entity) parent, (Shape) child);
									break;
								case 4:
									MyApplication.gisEngine.requestPointRemove(tag, (Shape) parent, (Point2) child);
									break;
								case 5:
									MyApplication.gisEngine.queueRemoveArea(tag, (SurveyUnit) parent, (ArItem) child);
									break;
							}
						}
					} else {
						// A count of one or less is confirmed by the user first
						UniqueInstanceFragment.newInstance(child, parent, tag).show(getChildFragmentManager(), "UniqueInstanceFragment");
					}
				} else {
					if (listener != null) {
						listener.onRemove(status, type, child, new AbstractEntity(-1L, parent, child) {}, tag);
					}
					dismiss();
				}
			}
		}

		@Override
		public void onPointRemoved(int status, Point2 point, ShapePointLink link, String tag) {
			if (tag.equals(RemoveObjectFragment.this.contentDescriptor)) {
				if (listener != null) {
					listener.onRemove(status, type, point, link, RemoveObjectFragment.this.contentDescriptor);
				}
				dismiss();
			}
		}

		@Override
		public void onSubsurveyRemoved(int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {
			if (tag.equals(RemoveObjectFragment.this.contentDescriptor)) {
				if (listener != null) {
					listener.onRemove(status, type, survey, surveyItem, RemoveObjectFragment.this.contentDescriptor);
				}
				dismiss();
			}

		}



	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; because the instance is retained, this runs
		// only when the fragment is finally destroyed.
		if (MyApplication.gisEngine != null) {
			MyApplication.gisEngine.removeListener(dataListener);
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The list lives in the dialog's custom view, so it is looked up once the dialog is
		// showing.
		setupList();
	}

	private void setupList() {
		// The last level is always type minus one, so type 3 (shape) sets level 2 and type 1
		// (survey) sets level 0.
		switch (this.type) {
			case 5:
				((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist))
						.setLastLevel(4);
				break;
			case 4:
				((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist))
						.setLastLevel(3);
				break;
			case 3:
				((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist))
						.setLastLevel(2);
				break;
			case 2:
				((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist))
						.setLastLevel(1);
				break;
			case 1:
				((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist))
						.setLastLevel(0);
				break;
		}
		((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setData(surveyData);
		((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setCandidateObjectViewListener(new CandidateObjectView.CandidateObjectViewListener() {

			@Override
			public void onObjectSelected(TreeNodeRecord sourceNode, Feature reply1, SurveyUnit su, Entity e, Shape sh,
						  int sourceLevel) {
				// With no engine to ask, the selection ends as a cancel with result -1.
				if (MyApplication.gisEngine == null) {
					if (listener != null) {
						listener.onRemove(-1, type, null, null, contentDescriptor);
						dismiss();
					}
				} else {
					switch (type) {
						case 1:
							// A subsurvey is removed straight away by ids, with no instance count.
							MyApplication.gisEngine.requestSubsurveyRemove(contentDescriptor, su.getId(), reply1.getId());
							break;
						case 2:
							// Types 2 to 5 count instances first, and the reply comes back in
							// onInstancesCounted; type 5 counts under the survey, as type 2 does.
							MyApplication.gisEngine.requestInstancesCount(contentDescriptor, su, reply1);
							break;
						case 3:
							MyApplication.gisEngine.requestInstancesCount(contentDescriptor, e, reply1);
							break;
						case 4:
							MyApplication.gisEngine.requestInstancesCount(contentDescriptor, sh, reply1);
							break;
						case 5:
							MyApplication.gisEngine.requestInstancesCount(contentDescriptor, su, reply1);
							break;
					}
				}
			}
		});
	}

	/**
	 * Despite the name, this only asks for the survey tree; nothing is deleted here, and the reply
	 * comes back in onSurveyLoaded.
	 */
	private void requestDelete() {
		if (MyApplication.gisEngine != null) {
			MyApplication.gisEngine.requestSurveyTree(contentDescriptor, survey.getId(), false);
		}
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// Keep a retained dialog from being dismissed along with its view
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);
		super.onDestroyView();
		// Cleared after super so the dialog is still reachable while the view is torn down.
		this.dialog = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener is set again in onAttach, and only if the new parent implements
		// ObjectRemoveListener.
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are the ones onCreate reads back when savedInstanceState is present.
		super.onSaveInstanceState(outState);
		outState.putParcelable("survey", survey);
		outState.putInt("type", type);
		outState.putString("contentDescriptor", contentDescriptor);
	}
}
