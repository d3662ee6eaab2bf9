package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
import android.content.Intent;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import unnamed.Feature;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import java.text.SimpleDateFormat;
import unnamed.FullPoint;
import android.util.Log;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import unnamed.ShapePoint;
import unnamed.PointGroupItem;
import unnamed.SubsurveyNode;
import unnamed.BitmapUtils;
import unnamed.Face;
import unnamed.ExportWriter;
import unnamed.Reading;
import unnamed.ReferencePoint;
import unnamed.SurveyPlan;
import unnamed.Contour2;
import unnamed.SurveyEntity;
import unnamed.ContourPoint;
import androidx.documentfile.provider.DocumentFile;
import unnamed.UriResolver;
import unnamed.LocationPoint;
import unnamed.Contour;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import unnamed.AttributeException;
import unnamed.IndexException;
import unnamed.DbfField;
import unnamed.DbfException;
import unnamed.GeometryBuilder;
import unnamed.SampleRecord;
import unnamed.ShapeGeometry;
import unnamed.PolyLineShape;
import unnamed.ShapeTypeException;
import unnamed.ShapefileWriter;
import unnamed.PointShapefileWriter;
import unnamed.ShapefileWriter2;
import unnamed.PolylineShapefileWriter;
import unnamed.DoublePoint;

/**
 * Lists surveys, receives the results of the dialogs it opens, and reloads the list whenever the
 * survey data changes.
 */
public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener,
  DeleteSurveyFragment.DeleteConfirmListener,
  EditSurveyFragment.SurveyEditListener,
  AddSubsurveyFragment.SurveyAddListener,
  RemoveObjectFragment.ObjectRemoveListener,
  AddEntityFragment.EntityListener,
  AddShapeFragment.ShapeDialogListener,
  AddPointFragment.Host,
  AddAreaFragment.AreaAddListener,
  ChooseParentDialogFragment.ParentChoiceListener,
  ExportFileTypeFragment.ExportListener {

  /**
   * Implemented by the host. The ids passed are the ids of the clicked list items.
   */
  public interface SurveyActionListener {
        public void onSurveyClick(long surveyUnitId, View anchorView);
        public void onSurveyMenuClick(long surveyUnitId, View anchorView);
        public void onSurveyLongClick(long surveyId, View anchorView);
        public void onListChanged();
  }

  public int exportFileType;
  public AppSettings settings;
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
    public void onSurveysLoaded(ArrayList list, String tag) {
      // Only answers to this fragment's own list request are handled. Results fetched for other
      // requesters through the same callbacks are ignored.
      if (tag.equals("SurveysFragment.requestData")) {
        SurveysFragment.setPendingRequestForData(SurveysFragment.this, false);
        SurveysFragment fragment = SurveysFragment.this;
        // The pending flag is cleared first, so this always hides the loading indicator.
        SurveysFragment.setLoadingVisibleStatic(fragment, SurveysFragment.isPendingRequestForData(fragment));
        SurveysFragment.setSurveys(SurveysFragment.this, list);
      }
    }

    @Override
    public void onSurveyUpdated(final int status, SurveyUnit survey, String tag) {
      // Status 0 reloads the list and -1 shows an error message. Any other status is ignored.
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      } else if (status == -1) {
        MapUtils.showToastResource(SurveysFragment.this.getContext(), R.drawable.survey_dark, R.string.errorupdatingsurvey, Toast.LENGTH_LONG);
      }
    }

    @Override
    public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
      // The loading dialog is dismissed for any received survey, whatever its tag. It cannot be
      // cancelled by the user, so this is where it goes away.
      if (SurveysFragment.getLoadingDialog(SurveysFragment.this) != null) {
        SurveysFragment.getLoadingDialog(SurveysFragment.this).dismiss();
      }

      switch (tag) {
        case "SurveysFragment.ExportContents":
          SurveysFragment fragment = SurveysFragment.this;
          // Export reads the stored URI and file type, so both must be set before the export
          // contents request is sent.
          SurveysFragment.exportToUriStatic(fragment, contents, SurveysFragment.getUriToExport(fragment),
            SurveysFragment.getExportFileType(SurveysFragment.this));
          break;
      }
    }

    @Override
    public void onPointAdded(final int status, Point2 point, ShapePointLink link, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    public void onAreaCreated(final int status, ArItem area, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaAdded(final int status, ArItem area, AreaStyle style, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onSubsurveyAdded(final int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onSurveyAdded(final int status, SurveyUnit survey, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onEntityAdded(final int status, Entity entity, Attribute attribute, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPointUpdated(final int status, Point2 point, ShapePointLink link, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPointMovedIntoShape(final int status, Point2 point, Shape shape, int position, int oldPosition, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    // Progress notices and generic change notices do not reload the list.
    @Override
    public void onStatusChanged(final int status) {
    }

    @Override
    public void onPointRemoved(final int status, Point2 point, ShapePointLink link, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onShapeAdded(final int status, Shape shape, PlacedEntity link, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onPointCreated(final int status, Point2 point, ShapePointLink link, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onShapeUpdated(final int status, Shape shape, PlacedEntity link, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onSurveyDeleted(final int status, SurveyUnit survey, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    public void onDataChanged() {
    }

    @Override
    public void onEntityUpdated(final int status, Entity entity, Attribute attribute, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onShapeRemoved(final int status, Shape shape, PlacedEntity link, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaUpdated(final int status, ArItem area, AreaStyle style, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    public void onAreaUpdated(final int status, ArItem area, String requestTag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onEntityRemoved(final int status, Entity entity, Attribute attribute, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onEntityCreated(final int status, Entity entity, Attribute attribute, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaRemoved(final int status, ArItem area, AreaStyle style, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onSubsurveyRemoved(final int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaCreated(final int status, ArItem area, AreaStyle style, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onShapeCreated(final int status, Shape shape, PlacedEntity link, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }

    @Override
    public void onAreaDeleted(final int status, ArItem area, String tag) {
      if (status == 0) {
        SurveysFragment.refreshData(SurveysFragment.this, false);
      }
    }
  };

  @Override
  public void onBack2(SurveyUnit parentSurvey, String callerTag) {
    // All add requests open the chooser under the same dialog tag. They differ only in the numeric
    // arguments and the request tag.
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 0, 0, false, "SurveysFragment.addNewSubsurveyRequest");
    chooseParentDialog.show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
  }

  /**
   * The second export flag is cleared before anything else, so it is reset even when there is no
   * view left to update.
   */
  public final void showExportResult(int status) {
    exportInProgress2 = false;

    if (getView() != null) {
      setLoadingStatus(false, 3);
    }

    // -1 and -3 both count as errors, 0 is success and -2 is cancellation. Any other status shows
    // no message.
    switch (status) {
      case RESULT_ERROR:
      case -3:
        MapUtils.showToastResource(getContext(), R.drawable.survey, R.string.survey_exportingerror, Toast.LENGTH_LONG);
        break;
      case RESULT_OK:
        MapUtils.showToastResource(getContext(), R.drawable.survey, R.string.survey_exported, Toast.LENGTH_LONG);
        break;
      case RESULT_CANCELLED:
        MapUtils.showToastResource(getContext(), R.drawable.survey, R.string.survey_exportingcancelled, Toast.LENGTH_LONG);
        break;

    }
  }

  @Override
  public void onSurveyPicked(SurveyUnit parentSurvey, String callerTag) {
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 3, 2, false, "SurveysFragment.addNewPointRequest");
    chooseParentDialog.show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
  }

  public final void setItemClickListeners() {
    adapter.setMapListener(new SurveyListAdapter.MapListener() {
      @Override
      public void onMapClick(int pos, View view) {
        // The position indexes the surveys list, so that list must stay in the same order as the
        // adapter's items.
        if (SurveysFragment.getListener(SurveysFragment.this) != null && SurveysFragment.this.isAdded()) {
          SurveysFragment.getListener(SurveysFragment.this).onSurveyClick(((SurveyUnit) SurveysFragment.this.surveys.get(pos)).getId(), view);
        }
      }
    });

    adapter.setDetailsListener(new SurveyListAdapter.DetailsListener() {
      @Override
      public void onDetailsClick(int pos, View view) {
        if (SurveysFragment.getListener(SurveysFragment.this) != null && SurveysFragment.this.isAdded()) {
          SurveysFragment.getListener(SurveysFragment.this).onSurveyMenuClick(((SurveyUnit) SurveysFragment.this.surveys.get(pos)).getId(), view);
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

    AlertDialog.Builder selectDelimiterDialog = new AlertDialog.Builder(getContext());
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
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    // The user cannot dismiss this dialog. It stays until a survey is received.
    builder.setCancelable(false);
    builder.setView(R.layout.loading_alert);

    loadingDialog = builder.create();
    loadingDialog.show();
  }

  @Override
  public void onPointResult(int status, Point2 point, AbstractEntity abstractEntity, String callerTag) {
    // Any non-zero status is reported as a cancellation, not as an error.
    if (status == 0) {
      MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.surveypointadded), Toast.LENGTH_LONG);
    } else {
      MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
    }
  }

  /**
   * Shows or hides the inline loading bar and sets its label from the mode.
   */
  public final void setLoadingStatus(boolean loading, int mode) {
    // Without a view this does nothing, so it is safe to call after the view is destroyed.
    if (getView() != null) {
      TextView loadorsave = (TextView) getView().findViewById(R.id.surveys_TVloadorsave);

      // Mode 1 shows "loading", mode 2 "saving", and any other value "exporting", for example the
      // 3 passed when an export finishes.
      loadorsave.setText(mode == 1 ? R.string.loading : mode == 2 ? R.string.saving : R.string.exporting);

      getView().findViewById(R.id.surveys_LLloadorsave).setVisibility(loading ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onAddResult(int status, ArItem areaA, AbstractEntity abstractEntity, String callerTag) {
    if (status == 0) {
      MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.surveyareaadded), Toast.LENGTH_LONG);
    } else {
      MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
    }
  }

  @Override
  public void onDialogResult(final int status, Shape shape, AbstractEntity abstractEntity, String callerTag) {
    if (status == 0) {
      MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.surveyshapeadded), Toast.LENGTH_LONG);
    } else {
      MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
    }
  }

  @Override
  public void onDeleteConfirmed(final int status, SurveyUnit surveyUnit, String callerTag) {
    if (status == 0) {
      // Any non-zero status is reported as a cancelled delete.
      MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveydeleted, Toast.LENGTH_LONG);
    } else {
      MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveydeletecancelled, Toast.LENGTH_LONG);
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

    setRetainInstance(true);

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
    settings = MapUtils.loadSettings(getContext());
  }

  @Override
  public void onSurveyCreateResult(final int status, SurveyUnit surveyUnit, String callerTag) {
    if (status == 0) {
      MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveycreated, Toast.LENGTH_LONG);
    } else {
      MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveycreatecancelled, Toast.LENGTH_LONG);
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
  public void onResult(final int status, Entity entity, AbstractEntity abstractEntity, String callerTag) {
    if (status == 0) {
      MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.surveyentityadded), Toast.LENGTH_LONG);
    } else {
      MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.surveyaddentitycancelled), Toast.LENGTH_LONG);
    }
  }

  /**
   * Opens the parent chooser for adding an area.
   */
  public final void requestAddArea(SurveyUnit parentSurvey) {
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 4, 0, false, "SurveysFragment.addNewAreaRequest");
    chooseParentDialog.show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
  }

  /**
   * Opens the parent chooser for adding an entity.
   */
  public final void requestAddEntity(SurveyUnit parentSurvey) {
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 1, 0, false, "SurveysFragment.addNewEntityRequest");
    chooseParentDialog.show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
  }

  @Override
  public void onBackRequested(SurveyUnit parentSurvey, String callerTag) {
    ChooseParentDialogFragment chooseParentDialog = ChooseParentDialogFragment.newInstance(parentSurvey, 2, 0, false, "SurveysFragment.addNewShapeRequest");
    chooseParentDialog.show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
  }

    public RecyclerView surveyList; //the RecyclerView displaying the list of surveys
    public SurveyListAdapter adapter; //the adapter to bind survey objects to the RecyclerView
    public LinearLayoutManager layoutManager;

    public final void showChoosePointParent(SurveyUnit surveyToAddPointTo) {
        // The first int passed to ChooseParentDialogFragment differs by the object being added: 0
        // subsurvey, 1 entity, 2 shape, 3 point, 4 area. The tag routes the answer to onResult.
        ChooseParentDialogFragment.newInstance(surveyToAddPointTo, 3, 2, false, "SurveysFragment.addNewPointRequest").show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
    }

    public final void showChooseShapeParent(SurveyUnit surveyToAddShapeTo) {
        ChooseParentDialogFragment.newInstance(surveyToAddShapeTo, 2, 0, false, "SurveysFragment.addNewShapeRequest").show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
    }

    public final void showChooseSubsurveyParent(SurveyUnit surveyToAddSubsurveyTo) {
        ChooseParentDialogFragment.newInstance(surveyToAddSubsurveyTo, 0, 0, false, "SurveysFragment.addNewSubsurveyRequest").show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
    }

    public final void showCreateSurvey() {
        CreateSurveyFragment.newInstance("SurveysFragment.CreateSurveyFragment").show(getChildFragmentManager(), "CreateSurveyFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading row follows pendingRequestForData, so a refresh still pending when the view
        // comes back shows the spinner again.
        setLoadingVisible(pendingRequestForData);

        // Settings are reloaded every time this runs; onExport later reads exportFolderUri from
        // them.
        settings = MapUtils.loadSettings(getContext());

        // The view has to take focus, also in touch mode, for its OnKeyListener to see the back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
    }

    public final void showDeleteSurvey(SurveyUnit surveyToDelete) {
        DeleteSurveyFragment.newInstance(surveyToDelete, "SurveysFragment.DeleteSurveyFragment").show(getChildFragmentManager(), "DeleteSurveyFragment");
    }

    /**
     * Saves the export choice and loading state under fixed keys. The survey list and the two
     * export flags are not written here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedSurvey", selectedSurvey);
        outState.putBoolean("showSurveysCounter", showSurveysCounter);
        outState.putBoolean("pendingRequestForData", pendingRequestForData);
        outState.putString("filename", exportFileName);
        outState.putParcelable("uriToExport", exportUri);
        outState.putInt("filetypeToExport", exportFileType);
    }

    //export the selected survey in the selected format to the selected storage location
    public final void exportToUri(final Survey surveyToExport, Uri theUri, int format) { //format: 1:txt, 2:csv, 3:kml, 4:gpx, 5:dxf, 6:zip
        final int selectedFormat = format;
        // CSV (format 2) does not start the export here; it goes through the delimiter dialog
        // first. Every other format starts an ExportTask at once.
        if(format == 2) {
            showExportDelimiterDialog(surveyToExport, theUri, format);
        } else {
            // Starting an export clears the back-press flag and marks an export as running, which
            // arms the key listener set up in onViewCreated.
            exportInProgress = false;
            exportInProgress2 = true;
            new ExportTask(surveyToExport, selectedFormat, 0).execute(new Uri[]{theUri});
        }
    }

    //display a notification based on the result of the survey edit dialog
    @Override
    public void onDialogResult(int result, SurveyUnit unit, String tag) {
        // A null tag throws here. Only result 0 (updated) and -2 (cancelled) show a toast; other
        // results stay silent.
        if(tag.equals("SurveysFragment.EditSurvey")) {
            if (result == 0) {
                MapUtils.showToastText(getContext(), R.drawable.survey_dark, getString(R.string.surveyupdated), Toast.LENGTH_LONG);
            }
            else if (result == -2) { //notification for survey edit cancel
                MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveyupdatecancelled, Toast.LENGTH_LONG);
            }
        }
    }

    public final void showEditSurvey(SurveyUnit surveyToEdit) {
        EditSurveyFragment.newInstance(surveyToEdit, false, "SurveysFragment.EditSurvey").show(getChildFragmentManager(), "EditSurveyFragment");
    }

    public final void showExportSurvey(int whichSurvey) {
        selectedSurvey = whichSurvey;
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        ExportFileTypeFragment.newInstance(getResources().getString(R.string.exportsurvey), 1, "SurveysFragment.ExportSurvey").show(getChildFragmentManager(), "ExportFileTypeFragment");
    }

    @Override
    public void onExport(int result, int filetype, String tag) { //process the file type chosen in the export dialog: set the MIME type and extension, then fire off ACTION_CREATE_DOCUMENT
        // Any result other than 0 counts as cancelled. filetype uses the same codes as
        // exportToUri: 1 txt, 2 csv, 3 kml, 4 gpx, 5 dxf, 6 zip.
        if(result == 0) {
            exportFileType = filetype;
            String extension;
            String mimeType;
            switch(filetype) {
                case 1: extension = ".txt"; mimeType = "text/plain"; break;
                case 2: extension = ".csv"; mimeType = "text/csv"; break;
                case 3: extension = ".kml"; mimeType = "application/vnd.google-earth.kml+xml"; break;
                case 4: extension = ".gpx"; mimeType = "application/gpx+xml"; break;
                case 5: extension = ".dxf"; mimeType = "image/vnd.dxf"; break;
                case 6: extension = ".zip"; mimeType = "application/zip"; break;
                // Any other file type leaves both the extension and the MIME type null, and they
                // are still passed to the chooser below.
                default: extension = null; mimeType = null; break;
            }

            // The suggested name is the current date, then "S", then the extension, e.g.
            // "YYYY-MM-DDS.kml". It is built here and does not use exportFileName.
            fileChooser.configure(10, Intent.ACTION_CREATE_DOCUMENT, String.format("%1$tY-%<tm-%<td", Calendar.getInstance())+"S"+extension, mimeType, Uri.parse(settings.appFolder), false, new ActivityLauncher.ResultCallback() {
                @Override
                public void onUriSelected(Uri uriSelected, int filetype) { //the user has selected a destination, so now we export to that location
                    showLoadingDialog();
                    exportUri = uriSelected;
                    if (MyApplication.gisEngine != null) {
                        // selectedSurvey must still index an entry of surveys when the destination
                        // comes back, and that entry must be a Survey2, or the lookup or the cast
                        // throws.
                        MyApplication.gisEngine.requestSurveyTree("SurveysFragment.ExportContents", ((SurveyUnit) surveys.get(selectedSurvey)).getId(), true);
                    }
                }
                @Override public void onUrisSelected(Uri[] urisSelected, int filetype) {}
                // Cancelling the destination picker reports the same result, -2, as cancelling the
                // file type dialog.
                @Override public void onCancelled(int filetype) {
                    showExportResult(-2); //if the user doesn't choose a location, show notification
                }
            });
            fileChooser.launch();
        }
        else {
            showExportResult(-2); //if the user doesn't choose a file type, show notification
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSurveyList();
        setupAddSurveyButton();
        setLoadingVisible(pendingRequestForData);
        // The empty-list message is shown only while surveys has no entries.
        getView().findViewById(R.id.surveys_empty).setVisibility(surveys.size()==0?View.VISIBLE : View.GONE);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //consume the back press while an export is running
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                        && !exportInProgress && exportInProgress2) {
                    exportInProgress = true;
                    return true;
                }
                return false;
            }
        });
        // The listener is told about the list only once the view and adapter exist.
        if (listener != null) {
            listener.onListChanged();
        }
    }

    //enable the floating add survey button by tie in onClick and onLongClick listeners
    public final void setupAddSurveyButton() {
        if(getView()!= null) {
            getView().findViewById(R.id.FAB_addSurvey).setEnabled(true);
            getView().findViewById(R.id.FAB_addSurvey).setClickable(true);
            getView().findViewById(R.id.FAB_addSurvey).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCreateSurvey();
                }
            });
            getView().findViewById(R.id.FAB_addSurvey).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.createnewsurvey, Toast.LENGTH_LONG);
                    return true;
                }
            });
        }
    }

    public final void setLoadingVisible(boolean loading) {
        if(getView()!=null && getView().findViewById(R.id.LL_loadingsurveys)!=null) getView().findViewById(R.id.LL_loadingsurveys).setVisibility(loading?View.VISIBLE:View.GONE);
    }

    //display a notification based on the result of adding a subsurvey
    @Override
    public void onSurveyResult(int result, SurveyUnit parentSurvey, AbstractEntity obj, String tag) {
        // Any non-zero result is reported as a cancelled add.
        if(result==0) MapUtils.showToastText(getContext(), R.drawable.survey_dark, getString(R.string.subsurveyadded), Toast.LENGTH_LONG);
        else MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveyaddsubsurveycancelled, Toast.LENGTH_LONG); //notification for subsurvey add cancel
    }

    public final void setupSurveyList() { //setup the survey list recyclerview
        surveyList = (RecyclerView) getView().findViewById(R.id.RV_surveys);
        surveyList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(1);
        surveyList.setLayoutManager(layoutManager);
        adapter = new SurveyListAdapter(getContext(), surveys);
        surveyList.setAdapter(adapter);
        setItemClickListeners();
        setupSurveyMenus();
    }

    //display a toast tied to which object was removed and the result of the object removal
    @Override
    public void onRemove(int result, int objectType, Feature objectRemoved, AbstractEntity parentObject, String tag) {
        // Object types match the codes passed by the showRemove methods: 1 subsurvey, 2 entity, 3
        // shape, 4 point, 5 area. Any other type shows no toast.
        switch(objectType) {
            case 1: {
                if (result == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.survey_dark, getString(R.string.subsurveyremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveyremovesubsurveycancelled, Toast.LENGTH_LONG);
                }
                break;
            }
            case 2: {
                if (result == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.entityremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.entity_icon, R.string.surveyremoveentitycancelled, Toast.LENGTH_LONG);
                }
                break;
            }
            case 3: {
                if (result == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.shaperemoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.shape_icon, R.string.surveyremoveshapecancelled, Toast.LENGTH_LONG);
                }
                break;
            }
            case 4: {
                if (result == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.point_icon, getString(R.string.pointremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.surveyremovepointcancelled, Toast.LENGTH_LONG);
                }
                break;
            }
            case 5: {
                if (result == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.arearemoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.surveyremoveareacancelled, Toast.LENGTH_LONG);
                }
            }
        }
    }

    //launch the ChooseParentDialog dialog for the user to choose which object to add the new area to
    public void showChooseAreaParent(SurveyUnit survey, String tag) {
        ChooseParentDialogFragment.newInstance(survey, 4, 0, false, "SurveysFragment.addNewAreaRequest").show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
    }

    //receive and display the survey array as the master survey list in the MainActivity
    public final void displaySurveys(ArrayList list) {
        // A delivered list always ends the pending state, whether or not requestData set it.
        pendingRequestForData = false;
        setLoadingVisible(pendingRequestForData);
        surveys = list;
        // The count toast uses the application context, not getContext().
        if(showSurveysCounter) {
            MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.survey_dark, ""+MyApplication.getAppContext().getString(R.string.surveysloaded, list.size()), Toast.LENGTH_LONG);
        }
        // The adapter gets the new list reference, and the item and menu listeners are wired again
        // for it.
        adapter.setSurveys(surveys);
        setItemClickListeners();
        setupSurveyMenus();
        // The view can be gone by the time the list arrives, so the empty-state update is skipped
        // then.
        if(getView()!=null) getView().findViewById(R.id.surveys_empty).setVisibility(surveys.size()==0?View.VISIBLE:View.GONE);
    }

    public final void showRemoveArea(SurveyUnit surveyToRemoveAreaFrom) {
        RemoveObjectFragment.newInstance(surveyToRemoveAreaFrom, 5, "SurveysFragment.RemoveArea").show(getChildFragmentManager(), "SurveysFragment.RemoveObjectFragment");
    }

    public final void showRemoveEntity(SurveyUnit surveyToRemoveEntityFrom) {
        RemoveObjectFragment.newInstance(surveyToRemoveEntityFrom, 2, "SurveysFragment.RemoveEntity").show(getChildFragmentManager(), "SurveysFragment.RemoveObjectFragment");
    }

    public final void showRemovePoint(SurveyUnit surveyToRemovePointFrom) {
        RemoveObjectFragment.newInstance(surveyToRemovePointFrom, 4, "SurveysFragment.RemovePoint").show(getChildFragmentManager(), "SurveysFragment.RemoveObjectFragment");
    }

    //the callback for the ChooseParentDialogFragment when adding a new entity
    public void showChooseEntityParent(SurveyUnit survey, String tag) {
        ChooseParentDialogFragment.newInstance(survey, 1, 0, false, "SurveysFragment.addNewEntityRequest").show(getChildFragmentManager(), "SurveysFragment.ChooseParentDialogFragment");
    }

    //receive and parse the result of the ChooseParentDialog to determine which parent
    //object to add the new object to and then display the correct dialog for the user to add
    //the new sub-object
    @Override
    public void onResult(int result, SurveyUnit surveyResult, Feature featureResult, SurveyUnit survey, Entity entity, Shape shape, int action, String tag) {
        // Each request tag comes from one of the showChoose methods. result 0 means a parent was
        // chosen; anything else is reported as cancelled.
        if(tag.equals("SurveysFragment.addNewSubsurveyRequest")) {
            if(result == 0) {
                //user selected a parent for the new survey
                AddSubsurveyFragment.newInstance(surveyResult, (SurveyUnit) featureResult, 0, 0, tag).show(getChildFragmentManager(), "SurveysFragment.AddSubsurveyFragment");
            }
            else MapUtils.showToastText(getContext(), R.drawable.survey_dark, getString(R.string.surveyaddsubsurveycancelled), Toast.LENGTH_LONG);
        }
        else if(tag.equals("SurveysFragment.addNewEntityRequest")) {
            if(result == 0) {
                //user selected a parent for the new entity
                AddEntityFragment.newInstance(surveyResult, (SurveyUnit) featureResult, 0, 0, null, tag).show(getChildFragmentManager(), "SurveysFragment.AddEntityFragment");
            }
            else MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.surveyaddentitycancelled), Toast.LENGTH_LONG);
        }
        else if(tag.equals("SurveysFragment.addNewShapeRequest")) {
            if(result == 0) {
                //user selected a parent for the new shape
                AddShapeFragment.newInstance(surveyResult, (Entity) featureResult, 0, 0, tag).show(getChildFragmentManager(), "SurveysFragment.AddShapeFragment");
            }
            else MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
        }
        else if(tag.equals("SurveysFragment.addNewPointRequest")) {
            if(result == 0) {
                //user selected a parent for the new point
                AddPointFragment.newInstance(surveyResult, (Shape) featureResult, 0, 0, tag).show(getChildFragmentManager(), "SurveysFragment.AddPointFragment");
            }
            else MapUtils.showToastText(getContext(), R.drawable.point_icon, getString(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
        }
        else if(tag.equals("SurveysFragment.addNewAreaRequest")) {
            if(result == 0) {
                //user selected a parent for the new area
                AddAreaFragment.newInstance(surveyResult, (SurveyUnit) featureResult, 0, 0, tag).show(getChildFragmentManager(), "SurveysFragment.AddAreaFragment");
            }
            else MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
        }
    }

    public final void showRemoveShape(SurveyUnit surveyToRemoveShapeFrom) {
        RemoveObjectFragment.newInstance(surveyToRemoveShapeFrom, 3, "SurveysFragment.RemoveShape").show(getChildFragmentManager(), "SurveysFragment.RemoveObjectFragment");
    }

    public final void showRemoveSubsurvey(SurveyUnit surveyToRemoveSubsurveyFrom) {
        RemoveObjectFragment.newInstance(surveyToRemoveSubsurveyFrom, 1, "SurveysFragment.RemoveSubsurvey").show(getChildFragmentManager(), "SurveysFragment.RemoveObjectFragment");
    }

    //request that the data from the surveys list is updated in the MainActivity
    public final void requestData(boolean showCounters) {
        // The counter flag changes even when no data manager exists. In that case no refresh is
        // requested and the spinner stays as it was.
        showSurveysCounter = showCounters;
        if(MyApplication.gisEngine!=null) {
            MyApplication.gisEngine.requestSurveyList("SurveysFragment.requestData");
            // Cleared again only when displaySurveys receives the list.
            pendingRequestForData = true;
            setLoadingVisible(pendingRequestForData);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(com.velrinex.mobiletopographergis.R.layout.surveys, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public final void setupSurveyMenus() {
        // The adapter must be set before this is called. Every index refers to a position in
        // surveys, which must stay in the same order as the adapter rows, or a menu action hits
        // the wrong item.
        adapter.setMenuListener(new SurveyListAdapter.SurveyMenuListener() {
            @Override
            public void onAdd(int type, int index) {
                // Add codes: 1 subsurvey, 2 choose a parent before adding, 3 shape, 4 point, 5
                // show details. Unknown codes are ignored.
                switch (type) {
                    case 1:
                        addSubsurveyStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                    case 2:
                        chooseDefaultParent(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                    case 3:
                        addShapeStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                    case 4:
                        addPointStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                    case 5:
                        showSurveyDetails(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                }
            }

            @Override
            public void onRemove(int type, int index) {
                // Remove codes: 1 subsurvey, 2 entity, 3 shape, 4 point, 5 area. Unknown codes are
                // ignored.
                switch (type) {
                    case 1:
                        removeSubsurveyStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                    case 2:
                        removeEntityStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                    case 3:
                        removeShapeStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                    case 4:
                        removePointStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                    case 5:
                        removeAreaStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
                        break;
                }
            }

            @Override
            public void onDelete(int index) {
                deleteSurveyStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
            }

            @Override
            public void onExport(int index) {
                // Receives the row index rather than the item, unlike the other actions.
                showExportSurveyStatic(SurveysFragment.this, index);
            }

            @Override
            public void onEdit(int index) {
                editSurveyStatic(SurveysFragment.this, (SurveyUnit) surveys.get(index));
            }

            @Override
            public void onTerrain(int index, View anchorView) {
                // Forwards only when a listener is present and isAdded() holds; otherwise the request
                // is dropped.
                if (getListener(SurveysFragment.this) != null && SurveysFragment.this.isAdded()) {
                    getListener(SurveysFragment.this).onSurveyLongClick(((SurveyUnit) surveys.get(index)).getId(), anchorView);
                }
            }
        });
    }

    @Override
    public void requestMapScreenshot(SurveyUnit surveyUnit) {
    }

    @Override
    public void onBack(SurveyUnit su, Feature f, SurveyUnit s, Entity e, Shape sh, int area, String id) {
    }

    public class ExportTask extends AsyncTask<Uri, Integer, Integer> {
        public Survey survey = null;
        public Uri fileUri;
        public int exportType = 1;
        public int count = 0;
        public String separator = ",";
        public int progress = 0;
        /**
         * Face rows hold three points at once, so three instances are needed there; every other
         * section uses only converter. Each instance gets setPoint before it is formatted, so one
         * set serves every row.
         */
        public FullPoint converter = new FullPoint(), areaPlacemarks = new FullPoint(), bearingConverter = new FullPoint();
        /**
         * No locale is given, so the MMM month abbreviation follows the device's default locale.
         * Only area readings use this formatter; point rows write getTimestamp() unchanged.
         */
        public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
        public ProgressBar progressBar;

        public ExportTask(Survey survey, int exportType, int count) {
            this.converter = new FullPoint();
            this.areaPlacemarks = new FullPoint();
            this.bearingConverter = new FullPoint();
            // The month name and digits follow the device's default locale, so the exported
            // timestamps can differ between devices.
            this.dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
            this.survey = survey;
            this.exportType = exportType;
            this.count = count;
            // The count argument picks the column separator: 1 gives a semicolon, 2 a tab, and any
            // other value a comma.
            switch (count) {
                case 1: {
                    separator = ";";
                    break;
                }
                case 2: {
                    separator = "\t";
                    break;
                }
                default: {
                    separator = ",";
                }
            }
        }

        /**
         * Filled by the export routines, so each task instance must be executed only once.
         */
        public ArrayList<SubsurveyNode> entries = new ArrayList<>();

        private String csvCell(String value) {
            if (value == null || !(value.contains(separator) || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
                return value + "";
            }
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }

        @Override
        public Integer doInBackground(Uri... input) {
            // Only the first Uri is used. Calling execute with no arguments throws here, before
            // the null check.
            fileUri = input[0];
            if (fileUri == null) return -1;
            // Export type codes: 1 TXT, 2 CSV, 3 KML, 4 GPX, 5 DXF, 6 Shapefile. Any other code
            // returns -1, the same result as a missing Uri.
            switch (exportType) {
                case 1: {
                    return exportTxt(input[0]);
                }
                case 2: {
                    return exportCsv(input[0]);
                }
                case 3: {
                    return exportKml(input[0]);
                }
                case 4: {
                    return exportGPX(input[0]);
                }
                case 5: {
                    return exportDXF(input[0]);
                }
                case 6: {
                    return exportShapefile(input[0]);

                }
                default: {
                    return -1;
                }
            }
        }

        /**
         * Writes the survey and everything below it as CSV rows.
         * Returns 0 when done, -1 on a write error and -2 when stopped early.
         */
        public final int exportCsv(Uri uri) {

            BufferedOutputStream stream = null;
            try {
                stream = ExportWriter.openOutputStream(uri);
                ExportWriter.writeLine(stream, SurveysFragment.this.getContext().getString(R.string.genby) + " " + SurveysFragment.this.getContext().getString(R.string.app_name) + " " + SurveysFragment.this.getContext().getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR) + "") + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                // Title row with the survey id in brackets before its label, padded to the same 22
                // separators.
                ExportWriter.writeLine(stream, csvCell(getString(R.string.survey_sc) + " [" + survey.getSurveyInfo().getId() + "] " + survey.getSurveyInfo().getLabel()) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                ExportWriter.writeLine(stream, getString(R.string.id_sc) + separator + getString(R.string.label_sc) + separator + getString(R.string.notes_sc) + separator + getString(R.string.subsurveys_sc) + separator + getString(R.string.entities_sc) + separator + getString(R.string.shapes_sc) + separator + getString(R.string.points_sc) + separator + getString(R.string.contours_areas_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                // Summary row for the whole tree, using the count* methods and
                // getSubsurveyCountDeep.
                ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + csvCell(survey.getSurveyInfo().getLabel()) + separator + csvCell(survey.getSurveyInfo().getNotes()) + separator + survey.countSubsurveysDeep() + separator + survey.countEntities() + separator + survey.countShapes() + separator + survey.countPoints() + separator + survey.countAreas() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                // First progress step, published after the title and summary rows.
                publishProgress(++progress);

                if (survey.countSubsurveys() != 0) {
                    // isExportInProgress is checked before each section header and before each
                    // row. When it returns true, the stream is closed and -2 is returned, and
                    // nothing further is written.
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    ExportWriter.writeLine(stream, "");
                    ExportWriter.writeLine(stream, getString(R.string.subsurveys_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    ExportWriter.writeLine(stream, "");
                    ExportWriter.writeLine(stream, getString(R.string.parent_sc) + separator + getString(R.string.id_sc) + separator + getString(R.string.label_sc) + separator + getString(R.string.notes_sc) + separator + getString(R.string.subsurveys_sc) + separator + getString(R.string.entities_sc) + separator + getString(R.string.shapes_sc) + separator + getString(R.string.points_sc) + separator + getString(R.string.contours_areas_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    publishProgress(++progress);
                    survey.collectSubsurveyLinks(entries);

                    for (SubsurveyNode sub : entries) {
                        if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(stream);
                            return -2;
                        }
                        // The parent column comes from the SubsurveyNode. The counts come from the
                        // per-survey get*Count getters, not the count* methods used in the summary
                        // row.
                        ExportWriter.writeLine(stream, sub.getParentId() + separator + sub.getSurvey().getSurveyInfo().getId() + separator + csvCell(sub.getSurvey().getSurveyInfo().getLabel()) + separator + csvCell(sub.getSurvey().getSurveyInfo().getNotes()) + separator + sub.getSurvey().countSubsurveys() + separator + sub.getSurvey().countOwnEntities() + separator + sub.getSurvey().countOwnShapes() + separator + sub.getSurvey().countOwnPoints() + separator + sub.getSurvey().countOwnAreas() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                        publishProgress(++progress);
                    }
                }
                if (survey.countEntities() != 0) {
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    ExportWriter.writeLine(stream, getString(R.string.entities_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    ExportWriter.writeLine(stream, getString(R.string.parent_sc) + separator + getString(R.string.id_sc) + separator + getString(R.string.label_sc) + separator + getString(R.string.notes_sc) + separator + getString(R.string.type_sc) + separator + getString(R.string.marker_sc) + separator + getString(R.string.marker_color_sc) + separator + getString(R.string.line_color_sc) + separator + getString(R.string.fill_color_sc) + separator + getString(R.string.shapes_sc) + separator + getString(R.string.points_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    publishProgress(++progress);

                    // All entities of the root survey are written before any subsurvey entity.
                    for (SurveyEntity e : survey.getEntities()) {
                        if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(stream);
                            return -2;
                        }
                        // Root-level entities get a single space in the parent column. Colours go
                        // through MapUtils.formatColor and the type through
                        // BitmapUtils.entityTypeName.
                        ExportWriter.writeLine(stream, " " + separator + e.getEntity().getId() + separator + csvCell(e.getEntity().getLabel()) + separator + csvCell(e.getEntity().getNotes()) + separator + BitmapUtils.getEntityTypeName(e.getEntity().getType()) + separator + e.getMarker() + separator + MapUtils.colorToString(e.getMarkerColor()) + separator + MapUtils.colorToString(e.getLineColor()) + separator + MapUtils.colorToString(e.getFillColor()) + separator + e.getShapeCount() + separator + e.getPointCount() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                        publishProgress(++progress);
                    }
                    for (Survey sub : (ArrayList<Survey>) survey.collectAllSubsurveys()) {
                        for (SurveyEntity e : sub.getEntities()) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            // For entities of a subsurvey, the parent column holds that
                            // subsurvey's id.
                            ExportWriter.writeLine(stream, sub.getSurveyInfo().getId() + separator + e.getEntity().getId() + separator + csvCell(e.getEntity().getLabel()) + separator + csvCell(e.getEntity().getNotes()) + separator + BitmapUtils.getEntityTypeName(e.getEntity().getType()) + separator + e.getMarker() + separator + MapUtils.colorToString(e.getMarkerColor()) + separator + MapUtils.colorToString(e.getLineColor()) + separator + MapUtils.colorToString(e.getFillColor()) + separator + e.getShapeCount() + separator + e.getPointCount() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                }
                if (survey.countShapes() != 0) {
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    ExportWriter.writeLine(stream, getString(R.string.shapes_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    ExportWriter.writeLine(stream, getString(R.string.parent_sc) + separator + getString(R.string.id_sc) + separator + getString(R.string.label_sc) + separator + getString(R.string.notes_sc) + separator + getString(R.string.position_sc) + separator + getString(R.string.type_sc) + separator + getString(R.string.points_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    publishProgress(++progress);

                    for (SurveyEntity e : survey.getEntities()) {
                        for (PointGroupItem p : e.getShapes()) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            // Shape rows name their entity as parent. A position of -1 is written
                            // as "-" rather than as a number, so no negative position appears in
                            // the file.
                            ExportWriter.writeLine(stream, "" + e.getEntity().getId() + separator + "" + p.getShape().getId() + separator + csvCell(p.getShape().getLabel()) + separator + csvCell(p.getShape().getNotes()) + separator + ((p.getPosition() != -1) ? (p.getPosition() + "") : "-") + separator + BitmapUtils.getShapeTypeName(p.getShape().getType()) + separator + "" + p.getNumPoints() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyEntity e : s.getEntities()) {
                            for (PointGroupItem p : e.getShapes()) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                ExportWriter.writeLine(stream, "" + e.getEntity().getId() + separator + "" + p.getShape().getId() + separator + csvCell(p.getShape().getLabel()) + separator + csvCell(p.getShape().getNotes()) + separator + ((p.getPosition() != -1) ? (p.getPosition() + "") : "-") + separator + BitmapUtils.getShapeTypeName(p.getShape().getType()) + separator + "" + p.getNumPoints() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                                publishProgress(++progress);
                            }
                        }
                    }
                }
                if (survey.countPoints() != 0) {
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    // Section title padded with 18 separators. Point rows have 19 columns, not 23.
                    ExportWriter.writeLine(stream, getString(R.string.points_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Datum row. Five leading separators put the WGS84 label in column 5
                    // (0-based), above Lat, Lon and Alt. Three more put the datum name in column
                    // 8, above E, N and Z. The datumCode named here is the one passed to setPoint
                    // for every row below.
                    ExportWriter.writeLine(stream, separator + separator + separator + separator + separator + getString(R.string.cwgs84) + separator + separator + separator + MapUtils.getCoordinateSystemName(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).crsCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // 19 headers joined by 18 separators, with no padding. The order must match
                    // the cells built in the point rows below.
                    ExportWriter.writeLine(stream, getString(R.string.parent_sc) + separator + getString(R.string.id_sc) + separator + getString(R.string.label_sc) + separator + getString(R.string.notes_sc) + separator + getString(R.string.position_sc) + separator + getString(R.string.lat) + separator + getString(R.string.lon) + separator + getString(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + getString(R.string.height) + separator + getString(R.string.hdop_sc) + separator + getString(R.string.vdop_sc) + separator + getString(R.string.haccuracy) + separator + getString(R.string.vaccuracy) + separator + getString(R.string.hmeas_sc) + separator + getString(R.string.vmeas_sc) + separator + getString(R.string.timestamp_sc));
                    publishProgress(++progress);

                    for (PointGroupItem p : (ArrayList<PointGroupItem>) survey.collectOwnShapes()) {
                        for (ShapePoint readings : p.getPoints()) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            // The point label is passed as the name. The altitude and height come
                            // from the reading data.
                            converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, readings.getPoint().getLabel(), readings.getPoint().getLatitude(), readings.getPoint().getLongitude(), readings.getPoint().getAltitude(), readings.getPoint().getHeight());
                            // Parent column is the shape id. A position of -1 is written as "-".
                            // Hdop and vdop use "%.1f" with Locale.US, so 0.84 becomes "0.8" in
                            // every locale; a locale with a decimal comma would otherwise give
                            // "0,8", and that comma would split the cell. Accuracies go through
                            // MapUtils.formatDistance with 2 decimals in the distanceUnit setting.
                            ExportWriter.writeLine(stream, "" + p.getShape().getId() + separator + "" + readings.getPoint().getId() + separator + csvCell(readings.getPoint().getLabel()) + separator + csvCell(readings.getPoint().getNotes()) + separator + ((readings.getPosition() != -1) ? (readings.getPosition() + "") : "-") + separator + converter.formatPhiWithUnit(false) + separator + converter.formatLambdaWithUnit(false) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, false) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, false) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, false) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, false) + separator + converter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, false) + separator + String.format(Locale.US, "%.1f", readings.getPoint().getHdop()) + separator + String.format(Locale.US, "%.1f", readings.getPoint().getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, readings.getPoint().getHorizontalAccuracy(), 2, false) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, readings.getPoint().getVerticalAccuracy(), 2, false) + separator + "" + readings.getPoint().getHMeasurements() + separator + "" + readings.getPoint().getVMeasurements() + separator + readings.getPoint().getTimestamp());
                            publishProgress(++progress);
                        }
                    }
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey sub : subs) {
                        for (SurveyEntity e : sub.getEntities()) {
                            for (PointGroupItem p : e.getShapes()) {
                                // Points of subsurveys are reached through their entities and
                                // shapes, and each row is written with the same column layout as a
                                // root point row.
                                for (ShapePoint readings : p.getPoints()) {
                                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                        ExportWriter.closeStream(stream);
                                        return -2;
                                    }
                                    converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, readings.getPoint().getLabel(), readings.getPoint().getLatitude(), readings.getPoint().getLongitude(), readings.getPoint().getAltitude(), readings.getPoint().getHeight());
                                    ExportWriter.writeLine(stream, "" + p.getShape().getId() + separator + "" + readings.getPoint().getId() + separator + csvCell(readings.getPoint().getLabel()) + separator + csvCell(readings.getPoint().getNotes()) + separator + ((readings.getPosition() != -1) ? (readings.getPosition() + "") : "-") + separator + converter.formatPhiWithUnit(false) + separator + converter.formatLambdaWithUnit(false) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, false) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, false) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, false) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, false) + separator + converter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, false) + separator + String.format(Locale.US, "%.1f", readings.getPoint().getHdop()) + separator + String.format(Locale.US, "%.1f", readings.getPoint().getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, readings.getPoint().getHorizontalAccuracy(), 2, false) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, readings.getPoint().getVerticalAccuracy(), 2, false) + separator + "" + readings.getPoint().getHMeasurements() + separator + "" + readings.getPoint().getVMeasurements() + separator + readings.getPoint().getTimestamp());
                                    publishProgress(++progress);
                                }
                            }
                        }
                    }
                }
                if (survey.countAreas() != 0) {
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    // Areas header: 11 columns plus padding to 18 separators.
                    ExportWriter.writeLine(stream, getString(R.string.contours_areas_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    ExportWriter.writeLine(stream, getString(R.string.parent_sc) + separator + getString(R.string.id_sc) + separator + getString(R.string.label_sc) + separator + getString(R.string.notes_sc) + separator + getString(R.string.units_sc) + separator + getString(R.string.step_sc) + separator + getString(R.string.readings_sc) + separator + getString(R.string.points_sc) + separator + getString(R.string.faces_sc) + separator + getString(R.string.contours_sc) + separator + getString(R.string.linepoints_sc) + separator + separator + separator + separator + separator + separator + separator + separator);
                    publishProgress(++progress);

                    for (SurveyPlan p : survey.getAreas()) {
                        // Area rows of the root survey name the survey id as parent. These rows do
                        // not check isExportInProgress.
                        ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + p.getArea().getId() + separator + csvCell(p.getArea().getLabel()) + separator + csvCell(p.getArea().getNotes()) + separator + p.getArea().getPrefMonth() + separator + p.getArea().getPrefStep() + separator + p.getMeasPointCount() + separator + p.getRefPointCount() + separator + p.getFaceCount() + separator + p.getContourCount() + separator + p.getTotalContourPoints() + separator + separator + separator + separator + separator + separator + separator + separator);
                        publishProgress(++progress);
                    }
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyPlan p : s.getAreas()) {
                            ExportWriter.writeLine(stream, s.getSurveyInfo().getId() + separator + p.getArea().getId() + separator + csvCell(p.getArea().getLabel()) + separator + csvCell(p.getArea().getNotes()) + separator + p.getArea().getPrefMonth() + separator + p.getArea().getPrefStep() + separator + p.getMeasPointCount() + separator + p.getRefPointCount() + separator + p.getFaceCount() + separator + p.getContourCount() + separator + p.getTotalContourPoints() + separator + separator + separator + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                }
                if (survey.sumAreaA() != 0) {
                    // Readings section. Its rows have 19 columns (18 separators).
                    ExportWriter.writeLine(stream, getString(R.string.readings_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Two leading separators put the WGS84 label in column 2, above Lat. Three
                    // more put the datum name in column 5, above E.
                    ExportWriter.writeLine(stream, separator + separator + getString(R.string.cwgs84) + separator + separator + separator + MapUtils.getCoordinateSystemName(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).crsCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    ExportWriter.writeLine(stream, getString(R.string.parent_sc) + separator + getString(R.string.point_sc) + separator + getString(R.string.lat) + separator + getString(R.string.lon) + separator + getString(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + getString(R.string.height) + separator + getString(R.string.hdop_sc) + separator + getString(R.string.vdop_sc) + separator + getString(R.string.haccuracy) + separator + getString(R.string.vaccuracy) + separator + getString(R.string.timestamp_sc) + separator + separator + separator + separator + separator);
                    for (SurveyPlan p : survey.getAreas()) {
                        // Reads by index up to getReadingCount(), so that count must not exceed
                        // getReadings().size(). An IndexOutOfBoundsException is not caught by this
                        // method; only IOException is.
                        for (int i = 0; i < p.getMeasPointCount(); i++) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            Reading r = p.getMeasPoints().get(i);
                            // The reading id, turned into a string, is the name given to setPoint,
                            // and converter.getName() fills the second column.
                            converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + r.getId(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                            // getTimestamp() is read as milliseconds since the epoch and formatted
                            // with dateFormat, unlike the raw timestamp in point rows. The
                            // formatting calls here pass true, where point rows pass false.
                            ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + converter.getName() + separator + converter.formatPhiWithUnit(true) + separator + converter.formatLambdaWithUnit(true) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + String.format(Locale.US, "%.1f", r.getHdop()) + separator + String.format(Locale.US, "%.1f", r.getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, r.getHorizontalAccuracy(), 2, true) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, r.getVerticalAccuracy(), 2, true) + separator + dateFormat.format(new Date(r.getTimestamp())) + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyPlan p : s.getAreas()) {
                            for (int i = 0; i < p.getMeasPointCount(); i++) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                Reading r = p.getMeasPoints().get(i);
                                converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + r.getId(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                                // For subsurvey readings, the parent column is the id of the
                                // subsurvey s being walked.
                                ExportWriter.writeLine(stream, s.getSurveyInfo().getId() + separator + converter.getName() + separator + converter.formatPhiWithUnit(true) + separator + converter.formatLambdaWithUnit(true) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + String.format(Locale.US, "%.1f", r.getHdop()) + separator + String.format(Locale.US, "%.1f", r.getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, r.getHorizontalAccuracy(), 2, true) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, r.getVerticalAccuracy(), 2, true) + separator + dateFormat.format(new Date(r.getTimestamp())) + separator + separator + separator + separator + separator);
                                publishProgress(++progress);
                            }
                        }
                    }
                }
                if (survey.sumAreaB() != 0) {
                    // Reference points section, padded to 22 separators.
                    ExportWriter.writeLine(stream, getString(R.string.refpoints_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Leads with a single space, then puts the WGS84 label in column 2 above Lat
                    // and the datum name in column 5 above E.
                    ExportWriter.writeLine(stream, " " + separator + separator + getString(R.string.cwgs84) + separator + separator + separator + MapUtils.getCoordinateSystemName(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).crsCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Thirteen headers with no timestamp column. Empty cells pad the row to 22
                    // separators.
                    ExportWriter.writeLine(stream, getString(R.string.parent_sc) + separator + getString(R.string.point_sc) + separator + getString(R.string.lat) + separator + getString(R.string.lon) + separator + getString(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + getString(R.string.height) + separator + getString(R.string.hdop_sc) + separator + getString(R.string.vdop_sc) + separator + getString(R.string.haccuracy) + separator + getString(R.string.vaccuracy) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    for (SurveyPlan p : survey.getAreas()) {
                        // Same index rule as the readings: getRefPointCount() must not exceed
                        // getRefPoints().size().
                        for (int i = 0; i < p.getRefPointCount(); i++) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            ReferencePoint r = p.getRefPoints().get(i);
                            converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + r.getId(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                            // Same cells as a reading row without the timestamp. The trailing
                            // separators keep the row at 22.
                            ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + converter.getName() + separator + converter.formatPhiWithUnit(true) + separator + converter.formatLambdaWithUnit(true) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + String.format(Locale.US, "%.1f", r.getHdop()) + separator + String.format(Locale.US, "%.1f", r.getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, r.getHorizontalAccuracy(), 2, true) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, r.getVerticalAccuracy(), 2, true) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyPlan p : s.getAreas()) {
                            for (int i = 0; i < p.getRefPointCount(); i++) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                ReferencePoint r = p.getRefPoints().get(i);
                                converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + r.getId(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                                ExportWriter.writeLine(stream, s.getSurveyInfo().getId() + separator + converter.getName() + separator + converter.formatPhiWithUnit(true) + separator + converter.formatLambdaWithUnit(true) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + String.format(Locale.US, "%.1f", r.getHdop()) + separator + String.format(Locale.US, "%.1f", r.getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, r.getHorizontalAccuracy(), 2, true) + separator + MapUtils.formatDistance(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, r.getVerticalAccuracy(), 2, true) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                                publishProgress(++progress);
                            }
                        }
                    }
                }
                if (survey.sumAreaY() != 0) {
                    // Faces section. Each face row spans all 23 columns.
                    ExportWriter.writeLine(stream, getString(R.string.faces_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // The WGS84 label sits in column 2 and the datum name in column 5. That is
                    // above the first of the three points only.
                    ExportWriter.writeLine(stream, separator + separator + getString(R.string.cwgs84) + separator + separator + separator + MapUtils.getCoordinateSystemName(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).crsCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Parent, face, then Lat, Lon, Alt, E, N, Z and height repeated for each of
                    // three points: 2 + 3 × 7 = 23 columns with no padding.
                    ExportWriter.writeLine(stream, getString(R.string.parent_sc) + separator + getString(R.string.face_sc) + separator + getString(R.string.lat) + separator + getString(R.string.lon) + separator + getString(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + getString(R.string.height) + separator + getString(R.string.lat) + separator + getString(R.string.lon) + separator + getString(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + getString(R.string.height) + separator + getString(R.string.lat) + separator + getString(R.string.lon) + separator + getString(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + getString(R.string.height));
                    for (SurveyPlan p : survey.getAreas()) {
                        // getFaceCount() must not exceed getFaces().size().
                        for (int i = 0; i < p.getFaceCount(); i++) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            Face f = p.getFaces().get(i);
                            // Faces carry no altitude, so NaN is passed and only the three heights
                            // are set. All three points take the face id as their name.
                            converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + f.getId(), f.getLatitude1(), f.getLongitude1(), Double.NaN, f.getHeight1());
                            areaPlacemarks.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + f.getId(), f.getLatitude2(), f.getLongitude2(), Double.NaN, f.getHeight2());
                            bearingConverter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + f.getId(), f.getLatitude3(), f.getLongitude3(), Double.NaN, f.getHeight3());
                            // Parent column is the area id, not a survey id. The three blocks of
                            // seven cells follow the order converter, areaPlacemarks,
                            // bearingConverter, matching points 1, 2 and 3 of the face.
                            ExportWriter.writeLine(stream, p.getArea().getId() + separator + converter.getName() + separator + converter.formatPhiWithUnit(true) + separator + converter.formatLambdaWithUnit(true) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + areaPlacemarks.formatPhiWithUnit(true) + separator + areaPlacemarks.formatLambdaWithUnit(true) + separator + areaPlacemarks.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + areaPlacemarks.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + areaPlacemarks.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + areaPlacemarks.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + areaPlacemarks.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + bearingConverter.formatPhiWithUnit(true) + separator + bearingConverter.formatLambdaWithUnit(true) + separator + bearingConverter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + bearingConverter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + bearingConverter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + bearingConverter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + bearingConverter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true));
                            publishProgress(++progress);
                        }
                    }
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyPlan p : s.getAreas()) {
                            for (int i = 0; i < p.getFaceCount(); i++) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                Face f = p.getFaces().get(i);
                                converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + f.getId(), f.getLatitude1(), f.getLongitude1(), Double.NaN, f.getHeight1());
                                areaPlacemarks.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + f.getId(), f.getLatitude2(), f.getLongitude2(), Double.NaN, f.getHeight2());
                                bearingConverter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + f.getId(), f.getLatitude3(), f.getLongitude3(), Double.NaN, f.getHeight3());
                                ExportWriter.writeLine(stream, p.getArea().getId() + separator + converter.getName() + separator + converter.formatPhiWithUnit(true) + separator + converter.formatLambdaWithUnit(true) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + areaPlacemarks.formatPhiWithUnit(true) + separator + areaPlacemarks.formatLambdaWithUnit(true) + separator + areaPlacemarks.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + areaPlacemarks.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + areaPlacemarks.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + areaPlacemarks.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + areaPlacemarks.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + bearingConverter.formatPhiWithUnit(true) + separator + bearingConverter.formatLambdaWithUnit(true) + separator + bearingConverter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + bearingConverter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + bearingConverter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + bearingConverter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + bearingConverter.formatHeight(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true));
                                publishProgress(++progress);
                            }
                        }
                    }
                    ExportWriter.writeLine(stream, getString(R.string.contours_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Three leading separators put the WGS84 label in column 3, above Lat. Three
                    // more put the datum name in column 6, above E.
                    ExportWriter.writeLine(stream, separator + separator + separator + getString(R.string.cwgs84) + separator + separator + separator + MapUtils.getCoordinateSystemName(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).crsCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    //contours
                    ExportWriter.writeLine(stream, getString(R.string.survey_sc) + separator + getString(R.string.area_sc) + separator + getString(R.string.contour_sc) + separator + getString(R.string.lat) + separator + getString(R.string.lon) + separator + getString(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + getString(R.string.height) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    for (SurveyPlan p : survey.getAreas()) {
                        // isExportInProgress is checked once per contour, not once per contour
                        // point.
                        for (int i = 0; i < p.getContourCount(); i++) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            // getContourCount() must not exceed getContours().size().
                            Contour2 con = p.getContours().get(i);
                            for (ContourPoint spt : con.getPoints()) {
                                // The name is the contour index followed by its elevation in
                                // parentheses. Index 3 gives "3(" + formatted elevation + ")". The
                                // elevation is formatted in the area's unit code. Altitude is NaN
                                // and the height is the contour's level elevation.
                                converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + i + "(" + MapUtils.formatDistance(SurveysFragment.this.getContext(), p.getArea().getPrefMonth(), con.getContour().getHeight(), 2, false) + ")", spt.getLinepoint().getY(), spt.getLinepoint().getX(), Double.NaN, con.getContour().getHeight());
                                // The first two columns give the survey id and the area id. The
                                // height cell uses the area's unit code, while the altitude and
                                // the accuracy cells elsewhere use the distanceUnit setting.
                                ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + p.getArea().getId() + separator + i + "(" + MapUtils.formatDistance(SurveysFragment.this.getContext(), p.getArea().getPrefMonth(), con.getContour().getHeight(), 2, false) + ")" + separator + converter.formatPhiWithUnit(true) + separator + converter.formatLambdaWithUnit(true) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatHeight(SurveysFragment.this.getContext(), p.getArea().getPrefMonth(), true) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                                publishProgress(++progress);
                            }
                        }
                    }
                    for (Survey s : (ArrayList<Survey>) survey.collectAllSubsurveys()) {
                        for (SurveyPlan p : s.getAreas()) {
                            for (int i = 0; i < p.getContourCount(); i++) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                Contour2 con = p.getContours().get(i);
                                for (ContourPoint spt : con.getPoints()) {
                                    converter.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "" + i + "(" + MapUtils.formatDistance(SurveysFragment.this.getContext(), p.getArea().getPrefMonth(), con.getContour().getHeight(), 2, false) + ")", spt.getLinepoint().getY(), spt.getLinepoint().getX(), Double.NaN, con.getContour().getHeight());
                                    // For subsurvey contours, the survey column holds the id of
                                    // subsurvey s.
                                    ExportWriter.writeLine(stream, s.getSurveyInfo().getId() + separator + p.getArea().getId() + separator + i + "(" + MapUtils.formatDistance(SurveysFragment.this.getContext(), p.getArea().getPrefMonth(), con.getContour().getHeight(), 2, false) + ")" + separator + converter.formatPhiWithUnit(true) + separator + converter.formatLambdaWithUnit(true) + separator + converter.formatAlt(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).units, true) + separator + converter.formatFullCoordinate(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGy(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatGz(SurveysFragment.this.getContext(), SurveysFragment.getSettings(SurveysFragment.this).unitsEnz, true) + separator + converter.formatHeight(SurveysFragment.this.getContext(), p.getArea().getPrefMonth(), true) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                                    publishProgress(++progress);
                                }
                            }
                        }
                    }
                }
                // Closing is the last write step. 0 is returned only after every section was
                // written and closeStream did not throw.
                ExportWriter.closeStream(stream);
                return 0;
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "SurveysFragment.do_export_AT.exportCSV(): " + e.getMessage());
                ExportWriter.closeQuietly(stream);
                return -1;
            }
        }

        /**
         * Writes the whole survey as DXF: header section, then a tables section holding the LAYER
         * table, then the entities section, then end of file. Every layer an entity names is
         * declared in the LAYER table first, so writeLayers and writeEntities must build the same
         * layer names.
         */
        public final int exportDXF(Uri exportPath) {
            //Write DXF file
            int centralMeridian;
            String hemisphere;
            BufferedOutputStream buffer = null;
            try {
                buffer = ExportWriter.openOutputStream(exportPath);
                FullPoint point = new FullPoint();
                // These values stay -1 and "X" when the survey has no points or the first point is
                // not a UTM converter. They are still passed on to every setGeodeticForced call.
                centralMeridian = -1;
                hemisphere = "X";

                //Set Central Meridian and hemisphere
                if (survey.countPoints() != 0) {
                    // Only the first point is used to decide whether the survey is UTM. The zone
                    // averaging below runs only when that point is UTM.
                    Point2 firstPoint = ((ShapePoint) survey.collectAllPoints().get(0)).getPoint();
                    point.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, "", firstPoint.getLatitude(), firstPoint.getLongitude(),
                            firstPoint.getAltitude(), firstPoint.getHeight());
                    if (point.isUtmConverter()) {
                        int temp2 = 0;
                        for (ShapePoint shapePoint : (ArrayList<ShapePoint>) survey.collectAllPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            point.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, "", shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(), shapePoint.getPoint().getHeight());
                            temp2 += point.zone;
                        }
                        // Averages the zone of every point to pick one zone for the whole file,
                        // rounded to the nearest zone. For example, zones 33, 34 and 34 sum to
                        // 101, and 101 / 3 = 33.67 gives 34. The if above ensures countPoints is
                        // not zero here.
                        centralMeridian = Math.round((float) temp2 / survey.countPoints());
                    }
                }

                if (point.hasZone()) {
                    // Each point's utmNs letter is appended after a leading "S". A single northern
                    // point makes the whole export "N", so a survey with 9 "S" points and 1 "N"
                    // point is written as northern.
                    hemisphere = "S";
                    for (ShapePoint shapePoint : (ArrayList<ShapePoint>) survey.collectAllPoints()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(buffer);
                            return -2;
                        }
                        point.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, "", shapePoint.getPoint().getLatitude(),
                                shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(), shapePoint.getPoint().getHeight());
                        hemisphere += point.utmNs;
                    }
                    if (hemisphere.indexOf("N") != -1) {
                        hemisphere = "N";
                    } else {
                        hemisphere = "S";
                    }
                }

                //Section
                ExportWriter.writeDxfSectionStart(buffer);
                //Header
                ExportWriter.writeDxfHeader(buffer);
                ExportWriter.writeDxfEndSec(buffer);
                //Tables
                ExportWriter.writeDxfSectionStart(buffer);
                ExportWriter.writeDxfTablesStart(buffer);
                ExportWriter.writeDxfTableStart(buffer, "LAYER");
                //Write default layer
                ExportWriter.writeDxfLayer(buffer, "0", "0", "7", "CONTINUOUS");
                //Write all layer details
                int writeLayersStatus = writeLayers(buffer, survey);
                if (writeLayersStatus != 0) {
                    // writeLayers closes the stream itself before returning -2, so the status is
                    // passed straight up here.
                    return writeLayersStatus;
                }
                // progress is one counter shared by all write methods and only ever increases.
                // Adding or removing a publishProgress call changes the totals the bar sees.
                publishProgress(new Integer[]{++progress});
                ExportWriter.writeDxfEndTab(buffer);
                ExportWriter.writeDxfEndSec(buffer);
                //Entities
                ExportWriter.writeDxfSectionStart(buffer);
                ExportWriter.writeEntitiesSection(buffer);
                // The same centralMeridian and hemisphere go to every entity, area and subsurvey.
                // This projects all coordinates into one zone rather than each point's own.
                int writeEntitiesStatus = writeEntities(buffer, survey, centralMeridian, hemisphere);
                if (writeEntitiesStatus != 0) {
                    return writeEntitiesStatus;
                }

                //End
                ExportWriter.writeDxfEndSec(buffer);
                ExportWriter.writeEofMarker(buffer);
                ExportWriter.closeStream(buffer);
            } catch (IOException e2) {
                Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportDXF(): " + e2.getMessage());
                ExportWriter.closeQuietly(buffer);
                return -1;
            }
            return 0;
        }

        /**
         * Writes one area plan in this order: measured readings, reference points, triangle faces,
         * then contours with their labels. Every layer used here is declared by writeLayers under
         * the same "SUR_<survey>_ARE_<area>_" prefix. For example, survey 5 with area 2 gives
         * "SUR_5_ARE_2_REA".
         */
        public final int writeAreas(BufferedOutputStream buffer, Survey survey, SurveyPlan plan, int centralMeridian, String hemisphere) throws IOException {
            //Write measured points
            for (int i = 0; i < plan.getMeasPointCount(); i++) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                Reading reading = plan.getMeasPoints().get(i);
                // Measured readings are named by their reading number. Reference points below are
                // named by their list index instead.
                converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, String.valueOf(reading.getId()),
                        reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight(), centralMeridian, hemisphere);
                // Readings use the _REA layer both for the point and for its label.
                ExportWriter.writeDxfPoint(buffer, converter,
                        "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_REA",
                        getSettings(SurveysFragment.this), true,
                        "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_REA");
                publishProgress(new Integer[]{++progress});
            }

            //Write reference points
            for (int i = 0; i < plan.getRefPointCount(); i++) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                ReferencePoint referencePoint = plan.getRefPoints().get(i);
                converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, String.valueOf(i),
                        referencePoint.getLatitude(), referencePoint.getLongitude(), referencePoint.getAltitude(),
                        referencePoint.getHeight(), centralMeridian, hemisphere);
                // Reference points go on _RFP and their labels on _RFPL.
                ExportWriter.writeDxfPoint(buffer, converter, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_RFP",
                        getSettings(SurveysFragment.this), true, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_RFPL");
                publishProgress(new Integer[]{++progress});
            }

            //Write face triangles
            for (int i = 0; i < plan.getFaceCount(); i++) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                // Each face is written as a three-vertex polyline on the _FAC layer. Accuracy is
                // NaN for all vertices. Faces do not advance progress.
                Face f = plan.getFaces().get(i);
                ExportWriter.writeDxfPolyline(buffer,
                        "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC",
                        (int) f.getId(), true, true);
                //Write all three face vertices to file
                converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, String.valueOf(i),
                        f.getLatitude1(), f.getLongitude1(), Double.NaN, f.getHeight1(), centralMeridian, hemisphere);
                // Vertex order is 1, 2, 3 as stored on the face.
                ExportWriter.writeDxfVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC", converter, true);
                converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, String.valueOf(i), f.getLatitude2(),
                        f.getLongitude2(), Double.NaN, f.getHeight2(), centralMeridian, hemisphere);
                ExportWriter.writeDxfVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC", converter, true);
                converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, String.valueOf(i), f.getLatitude3(),
                        f.getLongitude3(), Double.NaN, f.getHeight3(), centralMeridian, hemisphere);
                ExportWriter.writeDxfVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC", converter, true);
                ExportWriter.writeDxfSeqEnd(buffer);
            }

            //Write contours
            for (int i = 0; i < plan.getContourCount(); i++) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                Contour2 c = plan.getContours().get(i);
                //Write only lines (including closed), not points
                if (c.getPointCount() >= 2) {
                    ExportWriter.writeDxfPolyline(buffer,
                            "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CON",
                            i, false, true);
                    for (ContourPoint cp : c.getPoints()) {
                        converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, String.valueOf(i),
                                cp.getLinepoint().getY(), cp.getLinepoint().getX(), Double.NaN, c.getContour().getHeight(), centralMeridian, hemisphere);
                        ExportWriter.writeDxfVertex(buffer, getSettings(SurveysFragment.this),
                                "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CON", converter, true);
                        publishProgress(new Integer[]{++progress});
                    }
                    ExportWriter.writeDxfSeqEnd(buffer);

                    //Label the contour at its first and its last point
                    if (c.getPointCount() >= 2) {
                        converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, "",
                                c.getPoints().get(0).getLinepoint().getY(),
                                c.getPoints().get(0).getLinepoint().getX(), Double.NaN,
                                c.getContour().getHeight(), centralMeridian, hemisphere);
                        // The label text is the contour level formatted in the area's distance
                        // unit and wrapped in parentheses, placed at the contour's first point on
                        // the _CONL layer.
                        ExportWriter.writeDxfText(buffer, "(" + MapUtils.formatDistance(
                                SurveysFragment.this.getContext(), plan.getArea().getPrefMonth(), converter.getHeight(), 1, true) + ")",
                                "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CONL",
                                converter.getGx(), converter.getGy(), converter.getHeight());

                        // This reuses the converter for the last point. The writeText below then
                        // labels that end of the contour, so each contour gets two labels.
                        converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, "",
                                c.getPoints().get(c.getPointCount() - 1).getLinepoint().getY(),
                                c.getPoints().get(c.getPointCount() - 1).getLinepoint().getX(),
                                Double.NaN, c.getContour().getHeight(), centralMeridian, hemisphere);
                    }
                    ExportWriter.writeDxfText(buffer, "(" + MapUtils.formatDistance(SurveysFragment.this.getContext(), plan.getArea().getPrefMonth(), converter.getHeight(), 1, true) + ")",
                            "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CONL",
                            converter.getGx(), converter.getGy(), converter.getHeight());
                }
            }
            return 0;
        }

        /**
         * Writes a survey's entities, then its areas, then recurses into each subsurvey. Each
         * subsurvey's layer names use its own survey id, matching the order writeLayers declares
         * them in. Geometry types 1 and 2 are written as points. Type 3 is written as a polyline
         * plus its points, and type 4 the same except for the first flag passed to
         * writePolylineStart. Any other type writes nothing but still advances progress.
         */
        public final int writeEntities(BufferedOutputStream buffer, Survey survey, int centralMeridian, String hemisphere) throws IOException {
            for (SurveyEntity surveyEntity : survey.getEntities()) {
                //Write all measured points
                int entityGeomType = surveyEntity.getEntity().getType();
                if (entityGeomType == 1 || entityGeomType == 2) {
                    for (PointGroupItem measPointGroupItem : surveyEntity.getShapes()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(buffer);
                            return -2;
                        }
                        for (ShapePoint measPoint : measPointGroupItem.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            // Point labels take the form "[id] name". For example, point 7 named
                            // "Well" gives "[7] Well".
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode,
                                    "[" + measPoint.getPoint().getId() + "] " + measPoint.getPoint().getLabel(),
                                    measPoint.getPoint().getLatitude(), measPoint.getPoint().getLongitude(), measPoint.getPoint().getAltitude(),
                                    measPoint.getPoint().getHeight(), centralMeridian, hemisphere);
                            ExportWriter.writeDxfPoint(buffer, converter,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_POI",
                                    getSettings(SurveysFragment.this), true,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_POIL");
                            publishProgress(new Integer[]{++progress});
                        }
                        // Progress also advances once per group, on top of once per point.
                        publishProgress(new Integer[]{++progress});
                    }
                } else if (entityGeomType == 3) {
                    for (PointGroupItem measShapeEntry : surveyEntity.getShapes()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(buffer);
                            return -2;
                        }
                        //Write out shape lines
                        ExportWriter.writeDxfPolyline(buffer,
                                "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_SHP",
                                (int) measShapeEntry.getShape().getId(), false, true);
                        for (ShapePoint measPoint : measShapeEntry.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, measPoint.getPoint().getLabel(), measPoint.getPoint().getLatitude(),
                                    measPoint.getPoint().getLongitude(), measPoint.getPoint().getAltitude(), measPoint.getPoint().getHeight(),
                                    centralMeridian, hemisphere);
                            ExportWriter.writeDxfVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_SHP",
                                    converter, true);
                            publishProgress(new Integer[]{++progress});
                        }
                        ExportWriter.writeDxfSeqEnd(buffer);
                        //Write out shape points
                        for (ShapePoint measPoint : measShapeEntry.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, measPoint.getPoint().getLabel(),
                                    measPoint.getPoint().getLatitude(), measPoint.getPoint().getLongitude(), measPoint.getPoint().getAltitude(),
                                    measPoint.getPoint().getHeight(), centralMeridian, hemisphere);
                            ExportWriter.writeDxfPoint(buffer, converter,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_POI",
                                    getSettings(SurveysFragment.this), true,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_POIL");
                        }
                        publishProgress(new Integer[]{++progress});
                    }
                } else if (entityGeomType == 4) {
                    for (PointGroupItem measShapeEntry : surveyEntity.getShapes()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(buffer);
                            return -2;
                        }
                        //Write out shape lines
                        ExportWriter.writeDxfPolyline(buffer,
                                "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_SHP",
                                (int) measShapeEntry.getShape().getId(), true, true);
                        for (ShapePoint measPoint : measShapeEntry.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, measPoint.getPoint().getLabel(),
                                    measPoint.getPoint().getLatitude(), measPoint.getPoint().getLongitude(), measPoint.getPoint().getAltitude(),
                                    measPoint.getPoint().getHeight(), centralMeridian, hemisphere);
                            ExportWriter.writeDxfVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_SHP", converter, true);
                            publishProgress(new Integer[]{++progress});
                        }
                        ExportWriter.writeDxfSeqEnd(buffer);
                        //Write out shape points
                        for (ShapePoint measPoint : measShapeEntry.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).crsCode, measPoint.getPoint().getLabel(),
                                    measPoint.getPoint().getLatitude(), measPoint.getPoint().getLongitude(), measPoint.getPoint().getAltitude(),
                                    measPoint.getPoint().getHeight(), centralMeridian, hemisphere);
                            ExportWriter.writeDxfPoint(buffer, converter,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_POI",
                                    getSettings(SurveysFragment.this), true,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_POIL");
                        }
                        publishProgress(new Integer[]{++progress});
                    }
                }
                publishProgress(new Integer[]{++progress});
            }
            //Write out areas
            for (SurveyPlan plan : survey.getAreas()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                // A non-zero status from writeAreas is returned as is. On -2, writeAreas has
                // already closed the stream.
                int status = writeAreas(buffer, survey, plan, centralMeridian, hemisphere);
                if (status != 0) {
                    return status;
                }
                publishProgress(new Integer[]{++progress});
            }

            for (Survey subsurvey : survey.getSubsurveys()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                // Recursion depth follows the subsurvey nesting. A status from any level stops the
                // whole export.
                int status = writeEntities(buffer, subsurvey, centralMeridian, hemisphere);
                if (status != 0) {
                    return status;
                }
            }
            return 0;
        }

        /**
         * Declares the layers for one survey, then recurses into its subsurveys in the same order
         * writeEntities uses. Only types 3 and 4 get a _SHP layer. Every entity gets _POI and
         * _POIL, whatever its type. The third argument is the layer colour index passed through to
         * writeLayer.
         */
        public final int writeLayers(BufferedOutputStream buffer, Survey survey) throws IOException {
            for (SurveyEntity surveyEntity : survey.getEntities()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                // Must cover the same geometry types that writeEntities writes as polylines.
                // Otherwise a _SHP polyline would reference an undeclared layer.
                if (surveyEntity.getEntity().getType() == 3 || surveyEntity.getEntity().getType() == 4) {
                    ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_SHP",
                            "0", "6", "CONTINUOUS");
                }
                ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_POI", "0", "2", "CONTINUOUS");
                ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getEntity().getId() + "_POIL", "0", "3", "CONTINUOUS");
            }

            // Each area declares the six layer names writeAreas can write to.
            for (SurveyPlan plan : survey.getAreas()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                //Write measurement points
                ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_REA", "0", "2", "CONTINUOUS");
                //Write reference point
                ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_RFP", "0", "4", "CONTINUOUS");
                //Write reference point labels
                ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_RFPL", "0", "5", "CONTINUOUS");
                //Write face triangles
                ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC", "0", "6", "CONTINUOUS");
                //Write contours
                ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CON", "0", "7", "CONTINUOUS");
                //Write contour labels
                ExportWriter.writeDxfLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CONL", "0", "8", "CONTINUOUS");
            }
            for (Survey subsurvey : survey.getSubsurveys()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                int status = writeLayers(buffer, subsurvey);
                if (status != 0) {
                    return status;
                }
            }
            return 0;
        }

        /**
         * Writes the survey as GPX. The file's display name, resolved from the Uri, is passed to
         * the header. writeSurvey's status is returned unchanged, and any non-zero status skips
         * the footer.
         */
        public final int exportGPX(Uri exportPath) {
            //Write to GPX file
            try {
                BufferedOutputStream buffer = ExportWriter.openOutputStream(exportPath);
                // UriResolver needs the Uri the stream was opened on, so the header name matches
                // the file actually written.
                DocumentFile info = DocumentFile.fromSingleUri(getContext(), exportPath);

                //Write file header
                ExportWriter.writeGpxHeader(buffer, info.getName());

                //Write the survey to file
                int writeSurveyStatus = writeSurvey(buffer, survey);
                if (writeSurveyStatus != 0) {
                    return writeSurveyStatus;
                }
                ExportWriter.writeGpxFooter(buffer);
                ExportWriter.closeStream(buffer);

            } catch (IOException e2) {
                Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportGPX(): " + e2.getMessage());
                return -1;
            }
            return 0;
        }

        public SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");

        /**
         * Returns 0 when the whole survey and its subsurveys were written, or -2 once
         * isExportInProgress returns true. On -2 the stream is already closed.
         */
        public final int writeSurvey(BufferedOutputStream kmlWriter, Survey survey) throws IOException {
            SurveyEntity entity;
            PointGroupItem shape;
            ShapePoint point;
            LocationPoint contourAreaPoint;
            Contour2 contour;
            Reading reading;
            ReferencePoint refPoint;
            SurveyPlan area;
            Survey subSurvey;

            //check if the export has to stop
            if (isExportInProgress(SurveysFragment.this)) {
                ExportWriter.closeStream(kmlWriter);    //close the Output Stream
                return -2;  //we return -2 because we broke from the loop programmatically
            }
            for (int i = 0; i < survey.getEntities().size(); i++) {
                entity = survey.getEntities().get(i);
                for (int j = 0; j < entity.getShapes().size(); j++) {
                    shape = entity.getShapes().get(j);
                    for (int k = 0; k < shape.getPoints().size(); k++) {
                        point = shape.getPoints().get(k);

                        //check if the export has to stop
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(kmlWriter);    //close the Output Stream
                            return -2;  //we return -2 because we broke from the loop programmatically
                        }

                        // The single converter is overwritten for every placemark, so it must be
                        // set right before each write.
                        converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode,
                                "[" + point.getPoint().getId() + "] " + point.getPoint().getLabel(),
                                point.getPoint().getLatitude(), point.getPoint().getLongitude(),
                                point.getPoint().getAltitude(), point.getPoint().getHeight());
                        //write the point to the Output Stream
                        ExportWriter.writeWaypointWithDesc(kmlWriter, converter, getContext().getString(R.string.survey_sc) + " [" + survey.getSurveyInfo().getId() + "] " +
                            survey.getSurveyInfo().getLabel() + ", " + getContext().getString(R.string.entity_sc) + " [" + entity.getEntity().getId() + "] " +
                            entity.getEntity().getLabel() + ", " + getContext().getString(R.string.shape_sc) + " [" + shape.getShape().getId() + "] " + shape.getShape().getLabel());

                        //publish the progress
                        publishProgress(++progress);
                    }
                }
            }
            // Each area reports one step per reading, reference point and contour point, plus one
            // more at its end. For example, 3 readings, 2 reference points and a 4-point contour
            // raise progress by 10.
            for (int i = 0; i < survey.getAreas().size(); i++) {
                area = survey.getAreas().get(i);
                for (int j = 0; j < area.getMeasPointCount(); j++) {
                    //check if the export has to stop
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(kmlWriter);    //close the Output Stream
                        return -2;  //we return -2 because we broke from the loop programmatically
                    }

                    // Unlike the entity loops, this checks getReadingCount() as the bound, so it
                    // must match the size of getReadings().
                    reading = area.getMeasPoints().get(j);
                    converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, String.valueOf(reading.getId()),
                            reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight());
                    //write the reading to the Output Stream
                    ExportWriter.writeWaypointWithDesc(kmlWriter, converter, getContext().getString(R.string.survey_sc) + " [" +
                            survey.getSurveyInfo().getId() + "] " + survey.getSurveyInfo().getLabel() + ", " + getContext().getString(R.string.area_sc) +
                            " [" + area.getArea().getId() + "] " + area.getArea().getLabel() + ", " + getContext().getString(R.string.reading_sc) +
                            " [" + reading.getId() + "] " + reading.getId());
                    //publish the progress
                    publishProgress(++progress);
                }
                for (int j = 0; j < area.getRefPointCount(); j++) {
                    //check if the export has to stop
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(kmlWriter);    //close the Output Stream
                        return -2;  //we return -2 because we broke from the loop programmatically
                    }

                    refPoint = area.getRefPoints().get(j);
                    // The placemark name uses the list index j, not a stored name. A point with id
                    // 7 at index 2 is named "[7] 2".
                    converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, "[" + refPoint.getId() + "] " + j,
                            refPoint.getLatitude(), refPoint.getLongitude(), refPoint.getAltitude(), refPoint.getHeight());
                    //write the point to the Output Stream
                    ExportWriter.writeWaypointWithDesc(kmlWriter, converter, getContext().getString(R.string.survey_sc) + " [" +
                            survey.getSurveyInfo().getId() + "] " + survey.getSurveyInfo().getLabel() + ", " + getContext().getString(R.string.area_sc) +
                            " [" + area.getArea().getId() + "] " + area.getArea().getLabel() + ", " + getContext().getString(R.string.point_sc) +
                            " [" + refPoint.getId() + "]");
                    //publish the progress
                    publishProgress(++progress);
                }
                for (int j = 0; j < area.getContours().size(); j++) {
                    contour = area.getContours().get(j);
                    for (int k = 0; k < contour.getPointCount(); k++) {
                        //check if the export has to stop
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(kmlWriter);    //close the Output Stream
                            return -2;  //we return -2 because we broke from the loop programmatically
                        }

                        // The point name likewise ends with its index k within the contour.
                        contourAreaPoint = contour.getPoints().get(k).getLinepoint();
                        //contour points carry no accuracy; the contour elevation is used as altitude
                        converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, "[" + contourAreaPoint.getId() + "] " + k,
                                contourAreaPoint.getY(), contourAreaPoint.getX(), Double.NaN, contour.getContour().getHeight());
                        //write the point to the Output Stream
                        ExportWriter.writeWaypointWithDesc(kmlWriter, converter, getContext().getString(R.string.survey_sc) + " [" +
                                survey.getSurveyInfo().getId() + "] " + survey.getSurveyInfo().getLabel() + ", " + getContext().getString(R.string.area_sc) +
                                " [" + area.getArea().getId() + "] " + area.getArea().getLabel() + ", " + getContext().getString(R.string.contour_sc) +
                                " [" + contour.getContour().getId() + "] " + MapUtils.formatDistance(getContext(), area.getArea().getPrefMonth(), contour.getContour().getHeight(), 1, true)
                                + ", " + getContext().getString(R.string.point_sc) + " [" + contourAreaPoint.getId() + "]");
                        //publish the progress
                        publishProgress(++progress);
                    }
                }
                // Extra step per area, counted even when the area has no points.
                publishProgress(++progress);
            }

            // Subsurveys are written depth first. The first non-zero result, such as a stop inside
            // a nested survey, ends the whole walk.
            for (int i = 0; i < survey.getSubsurveys().size(); i++) {
                subSurvey = survey.getSubsurveys().get(i);
                int res = writeSurvey(kmlWriter, subSurvey);
                if (res != 0) {
                    return res;
                }
            }
            return 0;
        }

        /**
         * Returns 0 on success, -1 after an IOException, or the non-zero result of
         * writeSurveyTree.
         */
        public final int exportKml(Uri exportDestination) {
            int result;
            BufferedOutputStream kmlWriter = null;

            try {
                kmlWriter = ExportWriter.openOutputStream(exportDestination);
                String fileName = DocumentFile.fromSingleUri(getContext(), exportDestination).getName();
                // The header and all style definitions are written before any placemark, so
                // placemarks come after them in the file.
                ExportWriter.writeKmlHeader(kmlWriter, fileName);
                ExportWriter.writeMyPointGreenStyle(kmlWriter);
                ExportWriter.writePushpinStyles(kmlWriter);
                ExportWriter.writeMyPointRedStyle(kmlWriter);
                ExportWriter.writeHighlightPushpinStyles(kmlWriter);
                // Top-level call that starts the tree at level 1.
                result = writeSurveyTree(kmlWriter, survey, 1);
                // A non-zero result returns before the footer and the close below, so no KML tail
                // is written.
                if (result != 0) {
                    return result;
                }
                //write the KML tail to the Output Stream
                ExportWriter.writeKmlFooter(kmlWriter);
                // Closed only after the footer, on the success path.
                ExportWriter.closeStream(kmlWriter);
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportKML(): " + ex.getMessage());
                // Every IOException from opening, writing or closing maps to -1. The stream is
                // closed on this path if it was opened.
                ExportWriter.closeQuietly(kmlWriter);
                result = -1;
            }

            return result;
        }

        // Writes the survey, its entities, plans and child surveys as nested folders; returns -2 when cancelled.
        public final int writeSurveyTree(BufferedOutputStream out, Survey currentFolder, int indent) throws IOException {
            // Opens this survey's folder as "[id] name". The writeEnd at the end of the method
            // closes it.
            ExportWriter.writeFolderStart(out,
                    "[" + currentFolder.getSurveyInfo().getId() + "] " + currentFolder.getSurveyInfo().getLabel(), indent);

            for (SurveyEntity entity : currentFolder.getEntities()) {
                // The check runs before each entity, group, point, reading and reference point.
                // Any already-written part stays in the stream until ExportWriter.closeStream is called
                // on it.
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(out);
                    return -2;
                }

                ExportWriter.writeFolderStart(out,
                        "[" + entity.getEntity().getId() + "] " + entity.getEntity().getLabel(), indent + 1);

                for (PointGroupItem groupItem : entity.getShapes()) {
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(out);
                        return -2;
                    }

                    ExportWriter.writeFolderStart(out,
                            "[" + groupItem.getShape().getId() + "] " + groupItem.getShape().getLabel(), indent + 2);

                    // Types 1 and 2 write each point as its own placemark. Type 3 writes a points
                    // folder and then a line string. Type 4 writes a points folder and then a
                    // polygon. Any other type writes only the group header and its end.
                    switch (groupItem.getShape().getType()) {
                        case 1:
                        case 2:
                            for (ShapePoint shapePoint : groupItem.getPoints()) {
                                if (isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(out);
                                    return -2;
                                }

                                // The point name takes the form "[id] name(tag)", for example
                                // "[12] P1(A)".
                                converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, "[" + shapePoint.getPoint().getId() + "] " + shapePoint.getPoint().getLabel() + "(" + shapePoint.getPoint().getNotes() + ")",
                                        shapePoint.getPoint().getLatitude(), shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getHeight(), shapePoint.getPoint().getAltitude());
                                ExportWriter.writePointPlacemark(out, "myPointGreen", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                                        "X=" + converter.formatFullCoordinate(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "Y=" + converter.formatGy(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "Z=" + converter.formatGz(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "h=" + converter.formatHeight(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, true),
                                        "HDOP=" + String.format(Locale.US, "%.1f", shapePoint.getPoint().getHdop()),
                                        "VDOP=" + String.format(Locale.US, "%.1f", shapePoint.getPoint().getVdop()),
                                        getText(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, shapePoint.getPoint().getHorizontalAccuracy(), 2, false),
                                        getText(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, shapePoint.getPoint().getVerticalAccuracy(), 2, false),
                                        getText(R.string.timestamp) + "=" + shapePoint.getPoint().getTimestamp(),
                                        "Notes=" + shapePoint.getPoint().getNotes()
                                }, indent + 3);
                                publishProgress(new Integer[]{++progress});
                            }
                            break;
                        case 3:
                            // An empty group skips both the points folder and the line string. Its
                            // header and the writeEnd after the switch are still written, so the
                            // folder stays balanced.
                            if (groupItem.getNumPoints() == 0) {
                                break;
                            }

                            ExportWriter.writeFolderStart(out, SurveysFragment.this.getContext().getString(R.string.points_sc), indent + 3);
                            // Coordinates are collected in the same pass that writes the points.
                            // Each tuple is "longitude,latitude,altitude " with longitude first
                            // and a space after it, for example "23.5,37.9,120.0 ".
                            String line = "";
                            for (ShapePoint p : groupItem.getPoints()) {
                                line += p.getPoint().getLongitude() + "," + p.getPoint().getLatitude() + "," + p.getPoint().getAltitude() + " ";
                                converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, "[" + p.getPoint().getId() + "] " + p.getPoint().getLabel(),
                                        p.getPoint().getLatitude(), p.getPoint().getLongitude(), p.getPoint().getHeight(), p.getPoint().getAltitude());
                                ExportWriter.writePointPlacemark(out, "myPointRed", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                                        "X=" + converter.formatFullCoordinate(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "Y=" + converter.formatGy(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "Z=" + converter.formatGz(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "h=" + converter.formatHeight(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, true),
                                        "HDOP=" + String.format(Locale.US, "%.1f", p.getPoint().getHdop()),
                                        "VDOP=" + String.format(Locale.US, "%.1f", p.getPoint().getVdop()),
                                        getText(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, p.getPoint().getHorizontalAccuracy(), 2, false),
                                        getText(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, p.getPoint().getVerticalAccuracy(), 2, false),
                                        getText(R.string.timestamp) + "=" + p.getPoint().getTimestamp(),
                                        "Notes=" + p.getPoint().getNotes()
                                }, indent + 4);
                                publishProgress(new Integer[]{++progress});
                            }
                            // Closes the points folder opened above. The line string is then
                            // written beside it at the same indent.
                            ExportWriter.writeFolderEnd(out, indent + 3);
                            ExportWriter.writeLinePlacemarkCoords(out, "[" + groupItem.getShape().getId() + "] " + groupItem.getShape().getLabel(), line, indent + 3);
                            break;
                        case 4:
                            if (groupItem.getNumPoints() == 0) {
                                break;
                            }

                            ExportWriter.writeFolderStart(out, SurveysFragment.this.getContext().getString(R.string.points_sc), indent + 3);
                            String polyLine = "";
                            for (ShapePoint p : groupItem.getPoints()) {
                                polyLine += p.getPoint().getLongitude() + "," + p.getPoint().getLatitude() + "," + p.getPoint().getAltitude() + " ";
                                converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, "[" + p.getPoint().getId() + "] " + p.getPoint().getLabel(),
                                        p.getPoint().getLatitude(), p.getPoint().getLongitude(), p.getPoint().getHeight(), p.getPoint().getAltitude());
                                ExportWriter.writePointPlacemark(out, "myPointRed", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                                        "X=" + converter.formatFullCoordinate(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "Y=" + converter.formatGy(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "Z=" + converter.formatGz(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                                        "h=" + converter.formatHeight(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, true),
                                        "HDOP=" + String.format(Locale.US, "%.1f", p.getPoint().getHdop()),
                                        "VDOP=" + String.format(Locale.US, "%.1f", p.getPoint().getVdop()),
                                        getText(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, p.getPoint().getHorizontalAccuracy(), 2, false),
                                        getText(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, p.getPoint().getVerticalAccuracy(), 2, false),
                                        getText(R.string.timestamp) + "=" + p.getPoint().getTimestamp(),
                                        "Notes=" + p.getPoint().getNotes()
                                }, indent + 4);
                                publishProgress(new Integer[]{++progress});
                            }
                            ExportWriter.writeFolderEnd(out, indent + 3);
                            if (groupItem.getNumPoints() != 0) {
                                // The polygon ring is closed by repeating the first point.
                                ExportWriter.writePolygonPlacemark(out, "[" + groupItem.getShape().getId() + "] " + groupItem.getShape().getLabel(), polyLine +
                                        groupItem.getPoints().get(0).getPoint().getLongitude() + "," + groupItem.getPoints().get(0).getPoint().getLatitude() + "," + groupItem.getPoints().get(0).getPoint().getAltitude() + " ", indent + 3);
                            }
                            break;
                        default:
                            break;
                    }
                    ExportWriter.writeFolderEnd(out, indent + 2);
                    // Counts the group itself, after all of its points.
                    publishProgress(new Integer[]{++progress});
                }
                ExportWriter.writeFolderEnd(out, indent + 1);
                publishProgress(new Integer[]{++progress});
            }

            // Each plan gets four sub-folders in a fixed order: readings, reference points, faces
            // and contours. Each one is closed with writeEnd at indent + 2, and the plan folder is
            // closed at indent + 1.
            for (SurveyPlan tsPlan : currentFolder.getAreas()) {
                ExportWriter.writeFolderStart(out, "[" + tsPlan.getArea().getId() + "] " + tsPlan.getArea().getLabel(), indent + 1);
                ExportWriter.writeFolderStart(out, SurveysFragment.this.getString(R.string.readings), indent + 2);
                for (Reading r1 : tsPlan.getMeasPoints()) {
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(out);
                        return -2;
                    }

                    // Readings are named by their number alone.
                    converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, r1.getId() + "",
                            r1.getLatitude(), r1.getLongitude(), r1.getHeight(), r1.getAltitude());
                    ExportWriter.writePointPlacemark(out, "myPointGreen", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                            "X=" + converter.formatFullCoordinate(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                            "Y=" + converter.formatGy(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                            "Z=" + converter.formatGz(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                            "h=" + converter.formatHeight(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, true),
                            "HDOP=" + String.format(Locale.US, "%.1f", r1.getHdop()),
                            "VDOP=" + String.format(Locale.US, "%.1f", r1.getVdop()),
                            getText(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, r1.getHorizontalAccuracy(), 2, false),
                            getText(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, r1.getVerticalAccuracy(), 2, false)
                            }, indent + 3);
                    publishProgress(new Integer[]{++progress});
                }
                ExportWriter.writeFolderEnd(out, indent + 2);

                ExportWriter.writeFolderStart(out, SurveysFragment.this.getString(R.string.points), indent + 2);
                for (int p = 0; p < tsPlan.getRefPointCount(); p++) {
                    ReferencePoint point = tsPlan.getRefPoints().get(p);
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(out);
                        return -2;
                    }

                    // Reference points are named by their list index, for example "0", "1".
                    converter.setGeodeticDefault(getSettings(SurveysFragment.this).crsCode, p + "",
                            point.getLatitude(), point.getLongitude(), point.getHeight(), point.getAltitude());
                    ExportWriter.writePointPlacemark(out, "myPointRed", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                            "X=" + converter.formatFullCoordinate(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                            "Y=" + converter.formatGy(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                            "Z=" + converter.formatGz(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).unitsEnz, true),
                            "h=" + converter.formatHeight(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, true),
                            "HDOP=" + String.format(Locale.US, "%.1f", point.getHdop()),
                            "VDOP=" + String.format(Locale.US, "%.1f", point.getVdop()),
                            getText(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, point.getHorizontalAccuracy(), 2, false),
                            getText(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.getContext(), getSettings(SurveysFragment.this).units, point.getVerticalAccuracy(), 2, false)
                            }, indent + 3);

                    publishProgress(new Integer[]{++progress});
                }
                ExportWriter.writeFolderEnd(out, indent + 2);

                ExportWriter.writeFolderStart(out, SurveysFragment.this.getString(R.string.faces), indent + 2);
                // Each face is a triangle written as the closed ring A B C A. The first vertex is
                // repeated at the end, with no trailing space.
                for (int f = 0; f < tsPlan.getFaceCount(); f++) {
                    Face face = tsPlan.getFaces().get(f);
                    ExportWriter.writePolygonPlacemark(out, f + "", face.getLongitude1() + "," + face.getLatitude1() + "," + face.getHeight1() + " " + face.getLongitude2() + "," + face.getLatitude2() + "," + face.getHeight2() + " " + face.getLongitude3() + "," + face.getLatitude3() + "," + face.getHeight3() + " " + face.getLongitude1() + "," + face.getLatitude1() + "," + face.getHeight1(), indent + 3);
                }
                ExportWriter.writeFolderEnd(out, indent + 2);

                ExportWriter.writeFolderStart(out, SurveysFragment.this.getString(R.string.contours), indent + 2);
                for (int c = 0; c < tsPlan.getContourCount(); c++) {
                    Contour2 contour = tsPlan.getContours().get(c);
                    String line = "";
                    for (ContourPoint p : contour.getPoints()) {
                        // Every vertex takes the contour level's height as its altitude, so the
                        // whole line lies flat at that level.
                        line += p.getLinepoint().getX() + "," + p.getLinepoint().getY() + "," + contour.getContour().getHeight() + " ";
                    }
                    // The name is the contour index plus its level height. The height is formatted
                    // in the plan's own length unit with one decimal, for example index 2 gives "2
                    // (" + formatted height + ")".
                    ExportWriter.writeLinePlacemarkCoords(out, c + " (" + MapUtils.formatDistance(SurveysFragment.this.getContext(), tsPlan.getArea().getPrefMonth(), contour.getContour().getHeight(), 1, false) + ")", line, indent + 3);
                }
                ExportWriter.writeFolderEnd(out, indent + 2);
                ExportWriter.writeFolderEnd(out, indent + 1);
            }

            // Child surveys are written depth-first, one level deeper. A nonzero result is passed
            // straight up and the parent's own writeEnd is skipped; on -2 the child has already
            // aborted the stream.
            for (Survey child : currentFolder.getSubsurveys()) {
                int result = writeSurveyTree(out, child, indent + 1);
                if (result != 0) {
                    return result;
                }
            }

            ExportWriter.writeFolderEnd(out, indent);
            return 0;
        }

        /**
         * Writes the survey as a zipped shapefile set to dest. Returns 0 on success, -1 on an
         * error and -2 when isExportInProgress reports true.
         */
        public final int exportShapefile(Uri dest) {
            int errorResult=-1;
            int zoneEstimate = 0;
            // fp keeps the last converted point after the loop. Its hasZone below decides the
            // hemisphere handling for the whole survey.
            FullPoint fp = new FullPoint();
            for (final ShapePoint sp : (ArrayList<ShapePoint>) survey.collectAllPoints()) {
                if (isExportInProgress(SurveysFragment.this))
                    return -2;
                fp = new FullPoint(
                        1,
                        getSettings(SurveysFragment.this).crsCode,
                        sp.getPoint().getLabel(),
                        sp.getPoint().getLatitude(), sp.getPoint().getLongitude(), sp.getPoint().getHeight(),
                        sp.getPoint().getAltitude()
                );
                zoneEstimate += fp.zone;
            }
            // The average zone is the sum of all point zones divided by the point count, rounded.
            // For example, zones 34, 34 and 35 give 103 / 3 = 34. A survey without points has no
            // zone to average and ends in the export's error.
            if (survey.countPoints() == 0)
                return -1;
            zoneEstimate = Math.round((float) zoneEstimate / survey.countPoints());

            // "N" if any point lies in a northern zone, otherwise "S"; "X" when the system has no zones.
            String hemisphere;
            // The hemisphere is "N" if any point reports N, otherwise "S". It is "X" when the
            // coordinate system has no zones.
            if (fp.hasZone()) {
                hemisphere = "S";
                // Seeding the string with "S" keeps it non-empty. Only whether an "N" is present
                // matters.
                String zoneLetters = "S";
                for (final ShapePoint sp : (ArrayList<ShapePoint>) survey.collectAllPoints()) {
                    if (isExportInProgress(SurveysFragment.this))
                        return -2;
                    zoneLetters += new FullPoint(
                            1,
                            getSettings(SurveysFragment.this).crsCode,
                            sp.getPoint().getLabel(),
                            sp.getPoint().getLatitude(), sp.getPoint().getLongitude(), sp.getPoint().getHeight(),
                            sp.getPoint().getAltitude()
                    ).utmNs;
                }
                if (zoneLetters.indexOf("N") != -1)
                    hemisphere = "N";
            } else {
                hemisphere = "X";
            }

            try {
                // The temp folder is cleared first so files left by an earlier run are not zipped
                // into this export.
                MapUtils.deleteRecursive(new File(MyApplication.zipDir));
                // The base name is the destination's file name without its extension, under the
                // temp folder. For example, "site.zip" gives tempExportPath/site, and the archive
                // is built at tempExportPath/site.zip.
                String baseName = MyApplication.zipDir +
                        File.separator +
                        MapUtils.removeFileExtension(DocumentFile.fromSingleUri(SurveysFragment.this.getContext(), dest).getName());
                errorResult = exportSurvey(baseName, survey, zoneEstimate, hemisphere);

                // The zip is built and copied only when exportSurvey returned 0. Otherwise its
                // code is returned after the temp folder is cleared.
                if (errorResult == 0) {
                    ExportWriter.zipDirectory(baseName, baseName + ".zip");

                    // dest is a content Uri, so the archive is copied through the ContentResolver
                    // stream in 1024-byte chunks rather than moved as a file.
                    try (OutputStream ous = SurveysFragment.this.getContext().getContentResolver().openOutputStream(dest);
                         InputStream ins = new FileInputStream(baseName + ".zip")) {
                        final byte[] buffer = new byte[1024];
                        int count;
                        while ((count = ins.read(buffer)) != -1) {
                            ous.write(buffer, 0, count);
                        }
                        ous.flush();
                    }
                }
            } catch (Exception e) {
                // Any failure while writing, zipping or copying returns -1. That path skips the
                // final cleanup, and the leftover files are cleared by the next export's first
                // step.
                Log.e("MobileTopographerGIS",
                        "SurveysFragment.do_export_AT.exportSHP(): " + e.getMessage());
                return -1;
            }

            // This runs for both success and a nonzero exportSurvey result, so the temp files
            // never outlive a completed call.
            MapUtils.deleteRecursive(new File(MyApplication.zipDir));
            return errorResult;
        }
        public Uri uri;
        public FullPoint convertedPoint = new FullPoint();
        public FullPoint workPoint = new FullPoint();
        public FullPoint extraPoint = new FullPoint();
        public ArrayList items = new ArrayList<>();

        /**
         * Writes the readings, reference points, faces and contours of an area to zipped shapefiles.
         *
         * @return 0 on success, -2 if the export was cancelled
         */
        public final int exportArea(String path, Survey owner, SurveyPlan area, int zone, String hemisphere)
                throws IOException, AttributeException, IndexException, DbfException, ShapeTypeException {
            // A non-zero count also keeps the zone average below from dividing by zero.
            if (area.getMeasPointCount() != 0) {
                FullPoint point = new FullPoint();
                // Setting the configured coordinate system first makes usesZones and
                // usesHemisphere answer for that system.
                point.setPrefags(SurveysFragment.getSettings(SurveysFragment.this).crsCode);
                if (point.isUtmConverter()) {
                    // use the average zone of all readings
                    int zoneSum = 0;
                    for (Reading reading : area.getMeasPoints()) {
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        // Each reading is converted once here for the zone and again for the
                        // hemisphere. Both loops check for cancellation on every step.
                        point.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "",
                                reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight());
                        zoneSum += point.zone;
                    }
                    // The average is rounded to the nearest zone: zones 33, 34 and 34 sum to 101
                    // and give 101 / 3 = 33.67, so 34. Reassigning the zone
                    // parameter affects only this call, since Java passes it by value, so the next
                    // area starts again from the caller's zone.
                    zone = Math.round((float) zoneSum / area.getMeasPointCount());
                }
                String pointHemisphere;
                if (point.hasZone()) {
                    // northern hemisphere as soon as one reading lies north
                    String hemispheres = "S";
                    for (Reading reading : area.getMeasPoints()) {
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        point.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "",
                                reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight());
                        hemispheres = hemispheres + point.getUtmNs();
                    }
                    // The seed "S" makes the result south unless some point reports "N": "S", "S",
                    // "N" concatenate to "SSN", which gives "N".
                    pointHemisphere = hemispheres.indexOf("N") != -1 ? "N" : "S";
                } else {
                    pointHemisphere = hemisphere;
                }
                PointShapefileWriter writer = new PointShapefileWriter(11);
                // Field types 67 and 78 are 'C' and 'N', the dBase character and numeric types.
                // The two numbers after them are width and decimals, so X holds up to 14
                // characters with 3 decimals.
                writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
                writer.addField(new DbfField("X", (byte) 78, 14, 3));
                writer.addField(new DbfField("Y", (byte) 78, 14, 3));
                writer.addField(new DbfField("Z", (byte) 78, 14, 3));
                writer.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
                writer.addField(new DbfField("HEIGHT", (byte) 78, 9, 3));
                ArrayList<Object> values = new ArrayList<>();
                int index = 0;
                while (index < area.getMeasPointCount()) {
                    if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                        return -2;
                    }
                    Reading reading = area.getMeasPoints().get(index);
                    int coordinateSystem = SurveysFragment.getSettings(SurveysFragment.this).crsCode;
                    // The index is incremented before it is used as the name, so readings are
                    // named from "1" and the third reading is "3".
                    index++;
                    point.setGeodeticForced(coordinateSystem, "" + index, reading.getLatitude(), reading.getLongitude(),
                            reading.getAltitude(),
                            reading.getHeight(),
                            zone, pointHemisphere);
                    // The same list is cleared and refilled for each record. Its order must match
                    // the addField order: NAME, X, Y, Z, ALTITUDE, HEIGHT.
                    values.clear();
                    values.add(point.getName());
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getGx(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getGy(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getGz(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getAlt(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getHeight(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    // The geometry is longitude, latitude and height, while the X, Y and Z
                    // attributes hold the converted values in the distance unit. 11 is the
                    // shapefile PointZ type, so each point also carries a measure, left NaN.
                    writer.addRecord(values, new SampleRecord(11, point.getLambda(), point.getPhi(), point.getHeight(), Double.NaN));
                    publishProgress(new Integer[]{++progress});
                }
                // The files and the zip are produced only when a record was added. The .shp, .shx
                // and .dbf are zipped together under the same prefix.
                if (writer.shapes.points.size() != 0) {
                    writer.save(path + "r");
                    ExportWriter.zipFiles(new String[]{path + "r.shp", path + "r.shx", path + "r.dbf"}, path + "r.zip");
                }
            }
            // A non-zero count also keeps the zone average below from dividing by zero.
            if (area.getRefPointCount() != 0) {
                FullPoint point = new FullPoint();
                point.setPrefags(SurveysFragment.getSettings(SurveysFragment.this).crsCode);
                int pointZone;
                if (point.isUtmConverter()) {
                    // use the average zone of all reference points
                    int zoneSum = 0;
                    for (ReferencePoint referencePoint : area.getRefPoints()) {
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        point.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "",
                                referencePoint.getLatitude(), referencePoint.getLongitude(),
                                referencePoint.getAltitude(), referencePoint.getHeight());
                        zoneSum += point.zone;
                    }
                    // This is also rounded to the nearest zone, so reference points in zones 33,
                    // 34 and 34 give 101 / 3 = 33.67, so 34.
                    pointZone = Math.round((float) zoneSum / area.getRefPointCount());
                } else {
                    // Without zones the reference points use -1, and without hemispheres they use
                    // "X". The readings block instead falls back to the zone and hemisphere passed
                    // in.
                    pointZone = -1;
                }
                String pointHemisphere;
                if (point.hasZone()) {
                    // northern hemisphere as soon as one reference point lies north
                    String hemispheres = "S";
                    for (ReferencePoint referencePoint : area.getRefPoints()) {
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        point.setGeodeticDefault(SurveysFragment.getSettings(SurveysFragment.this).crsCode, "",
                                referencePoint.getLatitude(), referencePoint.getLongitude(),
                                referencePoint.getAltitude(), referencePoint.getHeight());
                        hemispheres = hemispheres + point.getUtmNs();
                    }
                    pointHemisphere = hemispheres.indexOf("N") != -1 ? "N" : "S";
                } else {
                    pointHemisphere = "X";
                }
                PointShapefileWriter writer = new PointShapefileWriter(11);
                writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
                writer.addField(new DbfField("X", (byte) 78, 14, 3));
                writer.addField(new DbfField("Y", (byte) 78, 14, 3));
                writer.addField(new DbfField("Z", (byte) 78, 14, 3));
                writer.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
                writer.addField(new DbfField("HEIGHT", (byte) 78, 9, 3));
                ArrayList<Object> values = new ArrayList<>();
                int index = 0;
                while (index < area.getRefPointCount()) {
                    if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                        return -2;
                    }
                    ReferencePoint referencePoint = area.getRefPoints().get(index);
                    int coordinateSystem = SurveysFragment.getSettings(SurveysFragment.this).crsCode;
                    index++;
                    point.setGeodeticForced(coordinateSystem, "" + index, referencePoint.getLatitude(), referencePoint.getLongitude(),
                            referencePoint.getAltitude(),
                            referencePoint.getHeight(),
                            pointZone, pointHemisphere);
                    values.clear();
                    // Concatenating with "" turns a null name into the text "null", while the
                    // readings block adds the name as it is.
                    values.add("" + point.getName());
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getGx(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getGy(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getGz(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getAlt(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(point.getHeight(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                    writer.addRecord(values, new SampleRecord(11, point.getLambda(), point.getPhi(), point.getHeight(), Double.NaN));
                    publishProgress(new Integer[]{++progress});
                }
                if (writer.shapes.points.size() != 0) {
                    writer.save(path + "p");
                    ExportWriter.zipFiles(new String[]{path + "p.shp", path + "p.shx", path + "p.dbf"}, path + "p.zip");
                }
            }
            if (area.getFaceCount() != 0) {
                // 15 is the shapefile PolygonZ type, which is why these records go out through
                // writePolygonFiles.
                ShapefileWriter2 polygonWriter = new ShapefileWriter2(15);
                polygonWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
                polygonWriter.addField(new DbfField("Lat1", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lon1", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Height1", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lat2", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lon2", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Height2", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lat3", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lon3", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Height3", (byte) 78, 14, 3));
                ArrayList<Object> values = new ArrayList<>();
                for (int i = 0; i < area.getFaceCount(); i++) {
                    if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                        return -2;
                    }
                    Face face = area.getFaces().get(i);
                    values.clear();
                    // Face names are their 0-based position, unlike the 1-based reading and
                    // reference point names.
                    values.add("" + i);
                    // Face latitudes and longitudes are written unchanged. Only the heights are
                    // converted, and with the area's own height unit rather than the unit in the
                    // settings.
                    values.add(Double.valueOf(face.getLatitude1()));
                    values.add(Double.valueOf(face.getLongitude1()));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(face.getHeight1(), area.getArea().getPrefMonth())));
                    values.add(Double.valueOf(face.getLatitude2()));
                    values.add(Double.valueOf(face.getLongitude2()));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(face.getHeight2(), area.getArea().getPrefMonth())));
                    values.add(Double.valueOf(face.getLatitude3()));
                    values.add(Double.valueOf(face.getLongitude3()));
                    values.add(Double.valueOf(MapUtils.convertMetersToUnit(face.getHeight3(), area.getArea().getPrefMonth())));
                    // each face is written as a triangle
                    ShapeGeometry geometry = new ShapeGeometry(15);
                    // Each triangle is one ring started with true, the same value a part with ring
                    // type 0 gets in exportSurvey.
                    geometry.addPart(true);
                    geometry.addPoint(new DoublePoint(face.getLongitude1(), face.getLatitude1()),
                            MapUtils.convertMetersToUnit(face.getHeight1(), area.getArea().getPrefMonth()), Double.NaN);
                    geometry.addPoint(new DoublePoint(face.getLongitude2(), face.getLatitude2()),
                            MapUtils.convertMetersToUnit(face.getHeight2(), area.getArea().getPrefMonth()), Double.NaN);
                    geometry.addPoint(new DoublePoint(face.getLongitude3(), face.getLatitude3()),
                            MapUtils.convertMetersToUnit(face.getHeight3(), area.getArea().getPrefMonth()), Double.NaN);
                    polygonWriter.addFeature(values, geometry);
                    publishProgress(new Integer[]{++progress});
                }
                if (polygonWriter.shapes.elements.size() != 0) {
                    polygonWriter.save(path + "f");
                    ExportWriter.zipFiles(new String[]{path + "f.shp", path + "f.shx", path + "f.dbf"}, path + "f.zip");
                }
            }
            if (area.getContourCount() != 0) {
                // 13 is the shapefile PolyLineZ type. Each contour becomes one record with a
                // single part, and its ID is its 0-based position.
                PolylineShapefileWriter contourWriter = new PolylineShapefileWriter(13);
                ArrayList<Object> values = new ArrayList<>();
                contourWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
                contourWriter.addField(new DbfField("HEIGHT", (byte) 78, 14, 2));
                for (int i = 0; i < area.getContourCount(); i++) {
                    if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                        return -2;
                    }
                    Contour2 contour = area.getContours().get(i);
                    values.clear();
                    values.add(Integer.valueOf(i));
                    values.add(Double.valueOf(contour.getContour().getHeight()));
                    PolyLineShape line = new PolyLineShape(13);
                    line.startPart();
                    for (int j = 0; j < contour.getPointCount(); j++) {
                        // Cancellation is also checked inside each contour, so a long contour can
                        // be left midway.
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        LocationPoint location = contour.getPoints().get(j).getLinepoint();
                        // Contour points take X and Y from their stored location, and every point
                        // gets the contour level's height as z.
                        line.addPoint(new DoublePoint(location.getX(), location.getY()), contour.getContour().getHeight(), Double.NaN);
                        // Progress advances per contour point, not per contour, so a contour of 40
                        // points adds 40.
                        publishProgress(new Integer[]{++progress});
                    }
                    contourWriter.appendRecord(values, line);
                }
                if (contourWriter.shpFileBlock.records.size() != 0) {
                    contourWriter.save(path + "c");
                    ExportWriter.zipFiles(new String[]{path + "c.shp", path + "c.shx", path + "c.dbf"}, path + "c.zip");
                }
            }
            return 0;
        }

        /**
         * Writes the entities of a survey to zipped shapefiles, then exports its areas and subsurveys.
         *
         * @return 0 on success, otherwise the first non-zero result of an area or subsurvey
         */
        public final int exportSurvey(String path, Survey currentSurvey, int zone, String hemisphere)
                throws IOException, AttributeException, IndexException, DbfException, ShapeTypeException {
            // Entity files go to path/<id>/<id> with the suffixes _SP, _MP, _PL and _PG, so survey
            // 42 gives path/42/42_PG.zip.
            String surveyPath = path + File.separator + currentSurvey.getSurveyInfo().getId();
            PointShapefileWriter pointWriter = new PointShapefileWriter(11);
            pointWriter.addField(new DbfField("SURVEY", (byte) 78, 20, 0));
            pointWriter.addField(new DbfField("ENTITY", (byte) 78, 20, 0));
            pointWriter.addField(new DbfField("SHAPE", (byte) 78, 20, 0));
            pointWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
            pointWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
            pointWriter.addField(new DbfField("X", (byte) 78, 14, 3));
            pointWriter.addField(new DbfField("Y", (byte) 78, 14, 3));
            pointWriter.addField(new DbfField("Z", (byte) 78, 14, 3));
            pointWriter.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
            pointWriter.addField(new DbfField("HEIGHT", (byte) 78, 9, 3));
            pointWriter.addField(new DbfField("NOTES", (byte) 67, 254, 0));
            ArrayList<Object> pointValues = new ArrayList<>();
            // 18 is the shapefile MultiPointZ type.
            ShapefileWriter multipointWriter = new ShapefileWriter(18);
            multipointWriter.addField(new DbfField("SURVEY", (byte) 78, 20, 0));
            multipointWriter.addField(new DbfField("ENTITY", (byte) 78, 20, 0));
            multipointWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
            multipointWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
            multipointWriter.addField(new DbfField("NOTES", (byte) 67, 254, 0));
            multipointWriter.addField(new DbfField("NUMPOINTS", (byte) 78, 14, 0));
            ArrayList<Object> multipointValues = new ArrayList<>();
            PolylineShapefileWriter polylineWriter = new PolylineShapefileWriter(13);
            polylineWriter.addField(new DbfField("SURVEY", (byte) 78, 20, 0));
            polylineWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
            polylineWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
            polylineWriter.addField(new DbfField("NOTES", (byte) 67, 254, 0));
            polylineWriter.addField(new DbfField("NUMPARTS", (byte) 78, 14, 0));
            polylineWriter.addField(new DbfField("NUMPOINTS", (byte) 78, 14, 0));
            ArrayList<Object> polylineValues = new ArrayList<>();
            ShapefileWriter2 polygonWriter = new ShapefileWriter2(15);
            polygonWriter.addField(new DbfField("SURVEY", (byte) 78, 20, 0));
            polygonWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
            polygonWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
            polygonWriter.addField(new DbfField("NOTES", (byte) 67, 254, 0));
            polygonWriter.addField(new DbfField("NUMRINGS", (byte) 78, 14, 0));
            polygonWriter.addField(new DbfField("NUMCONTAINERS", (byte) 78, 14, 0));
            polygonWriter.addField(new DbfField("NUMHOLES", (byte) 78, 14, 0));
            polygonWriter.addField(new DbfField("NUMPOINTS", (byte) 78, 14, 0));
            ArrayList<Object> polygonValues = new ArrayList<>();
            // Type 1 becomes point records, 2 multipoints, 3 polylines and 4 polygons. Any other
            // type writes nothing but still advances progress once.
            for (SurveyEntity entity : currentSurvey.getEntities()) {
                int entityType = entity.getEntity().getType();
                if (entityType == 1) {
                    // points
                    for (PointGroupItem part : entity.getShapes()) {
                        for (ShapePoint shapePoint : part.getPoints()) {
                            // convertedPoint is a single task field reused for every point. Zone
                            // and hemisphere come from the caller and are not averaged as they are
                            // in exportArea.
                            convertedPoint.setGeodeticForced(SurveysFragment.getSettings(SurveysFragment.this).crsCode,
                                    shapePoint.getPoint().getLabel(), shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(),
                                    shapePoint.getPoint().getHeight(), zone, hemisphere);
                            pointValues.clear();
                            pointValues.add(Long.valueOf(currentSurvey.getSurveyInfo().getId()));
                            pointValues.add(Long.valueOf(entity.getEntity().getId()));
                            pointValues.add(Long.valueOf(part.getShape().getId()));
                            pointValues.add(Long.valueOf(shapePoint.getPoint().getId()));
                            pointValues.add(shapePoint.getPoint().getLabel());
                            pointValues.add(Double.valueOf(MapUtils.convertMetersToUnit(convertedPoint.getGx(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                            pointValues.add(Double.valueOf(MapUtils.convertMetersToUnit(convertedPoint.getGy(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                            pointValues.add(Double.valueOf(MapUtils.convertMetersToUnit(convertedPoint.getGz(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                            pointValues.add(Double.valueOf(MapUtils.convertMetersToUnit(convertedPoint.getAlt(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                            pointValues.add(Double.valueOf(MapUtils.convertMetersToUnit(convertedPoint.getHeight(), SurveysFragment.getSettings(SurveysFragment.this).units)));
                            pointValues.add(shapePoint.getPoint().getNotes());
                            // Here z is the point's altitude, not its height as in the area
                            // exports.
                            pointWriter.addRecord(pointValues, new SampleRecord(11, convertedPoint.getLambda(),
                                    convertedPoint.getPhi(), convertedPoint.getAlt(), Double.NaN));
                            publishProgress(new Integer[]{++progress});
                        }
                        // Progress rises once per point and once per finished part, then once more
                        // per entity after the type branches.
                        publishProgress(new Integer[]{++progress});
                    }
                } else if (entityType == 2) {
                    // multipoints, one record per part
                    for (PointGroupItem part : entity.getShapes()) {
                        // Multipoints get one record per part, and NUMPOINTS is that part's point
                        // count.
                        GeometryBuilder multipoint = new GeometryBuilder(18);
                        for (ShapePoint shapePoint : part.getPoints()) {
                            convertedPoint.setGeodeticForced(SurveysFragment.getSettings(SurveysFragment.this).crsCode,
                                    shapePoint.getPoint().getLabel(), shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(),
                                    shapePoint.getPoint().getHeight(), zone, hemisphere);
                            multipoint.addPoint(new DoublePoint(shapePoint.getPoint().getLongitude(),
                                    shapePoint.getPoint().getLatitude()), shapePoint.getPoint().getAltitude(), Double.NaN);
                            publishProgress(new Integer[]{++progress});
                        }
                        multipointValues.clear();
                        multipointValues.add(Long.valueOf(currentSurvey.getSurveyInfo().getId()));
                        multipointValues.add(Long.valueOf(entity.getEntity().getId()));
                        multipointValues.add(Long.valueOf(part.getShape().getId()));
                        multipointValues.add(part.getShape().getLabel());
                        multipointValues.add(part.getShape().getNotes());
                        multipointValues.add(Integer.valueOf(part.getNumPoints()));
                        multipointWriter.addRecordWithGeometry(multipointValues, multipoint);
                        publishProgress(new Integer[]{++progress});
                    }
                } else if (entityType == 3) {
                    // polylines, one record per entity
                    PolyLineShape line = new PolyLineShape(13);
                    for (PointGroupItem part : entity.getShapes()) {
                        line.startPart();
                        for (ShapePoint shapePoint : part.getPoints()) {
                            convertedPoint.setGeodeticForced(SurveysFragment.getSettings(SurveysFragment.this).crsCode,
                                    shapePoint.getPoint().getLabel(), shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(),
                                    shapePoint.getPoint().getHeight(), zone, hemisphere);
                            line.addPoint(new DoublePoint(shapePoint.getPoint().getLongitude(),
                                    shapePoint.getPoint().getLatitude()), shapePoint.getPoint().getAltitude(), Double.NaN);
                        }
                    }
                    polylineValues.clear();
                    polylineValues.add(Long.valueOf(currentSurvey.getSurveyInfo().getId()));
                    polylineValues.add(Long.valueOf(entity.getEntity().getId()));
                    polylineValues.add(entity.getEntity().getLabel());
                    polylineValues.add(entity.getEntity().getNotes());
                    polylineValues.add(Integer.valueOf(entity.getShapeCount()));
                    polylineValues.add(Integer.valueOf(entity.getPointCount()));
                    polylineWriter.appendRecord(polylineValues, line);
                } else if (entityType == 4) {
                    // polygons, one record per entity
                    ShapeGeometry geometry = new ShapeGeometry(15);
                    for (PointGroupItem part : entity.getShapes()) {
                        // A ring starts with true only when the part's ring type is 0. All parts
                        // of the entity share one record.
                        geometry.addPart(part.getContainer() == 0);
                        for (ShapePoint shapePoint : part.getPoints()) {
                            convertedPoint.setGeodeticForced(SurveysFragment.getSettings(SurveysFragment.this).crsCode,
                                    shapePoint.getPoint().getLabel(), shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(),
                                    shapePoint.getPoint().getHeight(), zone, hemisphere);
                            geometry.addPoint(new DoublePoint(shapePoint.getPoint().getLongitude(),
                                    shapePoint.getPoint().getLatitude()), shapePoint.getPoint().getAltitude(), Double.NaN);
                        }
                    }
                    polygonValues.clear();
                    polygonValues.add(Long.valueOf(currentSurvey.getSurveyInfo().getId()));
                    polygonValues.add(Long.valueOf(entity.getEntity().getId()));
                    polygonValues.add(entity.getEntity().getLabel());
                    polygonValues.add(entity.getEntity().getNotes());
                    polygonValues.add(Integer.valueOf(entity.getShapeCount()));
                    polygonValues.add(Integer.valueOf(entity.getContainerCount()));
                    polygonValues.add(Integer.valueOf(entity.getHoleCount()));
                    polygonValues.add(Integer.valueOf(entity.getPointCount()));
                    polygonWriter.addFeature(polygonValues, geometry);
                }
                // This step runs once per entity, whatever its type.
                publishProgress(new Integer[]{++progress});
            }
            String filePrefix = surveyPath + File.separator + currentSurvey.getSurveyInfo().getId();
            if (pointWriter.shapes.points.size() != 0) {
                pointWriter.save(filePrefix + "_SP");
                ExportWriter.zipFiles(new String[]{filePrefix + "_SP.shp", filePrefix + "_SP.shx", filePrefix + "_SP.dbf"}, filePrefix + "_SP.zip");
            }
            if (multipointWriter.shapes.records.size() != 0) {
                multipointWriter.save(filePrefix + "_MP");
                ExportWriter.zipFiles(new String[]{filePrefix + "_MP.shp", filePrefix + "_MP.shx", filePrefix + "_MP.dbf"}, filePrefix + "_MP.zip");
            }
            if (polylineWriter.shpFileBlock.records.size() != 0) {
                polylineWriter.save(filePrefix + "_PL");
                ExportWriter.zipFiles(new String[]{filePrefix + "_PL.shp", filePrefix + "_PL.shx", filePrefix + "_PL.dbf"}, filePrefix + "_PL.zip");
            }
            if (polygonWriter.shapes.elements.size() != 0) {
                polygonWriter.save(filePrefix + "_PG");
                ExportWriter.zipFiles(new String[]{filePrefix + "_PG.shp", filePrefix + "_PG.shx", filePrefix + "_PG.dbf"}, filePrefix + "_PG.zip");
            }
            // An area with id 5 in survey 42 is written with prefix path/42/AR_5/5. Its readings
            // land in 5r.zip, reference points in 5p.zip, faces in 5f.zip and contours in 5c.zip.
            // A non-zero result, -2 on cancel, stops the remaining areas and all subsurveys, and
            // this method removes none of the files already written.
            for (SurveyPlan area : currentSurvey.getAreas()) {
                int result = exportArea(surveyPath + "/AR_" + area.getArea().getId() + "/" + area.getArea().getId(),
                        currentSurvey, area, zone, hemisphere);
                publishProgress(new Integer[]{++progress});
                if (result != 0) {
                    return result;
                }
            }
            // Each subsurvey recurses with the same zone and hemisphere and writes under this
            // survey's folder, so subsurvey 17 of survey 42 ends up in path/42/17/17_SP.zip.
            for (Survey subsurvey : currentSurvey.getSubsurveys()) {
                int result = exportSurvey(surveyPath, subsurvey, zone, hemisphere);
                publishProgress(new Integer[]{++progress});
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }
        public int itemCounter = 0;

        // coordinate converters
        public FullPoint globConverter = new FullPoint();
        /**
         * There are three converters because a face row prints three vertices side by side.
         * globConverter holds vertex 1, globEndPlacemarks vertex 2 and globEndBearing vertex 3.
         * Every other table uses only globConverter. Each converter holds just the point last
         * loaded into it.
         */
        public FullPoint globEndPlacemarks = new FullPoint();
        public FullPoint globEndBearing = new FullPoint();
        /**
         * One formatter serves both passes of every table, so a timestamp is measured and written
         * with the same pattern. MMM takes the month name from the device's default locale, so
         * this column's width depends on that locale, and the sizing pass picks it up.
         * SimpleDateFormat keeps state between calls and is not meant to be shared across threads.
         */
        public SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");

        /**
         * Returns RESULT_OK, RESULT_CANCELLED or RESULT_ERROR. Sections are written in this order:
         * survey, subsurveys, entities, shapes, points, areas, readings, reference points, faces,
         * contours. A section is skipped entirely when its count is 0. The stream is opened here
         * and closed on every return path that isn't an exception.
         */
        public final int exportTxt(Uri fileUri){
            BufferedOutputStream os = null;

            try {
                os = ExportWriter.openOutputStream(fileUri);

                ExportWriter.writeGeneratedByLine(os);

                // When isExportInProgress reports true for this fragment, the export stops here
                // and returns RESULT_CANCELLED after closing the stream. The same check, close and
                // return come before every section and every written row, so a stop request takes
                // effect within one row, and no early return leaves the stream open.
                if(isExportInProgress(SurveysFragment.this)){
                    ExportWriter.closeStream(os);
                    return RESULT_CANCELLED;
                }

                // blank line for align
                ExportWriter.writeLine(os, "");

                // survey heading
                ExportWriter.writeLine(os, getString(R.string.survey_sc) + " [" + survey.getSurveyInfo().getId() + "] " + survey.getSurveyInfo().getLabel());

                // blank line for align
                ExportWriter.writeLine(os, "");

                if(isExportInProgress(SurveysFragment.this)){
                    ExportWriter.closeStream(os);
                    return RESULT_CANCELLED;
                }

                // Each width is the longer of the header text and the value shown under it. If the
                // id header is 2 characters and the id is 1234, the column is 4 wide.
                // String.format pads but never truncates, so a value longer than its width pushes
                // that row's "|" out of line with the header. A width must also stay at least 1,
                // because Formatter rejects "%-0s" and "%00d".
                int[] col = new int[]{
                        Math.max(getString(R.string.id_sc).length(), ("" + survey.getSurveyInfo().getId()).length()),
                        Math.max(getString(R.string.label_sc).length(), survey.getSurveyInfo().getLabel().length()),
                        Math.max(getString(R.string.notes_sc).length(), survey.getSurveyInfo().getNotes().length()),
                        Math.max(getString(R.string.subsurveys_sc).length(), ("" + survey.countSubsurveysDeep()).length()),
                        Math.max(getString(R.string.entities_sc).length(), ("" + survey.countEntities()).length()),
                        Math.max(getString(R.string.shapes_sc).length(), ("" + survey.countShapes()).length()),
                        Math.max(getString(R.string.points_sc).length(), ("" + survey.countPoints()).length()),
                        Math.max(getString(R.string.contours_areas_sc).length(), ("" + survey.countAreas()).length())
                };

                // Header cells are left-aligned with "%-Ns", so "%-5s" of "ID" gives "ID   ".
                // Numeric data cells below use "%Ns" and are right-aligned. The header, rule and
                // data rows of a table must have the same cells in the same order, or the columns
                // drift apart.
                ExportWriter.writeLine(os,
                        "|" + String.format("%-" + col[0] + "s", getString(R.string.id_sc)) + "|"
                                + String.format("%-" + col[1] + "s", getString(R.string.label_sc)) + "|"
                                + String.format("%-" + col[2] + "s", getString(R.string.notes_sc)) + "|"
                                + String.format("%-" + col[3] + "s", getString(R.string.subsurveys_sc)) + "|"
                                + String.format("%-" + col[4] + "s", getString(R.string.entities_sc)) + "|"
                                + String.format("%-" + col[5] + "s", getString(R.string.shapes_sc)) + "|"
                                + String.format("%-" + col[6] + "s", getString(R.string.points_sc)) + "|"
                                + String.format("%-" + col[7] + "s", getString(R.string.contours_areas_sc))
                                + "|"
                );
                // Every rule line is built this way. "%0Nd" formats the number 0 padded with zeros
                // to N digits, and replace turns each zero into a dash, so col[0] = 4 gives "0000"
                // and then "----". The value is the literal 0, so no other digit can appear. A
                // width of 1 gives a single "-".
                ExportWriter.writeLine(os,
                        "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                );
                // main survey info table entries
                ExportWriter.writeLine(os, "|"
                        + String.format("%" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|"
                        + String.format("%-" + col[1] + "s", survey.getSurveyInfo().getLabel()) + "|"
                        + String.format("%-" + col[2] + "s", survey.getSurveyInfo().getNotes()) + "|"
                        + String.format("%" + col[3] + "s", "" + survey.countSubsurveysDeep()) + "|"
                        + String.format("%" + col[4] + "s", "" + survey.countEntities()) + "|"
                        + String.format("%" + col[5] + "s", "" + survey.countShapes()) + "|"
                        + String.format("%" + col[6] + "s", "" + survey.countPoints()) + "|"
                        + String.format("%" + col[7] + "s", "" + survey.countAreas()) + "|"
                );
                // The array is built as an explicit Integer[] so its runtime type is Integer[].
                // onProgressUpdate receives this same array and casts it to Integer[]. Passing a
                // bare Integer to the raw publishProgress would produce an Object[], and that cast
                // would throw. Each call adds one unit toward the maximum set in onPreExecute.
                publishProgress(new Integer[]{++progress});

                // subsurveys table
                if(survey.countSubsurveys() != 0) {
                    if(isExportInProgress(SurveysFragment.this)){
                        ExportWriter.closeStream(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // subsurveys heading
                    ExportWriter.writeLine(os, "" + getString(R.string.subsurveys_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // col[0] starts from the root survey id because rows taken from entries may
                    // name the root as their parent. col[1] holds subsurvey ids and grows from
                    // their length.
                    col = new int[]{
                            Math.max(getString(R.string.parent_sc).length(), ("" + survey.getSurveyInfo().getId()).length()),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.subsurveys_sc).length(),
                            getString(R.string.entities_sc).length(),
                            getString(R.string.shapes_sc).length(),
                            getString(R.string.points_sc).length(),
                            getString(R.string.contours_areas_sc).length()
                    };

                    // Widths grow over each listed subsurvey, and a stop request is honoured
                    // between subsurveys.
                    for (Survey sub : survey.getSubsurveys()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }

                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                        col[1] = Math.max(col[1], ("" + sub.getSurveyInfo().getId()).length());
                        col[2] = Math.max(col[2], sub.getSurveyInfo().getLabel().length());
                        col[3] = Math.max(col[3], sub.getSurveyInfo().getNotes().length());
                        col[4] = Math.max(col[4], ("" + sub.countSubsurveys()).length());
                        col[5] = Math.max(col[5], ("" + sub.countOwnEntities()).length());
                        col[6] = Math.max(col[6], ("" + sub.countOwnShapes()).length());
                        col[7] = Math.max(col[7], ("" + sub.countOwnPoints()).length());
                        col[8] = Math.max(col[8], ("" + sub.countOwnAreas()).length());
                    }

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.subsurveys_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.entities_sc)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.shapes_sc)) + "|"
                                    + String.format("%-" + col[7] + "s", getString(R.string.points_sc)) + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.contours_areas_sc))
                                    + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                    );
                    publishProgress(new Integer[]{++progress});

                    // write data rows
                    survey.collectSubsurveyLinks(entries); // get recursive list
                    // Rows are printed from entries as filled by setSubsurveyLinks, each carrying
                    // a parent id and its survey.
                    for (SubsurveyNode s : entries) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }

                        // The parent id, the survey id and the counts are right-aligned; the label
                        // and notes are left-aligned, as in the header row.
                        ExportWriter.writeLine(os, "|"
                                + String.format("%" + col[0] + "s", "" + s.getParentId()) + "|"
                                + String.format("%" + col[1] + "s", "" + s.getSurvey().getSurveyInfo().getId()) + "|"
                                + String.format("%-" + col[2] + "s", s.getSurvey().getSurveyInfo().getLabel()) + "|"
                                + String.format("%-" + col[3] + "s", s.getSurvey().getSurveyInfo().getNotes()) + "|"
                                + String.format("%" + col[4] + "s", "" + s.getSurvey().countSubsurveys()) + "|"
                                + String.format("%" + col[5] + "s", "" + s.getSurvey().countOwnEntities()) + "|"
                                + String.format("%" + col[6] + "s", "" + s.getSurvey().countOwnShapes()) + "|"
                                + String.format("%" + col[7] + "s", "" + s.getSurvey().countOwnPoints()) + "|"
                                + String.format("%" + col[8] + "s", "" + s.getSurvey().countOwnAreas()) + "|"
                        );
                        publishProgress(new Integer[]{++progress});
                    }
                }

                // entities table
                if(survey.countEntities() != 0) {
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // entities heading
                    ExportWriter.writeLine(os, "" + getString(R.string.entities_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // These widths start from the header text alone and grow in the two passes
                    // below. The parent width comes from the subsurvey list; every other column
                    // comes from collectAllEntities().
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.type_sc).length(),
                            getString(R.string.marker_sc).length(),
                            getString(R.string.marker_color_sc).length(),
                            getString(R.string.line_color_sc).length(),
                            getString(R.string.fill_color_sc).length(),
                            getString(R.string.shapes_sc).length(),
                            getString(R.string.points_sc).length()
                    };

                    // The parent column holds subsurvey ids, because the second block of data rows
                    // prints them there.
                    for (Survey sub : survey.getSubsurveys()) {
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());

                        if(isExportInProgress(SurveysFragment.this)){
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }
                    }

                    for (SurveyEntity ent : (ArrayList<SurveyEntity>) survey.collectAllEntities()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }

                        col[1] = Math.max(col[1], ("" + ent.getEntity().getId()).length());
                        col[2] = Math.max(col[2], ent.getEntity().getLabel().length());
                        col[3] = Math.max(col[3], ent.getEntity().getNotes().length());
                        // The type name from BitmapUtils is measured and written with the same
                        // call, so both passes see the same text.
                        col[4] = Math.max(col[4], BitmapUtils.getEntityTypeName(ent.getEntity().getType()).length());
                        // An unset marker is -1 and is measured as "-", 1 character. Any other
                        // value is measured by its decimal text, so marker 12 needs 2.
                        col[5] = Math.max(col[5], (ent.getMarker() != -1 ? "" + ent.getMarker() : "-").length());
                        col[6] = Math.max(col[6], MapUtils.colorToString(ent.getMarkerColor()).length());
                        col[7] = Math.max(col[7], MapUtils.colorToString(ent.getLineColor()).length());
                        col[8] = Math.max(col[8], MapUtils.colorToString(ent.getFillColor()).length());
                        col[9] = Math.max(col[9], ("" + ent.getShapeCount()).length());
                        col[10] = Math.max(col[10], ("" + ent.getPointCount()).length());
                    }

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.type_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.marker_sc)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.marker_color_sc)) + "|"
                                    + String.format("%-" + col[7] + "s", getString(R.string.line_color_sc)) + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.fill_color_sc)) + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.shapes_sc)) + "|"
                                    + String.format("%-" + col[10] + "s", getString(R.string.points_sc)) + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                    );
                    publishProgress(new Integer[]{++progress});

                    // write data rows - own entities
                    for (SurveyEntity ent : survey.getEntities()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }

                        // Own entities have no parent subsurvey, so the parent cell holds a single
                        // space right-aligned to col[0].
                        ExportWriter.writeLine(os, "|" +
                                String.format("%" + col[0] + "s", " ") + "|" +
                                String.format("%" + col[1] + "s", "" + ent.getEntity().getId()) + "|" +
                                String.format("%-" + col[2] + "s", "" + ent.getEntity().getLabel()) + "|" +
                                String.format("%-" + col[3] + "s", "" + ent.getEntity().getNotes()) + "|" +
                                String.format("%-" + col[4] + "s", "" + BitmapUtils.getEntityTypeName(ent.getEntity().getType())) + "|" +
                                String.format("%" + col[5] + "s", (ent.getMarker() != -1 ? "" + ent.getMarker() : "-")) + "|" +
                                String.format("%-" + col[6] + "s", MapUtils.colorToString(ent.getMarkerColor())) + "|" +
                                String.format("%-" + col[7] + "s", MapUtils.colorToString(ent.getLineColor())) + "|" +
                                String.format("%-" + col[8] + "s", MapUtils.colorToString(ent.getFillColor())) + "|" +
                                String.format("%" + col[9] + "s", "" + ent.getShapeCount()) + "|" +
                                String.format("%" + col[10] + "s", "" + ent.getPointCount()) + "|"
                        );
                        publishProgress(new Integer[]{++progress});
                    }
                    // write data rows - subsurveys' entities
                    for (Survey sub : survey.getSubsurveys()) {
                        for (SurveyEntity ent : sub.getEntities()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(os);
                                return RESULT_CANCELLED;
                            }

                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                    String.format("%" + col[1] + "s", "" + ent.getEntity().getId()) + "|" +
                                    String.format("%-" + col[2] + "s", "" + ent.getEntity().getLabel()) + "|" +
                                    String.format("%-" + col[3] + "s", "" + ent.getEntity().getNotes()) + "|" +
                                    String.format("%-" + col[4] + "s", "" + BitmapUtils.getEntityTypeName(ent.getEntity().getType())) + "|" +
                                    String.format("%" + col[5] + "s", (ent.getMarker() != -1 ? "" + ent.getMarker() : "-")) + "|" +
                                    String.format("%-" + col[6] + "s", MapUtils.colorToString(ent.getMarkerColor())) + "|" +
                                    String.format("%-" + col[7] + "s", MapUtils.colorToString(ent.getLineColor())) + "|" +
                                    String.format("%-" + col[8] + "s", MapUtils.colorToString(ent.getFillColor())) + "|" +
                                    String.format("%" + col[9] + "s", "" + ent.getShapeCount()) + "|" +
                                    String.format("%" + col[10] + "s", "" + ent.getPointCount()) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                }

                // shapes table
                if(survey.countShapes() != 0) {
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // shapes heading
                    ExportWriter.writeLine(os, "" + getString(R.string.shapes_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.position_sc).length(),
                            getString(R.string.type_sc).length(),
                            getString(R.string.points_sc).length()
                    };

                    // In the shapes table the parent column holds the owning entity's id, so its
                    // width is taken over all entities.
                    for (SurveyEntity ent : (ArrayList<SurveyEntity>) survey.collectAllEntities()) {
                        col[0] = Math.max(col[0], ("" + ent.getEntity().getId()).length());

                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }
                    }

                    for (PointGroupItem shp : (ArrayList<PointGroupItem>) survey.collectAllShapes()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }

                        col[1] = Math.max(col[1], ("" + shp.getShape().getId()).length());
                        col[2] = Math.max(col[2], shp.getShape().getLabel().length());
                        col[3] = Math.max(col[3], shp.getShape().getNotes().length());
                        // A position of -1 is shown as "-", and any other position as its number.
                        // The rows below use the same rule, so position 105 widens the column to
                        // 3.
                        col[4] = Math.max(col[4], (shp.getPosition() != -1 ? "" + shp.getPosition() : "-").length());
                        col[5] = Math.max(col[5], BitmapUtils.getShapeTypeName(shp.getShape().getType()).length());
                        col[6] = Math.max(col[6], ("" + shp.getNumPoints()).length());
                    }

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.position_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.type_sc)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.points_sc)) + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                    );
                    publishProgress(new Integer[]{++progress});

                    // write data rows - own entities
                    for (SurveyEntity ent : survey.getEntities()) {
                        for (PointGroupItem shp : ent.getShapes()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(os);
                                return RESULT_CANCELLED;
                            }

                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + ent.getEntity().getId()) + "|" +
                                    String.format("%" + col[1] + "s", "" + shp.getShape().getId()) + "|" +
                                    String.format("%-" + col[2] + "s", shp.getShape().getLabel()) + "|" +
                                    String.format("%-" + col[3] + "s", shp.getShape().getNotes()) + "|" +
                                    String.format("%" + col[4] + "s", "" + (shp.getPosition() != -1 ? "" + shp.getPosition() : "-")) + "|" +
                                    String.format("%-" + col[5] + "s", BitmapUtils.getShapeTypeName(shp.getShape().getType())) + "|" +
                                    String.format("%" + col[6] + "s", "" + shp.getNumPoints()) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data rows - subsurveys' entities
                    for (Survey sub : survey.getSubsurveys()) {
                        for (SurveyEntity ent : sub.getEntities()) {
                            for (PointGroupItem shp : ent.getShapes()) {
                                if (isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(os);
                                    return RESULT_CANCELLED;
                                }

                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + ent.getEntity().getId()) + "|" +
                                        String.format("%" + col[1] + "s", "" + shp.getShape().getId()) + "|" +
                                        String.format("%-" + col[2] + "s", "" + shp.getShape().getLabel()) + "|" +
                                        String.format("%-" + col[3] + "s", "" + shp.getShape().getNotes()) + "|" +
                                        String.format("%" + col[4] + "s", "" + (shp.getPosition() != -1 ? "" + shp.getPosition() : "-")) + "|" +
                                        String.format("%-" + col[5] + "s", BitmapUtils.getShapeTypeName(shp.getShape().getType())) + "|" +
                                        String.format("%" + col[6] + "s", "" + shp.getNumPoints()) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }
                }

                // points table
                if(survey.countPoints() != 0){
                    if(isExportInProgress(SurveysFragment.this)){
                        ExportWriter.closeStream(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // points heading
                    ExportWriter.writeLine(os, "" + getString(R.string.points_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // The three grid columns start at 2 because their headers are the fixed
                    // two-character labels "E:", "N:" and "Z:" written below, not string
                    // resources. The order of this array fixes the order of every banner, header,
                    // rule and data cell in the points table.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.position_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),
                            getString(R.string.hdop_sc).length(),
                            getString(R.string.vdop_sc).length(),
                            getString(R.string.haccuracy).length(),
                            getString(R.string.vaccuracy).length(),
                            getString(R.string.hmeas_sc).length(),
                            getString(R.string.vmeas_sc).length(),
                            getString(R.string.timestamp_sc).length()
                    };

                    // Points are listed under shapes, so the parent width is taken from every
                    // shape id.
                    for(PointGroupItem shp : (ArrayList<PointGroupItem>) survey.collectAllShapes()){
                        col[0] = Math.max(col[0], ("" + shp.getShape().getId()).length());

                        if(isExportInProgress(SurveysFragment.this)){
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }
                    }

                    // Point widths come from collectAllPoints. Each point is loaded into
                    // globConverter before any of its columns are measured.
                    for(ShapePoint pt : (ArrayList<ShapePoint>) survey.collectAllPoints()){
                        if(isExportInProgress(SurveysFragment.this)){
                            ExportWriter.closeStream(os);
                            return RESULT_CANCELLED;
                        }

                        // globConverter keeps the point last passed to setGeodeticDefault, and
                        // every format call after it reads that point. The sizing pass loads each
                        // point before measuring, exactly as the writing pass does, so both passes
                        // measure the same strings.
                        globConverter.setGeodeticDefault(
                                getSettings(SurveysFragment.this).crsCode,
                                pt.getPoint().getLabel(),
                                pt.getPoint().getLatitude(),
                                pt.getPoint().getLongitude(),
                                pt.getPoint().getAltitude(),
                                pt.getPoint().getHeight()
                        );

                        col[1] = Math.max(col[1], ("" + pt.getPoint().getId()).length());
                        col[2] = Math.max(col[2], pt.getPoint().getLabel().length());
                        col[3] = Math.max(col[3], pt.getPoint().getNotes().length());
                        col[4] = Math.max(col[4], (pt.getPosition() != -1 ? "" + pt.getPosition() : "-").length());

                        col[5] = Math.max(col[5], globConverter.formatPhiWithUnit(true).length());
                        col[6] = Math.max(col[6], globConverter.formatLambdaWithUnit(true).length());
                        col[7] = Math.max(col[7], globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true).length());
                        col[8] = Math.max(col[8], globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                        col[9] = Math.max(col[9], globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                        col[10] = Math.max(col[10], globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                        col[11] = Math.max(col[11], globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true).length());

                        // Locale.US keeps the decimal separator a dot on any device, so the
                        // measured text is what gets written. An HDOP of 12.34 prints as "12.3", 4
                        // characters.
                        col[12] = Math.max(col[12], String.format(Locale.US, "%.1f", pt.getPoint().getHdop()).length());
                        col[13] = Math.max(col[13], String.format(Locale.US, "%.1f", pt.getPoint().getVdop()).length());
                        col[14] = Math.max(col[14], MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, pt.getPoint().getHorizontalAccuracy(), 2, true).length());
                        col[15] = Math.max(col[15], MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, pt.getPoint().getVerticalAccuracy(), 2, true).length());
                        col[16] = Math.max(col[16], ("" + pt.getPoint().getHMeasurements()).length());
                        col[17] = Math.max(col[17], ("" + pt.getPoint().getVMeasurements()).length());

                        col[18] = Math.max(col[18], dateFormatter.format(pt.getPoint().getTimestamp()).length());
                    }

                    // write heading rows
                    String headerWGS84 = getString(R.string.cwgs84);
                    // The grid header names the coordinate system chosen in settings, the same one
                    // each point is converted into with setGeodeticDefault.
                    String headerUTM = MapUtils.getCoordinateSystemName(getContext(), getSettings(SurveysFragment.this).crsCode).toString();

                    // The five leading columns plus the four inner "|" between them give colLenDEF
                    // + 4. The leading space takes the place of the outer "|". With widths 6, 2,
                    // 5, 5 and 3 that is 21 + 4 = 25 padded characters after the space, matching
                    // the rule line up to its sixth "|". Each three-column coordinate group adds
                    // its two inner separators, hence + 2.
                    int colLenDEF = col[0] + col[1] + col[2] + col[3] + col[4];
                    int colLenX1 = col[5] + col[6] + col[7];
                    int colLenX2 = col[8] + col[9] + col[10];
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (colLenDEF + 4) + "s", " ") + "|"
                                    + String.format("%-" + (colLenX1 + 2) + "s", headerWGS84) + "|"
                                    + String.format("%-" + (colLenX2 + 2) + "s", headerUTM) + "|"
                    );
                    // The rule is built once and written twice, above and below the column
                    // headers, so both lines are identical.
                    String nTurn = "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[11] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[12] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[13] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[14] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[15] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[16] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[17] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[18] + "d", 0).replace("0", "-") + "|";
                    // The points table layout is banner, rule, headers, rule, then rows. The
                    // progress step after the second rule counts this whole heading block once.
                    ExportWriter.writeLine(os, nTurn);

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.position_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.lat)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.lon)) + "|"
                                    + String.format("%-" + col[7] + "s", getString(R.string.alt)) + "|"
                                    + String.format("%-" + col[8] + "s", "E:") + "|"
                                    + String.format("%-" + col[9] + "s", "N:") + "|"
                                    + String.format("%-" + col[10] + "s", "Z:") + "|"
                                    + String.format("%-" + col[11] + "s", getString(R.string.height)) + "|"
                                    + String.format("%-" + col[12] + "s", getString(R.string.hdop_sc)) + "|"
                                    + String.format("%-" + col[13] + "s", getString(R.string.vdop_sc)) + "|"
                                    + String.format("%-" + col[14] + "s", getString(R.string.haccuracy)) + "|"
                                    + String.format("%-" + col[15] + "s", getString(R.string.vaccuracy)) + "|"
                                    + String.format("%-" + col[16] + "s", getString(R.string.hmeas_sc)) + "|"
                                    + String.format("%-" + col[17] + "s", getString(R.string.vmeas_sc)) + "|"
                                    + String.format("%-" + col[18] + "s", getString(R.string.timestamp_sc)) + "|"
                    );
                    ExportWriter.writeLine(os, nTurn);
                    publishProgress(new Integer[]{++progress});

                    // write data lines - own shapes
                    for (PointGroupItem shp : (ArrayList<PointGroupItem>) survey.collectOwnShapes()) {
                        for (ShapePoint pt : shp.getPoints()) {
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.closeStream(os);
                                return RESULT_CANCELLED;
                            }

                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    pt.getPoint().getLabel(),
                                    pt.getPoint().getLatitude(),
                                    pt.getPoint().getLongitude(),
                                    pt.getPoint().getAltitude(),
                                    pt.getPoint().getHeight()
                            );

                            ExportWriter.writeLine(os, "|" +
                                            String.format("%" + col[0] + "s", "" + shp.getShape().getId()) + "|" +
                                            String.format("%" + col[1] + "s", "" + pt.getPoint().getId()) + "|" +
                                            String.format("%-" + col[2] + "s", "" + pt.getPoint().getLabel()) + "|" +
                                            String.format("%-" + col[3] + "s", "" + pt.getPoint().getNotes()) + "|" +
                                            String.format("%" + col[4] + "s", "" + (pt.getPosition() != -1 ? "" + pt.getPosition() : "-")) + "|" +
                                            String.format("%" + col[5] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                            String.format("%" + col[6] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                            String.format("%" + col[7] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                            String.format("%" + col[8] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                            String.format("%" + col[9] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                            String.format("%" + col[10] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                            String.format("%" + col[11] + "s", globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                            String.format("%" + col[12] + "s", String.format(Locale.US, "%.1f", pt.getPoint().getHdop())) + "|" +
                                            String.format("%" + col[13] + "s", String.format(Locale.US, "%.1f", pt.getPoint().getVdop())) + "|" +
                                            String.format("%" + col[14] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, pt.getPoint().getHorizontalAccuracy(), 2, true)) + "|" +
                                            String.format("%" + col[15] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, pt.getPoint().getVerticalAccuracy(), 2, true)) + "|" +
                                            String.format("%" + col[16] + "s", "" + pt.getPoint().getHMeasurements()) + "|" +
                                            String.format("%" + col[17] + "s", "" + pt.getPoint().getVMeasurements()) + "|" +
                                            String.format("%" + col[18] + "s", dateFormatter.format(pt.getPoint().getTimestamp())) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data lines - subsurveys' shapes
                    for (Survey sub : survey.getSubsurveys()) {
                        for (SurveyEntity ent : sub.getEntities()) {
                            for (PointGroupItem shp : ent.getShapes()) {
                                for (ShapePoint pt : shp.getPoints()) {
                                    if(isExportInProgress(SurveysFragment.this)){
                                        ExportWriter.closeStream(os);
                                        return RESULT_CANCELLED;
                                    }

                                    globConverter.setGeodeticDefault(
                                            getSettings(SurveysFragment.this).crsCode,
                                            pt.getPoint().getLabel(),
                                            pt.getPoint().getLatitude(),
                                            pt.getPoint().getLongitude(),
                                            pt.getPoint().getAltitude(),
                                            pt.getPoint().getHeight()
                                    );

                                    ExportWriter.writeLine(os, "|" +
                                                    String.format("%" + col[0] + "s", "" + shp.getShape().getId()) + "|" +
                                                    String.format("%" + col[1] + "s", "" + pt.getPoint().getId()) + "|" +
                                                    String.format("%-" + col[2] + "s", "" + pt.getPoint().getLabel()) + "|" +
                                                    String.format("%-" + col[3] + "s", "" + pt.getPoint().getNotes()) + "|" +
                                                    String.format("%" + col[4] + "s", "" + (pt.getPosition() != -1 ? "" + pt.getPosition() : "-")) + "|" +
                                                    String.format("%" + col[5] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                                    String.format("%" + col[6] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                                    String.format("%" + col[7] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                                    String.format("%" + col[8] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                                    String.format("%" + col[9] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                                    String.format("%" + col[10] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                                    String.format("%" + col[11] + "s", globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                                    String.format("%" + col[12] + "s", String.format(Locale.US, "%.1f", pt.getPoint().getHdop())) + "|" +
                                                    String.format("%" + col[13] + "s", String.format(Locale.US, "%.1f", pt.getPoint().getVdop())) + "|" +
                                                    String.format("%" + col[14] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, pt.getPoint().getHorizontalAccuracy(), 2, true)) + "|" +
                                                    String.format("%" + col[15] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, pt.getPoint().getVerticalAccuracy(), 2, true)) + "|" +
                                                    String.format("%" + col[16] + "s", "" + pt.getPoint().getHMeasurements()) + "|" +
                                                    String.format("%" + col[17] + "s", "" + pt.getPoint().getVMeasurements()) + "|" +
                                                    String.format("%" + col[18] + "s", dateFormatter.format(pt.getPoint().getTimestamp())) + "|"
                                    );
                                    publishProgress(new Integer[]{++progress});
                                }
                            }
                        }
                    }
                }

                // areas table
                if(survey.countAreas() != 0){
                    if(isExportInProgress(SurveysFragment.this)){
                        ExportWriter.closeStream(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // areas heading
                    ExportWriter.writeLine(os, "" + getString(R.string.contours_areas_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.units_sc).length(),
                            getString(R.string.step_sc).length(),
                            getString(R.string.readings_sc).length(),
                            getString(R.string.points_sc).length(),
                            getString(R.string.faces_sc).length(),
                            getString(R.string.contours_sc).length(),
                            getString(R.string.linepoints_sc).length()
                    };

                    // Area rows name their survey as parent, so col[0] covers the root survey id
                    // and every listed subsurvey id.
                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for(Survey sub : survey.getSubsurveys()){
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                    }

                    for(SurveyPlan ar : (ArrayList<SurveyPlan>) survey.collectAllAreas()){
                        col[1] = Math.max(col[1], ("" + ar.getArea().getId()).length());
                        col[2] = Math.max(col[2], ar.getArea().getLabel().length());
                        col[3] = Math.max(col[3], ar.getArea().getNotes().length());
                        col[4] = Math.max(col[4], ar.getArea().getMonthName().length());
                        col[5] = Math.max(col[5], ar.getArea().formatPrefStep().length());

                        col[6] = Math.max(col[6], ("" + ar.getMeasPointCount()).length());
                        col[7] = Math.max(col[7], ("" + ar.getRefPointCount()).length());
                        col[8] = Math.max(col[8], ("" + ar.getFaceCount()).length());
                        col[9] = Math.max(col[9], ("" + ar.getContourCount()).length());
                        col[10] = Math.max(col[10], ("" + ar.getTotalContourPoints()).length());
                    }

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.units_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.step_sc)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.readings_sc)) + "|"
                                    + String.format("%-" + col[7] + "s", getString(R.string.points_sc)) + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.faces_sc)) + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.contours_sc)) + "|"
                                    + String.format("%-" + col[10] + "s", getString(R.string.linepoints_sc)) + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                    );
                    publishProgress(new Integer[]{++progress});

                    // write data lines - own areas
                    for (SurveyPlan ar : survey.getAreas()) {
                        ExportWriter.writeLine(os, "|" +
                                String.format("%-" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|" +
                                String.format("%-" + col[1] + "s", "" + ar.getArea().getId()) + "|" +
                                String.format("%-" + col[2] + "s", ar.getArea().getLabel()) + "|" +
                                String.format("%-" + col[3] + "s", ar.getArea().getNotes()) + "|" +
                                String.format("%-" + col[4] + "s", ar.getArea().getMonthName()) + "|" +
                                String.format("%" + col[5] + "s", ar.getArea().formatPrefStep()) + "|" +
                                String.format("%" + col[6] + "s", "" + ar.getMeasPointCount()) + "|" +
                                String.format("%" + col[7] + "s", "" + ar.getRefPointCount()) + "|" +
                                String.format("%" + col[8] + "s", "" + ar.getFaceCount()) + "|" +
                                String.format("%" + col[9] + "s", "" + ar.getContourCount()) + "|" +
                                String.format("%" + col[10] + "s", "" + ar.getTotalContourPoints()) + "|"
                        );
                        publishProgress(new Integer[]{++progress});
                    }
                    // write data lines - subsurveys' areas
                    for(Survey sub : survey.getSubsurveys()){
                        for(SurveyPlan ar : sub.getAreas()){
                            ExportWriter.writeLine(os, "|" +
                                    String.format("%-" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                    String.format("%-" + col[1] + "s", "" + ar.getArea().getId()) + "|" +
                                    String.format("%-" + col[2] + "s", ar.getArea().getLabel()) + "|" +
                                    String.format("%-" + col[3] + "s", ar.getArea().getNotes()) + "|" +
                                    String.format("%-" + col[4] + "s", ar.getArea().getMonthName()) + "|" +
                                    String.format("%" + col[5] + "s", ar.getArea().formatPrefStep()) + "|" +
                                    String.format("%" + col[6] + "s", "" + ar.getMeasPointCount()) + "|" +
                                    String.format("%" + col[7] + "s", "" + ar.getRefPointCount()) + "|" +
                                    String.format("%" + col[8] + "s", "" + ar.getFaceCount()) + "|" +
                                    String.format("%" + col[9] + "s", "" + ar.getContourCount()) + "|" +
                                    String.format("%" + col[10] + "s", "" + ar.getTotalContourPoints()) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                }

                // readings table
                if(survey.sumAreaA() != 0){
                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // readings heading
                    ExportWriter.writeLine(os, "" + getString(R.string.readings_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.point_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),
                            getString(R.string.hdop_sc).length(),
                            getString(R.string.vdop_sc).length(),
                            getString(R.string.haccuracy).length(),
                            getString(R.string.vaccuracy).length(),
                            getString(R.string.timestamp_sc).length()
                    };

                    // Reading rows name the survey that owns the area, so the parent width covers
                    // the root and every listed subsurvey.
                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for(Survey sub : survey.getSubsurveys()){
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                    }

                    // Every reading of every area is loaded with its id as the name, so the point
                    // column is measured from that name and all coordinate columns from the same
                    // converted values.
                    for(SurveyPlan ar : (ArrayList<SurveyPlan>) survey.collectAllAreas()){
                        for(Reading rd : ar.getMeasPoints()){
                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + rd.getId(),
                                    rd.getLatitude(),
                                    rd.getLongitude(),
                                    rd.getAltitude(),
                                    rd.getHeight()
                            );

                            col[1] = Math.max(col[1], globConverter.getName().length());
                            col[2] = Math.max(col[2], globConverter.formatPhiWithUnit(true).length());
                            col[3] = Math.max(col[3], globConverter.formatLambdaWithUnit(true).length());
                            col[4] = Math.max(col[4], globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true).length());
                            col[5] = Math.max(col[5], globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[6] = Math.max(col[6], globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[7] = Math.max(col[7], globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[8] = Math.max(col[8], globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true).length());

                            col[9] = Math.max(col[9], String.format(Locale.US,"%.1f", rd.getHdop()).length());
                            col[10] = Math.max(col[10], String.format(Locale.US,"%.1f", rd.getVdop()).length());
                            col[11] = Math.max(col[11], MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rd.getHorizontalAccuracy(), 2, true).length());
                            col[12] = Math.max(col[12], MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rd.getVerticalAccuracy(), 2, true).length());

                            col[13] = Math.max(col[13], dateFormatter.format(rd.getTimestamp()).length());
                        }
                    }

                    // write heading rows
                    String headerWGS84 = getString(R.string.cwgs84);
                    String headerUTM = MapUtils.getCoordinateSystemName(getContext(), getSettings(SurveysFragment.this).crsCode).toString();

                    // Only two columns lead here, parent and point, so there is one inner
                    // separator: colLenDEF + 1.
                    int colLenDEF = col[0] + col[1];
                    int colLenX1 = col[2] + col[3] + col[4];
                    int colLenX2 = col[5] + col[6] + col[7];
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (colLenDEF + 1) + "s", " ") + "|"
                                    + String.format("%-" + (colLenX1 + 2) + "s", headerWGS84) + "|"
                                    + String.format("%-" + (colLenX2 + 2) + "s", headerUTM) + "|"
                    );
                    String nTurn = "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[11] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[12] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[13] + "d", 0).replace("0", "-") + "|";
                    ExportWriter.writeLine(os, nTurn);

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.point_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.lat)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.lon)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.alt)) + "|"
                                    + String.format("%-" + col[5] + "s", "E:") + "|"
                                    + String.format("%-" + col[6] + "s", "N:") + "|"
                                    + String.format("%-" + col[7] + "s", "Z:") + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.height)) + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.hdop_sc)) + "|"
                                    + String.format("%-" + col[10] + "s", getString(R.string.vdop_sc)) + "|"
                                    + String.format("%-" + col[11] + "s", getString(R.string.haccuracy)) + "|"
                                    + String.format("%-" + col[12] + "s", getString(R.string.vaccuracy)) + "|"
                                    + String.format("%-" + col[13] + "s", getString(R.string.timestamp_sc)) + "|"
                    );
                    ExportWriter.writeLine(os, nTurn);

                    // write data lines - own
                    for (SurveyPlan ar : survey.getAreas()) {
                        // The loop runs up to getMeasPointCount() and reads
                        // getMeasPoints().get(i). The count must not exceed the list size, or
                        // get(i) throws IndexOutOfBoundsException.
                        for(int i = 0; i < ar.getMeasPointCount(); i++){
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.closeStream(os);
                                return RESULT_CANCELLED;
                            }

                            Reading rd = ar.getMeasPoints().get(i);

                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + rd.getId(),
                                    rd.getLatitude(),
                                    rd.getLongitude(),
                                    rd.getAltitude(),
                                    rd.getHeight()
                            );

                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|" +
                                    String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                    String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[4] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                    String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[6] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[7] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[8] + "s", globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                    String.format("%" + col[9] + "s", String.format(Locale.US,"%.1f", rd.getHdop())) + "|" +
                                    String.format("%" + col[10] + "s", String.format(Locale.US,"%.1f", rd.getVdop())) + "|" +
                                    String.format("%" + col[11] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rd.getHorizontalAccuracy(), 2, true)) + "|" +
                                    String.format("%" + col[12] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rd.getVerticalAccuracy(), 2, true)) + "|" +
                                    String.format("%" + col[13] + "s", dateFormatter.format(rd.getTimestamp())) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data lines - subsurveys
                    for(Survey sub : survey.getSubsurveys()){
                        for(SurveyPlan ar : sub.getAreas()){
                            for(int i = 0; i < ar.getMeasPointCount(); i++){
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.closeStream(os);
                                    return RESULT_CANCELLED;
                                }

                                Reading rd = ar.getMeasPoints().get(i);

                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).crsCode,
                                        "" + rd.getId(),
                                        rd.getLatitude(),
                                        rd.getLongitude(),
                                        rd.getAltitude(),
                                        rd.getHeight()
                                );

                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                        String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                        String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[4] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                        String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[6] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[7] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[8] + "s", globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                        String.format("%" + col[9] + "s", String.format(Locale.US, "%.1f", rd.getHdop())) + "|" +
                                        String.format("%" + col[10] + "s", String.format(Locale.US, "%.1f", rd.getVdop())) + "|" +
                                        String.format("%" + col[11] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rd.getHorizontalAccuracy(), 2, true)) + "|" +
                                        String.format("%" + col[12] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rd.getVerticalAccuracy(), 2, true)) + "|" +
                                        String.format("%" + col[13] + "s", dateFormatter.format(rd.getTimestamp())) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }
                }

                // reference points table
                if(survey.sumAreaB() != 0){
                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // reference points heading
                    ExportWriter.writeLine(os, "" + getString(R.string.refpoints_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // The reference-point table uses the readings layout without the timestamp
                    // column, 13 columns in all. Header, rule and rows must keep that count.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.point_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),
                            getString(R.string.hdop_sc).length(),
                            getString(R.string.vdop_sc).length(),
                            getString(R.string.haccuracy).length(),
                            getString(R.string.vaccuracy).length()
                    };

                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for(Survey sub : survey.getSubsurveys()){
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                    }

                    // Each reference point is loaded exactly as in the rows below, with its id as
                    // the name, before its widths are taken.
                    for(SurveyPlan ar : (ArrayList<SurveyPlan>) survey.collectAllAreas()){
                        for(ReferencePoint rt : ar.getRefPoints()){
                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + rt.getId(),
                                    rt.getLatitude(),
                                    rt.getLongitude(),
                                    rt.getAltitude(),
                                    rt.getHeight()
                            );

                            col[1] = Math.max(col[1], globConverter.getName().length());
                            col[2] = Math.max(col[2], globConverter.formatPhiWithUnit(true).length());
                            col[3] = Math.max(col[3], globConverter.formatLambdaWithUnit(true).length());
                            col[4] = Math.max(col[4], globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true).length());
                            col[5] = Math.max(col[5], globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[6] = Math.max(col[6], globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[7] = Math.max(col[7], globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[8] = Math.max(col[8], globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true).length());

                            col[9] = Math.max(col[9], String.format(Locale.US,"%.1f", rt.getHdop()).length());
                            col[10] = Math.max(col[10], String.format(Locale.US,"%.1f", rt.getVdop()).length());
                            col[11] = Math.max(col[11], MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rt.getHorizontalAccuracy(), 2, true).length());
                            col[12] = Math.max(col[12], MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rt.getVerticalAccuracy(), 2, true).length());
                        }
                    }

                    // write heading rows
                    String headerWGS84 = getString(R.string.cwgs84);
                    String headerUTM = MapUtils.getCoordinateSystemName(getContext(), getSettings(SurveysFragment.this).crsCode).toString();

                    int colLenDef = col[0] + col[1];
                    int colLenX1 = col[2] + col[3] + col[4];
                    int colLenX2 = col[5] + col[6] + col[7];
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (colLenDef + 1) + "s", " ") + "|"
                                    + String.format("%-" + (colLenX1 + 2) + "s", headerWGS84) + "|"
                                    + String.format("%-" + (colLenX2 + 2) + "s", headerUTM) + "|"
                    );
                    String nTurn = "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[11] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[12] + "d", 0).replace("0", "-") + "|";
                    ExportWriter.writeLine(os, nTurn);

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.point_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.lat)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.lon)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.alt)) + "|"
                                    + String.format("%-" + col[5] + "s", "E:") + "|"
                                    + String.format("%-" + col[6] + "s", "N:") + "|"
                                    + String.format("%-" + col[7] + "s", "Z:") + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.height)) + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.hdop_sc)) + "|"
                                    + String.format("%-" + col[10] + "s", getString(R.string.vdop_sc)) + "|"
                                    + String.format("%-" + col[11] + "s", getString(R.string.haccuracy)) + "|"
                                    + String.format("%-" + col[12] + "s", getString(R.string.vaccuracy)) + "|"
                    );
                    ExportWriter.writeLine(os, nTurn);

                    // write data lines - own
                    for (SurveyPlan ar : survey.getAreas()) {
                        // The same rule applies to reference points: getRefPointCount() must not
                        // exceed getRefPoints().size().
                        for(int i = 0; i < ar.getRefPointCount(); i++){
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.closeStream(os);
                                return RESULT_CANCELLED;
                            }

                            ReferencePoint rt = ar.getRefPoints().get(i);

                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + rt.getId(),
                                    rt.getLatitude(),
                                    rt.getLongitude(),
                                    rt.getAltitude(),
                                    rt.getHeight()
                            );

                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|" +
                                    String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                    String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[4] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                    String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[6] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[7] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[8] + "s", globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                    String.format("%" + col[9] + "s", String.format(Locale.US,"%.1f", rt.getHdop())) + "|" +
                                    String.format("%" + col[10] + "s", String.format(Locale.US,"%.1f", rt.getVdop())) + "|" +
                                    String.format("%" + col[11] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rt.getHorizontalAccuracy(), 2, true)) + "|" +
                                    String.format("%" + col[12] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rt.getVerticalAccuracy(), 2, true)) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data lines - subsurveys
                    for(Survey sub : survey.getSubsurveys()){
                        for(SurveyPlan ar : sub.getAreas()){
                            for(int i = 0; i < ar.getRefPointCount(); i++){
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.closeStream(os);
                                    return RESULT_CANCELLED;
                                }

                                ReferencePoint rt = ar.getRefPoints().get(i);

                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).crsCode,
                                        "" + rt.getId(),
                                        rt.getLatitude(),
                                        rt.getLongitude(),
                                        rt.getAltitude(),
                                        rt.getHeight()
                                );

                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                        String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                        String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[4] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                        String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[6] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[7] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[8] + "s", globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                        String.format("%" + col[9] + "s", String.format(Locale.US, "%.1f", rt.getHdop())) + "|" +
                                        String.format("%" + col[10] + "s", String.format(Locale.US, "%.1f", rt.getVdop())) + "|" +
                                        String.format("%" + col[11] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rt.getHorizontalAccuracy(), 2, true)) + "|" +
                                        String.format("%" + col[12] + "s", MapUtils.formatDistance(getContext(), getSettings(SurveysFragment.this).units, rt.getVerticalAccuracy(), 2, true)) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }
                }

                // faces table, followed by the contours table
                if(survey.sumAreaY() != 0){
                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // faces heading
                    ExportWriter.writeLine(os, "" + getString(R.string.faces_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // This array holds 23 widths: parent, face, then lat, lon, alt, E, N, Z and
                    // height for each of the three vertices. Indices 2–8, 9–15 and 16–22 belong to
                    // vertex 1, 2 and 3.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.face_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),

                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),

                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length()
                    };

                    // The parent width covers the root, every listed subsurvey id and the area ids
                    // that the face rows write.
                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for(Survey sub : survey.getSubsurveys()){
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                    }

                    for(SurveyPlan ar : (ArrayList<SurveyPlan>) survey.collectAllAreas()){
                        col[0] = Math.max(col[0], ("" + ar.getArea().getId()).length());
                        for(Face fc : ar.getFaces()) {
                            // No altitude is taken from a face; NaN is passed in that slot for all
                            // three vertices. The face id becomes the name in all three
                            // converters, and col[1] is measured from it.
                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + fc.getId(),
                                    fc.getLatitude1(),
                                    fc.getLongitude1(),
                                    Double.NaN,
                                    fc.getHeight1()
                            );
                            globEndPlacemarks.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + fc.getId(),
                                    fc.getLatitude2(),
                                    fc.getLongitude2(),
                                    Double.NaN,
                                    fc.getHeight2()
                            );
                            globEndBearing.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + fc.getId(),
                                    fc.getLatitude3(),
                                    fc.getLongitude3(),
                                    Double.NaN,
                                    fc.getHeight3()
                            );

                            col[1] = Math.max(col[1], globConverter.getName().length());

                            col[2] = Math.max(col[2], globConverter.formatPhiWithUnit(true).length());
                            col[3] = Math.max(col[3], globConverter.formatLambdaWithUnit(true).length());
                            col[4] = Math.max(col[4], globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true).length());
                            col[5] = Math.max(col[5], globConverter.formatGx(getContext(), getSettings(SurveysFragment.this).unitsEnz, true, true).length());
                            col[6] = Math.max(col[6], globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[7] = Math.max(col[7], globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[8] = Math.max(col[8], globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true).length());

                            col[9] = Math.max(col[9], globEndPlacemarks.formatPhiWithUnit(true).length());
                            col[10] = Math.max(col[10], globEndPlacemarks.formatLambdaWithUnit(true).length());
                            col[11] = Math.max(col[11], globEndPlacemarks.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true).length());
                            col[12] = Math.max(col[12], globEndPlacemarks.formatGx(getContext(), getSettings(SurveysFragment.this).unitsEnz, true, true).length());
                            col[13] = Math.max(col[13], globEndPlacemarks.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[14] = Math.max(col[14], globEndPlacemarks.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[15] = Math.max(col[15], globEndPlacemarks.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true).length());

                            col[16] = Math.max(col[16], globEndBearing.formatPhiWithUnit(true).length());
                            col[17] = Math.max(col[17], globEndBearing.formatLambdaWithUnit(true).length());
                            col[18] = Math.max(col[18], globEndBearing.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true).length());
                            col[19] = Math.max(col[19], globEndBearing.formatGx(getContext(), getSettings(SurveysFragment.this).unitsEnz, true, true).length());
                            col[20] = Math.max(col[20], globEndBearing.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[21] = Math.max(col[21], globEndBearing.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                            col[22] = Math.max(col[22], globEndBearing.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true).length());
                        }
                    }

                    // write heading rows
                    String headerWGS84 = getString(R.string.cwgs84);
                    String headerUTM = MapUtils.getCoordinateSystemName(getContext(), getSettings(SurveysFragment.this).crsCode).toString();

                    // This is the points-table banner arithmetic with two leading columns (+1) and
                    // three-column coordinate groups (+2). The height columns col[8] and col[15]
                    // get a blank cell of their own width, so the X2 and X3 groups start above
                    // their own lat columns.
                    int colLenDef = col[0] + col[1];
                    int colLenX1 = col[2] + col[3] + col[4];
                    int colLenX2 = col[5] + col[6] + col[7];
                    int colLenX3 = col[9] + col[10] + col[11];
                    int colLenX4 = col[12] + col[13] + col[14];
                    int colLenX5 = col[16] + col[17] + col[18];
                    int colLenX6 = col[19] + col[20] + col[21];

                    // For each vertex the banner spans a WGS84 group, a grid group and then a
                    // blank height cell. After the X3 grid group, the last height column, col[22],
                    // gets no banner cell, so this line ends before the rule and header rows do.
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (colLenDef + 1) + "s", " ") + "|"
                                    + String.format("%-" + (colLenX1 + 2) + "s", "X1 - " + headerWGS84) + "|"
                                    + String.format("%-" + (colLenX2 + 2) + "s", "X1 - " + headerUTM) + "|"
                                    + String.format("%-" + col[8] + "s", " ") + "|"

                                    + String.format("%-" + (colLenX3 + 2) + "s", "X2 - " + headerWGS84) + "|"
                                    + String.format("%-" + (colLenX4 + 2) + "s", "X2 - " + headerUTM) + "|"
                                    + String.format("%-" + col[15] + "s", " ") + "|"

                                    + String.format("%-" + (colLenX5 + 2) + "s", "X3 - " + headerWGS84) + "|"
                                    + String.format("%-" + (colLenX6 + 2) + "s", "X3 - " + headerUTM) + "|"
                    );
                    // The trailing numbers count the 23 columns: parent, face, then seven per
                    // vertex. The header row and every data row must keep this count and order.
                    String nTurn = "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|" // 1
                            + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|" // 2
                            + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|" // 3
                            + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|" // 4
                            + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|" // 5
                            + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|" // 6
                            + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|" // 7
                            + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|" // 8
                            + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|" // 9

                            + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|" // 10
                            + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|" // 11
                            + String.format("%0" + col[11] + "d", 0).replace("0", "-") + "|" // 12
                            + String.format("%0" + col[12] + "d", 0).replace("0", "-") + "|" // 13
                            + String.format("%0" + col[13] + "d", 0).replace("0", "-") + "|" // 14
                            + String.format("%0" + col[14] + "d", 0).replace("0", "-") + "|" // 15
                            + String.format("%0" + col[15] + "d", 0).replace("0", "-") + "|" // 16

                            + String.format("%0" + col[16] + "d", 0).replace("0", "-") + "|" // 17
                            + String.format("%0" + col[17] + "d", 0).replace("0", "-") + "|" // 18
                            + String.format("%0" + col[18] + "d", 0).replace("0", "-") + "|" // 19
                            + String.format("%0" + col[19] + "d", 0).replace("0", "-") + "|" // 20
                            + String.format("%0" + col[20] + "d", 0).replace("0", "-") + "|" // 21
                            + String.format("%0" + col[21] + "d", 0).replace("0", "-") + "|" // 22
                            + String.format("%0" + col[22] + "d", 0).replace("0", "-") + "|"; // 23
                    ExportWriter.writeLine(os, nTurn);

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|" // 1
                                    + String.format("%-" + col[1] + "s", getString(R.string.face_sc)) + "|" // 2

                                    + String.format("%-" + col[2] + "s", getString(R.string.lat)) + "|" // 3
                                    + String.format("%-" + col[3] + "s", getString(R.string.lon)) + "|" // 4
                                    + String.format("%-" + col[4] + "s", getString(R.string.alt)) + "|" // 5
                                    + String.format("%-" + col[5] + "s", "E:") + "|" // 6
                                    + String.format("%-" + col[6] + "s", "N:") + "|" // 7
                                    + String.format("%-" + col[7] + "s", "Z:") + "|" // 8
                                    + String.format("%-" + col[8] + "s", getString(R.string.height)) + "|" // 9

                                    + String.format("%-" + col[9] + "s", getString(R.string.lat)) + "|" // 10
                                    + String.format("%-" + col[10] + "s", getString(R.string.lon)) + "|" // 11
                                    + String.format("%-" + col[11] + "s", getString(R.string.alt)) + "|" // 12
                                    + String.format("%-" + col[12] + "s", "E:") + "|" // 13
                                    + String.format("%-" + col[13] + "s", "N:") + "|" // 14
                                    + String.format("%-" + col[14] + "s", "Z:") + "|" // 15
                                    + String.format("%-" + col[15] + "s", getString(R.string.height)) + "|" // 16

                                    + String.format("%-" + col[16] + "s", getString(R.string.lat)) + "|" // 17
                                    + String.format("%-" + col[17] + "s", getString(R.string.lon)) + "|" // 18
                                    + String.format("%-" + col[18] + "s", getString(R.string.alt)) + "|" // 19
                                    + String.format("%-" + col[19] + "s", "E:") + "|" // 20
                                    + String.format("%-" + col[20] + "s", "N:") + "|" // 21
                                    + String.format("%-" + col[21] + "s", "Z:") + "|" // 22
                                    + String.format("%-" + col[22] + "s", getString(R.string.height)) + "|" // 23
                    );
                    ExportWriter.writeLine(os, nTurn);

                    // write data lines - own
                    for (SurveyPlan ar : survey.getAreas()) {
                        // getFaceCount() bounds get(i) on getFaces() the same way.
                        for(int i = 0; i < ar.getFaceCount(); i++) {
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.closeStream(os);
                                return RESULT_CANCELLED;
                            }

                            // All three converters are loaded before the row is built, because the
                            // row reads globConverter, globEndPlacemarks and globEndBearing in
                            // turn.
                            Face fc = ar.getFaces().get(i);

                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + fc.getId(),
                                    fc.getLatitude1(),
                                    fc.getLongitude1(),
                                    Double.NaN,
                                    fc.getHeight1()
                            );
                            globEndPlacemarks.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + fc.getId(),
                                    fc.getLatitude2(),
                                    fc.getLongitude2(),
                                    Double.NaN,
                                    fc.getHeight2()
                            );
                            globEndBearing.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).crsCode,
                                    "" + fc.getId(),
                                    fc.getLatitude3(),
                                    fc.getLongitude3(),
                                    Double.NaN,
                                    fc.getHeight3());

                            // A face row's parent cell carries the area id. The vertex groups
                            // follow in the same order as the header row.
                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + ar.getArea().getId()) + "|" +
                                    String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                    String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[4] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                    String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[6] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[7] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[8] + "s", globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +

                                    String.format("%" + col[9] + "s", globEndPlacemarks.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[10] + "s", globEndPlacemarks.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[11] + "s", globEndPlacemarks.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                    String.format("%" + col[12] + "s", globEndPlacemarks.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[13] + "s", globEndPlacemarks.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[14] + "s", globEndPlacemarks.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[15] + "s", globEndPlacemarks.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +

                                    String.format("%" + col[16] + "s", globEndBearing.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[17] + "s", globEndBearing.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[18] + "s", globEndBearing.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                    String.format("%" + col[19] + "s", globEndBearing.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[20] + "s", globEndBearing.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[21] + "s", globEndBearing.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                    String.format("%" + col[22] + "s", globEndBearing.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data lines - subsurveys
                    for(Survey sub : survey.getSubsurveys()){
                        for(SurveyPlan ar : sub.getAreas()){
                            for(int i = 0; i < ar.getFaceCount(); i++) {
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.closeStream(os);
                                    return RESULT_CANCELLED;
                                }

                                Face fc = ar.getFaces().get(i);

                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).crsCode,
                                        "" + fc.getId(),
                                        fc.getLatitude1(),
                                        fc.getLongitude1(),
                                        Double.NaN,
                                        fc.getHeight1()
                                );
                                globEndPlacemarks.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).crsCode,
                                        "" + fc.getId(),
                                        fc.getLatitude2(),
                                        fc.getLongitude2(),
                                        Double.NaN,
                                        fc.getHeight2()
                                );
                                globEndBearing.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).crsCode,
                                        "" + fc.getId(),
                                        fc.getLatitude3(),
                                        fc.getLongitude3(),
                                        Double.NaN,
                                        fc.getHeight3());

                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + ar.getArea().getId()) + "|" +
                                        String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                        String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[4] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                        String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[6] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[7] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[8] + "s", globConverter.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +

                                        String.format("%" + col[9] + "s", globEndPlacemarks.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[10] + "s", globEndPlacemarks.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[11] + "s", globEndPlacemarks.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                        String.format("%" + col[12] + "s", globEndPlacemarks.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[13] + "s", globEndPlacemarks.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[14] + "s", globEndPlacemarks.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[15] + "s", globEndPlacemarks.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +

                                        String.format("%" + col[16] + "s", globEndBearing.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[17] + "s", globEndBearing.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[18] + "s", globEndBearing.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                        String.format("%" + col[19] + "s", globEndBearing.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[20] + "s", globEndBearing.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[21] + "s", globEndBearing.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[22] + "s", globEndBearing.formatHeight(getContext(), getSettings(SurveysFragment.this).units, true)) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // contours heading
                    ExportWriter.writeLine(os, "" + getString(R.string.contour_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // col is rebuilt for a 10-column layout: survey, area, contour label, then the
                    // WGS84 and grid coordinates and height.
                    col = new int[]{
                            getString(R.string.survey_sc).length(),
                            getString(R.string.area_sc).length(),
                            getString(R.string.contour_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length()
                    };

                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for (SurveyPlan ar : survey.getAreas()) {
                        col[1] = Math.max(col[1], ("" + ar.getArea().getId()).length());
                        // This is an indexed loop, so getContourCount() must not exceed
                        // getContours().size(), or get(i) throws IndexOutOfBoundsException.
                        for (int i = 0; i < ar.getContourCount(); i++) {
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.closeStream(os);
                                return RESULT_CANCELLED;
                            }

                            // A contour's label is its index in the area followed by the formatted
                            // level in brackets. If formatDistance gives "12.50" for contour 3,
                            // the label is "3(12.50)", 8 characters. The same expression is
                            // rebuilt for the width, the converter name and the written cell, so
                            // all of them must change together.
                            Contour2 cc = ar.getContours().get(i);
                            // contour label: index followed by the formatted contour level
                            col[2] = Math.max(col[2],
                                    (i + "(" + MapUtils.formatDistance(getContext(), ar.getArea().getPrefMonth(), cc.getContour().getHeight(), 2, false) + ")").length());
                            // Each contour point is loaded with NaN in the altitude slot and the
                            // contour level as its height. The label built above becomes the
                            // converter name.
                            for (ContourPoint cp : cc.getPoints()) {
                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).crsCode,
                                        i + "(" + MapUtils.formatDistance(getContext(), ar.getArea().getPrefMonth(), cc.getContour().getHeight(), 2, false) + ")",
                                        cp.getLinepoint().getY(),
                                        cp.getLinepoint().getX(),
                                        Double.NaN,
                                        cc.getContour().getHeight()
                                );
                                col[3] = Math.max(col[3], globConverter.formatPhiWithUnit(true).length());
                                col[4] = Math.max(col[4], globConverter.formatLambdaWithUnit(true).length());
                                col[5] = Math.max(col[5], globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true).length());
                                col[6] = Math.max(col[6], globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                                col[7] = Math.max(col[7], globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                                col[8] = Math.max(col[8], globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                                col[9] = Math.max(col[9], globConverter.formatHeight(getContext(), ar.getArea().getPrefMonth(), true).length());
                            }
                        }
                    }
                    // This is the same sizing for each listed subsurvey's areas, with the survey
                    // and area widths growing from their ids.
                    for (Survey sub : survey.getSubsurveys()) {
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                        for (SurveyPlan ar : sub.getAreas()) {
                            col[1] = Math.max(col[1], ("" + ar.getArea().getId()).length());
                            for (int i = 0; i < ar.getContourCount(); i++) {
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.closeStream(os);
                                    return RESULT_CANCELLED;
                                }

                                Contour2 cc = ar.getContours().get(i);
                                col[2] = Math.max(col[2],
                                        (i + "(" + MapUtils.formatDistance(getContext(), ar.getArea().getPrefMonth(), cc.getContour().getHeight(), 2, false) + ")").length());
                                for (ContourPoint cp : cc.getPoints()) {
                                    globConverter.setGeodeticDefault(
                                            getSettings(SurveysFragment.this).crsCode,
                                            i + "(" + MapUtils.formatDistance(getContext(), ar.getArea().getPrefMonth(), cc.getContour().getHeight(), 2, false) + ")",
                                            cp.getLinepoint().getY(),
                                            cp.getLinepoint().getX(),
                                            Double.NaN,
                                            cc.getContour().getHeight()
                                    );
                                    col[3] = Math.max(col[3], globConverter.formatPhiWithUnit(true).length());
                                    col[4] = Math.max(col[4], globConverter.formatLambdaWithUnit(true).length());
                                    col[5] = Math.max(col[5], globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true).length());
                                    col[6] = Math.max(col[6], globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                                    col[7] = Math.max(col[7], globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                                    col[8] = Math.max(col[8], globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true).length());
                                    col[9] = Math.max(col[9], globConverter.formatHeight(getContext(), ar.getArea().getPrefMonth(), true).length());
                                }
                            }
                        }
                        // In this sizing pass progress advances once per subsurvey, not once per
                        // row.
                        publishProgress(new Integer[]{++progress});
                    }

                    // Three columns lead (survey, area, contour), so the blank cell and each
                    // three-column coordinate group both carry + 2 for their two inner separators.
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (col[0] + col[1] + col[2] + 2) + "s", " ") + "|"
                                    + String.format("%-" + (col[3] + col[4] + col[5] + 2) + "s", "X1 - " + getString(R.string.cwgs84)) + "|"
                                    + String.format("%-" + (col[6] + col[7] + col[8] + 2) + "s",
                                    "X1 - " + MapUtils.getCoordinateSystemName(getContext(), getSettings(SurveysFragment.this).crsCode)) + "|"
                    );
                    // This table writes rule, header, rule. The rule is written out in full both
                    // times instead of being kept in a variable, so the two copies must be kept
                    // identical by hand.
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.survey_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.area_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.contour_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.lat)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.lon)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.alt)) + "|"
                                    + String.format("%-" + col[6] + "s", "E:") + "|"
                                    + String.format("%-" + col[7] + "s", "N:") + "|"
                                    + String.format("%-" + col[8] + "s", "Z:") + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.height)) + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                    );

                    // write data lines - own
                    for (SurveyPlan ar : survey.getAreas()) {
                        for (int i = 0; i < ar.getContourCount(); i++) {
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.closeStream(os);
                                return RESULT_CANCELLED;
                            }

                            Contour2 cc = ar.getContours().get(i);
                            for (ContourPoint cp : cc.getPoints()) {
                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).crsCode,
                                        i + "(" + MapUtils.formatDistance(getContext(), ar.getArea().getPrefMonth(), cc.getContour().getHeight(), 2, false) + ")",
                                        cp.getLinepoint().getY(),
                                        cp.getLinepoint().getX(),
                                        Double.NaN,
                                        cc.getContour().getHeight()
                                );

                                // Every contour cell is right-aligned, including the survey and
                                // area ids. The height column uses the area's unit, as its
                                // sizing does.
                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|" +
                                        String.format("%" + col[1] + "s", "" + ar.getArea().getId()) + "|" +
                                        String.format("%" + col[2] + "s",
                                                i + "(" + MapUtils.formatDistance(getContext(), ar.getArea().getPrefMonth(), cc.getContour().getHeight(), 2, false) + ")") + "|" +
                                        String.format("%" + col[3] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[4] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[5] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                        String.format("%" + col[6] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[7] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[8] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                        String.format("%" + col[9] + "s", globConverter.formatHeight(getContext(), ar.getArea().getPrefMonth(), true)) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }
                    // write data lines - subsurveys
                    for (Survey sub : survey.getSubsurveys()) {
                        for (SurveyPlan ar : sub.getAreas()) {
                            for (int i = 0; i < ar.getContourCount(); i++) {
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.closeStream(os);
                                    return RESULT_CANCELLED;
                                }

                                Contour2 cc = ar.getContours().get(i);
                                for (ContourPoint cp : cc.getPoints()) {
                                    globConverter.setGeodeticDefault(
                                            getSettings(SurveysFragment.this).crsCode,
                                            i + "(" + MapUtils.formatDistance(getContext(), ar.getArea().getPrefMonth(), cc.getContour().getHeight(), 2, false) + ")",
                                            cp.getLinepoint().getY(),
                                            cp.getLinepoint().getX(),
                                            Double.NaN,
                                            cc.getContour().getHeight()
                                    );

                                    ExportWriter.writeLine(os, "|" +
                                            String.format("%" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                            String.format("%" + col[1] + "s", "" + ar.getArea().getId()) + "|" +
                                            String.format("%" + col[2] + "s",
                                                    i + "(" + MapUtils.formatDistance(getContext(), ar.getArea().getPrefMonth(), cc.getContour().getHeight(), 2, false) + ")") + "|" +
                                            String.format("%" + col[3] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                            String.format("%" + col[4] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                            String.format("%" + col[5] + "s", globConverter.formatAlt(getContext(), getSettings(SurveysFragment.this).units, true)) + "|" +
                                            String.format("%" + col[6] + "s", globConverter.formatFullCoordinate(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                            String.format("%" + col[7] + "s", globConverter.formatGy(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                            String.format("%" + col[8] + "s", globConverter.formatGz(getContext(), getSettings(SurveysFragment.this).unitsEnz, true)) + "|" +
                                            String.format("%" + col[9] + "s", globConverter.formatHeight(getContext(), ar.getArea().getPrefMonth(), true)) + "|"
                                    );
                                    publishProgress(new Integer[]{++progress});
                                }
                            }
                        }
                    }
                }

                // On the normal path, the stream is closed before RESULT_OK is returned.
                ExportWriter.closeStream(os);

                return RESULT_OK;
            } catch (IOException e){
                // Any IOException from opening, writing or closing lands here and ends the export
                // with RESULT_ERROR. The log line keeps only the exception message.
                Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportSHP(): " + e.getMessage());
                ExportWriter.closeQuietly(os);
                return RESULT_ERROR;
            }
        }

        /**
         * Receives the result code from exportSHP, hands it to handleExportResult, then lets
         * AsyncTask run its own onPostExecute.
         */
        public void onExportFinished(Integer result) {
            handleExportResult(SurveysFragment.this, result);
            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground. When the fragment has no view, neither
            // the export UI state nor the progress bar is touched.
            if(getView() != null){
                setExportUiState(SurveysFragment.this, true, 3);

                // prepare progress bar
                if(getView() != null){
                    // The bar is looked up once here and kept in progressBar for
                    // onProgressChanged. If the layout has no such view, progress is simply not
                    // shown.
                    progressBar = (ProgressBar) getView().findViewById(R.id.surveys_PBloadorsave);
                }
                if(progressBar != null) {
                    // adjust progress bar max to number of elements to be exported
                    switch (exportType){
                        // Types 1 and 2 count one step for the survey row, one for each non-empty
                        // heading among five sections, and one per row. A survey with 2 subsurveys
                        // and 10 points and nothing else gets 1 + 1 + 1 + 2 + 10 = 15.
                        case 1:
                        case 2:
                            progressBar.setMax(
                                    1 /* survey row */

                                    + (survey.countSubsurveys() != 0 ? 1 : 0) /* subsurveys section header */
                                    + (survey.countEntities() != 0 ? 1 : 0) /* entities section header */
                                    + (survey.countShapes() != 0 ? 1 : 0) /* shapes section header */
                                    + (survey.countPoints() != 0 ? 1 : 0) /* points section header */
                                    + (survey.countAreas() != 0 ? 1 : 0) /* areas section header */

                                    + survey.countSubsurveysDeep()
                                    + survey.countEntities()
                                    + survey.countShapes()
                                    + survey.countPoints()
                                    + survey.countAreas()
                                    + survey.sumAreaA()
                                    + survey.sumAreaB()
                                    + survey.sumAreaY()
                                    + survey.sumAreaZ()
                            );
                            break;
                        // Types 3 to 6 count no section headings and no faces: the survey row, the
                        // subsurveys, and every other item count.
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            progressBar.setMax(
                                    survey.countSubsurveysDeep()
                                    + 1 /* survey row */
                                    + survey.countEntities()
                                    + survey.countShapes()
                                    + survey.countPoints()
                                    + survey.countAreas()
                                    + survey.sumAreaA()
                                    + survey.sumAreaB()
                                    + survey.sumAreaZ()
                            );
                            break;
                        // Any other exportType leaves the bar's maximum as it was.
                        default:
                            break;
                    }
                    // The bar starts from the current counter, which is 0 for a fresh task.
                    progressBar.setProgress(progress);
                }
            }
            super.onPreExecute();
        }

        /**
         * values[0] is the counter passed to publishProgress. The update is dropped when no bar
         * was found.
         */
        public void onProgressChanged(Integer... values) {
            if(progressBar != null){
                progressBar.setProgress(values[0].intValue());
            }
            super.onProgressUpdate(values);
        }

        /**
         * result is the value returned from doInBackground. It is cast straight to Integer, so
         * doInBackground must return an Integer.
         */
        @Override
        public void onPostExecute(Integer result) {
            onExportFinished(result);
        }

        /**
         * This bridges the raw callback to the typed one.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            onProgressChanged(values);
        }

    } 

    /**
     * These are private result codes. exportSHP returns them, and onExportFinished passes them on
     * to handleExportResult. They differ from the Activity result codes, where RESULT_OK is -1.
     * Here -1 means an IOException ended the export.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = -1;
    private static final int RESULT_CANCELLED = -2;

    // Static accessors called from the inner and anonymous classes, each pointed at the member it
    // stands for.
    public static AppSettings getSettings(SurveysFragment f) { return f.settings; }
    public static boolean isExportInProgress(SurveysFragment f) { return f.exportInProgress; }
    public static boolean isExportCancelled(SurveysFragment f) { return f.exportInProgress; }
    public static void setExportInProgress(SurveysFragment f, boolean b) { f.exportInProgress = b; }
    public static void setExportStarted(SurveysFragment f, boolean b) { f.exportInProgress2 = b; }
    public static void refreshData(SurveysFragment f, boolean showCounters) { f.requestData(showCounters); }
    public static void setSurveys(SurveysFragment f, ArrayList list) { f.displaySurveys(list); }
    public static void handleExportResult(SurveysFragment f, int status) { f.showExportResult(status); }
    public static void onExportFailed(SurveysFragment f, int status) { f.showExportResult(status); }
    public static void setExportUiState(SurveysFragment f, boolean loading, int mode) { f.setLoadingStatus(loading, mode); }
    public static SurveyActionListener getListener(SurveysFragment f) { return f.listener; }
    public static AlertDialog getLoadingDialog(SurveysFragment f) { return f.loadingDialog; }
    public static Uri getUriToExport(SurveysFragment f) { return f.exportUri; }
    public static int getExportFileType(SurveysFragment f) { return f.exportFileType; }
    public static void exportToUriStatic(SurveysFragment f, Survey survey, Uri uri, int type) { f.exportToUri(survey, uri, type); }
    public static void setPendingRequestForData(SurveysFragment f, boolean b) { f.pendingRequestForData = b; }
    public static boolean isPendingRequestForData(SurveysFragment f) { return f.pendingRequestForData; }
    public static void setLoadingVisibleStatic(SurveysFragment f, boolean b) { f.setLoadingVisible(b); }
    public static void addSubsurveyStatic(SurveysFragment f, SurveyUnit s) { f.showChooseSubsurveyParent(s); }
    public static void chooseDefaultParent(SurveysFragment f, SurveyUnit s) { f.requestAddEntity(s); }
    public static void addShapeStatic(SurveysFragment f, SurveyUnit s) { f.showChooseShapeParent(s); }
    public static void addPointStatic(SurveysFragment f, SurveyUnit s) { f.showChoosePointParent(s); }
    public static void showSurveyDetails(SurveysFragment f, SurveyUnit s) { f.requestAddArea(s); }
    public static void removeSubsurveyStatic(SurveysFragment f, SurveyUnit s) { f.showRemoveSubsurvey(s); }
    public static void removeEntityStatic(SurveysFragment f, SurveyUnit s) { f.showRemoveEntity(s); }
    public static void removeShapeStatic(SurveysFragment f, SurveyUnit s) { f.showRemoveShape(s); }
    public static void removePointStatic(SurveysFragment f, SurveyUnit s) { f.showRemovePoint(s); }
    public static void removeAreaStatic(SurveysFragment f, SurveyUnit s) { f.showRemoveArea(s); }
    public static void deleteSurveyStatic(SurveysFragment f, SurveyUnit s) { f.showDeleteSurvey(s); }
    public static void editSurveyStatic(SurveysFragment f, SurveyUnit s) { f.showEditSurvey(s); }
    public static void showExportSurveyStatic(SurveysFragment f, int index) { f.showExportSurvey(index); }

    // Back from AddEntityFragment and AddAreaFragment (both listeners declare onBack(SurveyUnit,
    // String)): the request tag tells which parent chooser to open again.
    @Override
    public void onBack(SurveyUnit survey, String tag) {
        if ("SurveysFragment.addNewAreaRequest".equals(tag)) showChooseAreaParent(survey, tag);
        else showChooseEntityParent(survey, tag);
    }
}
