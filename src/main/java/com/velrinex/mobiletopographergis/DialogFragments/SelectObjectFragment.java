package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.DialogAction;
import unnamed.SurveyItem;
import unnamed.SurveyUnit;
import unnamed.Feature;
import unnamed.AreaContourLink;
import unnamed.AreaFaceLink;
import unnamed.RouteDetails;
import unnamed.AreaMeasPointLink;
import unnamed.AreaReferenceLink;
import unnamed.ArItem;
import unnamed.Survey;
import unnamed.PositionedRecord;
import unnamed.Contour;
import unnamed.PlacedEntity;
import unnamed.Entity;
import unnamed.Face;
import unnamed.TreeNodeRecord;
import unnamed.Leg;
import unnamed.Bounds;
import unnamed.LocationPoint;
import unnamed.Reading;
import unnamed.Point2;
import unnamed.ReferencePoint;
import unnamed.DataManager;
import unnamed.RouteLegLink;
import unnamed.SurveyPlan;
import unnamed.Route;
import unnamed.ShapePointLink;
import unnamed.Shape;
import unnamed.AreaStyle;
import unnamed.Attribute;

public class SelectObjectFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {
    /**
     * This must be non-null before loading, because loadObjects reads its id.
     */
    public SurveyUnit survey;
    // 1 survey, 2 entity, 3 shape, 4 point, 5 area
    public int type = 1;
    public ObjectSelectListener listener;
    public AlertDialog dialog;
    /**
     * Set only by onObjectsLoaded, and null until a matching page arrives.
     */
    public Survey candidates;
    /**
     * This tag is sent with the load request and compared against incoming pages. Two instances
     * that share a descriptor would accept each other's pages.
     */
    public String contentDescriptor = "SelectObjectFragment";

    /**
     * The bundle keys must match those read in onCreate. A null contentDescriptor falls back to the
     * field default "SelectObjectFragment" when it is read back.
     */
    public static SelectObjectFragment newInstance(SurveyUnit survey, int type, String contentDescriptor) {
        SelectObjectFragment frag = new SelectObjectFragment();
        Bundle args = new Bundle();
        args.putParcelable("survey", survey);
        args.putInt("type", type);
        args.putString("contentDescriptor", contentDescriptor);
        frag.setArguments(args);
        return frag;
    }

    // Builds the selection dialog once per view and reuses it until the view is destroyed
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built on the first call and the same instance is returned until the view
        // is destroyed. type must already hold its final value by then, because the icon and
        // title are chosen when the dialog is built. A type outside 1–5 gives a dialog with no
        // icon or title.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            switch (type) {
                case 1:
                    builder.setIcon(R.drawable.ic_menu_survey_color);
                    builder.setTitle(R.string.selectsurvey);
                    break;
                case 2:
                    builder.setIcon(R.drawable.entity_icon_color);
                    builder.setTitle(R.string.selectentity);
                    break;
                case 3:
                    builder.setIcon(R.drawable.shape_icon_color);
                    builder.setTitle(R.string.selectshape);
                    break;
                case 4:
                    builder.setIcon(R.drawable.point_icon_color);
                    builder.setTitle(R.string.selectpoint);
                    break;
                case 5:
                    builder.setIcon(R.drawable.contours_color);
                    builder.setTitle(R.string.selectarea);
                    break;
            }

            builder.setView(R.layout.remove_object);
            // The lambda parameter dialog shadows the field. Cancelling reports status -1 with
            // every object null, and it still passes type and contentDescriptor so the caller can
            // tell which request ended.
            builder.setNegativeButton(R.string.cancel,
                    (dialog, id) -> {
                        if (listener != null)
                            listener.onSelectionResult(-1, type, null, null, null, null, contentDescriptor);
                    });

            dialog = builder.create();
            // Touching outside the dialog does not close it, so leaving goes through the cancel
            // button or a selection.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(SelectObjectFragment.this);
            // Here dialog refers to the field. The list view is null-checked because the dismiss
            // can come before the content view exists.
            dialog.setOnDismissListener(dialogInterface -> {
                if (dialog != null &&
                        dialog.findViewById(R.id.objects_list_COlist) != null)
                    ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).clearListener();
            });
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken from getParentFragment() only when it implements ObjectSelectListener. Otherwise
        // it stays null and selections and cancels report nothing.
        if (getParentFragment() instanceof ObjectSelectListener)
            listener = (ObjectSelectListener) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // A first creation reads survey, type and contentDescriptor from the arguments. On
        // recreation type and contentDescriptor come back from the saved state, and survey is read
        // from the arguments again.
        if (savedInstanceState == null) {
            survey = getArguments().getParcelable("survey");
            // The current value is the fallback, so a missing key keeps type 1 and the field
            // default descriptor.
            type = getArguments().getInt("type", type);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            survey = getArguments().getParcelable("survey");
            type = savedInstanceState.getInt("type", type);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }

        // Without a survey there is nothing to load. dismiss runs, and no listener is registered with
        // the DataManager.
        if (survey == null)
            dismiss();
        else {

        // Only types 1–5 register managerListener and request objects. Any other value goes to dismiss
        // in the same way as a missing survey.
        switch (type) {
            default:
                dismiss();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:

                // Registration comes before loadObjects so that the managerListener is already
                // attached when the loaded page is reported.
                DataManager dataManager = MyApplication.gisEngine;
                // The listener is added only when the DataManager exists at this point. onDestroy removes
                // it with the same null check.
                if (dataManager != null)
                    dataManager.addListener(managerListener);

                loadObjects();
                break;
        }
    }}

    public final void setupList() {
        // The last level is type minus one, so type 3 gives level 2. Only type 1 (level 0) also
        // marks the master level as selectable. Any other type leaves the level unset.
        switch (type) {
            case 1:
                ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setLastLevel(0);
                ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setSelectableMaster(true);
                break;
            case 2:
                ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setLastLevel(1);
                break;
            case 3:
                ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setLastLevel(2);
                break;
            case 4:
                ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setLastLevel(3);
                break;
            case 5:
                ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setLastLevel(4);
                break;
        }
        ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setData(candidates);

        ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setCandidateObjectViewListener(new CandidateObjectView.CandidateObjectViewListener() {
            @Override
            public void onObjectSelected(TreeNodeRecord record, Feature feature, SurveyUnit survey, Entity entity, Shape shape, int itemType) {
                if (listener != null) {
                    // Which arguments are filled depends on type. Type 1 passes only feature.
                    // Types 2 and 5 add survey, type 3 adds entity, and type 4 also adds shape.
                    // Status 0 marks a real selection. With no listener nothing is reported and dismiss
                    // is not called.
                    switch (type) {
                        case 1:
                            listener.onSelectionResult(0, type, feature, null, null, null, contentDescriptor);
                            dismiss();
                            break;
                        case 2:
                            listener.onSelectionResult(0, type, feature, survey, null, null, contentDescriptor);
                            dismiss();
                            break;
                        case 3:
                            listener.onSelectionResult(0, type, feature, survey, entity, null, contentDescriptor);
                            dismiss();
                            break;
                        case 4:
                            listener.onSelectionResult(0, type, feature, survey, entity, shape, contentDescriptor);
                            dismiss();
                            break;
                        case 5:
                            listener.onSelectionResult(0, type, feature, survey, null, null, contentDescriptor);
                            dismiss();
                            break;
                    }
                }
            }
        });
    }

    public final void loadObjects() {
        DataManager dataManager = MyApplication.gisEngine;
        if (dataManager != null)
            dataManager.requestSurveyTree(contentDescriptor, survey.getId(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DataManager dataManager = MyApplication.gisEngine;
        // This is the counterpart of the registration in onCreate.
        if (dataManager != null)
            dataManager.removeListener(managerListener);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clear the dismiss message of a retained dialog before its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);


        super.onDestroyView();
        this.dialog = null;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (dialog != null &&
                dialog.findViewById(R.id.objects_list_COlist) != null)
            ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).clearListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here means that a later click reports nothing to the previous
        // host.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in the restore branch of onCreate. survey is not saved.
        outState.putInt("type", type);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // setupList reaches the list view through findViewById without a null check. It is only
        // called from here, once the dialog is showing, so that the view from
        // R.layout.remove_object is in place.
        setupList();
    }

    /**
     * Receives the result of the object selection: status 0 when an object was chosen, -1 when cancelled
     */
    public interface ObjectSelectListener {
        /**
         * status is 0 for a chosen object and -1 for a cancel. type echoes the request, so one
         * host can serve several selection kinds.
         */
        public void onSelectionResult(int status, int type, Feature feature, SurveyUnit survey, Entity entity, Shape shape, String contentDescriptor);
    }

    /**
     * Only onObjectsLoaded acts on its own here. onTransactionFailed and onServiceReady do
     * nothing, and every other callback passes its arguments, together with this listener, to
     * DataManagerCallbacks.
     */
    public final DataManager.DataCallback managerListener = new DataManager.DataCallback() {

        @Override
        public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
            // Pages carrying another descriptor, and null pages, are ignored. If the list view is
            // not there yet, candidates is still stored and setupList hands it over once the
            // dialog is shown.
            if (tag.equals(SelectObjectFragment.this.contentDescriptor) && contents != null) {
                candidates = contents;

                if (dialog != null &&
                        dialog.findViewById(R.id.objects_list_COlist) != null)
                    ((CandidateObjectView) dialog.findViewById(R.id.objects_list_COlist)).setData(candidates);
            }
        }


































































    };
}
