package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CreateSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.DeleteSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import java.util.Calendar;

import unnamed.AbstractEntity;
import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.ArItem;
import unnamed.AreaStyle;
import unnamed.Attribute;
import unnamed.DataManager;
import unnamed.Entity;
import unnamed.MapUtils;
import unnamed.PlacedEntity;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.ShapePointLink;
import unnamed.Survey;
import unnamed.SurveyItem;
import unnamed.SurveyListAdapter;
import unnamed.SurveyUnit;
import unnamed.SurveyUnit;

/**
 * Lists surveys, receives the results of the dialogs it opens, and reloads the list whenever the
 * survey data changes.
 */
public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener,
  DeleteSurveyFragment.DeleteConfirmListener,
  EditSurveyFragment.SurveyListener,
  AddSubsurveyFragment.SurveyAddListener,
  RemoveObjectFragment.ObjectRemoveListener,
  AddEntityFragment.EntityAddListener,
  AddShapeFragment.ShapeAddListener,
  AddPointFragment.PointAddListener,
  AddAreaFragment.AreaAddListener,
  ChooseParentDialogFragment.ParentChooseListener,
  ExportFileTypeFragment.ExportListener {

  /**
   * Implemented by the host. The ids passed are the ids of the clicked list items.
   */
  public interface SurveyActionListener {
    void onSurveyClick(long surveyId, View anchor);

    /**
     * Not called from the click listeners set up in this class.
     */
    void onSurveyMenuClick(long surveyId, View anchor);

    void onSurveyLongClick(long surveyId, View anchor);

    void onListChanged();
  }

  public RecyclerView listSurveys;
  public SurveyListAdapter listSurveysAdapter;
  public LinearLayoutManager listSurveysLayoutManager;
  public int exportFileType;
  public AppSettings messageHelper;
  public AlertDialog loadingDialog;
  public SurveyActionListener listener;
  public int selectedSurvey = 0;
  public boolean showSurveysCounter = true;
  /**
   * This is saved and restored with the instance state. Its value decides whether the loading
   * indicator shows when the reply arrives.
   */
  public boolean pendingRequestForData = false;
  public ArrayList surveys = new ArrayList<>();

  /**
   * The default name is the current date as four-digit year, two-digit month and two-digit day
   * joined by hyphens, followed by ".pts".
   */
  public String exportFileName = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + ".pts";
  public Uri exportUri = null;
  public boolean exportInProgress = false;
  public boolean exportInProgress2 = false;
  public ActivityLauncher fileChooser = null;

  // Any successful change to the survey data reloads the list
  public final DataManager.DataCallback dataCallbacks = new DataManager.DataCallback() {
    @Override
    public void onSurveysReceived(ArrayList surveys, String requestTag) {
      // Only answers to this fragment's own list request are handled. Results fetched for other
      // requesters through the same callbacks are ignored.
      if (requestTag.equals("SurveysFragment.requestData")) {
        SurveysFragment.setPendingRequestForData(SurveysFragment.this, false);
        SurveysFragment fragment = SurveysFragment.this;
        // The pending flag is cleared first, so this always hides the loading indicator.
        SurveysFragment.setLoadingVisibleStatic(fragment, SurveysFragment.isPendingRequestForData(fragment));
        SurveysFragment.setSurveys(SurveysFragment.this, surveys);
      }
    }

    @Override
    public void onSurveyUnitUpdated(final int status, SurveyUnit surveyUnit, String requestTag) {
      // Status 0 reloads the list and -1 shows an error message. Any other status is ignored.
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      } else if (status == -1) {
        MapUtils.showToastResource(SurveysFragment.this.N0(), R.drawable.survey_dark, R.string.errorupdatingsurvey, 1);
      }
    }

    @Override
    public void onSurveyReceived(Survey survey, String requestTag) {
      // The loading dialog is dismissed for any received survey, whatever its tag. It cannot be
      // cancelled by the user, so this is where it goes away.
      if (SurveysFragment.getLoadingDialog(SurveysFragment.this) != null) {
        SurveysFragment.getLoadingDialog(SurveysFragment.this).dismiss();
      }

      switch (requestTag) {
        case "SurveysFragment.ExportContents":
          SurveysFragment fragment = SurveysFragment.this;
          // Export reads the stored URI and file type, so both must be set before the export
          // contents request is sent.
          SurveysFragment.exportToUriStatic(fragment, survey, SurveysFragment.getUriToExport(fragment),
            SurveysFragment.getExportFileType(SurveysFragment.this));
          break;
      }
    }

    @Override
    public void onPointLinkAdded(final int status, Point2 point, ShapePointLink shapePointLink, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaCreated(final int status, ArItem area, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaStyleAdded(final int status, ArItem area, AreaStyle areaStyle, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onSurveyItemAdded(final int status, SurveyUnit surveyUnit, SurveyItem surveyItem, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onSurveyUnitCreated(final int status, SurveyUnit surveyUnit, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAttributeAdded(final int status, Entity entity, Attribute attribute, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPointLinkUpdated(final int status, Point2 point, ShapePointLink shapePointLink, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onShapePointInserted(final int status, Point2 point, Shape shape, int shapePointPos, int shapePointBlockPos, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    // Progress notices and generic change notices do not reload the list.
    @Override
    public void onProgressChanged(final int status) {
    }

    @Override
    public void onPointLinkRemoved(final int status, Point2 point, ShapePointLink shapePointLink, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPlacedEntityAdded(final int status, Shape shape, PlacedEntity entity, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPointLinkMoved(final int status, Point2 point, ShapePointLink shapePointLink, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPlacedEntityUpdated(final int status, Shape shape, PlacedEntity entity, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onSurveyUnitDeleted(final int status, SurveyUnit surveyUnit, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onAttributeUpdated(final int status, Entity entity, Attribute attribute, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPlacedEntityRemoved(final int status, Shape shape, PlacedEntity entity, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaStyleUpdated(final int status, ArItem area, AreaStyle areaStyle, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaUpdated(final int status, ArItem area, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAttributeRemoved(final int status, Entity entity, Attribute attribute, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAttributeMoved(final int status, Entity entity, Attribute attribute, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaStyleRemoved(final int status, ArItem area, AreaStyle areaStyle, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onSurveyItemRemoved(final int status, SurveyUnit surveyUnit, SurveyItem surveyItem, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaStyleReplaced(final int status, ArItem area, AreaStyle areaStyle, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPlacedEntityMoved(final int status, Shape shape, PlacedEntity entity, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaDeleted(final int status, ArItem area, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }
  };

  @Override
  public void onAddSubsurveyRequest(SurveyUnit parentSurvey, String callerTag) {
    // All add requests open the chooser under the same dialog tag. They differ only in the numeric
    // arguments and the request tag.
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 0, 0, false, "SurveysFragment.addNewSubsurveyRequest");
    chooseParentDialog.O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
  }

  /**
   * The second export flag is cleared before anything else, so it is reset even when there is no
   * view left to update.
   */
  public final void showExportResult(int status) {
    exportInProgress2 = false;

    if (u1() != null) {
      setLoadingStatus(false, 3);
    }

    // -1 and -3 both count as errors, 0 is success and -2 is cancellation. Any other status shows
    // no message.
    switch (status) {
      case -1:
      case -3:
        MapUtils.showToastResource(N0(), R.drawable.survey, R.string.survey_exportingerror, 1);
        break;
      case 0:
        MapUtils.showToastResource(N0(), R.drawable.survey, R.string.survey_exported, 1);
        break;
      case -2:
        MapUtils.showToastResource(N0(), R.drawable.survey, R.string.survey_exportingcancelled, 1);
        break;

    }
  }

  @Override
  public void onAddPointRequest(SurveyUnit parentSurvey, String callerTag) {
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 3, 2, false, "SurveysFragment.addNewPointRequest");
    chooseParentDialog.O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
  }

  public final void setItemClickListeners() {
    listSurveysAdapter.setMapListener(new SurveyListAdapter.MapListener() {
      @Override
      public void onMapClick(int pos, View view) {
        // The position indexes the surveys list, so that list must stay in the same order as the
        // adapter's items.
        if (SurveysFragment.getListener(SurveysFragment.this) != null && SurveysFragment.this.I1()) {
          SurveysFragment.getListener(SurveysFragment.this).onSurveyClick(((SurveyUnit) SurveysFragment.this.surveys.get(pos)).getId(), view);
        }
      }
    });

    listSurveysAdapter.setDetailsListener(new SurveyListAdapter.DetailsListener() {
      @Override
      public void onDetailsClick(int pos, View view) {
        if (SurveysFragment.getListener(SurveysFragment.this) != null && SurveysFragment.this.I1()) {
          SurveysFragment.getListener(SurveysFragment.this).onSurveyLongClick(((SurveyUnit) SurveysFragment.this.surveys.get(pos)).getId(), view);
        }
      }
    });
  }

  /**
   * Asks for a column delimiter before export. OK starts the export task and cancel or Back
   * reports status -2.
   */
  public final void showExportDelimiterDialog(Survey survey, Uri uriToExport, int exportType) {
    // The choice is kept in a one-element array because the anonymous listener can only capture an
    // effectively final variable. It starts at 0 to match the item preselected below.
    final int selected[] = new int[]{0};

    AlertDialog.Builder selectDelimiterDialog = new AlertDialog.Builder(N0());
    selectDelimiterDialog.setIcon(R.drawable.export_color);
    selectDelimiterDialog.setTitle(R.string.selectdelimiter);

    selectDelimiterDialog.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        selected[0] = which;
      }
    });
    selectDelimiterDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Both flags are set before the task starts, and the task gets the index of the chosen
        // delimiter.
        SurveysFragment.setExportInProgress(SurveysFragment.this, false);
        SurveysFragment.setExportStarted(SurveysFragment.this, true);

        ExportTask exportTask = new ExportTask(survey, exportType, selected[0]);
        exportTask.execute(uriToExport);
      }
    });
    selectDelimiterDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancel reports status -2, which shows the "export cancelled" message.
        SurveysFragment.onExportFailed(SurveysFragment.this, -2);
      }
    });

    AlertDialog selectDelimiterDialog2 = selectDelimiterDialog.create();
    // Touching outside cannot close the dialog, so every way out goes through the OK, Cancel or
    // Back handlers.
    selectDelimiterDialog2.setCanceledOnTouchOutside(false);
    selectDelimiterDialog2.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface arg0, int keyCode,
                           KeyEvent event) {
        // Checking only ACTION_UP reports one cancellation per Back press. Returning false lets
        // the dialog still close on Back.
        if (keyCode == KeyEvent.KEYCODE_BACK
          && event.getAction() == KeyEvent.ACTION_UP) {
          SurveysFragment.onExportFailed(SurveysFragment.this, -2);
        }
        return false;
      }
    });
    selectDelimiterDialog2.show();
  }

  /**
   * Shows a blocking progress dialog. The field keeps it so it can be dismissed later.
   */
  public final void showLoadingDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(N0());

    // The user cannot dismiss this dialog. It stays until a survey is received.
    builder.setCancelable(false);
    builder.setView(R.layout.loading_alert);

    loadingDialog = builder.create();
    loadingDialog.show();
  }

  @Override
  public void onPointAdded(int status, Point2 point, AbstractEntity abstractEntity, String callerTag) {
    // Any non-zero status is reported as a cancellation, not as an error.
    if (status == 0) {
      MapUtils.showToastText(N0(), R.drawable.point_icon2, q1(R.string.surveypointadded), 1);
    } else {
      MapUtils.showToastText(N0(), R.drawable.point_icon2, q1(R.string.surveyaddpointcancelled), 1);
    }
  }

  /**
   * Shows or hides the inline loading bar and sets its label from the mode.
   */
  public final void setLoadingStatus(boolean loading, int mode) {
    // Without a view this does nothing, so it is safe to call after the view is destroyed.
    if (u1() != null) {
      TextView loadorsave = (TextView) u1().findViewById(R.id.surveys_TVloadorsave);

      // Mode 1 shows "loading", mode 2 "saving", and any other value "exporting", for example the
      // 3 passed when an export finishes.
      loadorsave.setText(mode == 1 ? R.string.loading : mode == 2 ? R.string.saving : R.string.exporting);

      u1().findViewById(R.id.surveys_LLloadorsave).setVisibility(loading ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onAreaAdded(int status, ArItem areaA, AbstractEntity abstractEntity, String callerTag) {
    if (status == 0) {
      MapUtils.showToastText(N0(), R.drawable.contours, q1(R.string.surveyareaadded), 1);
    } else {
      MapUtils.showToastText(N0(), R.drawable.contours, q1(R.string.surveyaddareacancelled), 1);
    }
  }

  @Override
  public void onShapeAdded(final int status, Shape shape, AbstractEntity abstractEntity, String callerTag) {
    if (status == 0) {
      MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.surveyshapeadded), 1);
    } else {
      MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.surveyaddshapecancelled), 1);
    }
  }

  @Override
  public void onSurveyDeleted(final int status, SurveyUnit surveyUnit, String callerTag) {
    if (status == 0) {
      // Any non-zero status is reported as a cancelled delete.
      MapUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveydeleted, 1);
    } else {
      MapUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveydeletecancelled, 1);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The listener is set only when the host implements the interface. Otherwise it stays null and
    // list clicks are not forwarded.
    if (context instanceof SurveyActionListener) {
      listener = (SurveyActionListener) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    o3(true);

    // The same final callback object is added here and removed in onDestroy. A replacement
    // instance would not unregister the one that was added.
    DataManager topographer = MyApplication.gisEngine;
    if (topographer != null) {
      topographer.addListener(dataCallbacks);
    }

    // A fresh start asks for data at once. A restored fragment takes its state from the bundle and
    // does not request again here.
    if (savedInstanceState == null) {
      requestData(true);
    } else {
      // Each restored value falls back to its current field value when the key is absent. The keys
      // must match the ones the state is saved under.
      selectedSurvey = savedInstanceState.getInt("selectedSurvey", selectedSurvey);
      showSurveysCounter = savedInstanceState.getBoolean("showSurveysCounter", showSurveysCounter);
      pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData", pendingRequestForData);
      exportFileName = savedInstanceState.getString("filename", exportFileName);
      // This is null when no URI was saved.
      exportUri = savedInstanceState.getParcelable("uriToExport");
      exportFileType = savedInstanceState.getInt("filetypeToExport", exportFileType);
    }

    fileChooser = new ActivityLauncher(this);
    messageHelper = MapUtils.loadSettings(N0());
  }

  @Override
  public void onSurveyCreated(final int status, SurveyUnit surveyUnit, String callerTag) {
    if (status == 0) {
      MapUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveycreated, 1);
    } else {
      MapUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveycreatecancelled, 1);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Unregistering stops data callbacks from reaching this fragment after it is destroyed.
    DataManager topographer = MyApplication.gisEngine;
    if (topographer != null) {
      topographer.removeListener(dataCallbacks);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Clearing the listener keeps clicks from calling a host that is no longer attached.
    listener = null;
  }

  @Override
  public void onEntityAdded(final int status, Entity entity, AbstractEntity abstractEntity, String callerTag) {
    if (status == 0) {
      MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.surveyentityadded), 1);
    } else {
      MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.surveyaddentitycancelled), 1);
    }
  }

  /**
   * Opens the parent chooser for adding an area.
   */
  public final void requestAddArea(SurveyUnit parentSurvey) {
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 4, 0, false, "SurveysFragment.addNewAreaRequest");
    chooseParentDialog.O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
  }

  /**
   * Opens the parent chooser for adding an entity.
   */
  public final void requestAddEntity(SurveyUnit parentSurvey) {
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 1, 0, false, "SurveysFragment.addNewEntityRequest");
    chooseParentDialog.O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
  }

  @Override
  public void onAddShapeRequest(SurveyUnit parentSurvey, String callerTag) {
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 2, 0, false, "SurveysFragment.addNewShapeRequest");
    chooseParentDialog.O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
  }
}
