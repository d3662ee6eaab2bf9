/*
 * Shows a survey's details: five collapsible lists of subsurveys, entities, shapes, points and
 * areas, and a bottom bar that opens add, remove, edit and import menus, GNSS measuring and
 * drive-me. Dialog fragments report back through the listener methods. The shared DataManager in
 * MyApplication.gisEngine answers through actionListener, which mostly calls requestSurveyData, so
 * onSurveyLoaded refills the lists via setSurvey. Imports run in two stages: FileImportTask
 * inspects a TXT, CSV, DXF, shapefile or zipped shapefile and opens the parameters dialog via
 * handleImportResult, then ImportTask builds a new Survey from the file. Dialog results are routed
 * by tags of the form TAG + "." + action.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import androidx.core.content.ContextCompat;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.velrinex.mobiletopographergis.CustomViews.ConstrainedHeightRecyclerView;
import com.velrinex.mobiletopographergis.CustomViews.FabWithMenu;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetGnssPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import com.google.android.gms.maps.model.BitmapDescriptor;
import unnamed.DialogAction;
import unnamed.SurveyItem;
import unnamed.SurveyUnit;
import unnamed.AppSettings;
import unnamed.Feature;
import unnamed.AreaContourLink;
import unnamed.AreaFaceLink;
import unnamed.RouteDetails;
import unnamed.AreaMeasPointLink;
import unnamed.MapUtils;
import unnamed.AreaReferenceLink;
import unnamed.ArItem;
import unnamed.Survey;
import unnamed.PositionedRecord;
import unnamed.BitmapUtils;
import unnamed.Contour;
import unnamed.PlacedEntity;
import unnamed.Entity;
import unnamed.Face;
import unnamed.Leg;
import unnamed.Bounds;
import unnamed.LocationPoint;
import unnamed.ActivityLauncher;
import unnamed.Reading;
import unnamed.Point2;
import unnamed.ReferencePoint;
import unnamed.DataManager;
import unnamed.RouteLegLink;
import unnamed.SurveyPlan;
import unnamed.Route;
import unnamed.TwoLineAdapter;
import unnamed.ShapePointLink;
import unnamed.SurveyEntity;
import unnamed.Shape;
import unnamed.AreaStyle;
import unnamed.Attribute;
import androidx.core.view.ViewCompat;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.transition.Fade;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import com.velrinex.mobiletopographergis.MainActivity;
import java.io.File;
import unnamed.AbstractEntity;
import unnamed.PointGroupItem;
import unnamed.SlideTransition;
import android.os.Environment;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import java.io.IOException;
import android.widget.PopupMenu;
import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import unnamed.ShapefileGroup;
import unnamed.TextFileChecker;
import androidx.documentfile.provider.DocumentFile;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.FullPoint;
import unnamed.ShapePoint;
import unnamed.UriResolver;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import unnamed.DbfReader;
import unnamed.DxfEntry;
import unnamed.DxfUtils;
import unnamed.GeometryBuilder;
import unnamed.PolyLineShape;
import unnamed.SampleRecord;
import unnamed.ShapeGeometry;
import unnamed.ShapefileReader;
import java.util.Iterator;
import unnamed.DbfField;
import unnamed.DxfLayerEntry;
import unnamed.DoublePoint;
import unnamed.CoordinatePair;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import unnamed.DxfFileReader;

/**
 * Implements the result listener of every dialog it opens, so each dialog's outcome arrives in one
 * of the overrides below. Dialogs get a tag made of TAG, a dot and an action name. Most handlers
 * split the returned tag on dots, ignore tags whose first part differs, and branch on the second
 * part. The WindowView listener adds the long-press expand and collapse of all lists.
 */
public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityListener,
        AddShapeFragment.ShapeDialogListener, AddPointFragment.Host, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChoiceListener,
        ChoosePositionDialogFragment.ChoosePositionListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener,
        EditAreaFragment.AreaSaveListener, GetGnssPointFragment.GnssPointListener, GetImportParametersFragment.ImportParametersListener,
        WindowView.WindowViewListener {
    /**
     * First part of every tag this screen sends to dialogs and to the data manager. Handlers
     * compare the first dot-separated part of an incoming tag with it, and onSurveyLoaded accepts
     * only this exact value. Renaming it therefore changes which results this screen accepts.
     */
    public static final String TAG = "SurveyDetailsFragment";
    /**
     * Each of the five lists (subsurveys, entities, shapes, points, areas) has a recycler, a
     * layout manager and a TwoLineAdapter over its row list. populateLists creates them when the
     * view is built, and refreshAll notifies the adapters after setSurvey has refilled the rows.
     */
    public TwoLineAdapter subsurveysAdapter;
    public ConstrainedHeightRecyclerView subsurveysRecycler;
    public TwoLineAdapter entitiesAdapter;
    public ConstrainedHeightRecyclerView entitiesRecycler;
    public TwoLineAdapter shapesAdapter;
    public ConstrainedHeightRecyclerView shapesRecycler;
    public TwoLineAdapter pointsAdapter;
    public ConstrainedHeightRecyclerView pointsRecycler;
    /**
     * True while a survey-tree request is outstanding. requestSurveyData sets it and
     * onSurveyLoaded clears it through setExpandOnStart. It is saved as "pendingRequestForData":
     * onCreate sends a new request after a restore only when it was false, and onViewCreated shows
     * the loading bar again when it is true.
     */
    public boolean editMode = false;
    /**
     * GNSS measuring mode. Only setGnssModeActive writes it. refreshFabState tints the satellite
     * button from it, and the satellite click reads it through isMenuExpanded to decide whether to
     * switch the mode on or off.
     */
    public boolean measuring = false;
    /**
     * Id of the survey shown. It comes from the "surveyId" argument on a fresh start or from saved
     * state, with -1 as the fallback. requestSurveyData asks the data manager for the tree of this
     * id.
     */
    public long selectedId = -1L;
    /**
     * Loaded survey tree, null until the first onSurveyLoaded. Menu actions, addNewGnssPoint,
     * updateSurveyPhoto and onSelectionResult dereference it, so they need the load to have
     * finished. setRetainInstance keeps it across configuration changes.
     */
    public Survey survey;
    /**
     * Parent chain and insert position of the GNSS point being measured. The parent chooser result
     * sets the first three and the position dialog sets the index. EditPointFragment receives all
     * four, setGnssModeActive(false) resets them to null and -1, and all four are kept in the
     * saved state.
     */
    public SurveyUnit currentSurvey = null;
    public Entity currentEntity = null;
    public Shape measuringParentShape = null;
    public int selectedPosition = -1;
    /**
     * Row lists backing the five adapters. They are final and handed to the adapters in
     * populateLists, so setSurvey must clear and refill them in place; assigning new lists would
     * leave the adapters showing the old ones.
     */
    public final ArrayList subsurveyList = new ArrayList();
    public final ArrayList entityList = new ArrayList();
    public final ArrayList shapeList = new ArrayList();
    public final ArrayList pointList = new ArrayList();
    public final ArrayList areaList = new ArrayList();
    /**
     * Absolute path of the temporary camera file made by requestPhoto. onActivityResult decodes
     * the photo from it and then deletes the file. It is saved as "tempPhotoPath" because the
     * fragment may be recreated while the camera app is in front.
     */
    public String searchQuery = null;
    /**
     * Whether the menu backdrop is shown. animateViewVisibility writes it and it is saved across
     * recreation; onViewCreated passes it to setFabMenuVisible so an open menu's backdrop comes
     * back.
     */
    public boolean backgroundBlured = false;
    /**
     * Set by hideBottomBar and cleared by showBottomBarButtons; kept in the saved state under
     * "bottomBarHidden".
     */
    public boolean bottomBarHidden = false;
    /**
     * Template for imported entities, built in onResult from the entity dialog's result. Through
     * getRepository, ImportTask uses its entity label in every imported entity's name and copies
     * its marker, marker colour, line colour and fill colour into every imported entity.
     */
    public SurveyEntity importEntity;
    public SurveyUnit surveyUnit = null;
    /**
     * Geometry kind chosen in the import menu: 0 point, 1 multipoint, 2 polyline, 3 polygon,
     * matching the error toasts handleImportResult shows. It becomes entity type 1 to 4 in the
     * allowed array and in ImportTask's grouping, and is saved as "importType".
     */
    public int importType = 0;
    /**
     * Abort flag that ImportTask polls between read steps through isRefreshPending; a true value
     * makes the readers return -2. It is set to false before each FileImportTask starts and when
     * the delimiter dialog's OK is pressed.
     */
    public boolean cancelling = false;
    /**
     * Document picker helper, created in onCreate with this fragment. Each time an import entity
     * is chosen, onResult configures it with request code 40, the app folder and a result
     * callback, then launches it.
     */
    public ActivityLauncher filePicker = null;
    public LinearLayoutManager layoutManager;
    public LinearLayoutManager subsurveysLayoutManager;
    public LinearLayoutManager entitiesLayoutManager;
    public LinearLayoutManager shapesLayoutManager;
    public LinearLayoutManager pointsLayoutManager;
    public TwoLineAdapter areasAdapter;
    public ConstrainedHeightRecyclerView areasRecycler;
    public LinearLayoutManager areasLayoutManager;
    /**
     * Host activity when it implements Callback. It is set in onAttach and cleared in onDetach,
     * and calls through it check for null first, since a host without Callback leaves it unset.
     */
    public Callback listener;
    /**
     * Receives every DataManager event. A result of 0 means success throughout, and failures are
     * mostly ignored here. Events this screen does not handle keep the interface's empty
     * defaults.
     */
    public final DataManager.DataCallback actionListener = new DataManager.DataCallback() {
        // Area creation, like the add, create and remove events below, is handled without looking
        // at the tag, so results of requests sent by other screens also refresh this one. This
        // handler and the update handlers also redraw at once with refreshDetails before
        // reloading.
        @Override
        public void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {
            if (status == 0) {
                // refreshDetails redraws the rows already held. reloadSurvey then asks for a fresh
                // tree, whose rows replace them when onSurveyLoaded arrives.
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onPointUpdated(int status, Point2 point, ShapePointLink link, String tag) {
            // The tag is split on dots and only its first two parts are compared.
            // "SurveyDetailsFragment.EditPoint" with status 0 triggers the refresh, while the same
            // action under another screen's tag is ignored.
            String[] key = tag.split("\\.");
            if (key.length >= 2 && key[0].equals(SurveyDetailsFragment.getLogTag())) {
                String action = key[1];
                if (action.equals("EditPoint") && status == 0) {
                    SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                    SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
                }
            }

        }

        @Override
        public void onSurveyUpdated(int status, SurveyUnit survey, String tag) {
            // Only the photo update sent by updateSurveyPhoto triggers a reload. The status is not
            // checked, so a failed update also reloads, and the icon shows as stored.
            if (tag.equals(SurveyDetailsFragment.getLogTag() + ".UpdateSurveyPhoto")) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onContentsAdded(int status, SurveyUnit survey, Survey contents, String tag) {
            // The toast reports counts from the Survey that was added: its own entities, its
            // shapes and its points. On failure only the cancelled toast shows and nothing is
            // reloaded.
            if (status == 0) {
                MapUtils.showToastText(SurveyDetailsFragment.this.getContext(), R.drawable.ic_import, SurveyDetailsFragment.this.getString(R.string.surveyimportcompleted, contents.countOwnEntities(), contents.countShapes(), contents.countPoints()), Toast.LENGTH_LONG);
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            } else {
                MapUtils.showToastResource(SurveyDetailsFragment.this.getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
            }

        }

        @Override
        public void onShapeUpdated(int status, Shape shape, PlacedEntity link, String tag) {
            // Exact match on the tag onSelectionResult gave EditShapeFragment; shape updates from
            // other screens are not reloaded here.
            if (tag.equals(SurveyDetailsFragment.getLogTag() + ".EditShape") && status == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onAreaUpdated(int status, ArItem area, AreaStyle style, String tag) {
            // Same exact-tag rule as onShapeUpdated, for the EditArea tag that onSelectionResult
            // gives EditAreaFragment.
            if (tag.equals(SurveyDetailsFragment.getLogTag() + ".EditArea") && status == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onAreaDeleted(int status, ArItem area, String tag) {
            // Unlike onAreaRemoved below, a deleted area also redraws at once before the reload.
            if (status == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onEntityUpdated(int status, Entity entity, Attribute attribute, String tag) {
            // Exact match on the EditEntity tag that onSelectionResult gives EditEntityFragment.
            if (tag.equals(SurveyDetailsFragment.getLogTag() + ".EditEntity") && status == 0) {
                SurveyDetailsFragment.refreshDetails(SurveyDetailsFragment.this);
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
            // Only the load requested with the bare TAG by requestSurveyData is handled, and its
            // status is not checked. Null contents leave the rows as they were, because setSurvey
            // ignores null.
            if (tag.equals(SurveyDetailsFragment.getLogTag())) {
                // setExpandOnStart writes editMode, so this marks the request as answered; the
                // next call hides the loading bar, with mode 1 selecting the loading label.
                SurveyDetailsFragment.setExpandOnStart(SurveyDetailsFragment.this, false);
                SurveyDetailsFragment.dispatchApplyWindowExpansion(SurveyDetailsFragment.this, false, 1);
                // dispatchBindSurvey fills the rows through setSurvey and then starts IconLoadTask
                // for the header image.
                SurveyDetailsFragment.dispatchBindSurvey(SurveyDetailsFragment.this, contents);
            }

        }

        @Override
        public void onInstancesCounted(int status, Feature parent, Feature child, long count, String tag) {
            // The second tag part chooses shape or point removal. The count then decides between a
            // direct requestShapeRemove or requestPointRemove and the UniqueInstanceFragment
            // dialog, which gets the same tag.
            String[] key = tag.split("\\.");
            if (key.length >= 2 && key[0].equals(SurveyDetailsFragment.getLogTag())) {
                switch (key[1]) {
                    case "RemoveObjectPolygon":
                    case "RemoveObjectPolyline":
                        if (status == 0) {
                            // A shape used more than once is only detached from this entity
                            if (count > 1L) {
                                // The removal request reuses the incoming tag; its outcome arrives
                                // in onShapeRemoved, which reloads on success.
                                if (MyApplication.gisEngine != null) {
                                    MyApplication.gisEngine.requestShapeRemove(tag, (Entity) parent, (Shape) child);
                                }
                            } else {
                                // The original tag is passed on unchanged, so the dialog's outcome
                                // keeps this fragment's tag and action.
                                UniqueInstanceFragment dialog = UniqueInstanceFragment.newInstance(child, parent, tag);
                                dialog.show(SurveyDetailsFragment.this.getChildFragmentManager(), "UniqueInstanceFragment");
                            }
                        } else {
                            // A failed count leaves the shape untouched and only shows an error
                            // toast.
                            MapUtils.showToastText(SurveyDetailsFragment.this.getContext(), R.drawable.shape_icon, SurveyDetailsFragment.this.getString(R.string.errorremovingshape), Toast.LENGTH_LONG);
                        }
                        break;
                    case "RemoveObjectPoint":
                        if (status == 0) {
                            // A point used more than once is only detached from this shape
                            if (count > 1L) {
                                if (MyApplication.gisEngine != null) {
                                    // As for shapes, the tag is reused and onPointRemoved reloads
                                    // on success.
                                    MyApplication.gisEngine.requestPointRemove(tag, (Shape) parent, (Point2) child);
                                }
                            } else {
                                UniqueInstanceFragment dialog2 = UniqueInstanceFragment.newInstance(child, parent, tag);
                                dialog2.show(SurveyDetailsFragment.this.getChildFragmentManager(), "UniqueInstanceFragment");
                            }
                        } else {
                            MapUtils.showToastText(SurveyDetailsFragment.this.getContext(), R.drawable.point_icon2, SurveyDetailsFragment.this.getString(R.string.errorremovingpoint), Toast.LENGTH_LONG);
                        }
                }
            }

        }


        // From here on, the add, create and remove events only reload. The reload reaches
        // setSurvey through onSurveyLoaded, which redraws rows, titles and button tints in one go,
        // so no separate refreshDetails is needed.
        @Override
        public void onPointAdded(int status, Point2 point, ShapePointLink link, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onAreaAdded(int status, ArItem area, AreaStyle style, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }


        @Override
        public void onSubsurveyAdded(int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onSurveyAdded(int status, SurveyUnit survey, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onEntityAdded(int status, Entity entity, Attribute attribute, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        // Status changes of the data manager don't affect this screen.
        @Override
        public void onStatusChanged(int status) {
        }


        @Override
        public void onPointCreated(int status, Point2 point, ShapePointLink link, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onShapeAdded(int status, Shape shape, PlacedEntity link, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onPointRemoved(int status, Point2 point, ShapePointLink link, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onSurveyDeleted(int status, SurveyUnit survey, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onEntityRemoved(int status, Entity entity, Attribute attribute, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onShapeRemoved(int status, Shape shape, PlacedEntity link, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }


        @Override
        public void onEntityCreated(int status, Entity entity, Attribute attribute, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onAreaRemoved(int status, ArItem area, AreaStyle style, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }


        @Override
        public void onSubsurveyRemoved(int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

        @Override
        public void onShapeCreated(int status, Shape shape, PlacedEntity link, String tag) {
            if (status == 0) {
                SurveyDetailsFragment.reloadSurvey(SurveyDetailsFragment.this);
            }

        }

    };

    /**
     * The id goes into the arguments under "surveyId", where onCreate reads it on a fresh start.
     * The framework keeps arguments across recreation, but the restore branch prefers the saved
     * value.
     */
    public static SurveyDetailsFragment newInstance(long selectedId) {

        Bundle bundle = new Bundle();
        bundle.putLong("surveyId", selectedId);
        SurveyDetailsFragment fragment = new SurveyDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Back from the add-subsurvey dialog: reopens the parent chooser with the same arguments and
     * tag as showSubsurveyParentChooser, starting from the parent the dialog reported.
     */
    @Override
    public void onBack2(SurveyUnit parentSurvey, String msg) {
        ChooseParentDialogFragment dialog = ChooseParentDialogFragment.newInstance(parentSurvey, 0, 0, false, TAG + ".addNewSubsurveyRequest");
        dialog.show(this.getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    /**
     * Opens the selector of kind 3 under the EditObject tag. The choice comes back to
     * onSelectionResult, whose case 3 opens EditShapeFragment. The edit menu's third item and
     * callShowEditShapeSelector both reach this method.
     */
    public final void openShapeEditor(SurveyUnit survey) {
        SelectObjectFragment dialog = SelectObjectFragment.newInstance(survey, 3, TAG + ".EditObject");
        dialog.show(this.getChildFragmentManager(), TAG + ".SelectObjectFragment");
    }

    /**
     * Back from the add-point dialog: reopens the parent chooser with the same arguments and tag
     * as showPointParentChooser.
     */
    @Override
    public void onSurveyPicked(SurveyUnit survey, String msg) {
        ChooseParentDialogFragment dialog = ChooseParentDialogFragment.newInstance(survey, 3, 2, false, TAG + ".addNewPointRequest");
        dialog.show(this.getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    /**
     * Opens the selector of kind 1 under the EditObject tag, which onSelectionResult case 1 turns
     * into EditSurveyFragment. The edit menu's first item reaches it through the static
     * openPointEditor bridge.
     */
    public final void openPointEditor(SurveyUnit survey) {
        SelectObjectFragment dialog = SelectObjectFragment.newInstance(survey, 1, TAG + ".EditObject");
        dialog.show(this.getChildFragmentManager(), TAG + ".SelectObjectFragment");
    }

    /**
     * Tints the add, edit, remove and import buttons whose menu is expanded, and the satellite
     * button while measuring; the tint is cleared otherwise. The tint is computed only here, so
     * callers run this, mostly through refreshDetails, after changing a menu or the measuring
     * flag.
     */
    public final void refreshFabState() {
        if (this.getView() != null) {
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_add), ((FabWithMenu) this.getView().findViewById(R.id.survey_details_FWM_add)).getExpanded());
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_edit), ((FabWithMenu) this.getView().findViewById(R.id.survey_details_FWM_edit)).getExpanded());
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_remove), ((FabWithMenu) this.getView().findViewById(R.id.survey_details_FWM_remove)).getExpanded());
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_import), ((FabWithMenu) this.getView().findViewById(R.id.survey_details_FWM_import)).getExpanded());
            this.tintButton((ImageButton) this.getView().findViewById(R.id.details_bb_satellite), this.measuring);
        }

    }

    /**
     * Opening shows the backdrop and hides the survey icon button; closing does the reverse. The
     * backdrop is animated second, so its call is the last to write backgroundBlured.
     */
    public final void setFabMenuVisible(boolean visible) {
        if (this.getView() != null) {
            // Use a snapshot of the main layout as the backdrop behind the open menu
            if (visible && this.getView().findViewById(R.id.survey_details_FLfwmbackground).getVisibility() == 8) {
                View background = this.getView().findViewById(R.id.survey_details_CLmain);
                if (background.getWidth() > 0) {
                    Bitmap bitmap = BitmapUtils.fromView(background);
                    this.getView().findViewById(R.id.survey_details_FLfwmbackground).setBackgroundDrawable(new BitmapDrawable(this.getResources(), bitmap));
                }
            }

            this.animateViewVisibility(this.getView().findViewById(R.id.survey_details_FABsurveyicon), !visible);
            this.animateViewVisibility(this.getView().findViewById(R.id.survey_details_FLfwmbackground), visible);
        }

    }

    /**
     * Contract for the host activity. onItemSelected receives the survey id when the toolbar
     * navigation button is pressed, and onBack is called from onViewCreated each time the view is
     * created.
     */
    public interface Callback {
        void onItemSelected(long id);

        void onBack();
		void onClose();
    }

	/**
	 * Moves every visible bottom-bar button down by the bar's height without animation, so
	 * showBottomBarButtons can slide them up to 0. The height is only known after layout, which is
	 * why runAfterFirstDraw calls this from a pre-draw listener; before layout the height is 0 and
	 * the buttons stay put.
	 */
	public final void hideBottomBar() {
		if (getView() != null) {
			final int bottomBarHeight = getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_LL_bottombar).getHeight();
			final Animation slideDown = new TranslateAnimation(0, 0, 0, bottomBarHeight);
			slideDown.setFillAfter(true);
			slideDown.setDuration(0);

			// Invisible or gone buttons are left untouched, and showBottomBarButtons skips them as
			// well, so the stagger counts only visible buttons.
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_add).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_add).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_remove).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_remove).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_edit).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_edit).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_import).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_import).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_satellite).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_satellite).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_driveme).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_driveme).setTranslationY(bottomBarHeight);
			}
		}
		// The flag is set even when there is no view.
		bottomBarHidden = true;
	}

	/**
	 * Result of AddPointFragment: 0 shows the added toast, any other value the cancelled one. The
	 * rows change later, when actionListener sees the data manager's point event and reloads.
	 */
	@Override
	public void onPointResult(int resCode, Point2 point, AbstractEntity parent, String addPointRequest) {
		if (resCode == 0) {
			MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
					getString(com.velrinex.mobiletopographergis.R.string.surveypointadded), Toast.LENGTH_LONG);
		} else {
			MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
					getString(com.velrinex.mobiletopographergis.R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Stores importType, which onResult reads when the parent comes back. It then opens the parent
	 * chooser with the same arguments as showEntityParentChooser under the addImportEntityRequest
	 * tag. The import menu's items pass importType 0 to 3.
	 */
	public final void showImportParentChooser(SurveyUnit startSurvey, int importType) {
		if (getActivity() != null && ((MainActivity) getActivity()).getService() != null) {
			((MainActivity) getActivity()).getService().recordFailure();
		}
		this.importType = importType;
		ChooseParentDialogFragment.newInstance(startSurvey, 1, 0, false, TAG + ".addImportEntityRequest").show(getChildFragmentManager(), "ChooseParentDialogFragment");
	}

	/**
	 * Linear search over survey.collectAllShapes() that compares ids and returns the first match
	 * or null. Ids are used instead of object identity because measuringParentShape may be a copy
	 * restored from saved state.
	 */
	public final PointGroupItem findMatchingEntry(Shape s) {
		for (PointGroupItem i : (ArrayList<PointGroupItem>) survey.collectAllShapes()) {
			if (i.getShape().getId() == s.getId()) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Type 0 means the parameters were confirmed. Arguments go to ImportTask by position: startRow
	 * becomes firstRow, which picks the reader, and epsg becomes rowOffset, which sizes the
	 * progress bar and bounds the point-shapefile loop. Text and DXF readers use geometryUri only;
	 * shapefiles read the first Uri as main file and the third as attribute table.
	 */
	@Override
	public void onImportParametersResult(int type, Uri geometryUri, Uri dataUri, Uri picturesUri, int startRow, String delimiter, boolean hasHeader, int epsg,
			int[] columns, ArrayList names, Bundle params, String tag) {
		if (type == 0) {
			// The task runs on AsyncTask's default executor with the three Uris as its parameters.
			new ImportTask(startRow, delimiter, epsg, columns, hasHeader, names, params, tag).execute(new Uri[] { geometryUri, dataUri, picturesUri });
		} else {
			MapUtils.showToastResource(getContext(), com.velrinex.mobiletopographergis.R.drawable.ic_import,
					com.velrinex.mobiletopographergis.R.string.surveyimportcancelled, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Results of EditPointFragment for an edited point ("EditPoint") or a new GNSS point
	 * ("NewGNSSPointDetails"). Tags from other screens, or tags without a dot, are ignored.
	 */
	@Override
	public void onPointSaved(int type, SurveyUnit survey, Entity entity, Shape shape, Point2 point, int requestCode, String tag) {
		final String[] parts = tag.split("\\.");
		if (parts.length < 2 || !parts[0].equals(TAG)) {
			return;
		}
		final String mTag = parts[1];
		switch (mTag) {
			case "EditPoint":
				if (type == 0) {
					MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
							getString(com.velrinex.mobiletopographergis.R.string.pointupdated), Toast.LENGTH_LONG);
				} else {
					MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
							getString(com.velrinex.mobiletopographergis.R.string.pointupdatecancelled), Toast.LENGTH_LONG);

				}

				break;
			// After the GNSS point's detail dialog closes, saved or not, measuring mode ends. The
			// remembered parents are cleared and the satellite button loses its tint.
			case "NewGNSSPointDetails":
				if (type == 0) {
					MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
							getString(com.velrinex.mobiletopographergis.R.string.newgnsspointadded), Toast.LENGTH_LONG);
				} else {
					MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
							getString(com.velrinex.mobiletopographergis.R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
				}
				setGnssModeActive(false);
				refreshFabState();
				break;
		}
	}

	/**
	 * Adds a pre-draw listener to the bottom bar, so the buttons are hidden and slid back in on
	 * the first frame, once the bar has been measured. Needs a view, because getView() is
	 * dereferenced at once.
	 */
	public final void runAfterFirstDraw() {
		final ViewTreeObserver obs = getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_LL_bottombar).getViewTreeObserver();
		obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (getView() != null) {
					// The listener removes itself first, so the slide-in runs once and not on
					// every later frame.
					getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_LL_bottombar).getViewTreeObserver()
							.removeOnPreDrawListener(this);
					hideBottomBar();
					showBottomBarButtons();
				}
				// true lets the frame be drawn.
				return true;
			}
		});
	}

	/**
	 * Result of AddAreaFragment: 0 shows the added toast, anything else the cancelled one.
	 */
	@Override
	public void onAddResult(int resultType, ArItem area, AbstractEntity parent, String tag) {
		if (resultType == 0) {
			MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.contours,
					getString(com.velrinex.mobiletopographergis.R.string.surveyareaadded), Toast.LENGTH_LONG);
		} else {
			MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.contours,
					getString(com.velrinex.mobiletopographergis.R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Framework transitions exist from API 21, so older devices get none. The shared-element
	 * transitions apply to the view bindViews names "Icon".
	 */
	public final void setupTransitions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setSharedElementEnterTransition(new SlideTransition());
			setEnterTransition(new Fade());
			setExitTransition(new Fade());
			setSharedElementReturnTransition(new SlideTransition());
		}
	}

	/**
	 * Enables the survey icon button and routes its click through dispatchFabClick to
	 * onFabClicked, which opens the photo popup anchored on the button.
	 */
	public final void setupFabIcon() {
		if (getView() == null) {
			return;
		}
		getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_FABsurveyicon).setEnabled(true);
		getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_FABsurveyicon).setClickable(true);
		getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_FABsurveyicon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dispatchFabClick(SurveyDetailsFragment.this, v);
			}
		});

	}

	/**
	 * Inflates details_menu into the header toolbar and sends navigation clicks to the host. The
	 * menu must be inflated before bindToolbarMenu looks up its items, which onViewCreated ensures
	 * by calling this first.
	 */
	public final void setupToolbar() {

		if (getView() == null) {
			return;
		}

		((Toolbar) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_TBsurveyheader))
				.inflateMenu(com.velrinex.mobiletopographergis.R.menu.details_menu);
		((Toolbar) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_TBsurveyheader))
				.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks do nothing unless isAdded() holds and a callback is registered.
						// Otherwise the callback receives this survey's id.
						if (!isAdded() || getCallbacks(SurveyDetailsFragment.this) == null) {
							return;
						}
						getCallbacks(SurveyDetailsFragment.this).onItemSelected(getSurvey(SurveyDetailsFragment.this).getSurveyInfo().getId());
					}
				});

	}

	/**
	 * Result of AddShapeFragment: 0 shows the added toast, anything else the cancelled one.
	 */
	@Override
	public void onDialogResult(int type, Shape shape, AbstractEntity parent, String tag) {
		if (type == 0) {
			MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.shape_icon,
					getString(com.velrinex.mobiletopographergis.R.string.surveyshapeadded), Toast.LENGTH_LONG);
		} else {
			MapUtils.showToastText(getContext(), com.velrinex.mobiletopographergis.R.drawable.shape_icon,
					getString(com.velrinex.mobiletopographergis.R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0: photo taken into currentPhotoPath, 1: picture chosen by its content Uri
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote into the file at searchQuery. It is decoded within 512 x 512
				// limits and then stored as the survey icon.
				final Bitmap bitmap = MapUtils.decodeScaledBitmap(searchQuery, 512, 512);
				updateSurveyPhoto(bitmap);
			}
			// The temporary file is removed whether or not the capture succeeded. The icon is
			// stored from the decoded bitmap, so the file isn't needed afterwards.
			if (searchQuery != null) {
				try {
					final File file = new File(searchQuery);
					// A SecurityException or other failure here is only logged; the screen carries
					// on.
					file.delete();
				} catch (final Exception e) {
					Log.e("MobileTopographerGIS", TAG + ".onActivityResult(): " + e.getMessage());
				}

			}

		} else if (requestCode == 1) {
			// A picked image arrives as a content Uri and is decoded within the same 512 x 512
			// limits. A cancelled pick changes nothing.
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				final Uri uri = data.getData();
				final Bitmap bitmap = MapUtils.decodeSampledBitmapFromUri(getContext(), uri, 512, 512);
				updateSurveyPhoto(bitmap);
			}
		}
	}

	/**
	 * Names the icon "Icon" for the shared-element transition and enables CHANGING layout
	 * transitions in the scroll container, so the lists animate when their size changes. The
	 * container is found through getView(), so this runs only after onCreateView.
	 */
	public final void bindViews(View v) {
		ViewCompat.setTransitionName(v.findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_IVicon), "Icon");
		((LinearLayout) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_LLscrollcontainer)).getLayoutTransition()
				.enableTransitionType(LayoutTransition.CHANGING);
	}

	/**
	 * Sets up the five lists the same way, then writes initial titles: countX() followed by
	 * countOwnX() in parentheses when that is nonzero, for example "<entities label>: 12   (4)".
	 * Without a survey only the label and colon appear. updateWindowTitles later writes the own
	 * count first. Each WindowView gets this fragment as listener for onFabLongClick.
	 */
	public final void populateLists() {
		if (getView() == null) {
			return;
		}
		final Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);

		// Each list is capped at two fifths of the display height: 1920 * 2 / 5 = 768 pixels on a
		// 1920-pixel-high display, with integer division dropping any fraction.
		final int listHeight = size.y * 2 / 5;

		subsurveysRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVsubsurveys);
		// setHasFixedSize tells the recycler that item changes don't alter its own size, so
		// adapter updates don't force a full relayout.
		subsurveysRecycler.setHasFixedSize(true);
		subsurveysRecycler.setConstrainedHeight(listHeight);
		subsurveysLayoutManager = new LinearLayoutManager(getContext());
		subsurveysLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		subsurveysRecycler.setLayoutManager(subsurveysLayoutManager);
		subsurveysAdapter = new TwoLineAdapter(getContext(), subsurveyList);
		subsurveysRecycler.setAdapter(subsurveysAdapter);
		// Nested scrolling lets the capped list scroll inside the outer scroll container.
		subsurveysRecycler.setNestedScrollingEnabled(true);

		entitiesRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVentities);
		entitiesRecycler.setHasFixedSize(true);
		entitiesRecycler.setConstrainedHeight(listHeight);
		entitiesLayoutManager = new LinearLayoutManager(getContext());
		entitiesLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		entitiesRecycler.setLayoutManager(entitiesLayoutManager);
		entitiesAdapter = new TwoLineAdapter(getContext(), entityList);
		entitiesRecycler.setAdapter(entitiesAdapter);
		entitiesRecycler.setNestedScrollingEnabled(true);

		shapesRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVshapes);
		shapesRecycler.setHasFixedSize(true);
		shapesRecycler.setConstrainedHeight(listHeight);
		shapesLayoutManager = new LinearLayoutManager(getContext());
		shapesLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		shapesRecycler.setLayoutManager(shapesLayoutManager);
		shapesAdapter = new TwoLineAdapter(getContext(), shapeList);
		shapesRecycler.setAdapter(shapesAdapter);
		shapesRecycler.setNestedScrollingEnabled(true);

		pointsRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVpoints);
		pointsRecycler.setHasFixedSize(true);
		pointsRecycler.setConstrainedHeight(listHeight);
		pointsLayoutManager = new LinearLayoutManager(getContext());
		pointsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		pointsRecycler.setLayoutManager(pointsLayoutManager);
		pointsAdapter = new TwoLineAdapter(getContext(), pointList);
		pointsRecycler.setAdapter(pointsAdapter);
		pointsRecycler.setNestedScrollingEnabled(true);

		areasRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVareas);
		areasRecycler.setHasFixedSize(true);
		areasRecycler.setConstrainedHeight(listHeight);
		areasLayoutManager = new LinearLayoutManager(getContext());
		areasLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		areasRecycler.setLayoutManager(areasLayoutManager);
		areasAdapter = new TwoLineAdapter(getContext(), areaList);
		areasRecycler.setAdapter(areasAdapter);
		areasRecycler.setNestedScrollingEnabled(true);

		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVsubsurveys))
				.setTitle((getResources().getString(com.velrinex.mobiletopographergis.R.string.subsurveys) + ": " + (survey != null
						? "" + survey.countSubsurveysDeep() + (survey.countSubsurveys() == 0 ? "" : "   (" + survey.countSubsurveys() + ")") : "")));
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVentities))
				.setTitle((getResources().getString(com.velrinex.mobiletopographergis.R.string.entities) + ": " + (survey != null
						? "" + survey.countEntities() + (survey.countOwnEntities() == 0 ? "" : "   (" + survey.countOwnEntities() + ")") : "")));
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVshapes))
				.setTitle((getResources().getString(com.velrinex.mobiletopographergis.R.string.shapes) + ": " + (survey != null
						? "" + survey.countShapes() + (survey.countOwnShapes() == 0 ? "" : "   (" + survey.countOwnShapes() + ")") : "")));
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVpoints))
				.setTitle((getResources().getString(com.velrinex.mobiletopographergis.R.string.points) + ": " + (survey != null
						? "" + survey.countPoints() + (survey.countOwnPoints() == 0 ? "" : "   (" + survey.countOwnPoints() + ")") : "")));
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVareas))
				.setTitle((getResources().getString(com.velrinex.mobiletopographergis.R.string.contours_areas) + ": " + (survey != null
						? ("" + survey.countAreas() + (survey.countOwnAreas() == 0 ? "" : "   (" + survey.countOwnAreas() + ")")) : "")));

		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVsubsurveys)).setWindowViewListener(this);
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVentities)).setWindowViewListener(this);
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVshapes)).setWindowViewListener(this);
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVpoints)).setWindowViewListener(this);
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVareas)).setWindowViewListener(this);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that doesn't implement Callback is accepted; listener then stays null and the
		// toolbar navigation click does nothing.
		if (context instanceof Callback) {
			listener = (Callback) context;
		}
	}
    /**
     * Parent survey chosen for the import. The parent chooser result sets it,
     * ImportTask.onPreExecute stores it as builder's SurveyInfo, and it is saved as
     * "importDBRSurvey".
     */
    public SurveyUnit importSurvey;
    /**
     * App settings, loaded in onCreate and again in onResume. The import picker starts at
     * appFolder, and ImportTask converts coordinates with crsCode.
     */
    public AppSettings settings;

    /**
     * Carries applyWindowExpansion's two arguments, so FileImportTask can post the progress
     * display from its worker thread with runOnUiThread.
     */
    public class ProgressRunnable implements Runnable {
        public ProgressRunnable(final boolean pIndetermined, final int pOperationType) {
            indetermined = pIndetermined;
            operationType = pOperationType;
        }

        @Override
        public void run() {
            SurveyDetailsFragment.dispatchApplyWindowExpansion(SurveyDetailsFragment.this, indetermined, operationType);
        }

        public final boolean indetermined;
        public final int operationType;
    }

    /**
     * Writes the header label and dates and the five titles: the own count, then the other count
     * in parentheses when nonzero. With 2 own subsurveys and countSubsurveysDeep 5 the title reads
     * "<subsurveys label>: 2   (5)"; when countSubsurveysDeep is 0 the parentheses are left out.
     */
    public final void updateWindowTitles() {
        Survey currentSurvey = survey;
        if (currentSurvey != null) {
            int subsurveyCount = currentSurvey.countSubsurveys();
            int nestedSubsurveyCount = survey.countSubsurveysDeep();
            int entityCount = survey.countOwnEntities();
            int nestedEntityCount = survey.countEntities();
            int shapeCount = survey.countOwnShapes();
            int nestedShapeCount = survey.countShapes();
            int pointCount = survey.countOwnPoints();
            int nestedPointCount = survey.countPoints();
            int areaCount = survey.countOwnAreas();
            int nestedAreaCount = survey.countAreas();
            // The counts are read first, but the views are only written when getView() is not null.
            if (getView() != null) {
                ((Toolbar) getView().findViewById(R.id.survey_details_TBsurveyheader)).setTitle(survey.getSurveyInfo().getLabel());
                ((TextView) getView().findViewById(R.id.survey_details_TVcreated)).setText(survey.getSurveyInfo().getCreatedText());
                ((TextView) getView().findViewById(R.id.survey_details_TVmodified)).setText(survey.getSurveyInfo().getModifiedText());

                ((WindowView) getView().findViewById(R.id.survey_details_WVsubsurveys)).setTitle(getResources().getString(R.string.subsurveys) + ": "
                        + subsurveyCount + (nestedSubsurveyCount == 0 ? "" : "   (" + nestedSubsurveyCount + ")"));
                // A list at size 1 whose own count has dropped to 0 is shrunk to size 0. This
                // method only lowers sizes and never raises them.
                if (((WindowView) getView().findViewById(R.id.survey_details_WVsubsurveys)).getSize() == 1 && subsurveyCount == 0) {
                    ((WindowView) getView().findViewById(R.id.survey_details_WVsubsurveys)).setSize(0);
                }

                ((WindowView) getView().findViewById(R.id.survey_details_WVentities)).setTitle(getResources().getString(R.string.entities) + ": "
                        + entityCount + (nestedEntityCount == 0 ? "" : "   (" + nestedEntityCount + ")"));
                if (((WindowView) getView().findViewById(R.id.survey_details_WVentities)).getSize() == 1 && entityCount == 0) {
                    ((WindowView) getView().findViewById(R.id.survey_details_WVentities)).setSize(0);
                }

                ((WindowView) getView().findViewById(R.id.survey_details_WVshapes)).setTitle(getResources().getString(R.string.shapes) + ": "
                        + shapeCount + (nestedShapeCount == 0 ? "" : "   (" + nestedShapeCount + ")"));
                if (((WindowView) getView().findViewById(R.id.survey_details_WVshapes)).getSize() == 1 && shapeCount == 0) {
                    ((WindowView) getView().findViewById(R.id.survey_details_WVshapes)).setSize(0);
                }

                ((WindowView) getView().findViewById(R.id.survey_details_WVpoints)).setTitle(getResources().getString(R.string.points) + ": "
                        + pointCount + (nestedPointCount == 0 ? "" : "   (" + nestedPointCount + ")"));
                if (((WindowView) getView().findViewById(R.id.survey_details_WVpoints)).getSize() == 1 && pointCount == 0) {
                    ((WindowView) getView().findViewById(R.id.survey_details_WVpoints)).setSize(0);
                }

                ((WindowView) getView().findViewById(R.id.survey_details_WVareas)).setTitle(getResources().getString(R.string.contours_areas) + ": "
                        + areaCount + (nestedAreaCount == 0 ? "" : "   (" + nestedAreaCount + ")"));
                if (((WindowView) getView().findViewById(R.id.survey_details_WVareas)).getSize() == 1 && areaCount == 0) {
                    ((WindowView) getView().findViewById(R.id.survey_details_WVareas)).setSize(0);
                }
            }
        }
    }

    /**
     * Result of GetGnssPointFragment. 0 means a fix was taken: EditPointFragment opens with the
     * stored parent chain and position under the NewGNSSPointDetails tag, and onPointSaved ends
     * measuring when it closes. -2 (cancelled) and -1 (failed) end measuring at once; other values
     * do nothing.
     */
    @Override
    public void onDialogResult(int i, Point2 point2, String s) {
        if (i == 0) {
            EditPointFragment.newInstance(survey, currentSurvey, currentEntity, measuringParentShape, point2,
                    selectedPosition, false, getString(R.string.edit_point), TAG + ".NewGNSSPointDetails")
                    .show(getChildFragmentManager(), TAG + ".EditPointFragment");
            MapUtils.showToastText(getContext(), R.drawable.satellite, getString(R.string.newgnsspointadded), Toast.LENGTH_LONG);
        } else if (i == -2) {
            MapUtils.showToastText(getContext(), R.drawable.satellite, getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
            setGnssModeActive(false);
            refreshFabState();
        } else if (i == -1) {
            MapUtils.showToastText(getContext(), R.drawable.satellite, getString(R.string.erroraddingnewgnsspoint), Toast.LENGTH_LONG);
            setGnssModeActive(false);
            refreshFabState();
        }
    }

    /**
     * Ignores null, so a failed load, or a call before the first load, keeps the current rows.
     * Otherwise the tree is stored, each row list is cleared and refilled in place, and refreshAll
     * notifies the adapters when a view exists. onViewCreated calls this with the retained tree,
     * so a recreated view shows the rows without a new load.
     */
    public final void setSurvey(Survey newSurvey) {
        if (newSurvey != null) {
            survey = newSurvey;
            subsurveyList.clear();
            survey.collectSubsurveyRows(subsurveyList, "");
            entityList.clear();
            survey.collectEntityRows(entityList, "");
            shapeList.clear();
            survey.collectShapeRows(shapeList, "");
            pointList.clear();
            survey.collectPointRows(pointList, "");
            areaList.clear();
            survey.collectAreaRows(areaList, "");
            refreshAll();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The instance, with its loaded tree and running tasks, survives configuration changes;
        // the saved-state branch below still covers full recreation.
        setRetainInstance(true);
        DataManager dataManager = MyApplication.gisEngine;
        if (dataManager != null) {
            // Registered here and removed in onDestroy(). Keep the two calls paired so the listener is
            // not left registered on the shared data manager.
            dataManager.addListener(actionListener);
        }
        // A fresh start always loads. A restore loads only when no request was pending, and
        // otherwise keeps editMode's saved value.
        if (bundle == null) {
            // getArguments() is dereferenced here, so the fragment must be created through
            // newInstance.
            selectedId = getArguments().getLong("surveyId", -1L);
            requestSurveyData();
        } else {
            selectedId = bundle.getLong("surveyId", selectedId);
            editMode = bundle.getBoolean("pendingRequestForData", editMode);
            measuring = bundle.getBoolean("measuring", measuring);
            // Parcelable fields come back as copies, which is why findMatchingEntry matches the
            // shape by id.
            currentSurvey = (SurveyUnit) bundle.getParcelable("measuringParentDBRSurvey");
            currentEntity = (Entity) bundle.getParcelable("measuringParentDBREntity");
            measuringParentShape = (Shape) bundle.getParcelable("measuringParentDBRShape");
            selectedPosition = bundle.getInt("measuringPositionIntoParent", selectedPosition);
            searchQuery = bundle.getString("tempPhotoPath", searchQuery);
            backgroundBlured = bundle.getBoolean("backgroundBlured", backgroundBlured);
            bottomBarHidden = bundle.getBoolean("bottomBarHidden", bottomBarHidden);
            importType = bundle.getInt("importType", importType);
            importSurvey = (SurveyUnit) bundle.getParcelable("importDBRSurvey");
            importEntity = (SurveyEntity) bundle.getParcelable("importDBEntity");
            cancelling = bundle.getBoolean("cancelling", cancelling);
            if (!editMode) {
                requestSurveyData();
            }
        }
        setupTransitions();
        // Settings and the document picker helper are created before any view exists; the picker
        // is built with this fragment.
        settings = MapUtils.loadSettings(getActivity());
        filePicker = new ActivityLauncher(this);
        // The activity's action bar is hidden; this screen shows its own header toolbar instead.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    /**
     * The adapters are refreshed only while getView() is not null. The titles and the bottom bar follow
     * the adapter refresh.
     */
    public final void refreshAll() {
        if (getView() != null) {
            subsurveysAdapter.notifyDataSetChanged();
            entitiesAdapter.notifyDataSetChanged();
            shapesAdapter.notifyDataSetChanged();
            pointsAdapter.notifyDataSetChanged();
            areasAdapter.notifyDataSetChanged();
            updateWindowTitles();
            refreshFabState();
        }
    }

    /**
     * The remove helpers open RemoveObjectFragment with kind 1 subsurvey, 2 entity, 3 shape, 4
     * point or 5 area, the same numbering onRemove uses for its toasts, each with its own RemoveX
     * tag.
     */
    public final void removeArea(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 5, TAG + ".RemoveArea").show(getChildFragmentManager(), TAG + ".RemoveObjectFragment");
    }

    public final void removeEntity(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 2, TAG + ".RemoveEntity").show(getChildFragmentManager(), TAG + ".RemoveObjectFragment");
    }

    public final void removePoint(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 4, TAG + ".RemovePoint").show(getChildFragmentManager(), TAG + ".RemoveObjectFragment");
    }

    public final void removeShape(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 3, TAG + ".RemoveShape").show(getChildFragmentManager(), TAG + ".RemoveObjectFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the addListener in onCreate. With setRetainInstance(true),
        // onDestroy doesn't run on rotation, so the listener stays registered for as long as the
        // retained instance lives.
        DataManager dataManager = MyApplication.gisEngine;
        if (dataManager != null) {
            dataManager.removeListener(actionListener);
        }
    }

    public final void removeSubsurvey(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 1, TAG + ".RemoveSubsurvey").show(getChildFragmentManager(), TAG + ".RemoveObjectFragment");
    }

    /**
     * Result of EditShapeFragment: 0 updated, -2 cancelled, -1 failed; other values show nothing.
     */
    @Override
    public void onShapeEdited(int i, Shape shape, PlacedEntity placedEntity, String s) {
        if (i == 0) {
            MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.shapeupdated), Toast.LENGTH_LONG);
        } else if (i == -2) {
            MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.shapeupdatecancelled), Toast.LENGTH_LONG);
        } else if (i == -1) {
            MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.errorupdatingshape), Toast.LENGTH_LONG);
        }
    }

    /**
     * Marks a request pending, shows the loading bar with mode 1, and asks for the tree of
     * selectedId under the bare TAG, the only tag onSurveyLoaded accepts. Without a data manager
     * nothing happens and editMode stays unchanged.
     */
    public final void requestSurveyData() {
        if (MyApplication.gisEngine != null) {
            editMode = true;
            applyWindowExpansion(true, 1);
            MyApplication.gisEngine.requestSurveyTree(TAG, selectedId, false);
        }
    }

    /**
     * First step of a new GNSS point: the parent chooser with the point arguments (3, 2) and the
     * addNewGNSSPointRequest tag. onResult then stores the chosen parents and calls
     * chooseGnssPointPosition. Needs a loaded survey.
     */
    public final void addNewGnssPoint() {
        ChooseParentDialogFragment.newInstance(survey.getSurveyInfo(), 3, 2, false, TAG + ".addNewGNSSPointRequest")
                .show(getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host, so no Callback is invoked after detachment.
        listener = null;
    }

    /**
     * Second step: finds the chosen shape in the loaded tree and opens the position dialog with
     * its current point count under the same GNSS tag; the picked position comes back in
     * onResult(int, int, String). If the shape is not found, nothing opens and measuring stays on.
     */
    public final void chooseGnssPointPosition() {
        PointGroupItem pointGroup = findMatchingEntry(measuringParentShape);
        if (pointGroup != null) {
            ChoosePositionDialogFragment.newInstance(pointGroup, pointGroup.getNumPoints(), false, true, TAG + ".addNewGNSSPointRequest")
                    .show(getChildFragmentManager(), TAG + ".ChoosePositionDialogFragment");
        }
    }

    /**
     * Opens the system picker for any image type; request code 1 sends the result to
     * onActivityResult's gallery branch.
     */
    public final void requestPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Result of EditEntityFragment: 0 updated, -2 cancelled, -1 failed; other values show nothing.
     */
    @Override
    public void onEntityResult(int result, Entity entity, Attribute attribute, String contentDescriptor) {
        if (result == 0) {
            MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.entityupdated), Toast.LENGTH_LONG);
        } else if (result == -2) {
            MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.entityupdatecancelled), Toast.LENGTH_LONG);
        } else if (result == -1) {
            MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.errorupdatingentity), Toast.LENGTH_LONG);
        }
    }

    /**
     * Starts the camera only when some app can handle the capture intent. The output file is a
     * temporary "MTP*.jpg" in the app's external pictures folder, shared through the FileProvider
     * authority because the camera app is another application. Request code 0 routes the result to
     * the camera branch; if the file can't be created, nothing starts.
     */
    public final void requestPhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            File file;
            try {
                // createTempFile puts random digits between the prefix and ".jpg", so each capture
                // gets a new file name.
                file = File.createTempFile("MTP", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", TAG + ".requestPhoto(): Error creating TMP file to store the photo!");
                file = null;
            }
            if (file != null) {
                // The path must be stored before the camera starts, because the result carries no
                // path; it is also saved as "tempPhotoPath".
                searchQuery = file.getAbsolutePath();
                // The "output" extra tells the camera where to write the full-size image.
                intent.putExtra("output", FileProvider.getUriForFile(getContext(), "com.velrinex.mobiletopographergis.fileprovider", file));
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Result of AddEntityFragment. A normal add only shows a toast. For an import, the new entity
     * and its attribute's marker and colours become importEntity, and then the document picker
     * opens; its callback picks the reader by extension.
     */
    @Override
    public void onResult(int i, Entity entity, AbstractEntity abstractEntity, String tag) {
        String[] parts = tag.split("\\.");

        if (parts.length >= 2 && parts[0].equals(TAG)) {
            switch (parts[1]) {
                case "addNewEntityRequest":
                    if (i == 0) {
                        MapUtils.showToastResource(getContext(), R.drawable.entity_icon, R.string.surveyentityadded, Toast.LENGTH_LONG);
                    } else {
                        MapUtils.showToastResource(getContext(), R.drawable.entity_icon, R.string.surveyaddentitycancelled, Toast.LENGTH_LONG);
                    }
                    break;
                case "addImportEntityRequest":
                    if (i == 0) {
                        // The parent argument is an Attribute here. Its marker and three colours
                        // go into the template, with null as the second SurveyEntity argument.
                        Attribute attribute = (Attribute) abstractEntity;
                        importEntity = new SurveyEntity(entity, null, attribute.getMarker(), attribute.getMarkerColor(),
                                attribute.getLineColor(), attribute.getFillColor());
                        // Request code 40, the OPEN_DOCUMENT action and appFolder as the starting
                        // folder. A single pick goes to onUriSelected and several to
                        // onUrisSelected.
                        filePicker.configure(40, "android.intent.action.OPEN_DOCUMENT", null, null,
                                Uri.parse(settings.appFolder), true, new ActivityLauncher.ResultCallback() {
                            @Override
                            public void onUriSelected(Uri uri, int requestCode) {
                                // The extension decides. CSV first asks for a delimiter. A lone
                                // DBF, SHP or SHX is refused, because a shapefile needs its three
                                // files together. DXF, TXT and ZIP are inspected at once, and
                                // anything else shows the shapefile error toast. The extension is
                                // upper-cased, so "data.csv" and "DATA.CSV" both match.
                                String extension = MapUtils.getFileExtension(SurveyDetailsFragment.this.getContext(), uri).toUpperCase();
                                switch (extension) {
                                    case "CSV":
                                        SurveyDetailsFragment.importCsv(SurveyDetailsFragment.this, uri, tag);
                                        break;
                                    case "DBF":
                                    case "SHP":
                                    case "SHX":
                                        MapUtils.showToastResource(SurveyDetailsFragment.this.getContext(), R.drawable.ic_import,
                                                R.string.surveyimporterror, Toast.LENGTH_LONG);
                                        break;
                                    case "DXF":
                                    case "TXT":
                                    case "ZIP":
                                        if (MyApplication.gisEngine != null) {
                                            // Clears any earlier abort before the new task starts;
                                            // fileType 0 keeps the "," delimiter.
                                            SurveyDetailsFragment.setCancelling(SurveyDetailsFragment.this, false);
                                            new FileImportTask(0, tag).execute(new Uri[]{uri});
                                        }
                                        break;
                                    default:
                                        MapUtils.showToastResource(SurveyDetailsFragment.this.getContext(), R.drawable.ic_import,
                                                R.string.errorshapefile, Toast.LENGTH_LONG);
                                        break;
                                }
                            }

                            @Override
                            public void onUrisSelected(Uri[] uris, int requestCode) {
                                // A shapefile import needs exactly one .shp, one .shx and one .dbf with the same name
                                String baseName = MapUtils.getFileName(uris[0], false);
                                // For example, roads.shp, roads.shx and roads.dbf pass. roads.shp,
                                // roads.shx and rivers.dbf fail the name check, and a fourth file
                                // of any kind fails the count.
                                Uri shpUri = null;
                                Uri shxUri = null;
                                Uri dbfUri = null;
                                boolean sameName = true;
                                for (Uri fileUri : uris) {
                                    // sameName turns false at the first name that differs and
                                    // stays false.
                                    sameName &= MapUtils.getFileName(fileUri, false).equals(baseName);
                                    String extension = MapUtils.getFileExtension(SurveyDetailsFragment.this.getContext(), fileUri).toUpperCase();
                                    switch (extension) {
                                        case "DBF":
                                            dbfUri = fileUri;
                                            break;
                                        case "SHP":
                                            shpUri = fileUri;
                                            break;
                                        case "SHX":
                                            shxUri = fileUri;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // All three extensions must be present among exactly three files,
                                // so three .shp files fail on the null shx and dbf checks.
                                if (uris.length == 3 && sameName && shpUri != null && shxUri != null && dbfUri != null) {
                                    SurveyDetailsFragment.setCancelling(SurveyDetailsFragment.this, false);
                                    // Order matters: the task reads inputs[0] for the extension
                                    // and the main file, inputs[1] as the index file and inputs[2]
                                    // as the attribute table.
                                    new FileImportTask(0, tag).execute(new Uri[]{shpUri, shxUri, dbfUri});
                                } else {
                                    MapUtils.showToastResource(SurveyDetailsFragment.this.getContext(), R.drawable.ic_import,
                                            R.string.surveyimporterror, Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void onCancelled(int requestCode) {
                                // Closing the picker without a choice counts as a cancelled
                                // import.
                                MapUtils.showToastResource(SurveyDetailsFragment.this.getContext(), R.drawable.ic_import,
                                        R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                            }
                        });
                        filePicker.launch();
                    } else {
                        MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                    }
                    break;
            }
        }
    }

    /**
     * Counterpart of hideBottomBar: each visible button animates back to translationY 0, the first
     * after 300 ms and each next one 100 ms later. With all six visible, the driveme button starts
     * at 800 ms.
     */
    public final void showBottomBarButtons() {
        if (getView() != null) {

            getView().findViewById(R.id.details_LL_bottombar).getHeight();

            int startDelay = 300;
            if (getView().findViewById(R.id.details_bb_add).getVisibility() == View.VISIBLE) {
                // withLayer() draws the button in a hardware layer while it moves.
                getView().findViewById(R.id.details_bb_add).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (getView().findViewById(R.id.details_bb_remove).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.details_bb_remove).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (getView().findViewById(R.id.details_bb_edit).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.details_bb_edit).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (getView().findViewById(R.id.details_bb_import).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.details_bb_import).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (getView().findViewById(R.id.details_bb_satellite).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.details_bb_satellite).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (getView().findViewById(R.id.details_bb_driveme).getVisibility() == View.VISIBLE) {
                getView().findViewById(R.id.details_bb_driveme).animate().translationY(0).setStartDelay(startDelay).withLayer();
            }

        }
        // Cleared even when getView() is null.
        bottomBarHidden = false;
    }

    // Wires the bottom bar buttons: a click toggles one FAB menu and collapses the others,
    // a long click shows the button's description with its icon.
    public final void setupFabMenu() {
        if (getView() != null) {
            getView().findViewById(R.id.details_bb_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // At most one menu is open at a time: the other three are collapsed first with
                    // false. That skips their retint, because refreshDetails below ends in
                    // refreshFabState for all buttons.
                    FabWithMenu addMenu = getView().findViewById(R.id.survey_details_FWM_add);
                    if (addMenu != null) {
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                        // The same button both opens and closes its menu, and the backdrop follows
                        // the new state.
                        addMenu.setExpanded(!addMenu.getExpanded());
                        setFabMenuVisible(SurveyDetailsFragment.this, addMenu.getExpanded());
                        refreshDetails(SurveyDetailsFragment.this);
                    }
                }
            });
            getView().findViewById(R.id.details_bb_add).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press shows the button's content description next to its icon.
                    MapUtils.showToast(view.getContext(), R.drawable.add, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            getView().findViewById(R.id.details_bb_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FabWithMenu removeMenu = getView().findViewById(R.id.survey_details_FWM_remove);
                    if (removeMenu != null) {
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                        removeMenu.setExpanded(!removeMenu.getExpanded());
                        setFabMenuVisible(SurveyDetailsFragment.this, removeMenu.getExpanded());
                        refreshDetails(SurveyDetailsFragment.this);
                    }
                }
            });
            getView().findViewById(R.id.details_bb_remove).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.remove_white, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            getView().findViewById(R.id.details_bb_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FabWithMenu editMenu = getView().findViewById(R.id.survey_details_FWM_edit);
                    if (editMenu != null) {
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                        editMenu.setExpanded(!editMenu.getExpanded());
                        setFabMenuVisible(SurveyDetailsFragment.this, editMenu.getExpanded());
                        refreshDetails(SurveyDetailsFragment.this);
                    }
                }
            });
            getView().findViewById(R.id.details_bb_edit).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.edit, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            getView().findViewById(R.id.details_bb_import).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FabWithMenu importMenu = getView().findViewById(R.id.survey_details_FWM_import);
                    if (importMenu != null) {
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, false);
                        importMenu.setExpanded(!importMenu.getExpanded());
                        setFabMenuVisible(SurveyDetailsFragment.this, importMenu.getExpanded());
                        refreshDetails(SurveyDetailsFragment.this);
                    }
                }
            });
            getView().findViewById(R.id.details_bb_import).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.ic_import, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            getView().findViewById(R.id.details_bb_satellite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes every menu and the backdrop, then flips measuring. isMenuExpanded
                    // returns measuring, so the click turns GNSS mode on when it is off and off
                    // when it is on. Switching on opens the parent chooser through
                    // addNewGnssPoint.
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                    setFabMenuVisible(SurveyDetailsFragment.this, false);
                    setGnssModeActive(SurveyDetailsFragment.this, !isMenuExpanded(SurveyDetailsFragment.this));
                    refreshDetails(SurveyDetailsFragment.this);
                }
            });
            getView().findViewById(R.id.details_bb_satellite).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.satellite, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            getView().findViewById(R.id.details_bb_driveme).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the menus and the backdrop, then opens the selector of kind 4 under
                    // the driveme tag. onSelectionResult casts the pick to Point2 and opens
                    // DriveMeFragment at its coordinates.
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                    setFabMenuVisible(SurveyDetailsFragment.this, false);
                    refreshDetails(SurveyDetailsFragment.this);
                    SelectObjectFragment fragment = SelectObjectFragment
                            .newInstance(
                                    getSurvey(SurveyDetailsFragment.this).getSurveyInfo(),
                                    4,
                                    getLogTag() + ".driveme"
                            );
                    fragment.show(getChildFragmentManager(), "SelectObjectFragment");
                }
            });
            getView().findViewById(R.id.details_bb_driveme).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.driveme, true, view.getContentDescription().toString(), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            getView().findViewById(R.id.survey_details_FLfwmbackground).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the backdrop collapses all four menus and fades the backdrop out.
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, true);
                    setFabMenuVisible(SurveyDetailsFragment.this, false);
                }
            });
        }
    }

    // Wires the items of the add, remove, edit and import FAB menus.
    public final void setupObservers() {
        if (getView() != null) {
            // Add menu items 0 to 4 open the parent chooser for a new subsurvey, entity, shape,
            // point and area.
            FabWithMenu addMenu = getView().findViewById(R.id.survey_details_FWM_add);
            if (addMenu != null) {
                addMenu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each item collapses its menu and hides the backdrop before its dialog
                        // opens.
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openSubsurveyParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                addMenu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openEntityParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                addMenu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openShapeParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                addMenu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openPointParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                addMenu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openAreaParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
            }
            // Remove menu: the bridges called for items 0 to 4 go to removeSubsurvey,
            // removeEntity, removeShape, removePoint and removeArea, in that order.
            FabWithMenu removeMenu = getView().findViewById(R.id.survey_details_FWM_remove);
            if (removeMenu != null) {
                removeMenu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openSubsurveyDetails(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                removeMenu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openAreaEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                removeMenu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openImportEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                removeMenu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openEntityEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                removeMenu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openShapeEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
            }
            // Edit menu: items 0 to 4 reach selectors of kind 1 to 5, which onSelectionResult
            // edits as survey, entity, shape, point and area.
            FabWithMenu editMenu = getView().findViewById(R.id.survey_details_FWM_edit);
            if (editMenu != null) {
                editMenu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openPointEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                editMenu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        showEditPointSelector(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                editMenu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openSubsurveyEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                editMenu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        showEditShapeSelector(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
                editMenu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        showEditAreaSelector(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo());
                    }
                });
            }
            // Import menu: items 0 to 3 pass importType 0 to 3 to showImportParentChooser, which
            // fixes the geometry kind for the whole import.
            FabWithMenu importMenu = getView().findViewById(R.id.survey_details_FWM_import);
            if (importMenu != null) {
                importMenu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        importMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openIndexedParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo(), 0);
                    }
                });
                importMenu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        importMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openIndexedParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo(), 1);
                    }
                });
                importMenu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        importMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openIndexedParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo(), 2);
                    }
                });
                importMenu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        importMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openIndexedParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyInfo(), 3);
                    }
                });
            }
        }
    }

    /**
     * Wires the toolbar's expand and collapse items so they set all five windows to state 1 or 0.
     * Requires the menu inflated by setupToolbar, since findItem would otherwise find nothing.
     */
    public final void bindToolbarMenu()
    {
        if (getView() == null) {
            return;
        }

        Toolbar toolbar = getView().findViewById(R.id.survey_details_TBsurveyheader);
        Menu menu = toolbar.getMenu();

        MenuItem itemExpand = menu.findItem(R.id.details_action_expand);
        itemExpand.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Both listeners return true even when isAdded() is false, so the click is consumed
                // either way.
                if (!isAdded()) {
                    return true;
                }
                ((WindowView) getView().findViewById(R.id.survey_details_WVsubsurveys)).setExpanded(1);
                ((WindowView) getView().findViewById(R.id.survey_details_WVentities)).setExpanded(1);
                ((WindowView) getView().findViewById(R.id.survey_details_WVshapes)).setExpanded(1);
                ((WindowView) getView().findViewById(R.id.survey_details_WVpoints)).setExpanded(1);
                ((WindowView) getView().findViewById(R.id.survey_details_WVareas)).setExpanded(1);
                return true;
            }
        });

        MenuItem itemCollapse = menu.findItem(R.id.details_action_collapse);
        itemCollapse.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!isAdded()) {
                    return true;
                }
                ((WindowView) getView().findViewById(R.id.survey_details_WVsubsurveys)).setExpanded(0);
                ((WindowView) getView().findViewById(R.id.survey_details_WVentities)).setExpanded(0);
                ((WindowView) getView().findViewById(R.id.survey_details_WVshapes)).setExpanded(0);
                ((WindowView) getView().findViewById(R.id.survey_details_WVpoints)).setExpanded(0);
                ((WindowView) getView().findViewById(R.id.survey_details_WVareas)).setExpanded(0);
                return true;
            }
        });
    }

    @Override
    public void onSelectionResult(int pResult, int pActionRequested, Feature pRecord, SurveyUnit pParentSurvey, Entity pParentEntity, Shape pParentShape, String pIdentifier) {

        // be sure we handle only 'driveme' and 'editobject' requests
        if (pIdentifier.equals(TAG + ".EditObject")) {

            // Any non-zero result on the EditObject tag only shows the cancelled toast.
            if (pResult != 0) {

                MapUtils.showToastText(getContext(), R.drawable.edit,
                        getString(R.string.editingcancelled), Toast.LENGTH_LONG);
                return;
            }

            switch (pActionRequested) {
                case 1: { // user wants to edit survey

                    // Kind 1 records are surveys, edited by EditSurveyFragment.
                    final SurveyUnit recasted = (SurveyUnit) pRecord;

                    EditSurveyFragment frag = EditSurveyFragment.newInstance(recasted, false,
                            TAG + ".EditSurvey");
                    frag.show(getChildFragmentManager(),
                            TAG + ".EditSurveyFragment");
                    break;
                }
                case 2: {
                    // tPosition, tLevel, tPointCount and tMatchedCategory receive getMarker,
                    // getMarkerColor, getLineColor and getFillColor of the SurveyEntity with the
                    // record's id. All four stay -1 when none matches.
                    int tPosition = -1;
                    int tLevel = -1;
                    int tPointCount = -1;
                    int tMatchedCategory = -1;

                    // Get entity's position parameters in case it is attached to the current survey
                    if (survey.getSurveyInfo().getId() == pParentSurvey.getId()) {
                        ArrayList<SurveyEntity> tEntities = survey.getEntities();

                        for (SurveyEntity entityShapeNode : tEntities) {
                            if (entityShapeNode.getEntity().getId() == ((Entity) pRecord).getId()) {
                                tPosition = entityShapeNode.getMarker();
                                tLevel = entityShapeNode.getMarkerColor();
                                tPointCount = entityShapeNode.getLineColor();
                                tMatchedCategory = entityShapeNode.getFillColor();
                                break;
                            }
                        }

                    } else {
                        // Entity is contained in a subsurvey: find that subsurvey before proceeding
                        ArrayList<Survey> subSurveys = survey.getSubsurveys();
                        // Only direct subsurveys are searched, so an entity two levels down passes
                        // -1 for all four values.
                        for (Survey subSurvey : subSurveys) {
                            if (subSurvey.getSurveyInfo().getId() == pParentSurvey.getId()) {

                                // Compute entity's position parameters
                                ArrayList<SurveyEntity> tEntities = subSurvey.getEntities();

                                for (SurveyEntity entityShapeNode : tEntities) {
                                    if (entityShapeNode.getEntity().getId() == ((Entity) pRecord).getId()) {
                                        tPosition = entityShapeNode.getMarker();
                                        tLevel = entityShapeNode.getMarkerColor();
                                        tPointCount = entityShapeNode.getLineColor();
                                        tMatchedCategory = entityShapeNode.getFillColor();
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // The editor receives the whole tree, the parent and the four looked-up
                    // values, under the EditEntity tag that onEntityUpdated checks.
                    EditEntityFragment frag = EditEntityFragment.newInstance(this.survey,
                            pParentSurvey, (Entity) pRecord, tPosition, tLevel, tPointCount, tMatchedCategory,
                            TAG + ".EditEntity");
                    frag.show(getChildFragmentManager(),
                            TAG + ".EditEntityFragment");

                    break;
                }
                case 3: {

                    // Shape values come from the PointGroupItem with the record's id under the
                    // parent entity, found at any level through collectAllEntities: tPosition from
                    // getPosition and tLevel from getContainer. Both stay -1 when the item is
                    // absent.
                    int tPosition = -1;
                    int tLevel = -1;

                    // Get shape's position parameters inside its parent entity
                    ArrayList<SurveyEntity> tEntities = survey.collectAllEntities();

                    for (SurveyEntity entityShapeNode : tEntities) {
                        if (entityShapeNode.getEntity().getId() == pParentEntity.getId()) {
                            ArrayList<PointGroupItem> tShapeLists = entityShapeNode.getShapes();

                            for (PointGroupItem pointList : tShapeLists) {
                                if (pointList.getShape().getId() == pRecord.getId()) {
                                    tPosition = pointList.getPosition();
                                    tLevel = pointList.getContainer();
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    // EditShape tag, the one onShapeUpdated checks.
                    EditShapeFragment frag = EditShapeFragment.newInstance(this.survey,
                            pParentSurvey, pParentEntity, (Shape) pRecord, tPosition, tLevel,
                            TAG + ".EditShape");
                    frag.show(getChildFragmentManager(),
                            TAG + ".EditShapeFragment");
                    break;

                }
                case 4: {

                    // The point's position comes from its ShapePoint in the parent shape's item,
                    // found at any level through collectAllShapes. It stays -1 when the shape or
                    // the point isn't in the loaded tree.
                    int tPosition = -1;

                    // Get point's position inside its parent shape
                    ArrayList<PointGroupItem> tShapeLists = this.survey.collectAllShapes();

                    for (PointGroupItem pointList : tShapeLists) {
                        if (pointList.getShape().getId() == pParentShape.getId()) {
                            ArrayList<ShapePoint> tPoints = pointList.getPoints();

                            for (ShapePoint point2 : tPoints) {
                                if (point2.getPoint().getId() == pRecord.getId()) {
                                    tPosition = point2.getPosition();
                                    break;
                                }
                            }

                            break;
                        }
                    }

                    // The editor is shown under the EditPoint tag, the same tag onPointSaved and
                    // onPointUpdated look for.
                    EditPointFragment frag = EditPointFragment.newInstance(this.survey,
                            pParentSurvey, pParentEntity, pParentShape, (Point2) pRecord, tPosition,
                            false, getString(R.string.edit_point),
                            TAG + ".EditPoint");
                    frag.show(getChildFragmentManager(),
                            TAG + ".EditPointFragment");
                    break;
                }
                case 5: {
                    // Get area's position parameters in case it is attached to the current survey
                    int tPosition = -1;
                    // Areas use the same two-level search as entities. getMarker, getMarkerColor
                    // and getLineColor of the matching SurveyPlan go into tPosition, tColor and
                    // tBorderColor.
                    int tColor = -1;
                    int tBorderColor = -1;

                    if (this.survey.getSurveyInfo().getId() == pParentSurvey.getId()) {

                        ArrayList<SurveyPlan> tAreas = this.survey.getAreas();

                        for (SurveyPlan area2 : tAreas) {
                            if (area2.getArea().getId() == pRecord.getId()) {
                                tPosition = area2.getMarker();
                                tColor = area2.getMarkerColor();
                                tBorderColor = area2.getLineColor();
                                break;
                            }
                        }

                    } else {
                        // Area is contained in a subsurvey: find that subsurvey before proceeding
                        ArrayList<Survey> subSurveys = this.survey.getSubsurveys();
                        for (Survey subsurvey : subSurveys) {
                            if (subsurvey.getSurveyInfo().getId() == pParentSurvey.getId()) {

                                ArrayList<SurveyPlan> tAreas = subsurvey.getAreas();

                                for (SurveyPlan area2 : tAreas) {
                                    if (area2.getArea().getId() == pRecord.getId()) {
                                        tPosition = area2.getMarker();
                                        tColor = area2.getMarkerColor();
                                        tBorderColor = area2.getLineColor();
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // EditArea tag, the one onAreaUpdated checks.
                    EditAreaFragment frag = EditAreaFragment.newInstance(this.survey,
                            pParentSurvey, (ArItem) pRecord, tPosition, tColor, tBorderColor, false,
                            TAG + ".EditArea");
                    frag.show(getChildFragmentManager(),
                            TAG + ".EditAreaFragment");
                    break;
                }
            }

        } else if (pIdentifier.equals(TAG + ".driveme")) {
            // A successful pick is cast to Point2, so the selector of kind 4 must return points;
            // the point's latitude and longitude open DriveMeFragment.
            if (pResult == 0) {
                new DriveMeFragment();
                Point2 point = (Point2) pRecord;
                DriveMeFragment.newInstance(point.getLatitude(), point.getLongitude())
                        .show(getChildFragmentManager(), "DriveMeFragment");
            } else {
                MapUtils.showToastText(getContext(), R.drawable.driveme, getString(R.string.drivemecancelled),
                        Toast.LENGTH_LONG);
            }
        }
    }

    // Displays a menu with actions on the survey photo to the 'FAB' button
    public final void onFabClicked(final View anchor) {

        PopupMenu popupMenuWrapper = new PopupMenu(anchor.getContext(), anchor);
        // setForceShowIcon exists from API 29; earlier versions show the menu without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popupMenuWrapper.setForceShowIcon(true);
        popupMenuWrapper.getMenuInflater().inflate(R.menu.fab_photo_menu_no_map, popupMenuWrapper.getMenu());

        // Binds actions to every available function
        popupMenuWrapper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_gallery: { // choose photo from gallery
                        // dispatchClearSelection opens the gallery picker through requestPicture.
                        SurveyDetailsFragment.dispatchClearSelection(SurveyDetailsFragment.this);
                        return true;
                    }
                    case R.id.fab_photo_action_no_photo: { // no photo
                        updateSurveyPhoto(null);
                        return true;
                    }
                    case R.id.fab_photo_action_take_photo: { // take photo by camera

                        // check if we have permission to use the camera first
                        int cameraPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);

                        // With the camera permission, dispatchResetSelection starts requestPhoto.
                        // Without it only a toast appears, since the permission isn't requested
                        // here.
                        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                            SurveyDetailsFragment.dispatchResetSelection(SurveyDetailsFragment.this);
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.camera_dark,
                                    getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        }
                        return true;
                    }
                    default: {
                        // false leaves other items to default handling.
                        return false;
                    }
                }
            }
        });

        popupMenuWrapper.show();
    }

    // Asks for the column delimiter and then imports the selected file
    public final void showImportDialog(final Uri pFileuri, final String extension) {
        // A one-element array, so the choice listener, an inner class, can store the index that
        // the OK listener reads. It starts at 0 to match the preselected first item.
        final int[] tDelimiter = {0};

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setIcon(R.drawable.ic_import_color);
        dialogBuilder.setTitle(R.string.selectdelimiter);
        dialogBuilder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tDelimiter[0] = which;
            }
        });

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clears the abort flag before the task starts.
                SurveyDetailsFragment.setRefreshPending(SurveyDetailsFragment.this, false);

                // The chosen index becomes FileImportTask's delimiter choice: 1 gives ";", 2 a
                // tab, and other values keep ",". The extension parameter holds the tag passed in
                // by importCsv and becomes importName.
                FileImportTask tFileImportTask = new FileImportTask(tDelimiter[0], extension);
                tFileImportTask.execute(pFileuri);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MapUtils.showToastResource(getContext(), R.drawable.ic_import,
                        R.string.surveyimportcancelled, Toast.LENGTH_LONG);
            }
        });

        Dialog tDialog = dialogBuilder.create();
        // Touches outside can't dismiss it, which leaves OK, Cancel and Back as the ways out.
        tDialog.setCanceledOnTouchOutside(false);

        tDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back shows the cancelled toast once, on key-up, and returns false so the dialog
                // still closes.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        MapUtils.showToastResource(getContext(), R.drawable.ic_import,
                                R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                    }
                }
                return false;
            }
        });

        tDialog.show();
    }

    /**
     * Back from the add-shape dialog: reopens the parent chooser with the same arguments and tag
     * as showShapeParentChooser.
     */
    @Override
    public void onBackRequested(SurveyUnit parentSurvey, String pIdentifier) {
        ChooseParentDialogFragment frag = ChooseParentDialogFragment.newInstance(parentSurvey,
                2, 0, false, TAG + ".addNewShapeRequest");
        frag.show(getChildFragmentManager(),
                TAG + ".ChooseParentDialogFragment");
    }

    // Shows or hides the progress bar together with the label of the running operation
    public final void applyWindowExpansion(final boolean pIndetermined, final int pOperation) {

        if (getView() == null) {
            return;
        }

        if (pIndetermined) {

            // Mode 1 shows the PBloadonly bar; any other mode shows PBloadorsave, the bar both
            // import tasks drive with progress. When hiding, the bar choice is left as it was and
            // only the container goes.
            if (pOperation == 1) {
                getView().findViewById(R.id.survey_details_PBloadonly).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.survey_details_PBloadorsave).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.survey_details_PBloadonly).setVisibility(View.GONE);
                getView().findViewById(R.id.survey_details_PBloadorsave).setVisibility(View.VISIBLE);
            }
        }

        ((TextView) getView().findViewById(R.id.survey_details_TVloadorsave)).setText(pOperation == 1 ? R.string.loading :
                pOperation == 2 ? R.string.saving :
                        pOperation == 3 ? R.string.importing :
                                pOperation == 4 ? R.string.exporting :
                                        pOperation == 5 ? R.string.unzipping :
                                                R.string.checking);

        // The label above is set either way: 1 loading, 2 saving, 3 importing, 4 exporting, 5
        // unzipping, anything else checking. FileImportTask passes 6 while inspecting and 5 while
        // unzipping. The container is visible only when pIndetermined is true.
        getView().findViewById(R.id.survey_details_LLloadorsave).setVisibility(pIndetermined ? View.VISIBLE : View.GONE);
    }

    /**
     * Active buttons get the accent colour as a colour filter, and inactive ones lose it. The
     * two-argument getColor exists from API 23, hence the branch.
     */
    public final void tintButton(final ImageButton pButton, final boolean pActive) {

        if (pActive) {
            if (Build.VERSION.SDK_INT >= 23) {
                pButton.setColorFilter(getResources().getColor(R.color.colorAccent, null));
            } else {
                pButton.setColorFilter(getResources().getColor(R.color.colorAccent));
            }
        } else {
            pButton.clearColorFilter();
        }
    }

    // Switches the GNSS measuring mode; leaving it closes the pending measuring dialogs
    public final void setGnssModeActive(final boolean pActive) {

        // Returns at once when the mode is unchanged, so repeating a call has no effect.
        if (pActive != measuring) {
            if (pActive) {
                // Switching on only opens the first dialog; measuring becomes true right after,
                // before any point exists.
                addNewGnssPoint();
            } else {

                // Each GNSS dialog is looked up by the tag it was shown with and removed if still
                // present, so no step of the flow stays open after measuring ends.
                androidx.fragment.app.FragmentManager manager = getChildFragmentManager();

                if (manager.findFragmentByTag(TAG + ".ChooseParentDialogFragment") != null) {
                    manager.beginTransaction().remove(manager.findFragmentByTag(TAG + ".ChooseParentDialogFragment")).commit();
                }

                if (manager.findFragmentByTag(TAG + ".ChoosePositionDialogFragment") != null) {
                    manager.beginTransaction().remove(manager.findFragmentByTag(TAG + ".ChoosePositionDialogFragment")).commit();
                }

                if (manager.findFragmentByTag(TAG + ".GetGnssPointFragment") != null) {
                    manager.beginTransaction().remove(manager.findFragmentByTag(TAG + ".GetGnssPointFragment")).commit();
                }
                // The stored parent chain and position are cleared, so the next measurement starts
                // fresh.
                currentSurvey = null;
                currentEntity = null;
                measuringParentShape = null;
                selectedPosition = -1;
            }
            measuring = pActive;
        }
    }

    /**
     * Builds a new SurveyUnit from the loaded survey's info, sets its icon from the bitmap (or to
     * "" for no photo), and sends it to the data manager under the UpdateSurveyPhoto tag.
     * onSurveyUpdated then reloads, and the bind after the reload restarts the icon load. Needs a
     * loaded survey.
     */
    public void updateSurveyPhoto(final Bitmap pBitmap) {

        SurveyUnit survey = new SurveyUnit(this.survey.getSurveyInfo());
        if (pBitmap != null) {
            survey.setIconFromBitmap(getContext(), pBitmap);
        } else {
            survey.setIcon("");
        }

        DataManager dataManager = MyApplication.gisEngine;
        if (dataManager != null) {
            dataManager.requestSurveyUpdate(TAG + ".UpdateSurveyPhoto", survey);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are reloaded on each resume, so changes made on another screen apply on return;
        // then tints, titles and icon are refreshed.
        settings = MapUtils.loadSettings(getContext());
        refreshFabState();

        updateWindowTitles();

        // loadIcon reads survey, which may still be null; IconLoadTask then shows the no_photo
        // image.
        loadIcon();
    }

    /**
     * Position result in the GNSS flow. pResultor is the chosen position, kept in selectedPosition
     * for EditPointFragment, and the same tag is passed on to GetGnssPointFragment. A non-zero
     * result ends measuring.
     */
    @Override
    public void onResult(int pResult, int pResultor, String pIdentifier) {

        final String[] tParts = pIdentifier.split("\\.");

        if (tParts.length < 2 || (!tParts[0].equals(TAG))) {
            return;
        }

        switch (tParts[1]) {

            case "addNewGNSSPointRequest": {
                if (pResult == 0) {
                    selectedPosition = pResultor;

                    GetGnssPointFragment frag = GetGnssPointFragment.newInstance(pIdentifier);
                    frag.show(getChildFragmentManager(),
                            TAG + ".GetGnssPointFragment");
                } else {
                    setGnssModeActive(false);
                    refreshFabState();
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2,
                            getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
                }
                break;
            }
        }
    }

    // Callback states saving
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate's restore branch; a mismatched key makes the
        // restore fall back to the field's current value.
        outState.putLong("surveyId", selectedId);
        outState.putBoolean("pendingRequestForData", editMode);
        outState.putBoolean("measuring", measuring);
        outState.putParcelable("measuringParentDBRSurvey", currentSurvey);
        outState.putParcelable("measuringParentDBREntity", currentEntity);
        outState.putParcelable("measuringParentDBRShape", measuringParentShape);
        outState.putInt("measuringPositionIntoParent", selectedPosition);
        outState.putString("tempPhotoPath", searchQuery);
        outState.putBoolean("backgroundBlured", backgroundBlured);
        outState.putBoolean("bottomBarHidden", bottomBarHidden);
        outState.putInt("importType", importType);
        outState.putParcelable("importDBRSurvey", importSurvey);
        outState.putParcelable("importDBEntity", importEntity);
        outState.putBoolean("cancelling", cancelling);
    }

    @Override
    public void onDialogResult(int result, SurveyUnit survey, String identifier) {

        // Result of EditSurveyFragment: 0 updated, anything else cancelled.
        if (result == 0) {
            MapUtils.showToastText(getContext(), R.drawable.survey_dark,
                    getString(R.string.surveyupdated), Toast.LENGTH_LONG);
        } else {
            MapUtils.showToastText(getContext(), R.drawable.survey_dark,
                    getString(R.string.surveyupdatecancelled), Toast.LENGTH_LONG);
        }
    }

    public AppSettings adapter;
    public TwoLineAdapter detailsAdapter;
    public LinearLayoutManager layoutManager2;

    @Override
    public void onBack(DialogAction policy, String message) {
        // Back with the GNSS tag restarts the flow at the parent chooser; other tags are ignored.
        if (message.equals(TAG + ".addNewGNSSPointRequest")) {
            addNewGnssPoint();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters here. populateLists must create the adapters before setSurvey notifies
        // them, setupToolbar must inflate the menu before bindToolbarMenu, and runAfterFirstDraw
        // comes last, so its listener fires on the first frame with everything bound.
        super.onViewCreated(view, savedInstanceState);

        if (listener != null) {
            // The host's onBack runs on each view creation, including after rotation.
            listener.onBack();
        }

        // A request still pending from before recreation gets its loading bar back.
        if (editMode) applyWindowExpansion(true, 1);
        bindViews(view);
        setupToolbar();
        populateLists();
        setupFabIcon();
        // With a retained instance, survey still holds the earlier tree, so the rows reappear at
        // once. On first creation it is null and setSurvey does nothing.
        setSurvey(survey);
        setupFabMenu();
        bindToolbarMenu();
        setupObservers();
        refreshFabState();
        // Brings back the backdrop if a menu was open before recreation.
        setFabMenuVisible(backgroundBlured);
        runAfterFirstDraw();
    }

    /**
     * The five show...ParentChooser methods open ChooseParentDialogFragment with their own first
     * two numbers (0,0 subsurvey; 1,0 entity; 2,0 shape; 3,2 point; 4,0 area) and an
     * addNewXRequest tag. onResult(int, SurveyUnit, ...) uses that tag to open the matching add
     * dialog.
     */
    public final void showSubsurveyParentChooser(SurveyUnit currentSurvey) {
        ChooseParentDialogFragment.newInstance(currentSurvey,
                        0,
                        0,
                        false,
                        TAG + ".addNewSubsurveyRequest")
                .show(getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    public final void showEntityParentChooser(SurveyUnit currentSurvey){
        ChooseParentDialogFragment.newInstance(currentSurvey,
                1,
                0,
                false,
                TAG + ".addNewEntityRequest")
                .show(getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    public final void showShapeParentChooser(SurveyUnit currentSurvey){
        ChooseParentDialogFragment.newInstance(currentSurvey,
                2,
                0,
                false,
                TAG + ".addNewShapeRequest")
                .show(getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    /**
     * Points share (3, 2) with addNewGnssPoint; only the tag tells the two flows apart.
     */
    public final void showPointParentChooser(SurveyUnit currentSurvey){
        ChooseParentDialogFragment.newInstance(currentSurvey,
                3,
                2,
                false,
                TAG + ".addNewPointRequest")
                .show(getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }


    public final void showAreaParentChooser(SurveyUnit currentSurvey){
        ChooseParentDialogFragment.newInstance(currentSurvey,
                4,
                0,
                false,
                TAG + ".addNewAreaRequest")
                .show(getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    @Override
    public void onSurveyResult(int action, SurveyUnit survey, AbstractEntity policy, String message) {
        // Result of AddSubsurveyFragment: 0 added, anything else cancelled.
        if (action == 0) {
            MapUtils.showToastText(getContext(), R.drawable.survey_dark, getString(R.string.subsurveyadded), Toast.LENGTH_LONG);
        } else {
            MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveyaddsubsurveycancelled, Toast.LENGTH_LONG);
        }
    }

    /**
     * Result 0 means updated, -2 cancelled, -1 failed; any other result shows nothing.
     */
    @Override
    public void onAreaEdited(int result, ArItem area, AreaStyle style, String contentDescriptor) {
        if(result==0) {
            MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.areaupdated),Toast.LENGTH_LONG);
        } else  if(result==-2) {
            MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.areaupdatecancelled),Toast.LENGTH_LONG);
        } else  if(result==-1) {
            MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.errorupdatingarea),Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onRemove(int action, int sampleType, Feature object, AbstractEntity policy, String message) {
        // Object types: 1 subsurvey, 2 entity, 3 shape, 4 point, 5 area
        switch (sampleType) {
            // Any non-zero action counts as cancelled; a kind outside 1 to 5 shows nothing.
            case 1:
                if (action == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.survey_dark, getString(R.string.subsurveyremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.survey_dark, R.string.surveyremovesubsurveycancelled, Toast.LENGTH_LONG);
                }
                break;

            case 2:
                if (action == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.entityremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.entity_icon, R.string.surveyremoveentitycancelled, Toast.LENGTH_LONG);
                }
                break;

            case 3:
                if (action == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.shaperemoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.shape_icon, R.string.surveyremoveshapecancelled, Toast.LENGTH_LONG);
                }
                break;

            case 4:
                if(action == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.point_icon, getString(R.string.pointremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.point_icon, R.string.surveyremovepointcancelled, Toast.LENGTH_LONG);
                }
                break;

            case 5:
                if(action == 0) {
                    MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.arearemoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.surveyremoveareacancelled, Toast.LENGTH_LONG);
                }
                break;
        }
    }

    @Override
    public void onResult(int action, SurveyUnit parentSurvey, Feature object, SurveyUnit child, Entity entity,
                         Shape shape, int clickType, String message)
    {

        // The tag goes on unchanged to the next dialog, so that dialog's result comes back with
        // the same action name to its handler here. Tags without a dot or from other screens are
        // ignored.
        String tags[] = message.split("\\.");
        if(tags.length<2 || !tags[0].equals(TAG)) return;

        switch (tags[1]) {
            case "addNewSubsurveyRequest":
                if (action == 0) {
                    // object is the chosen parent, and its cast depends on the action: SurveyUnit
                    // for subsurveys, entities, areas and imports, Entity for shapes, Shape for
                    // points.
                    AddSubsurveyFragment.newInstance(parentSurvey, (SurveyUnit)object,0,0,
                                    message)
                            .show(getChildFragmentManager(), TAG + ".AddSubsurveyFragment");
                } else {
                    MapUtils.showToastText(getContext(), R.drawable.survey_dark, getString(R.string.surveyaddsubsurveycancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewEntityRequest":
                if (action == 0) {
                    AddEntityFragment.newInstance(parentSurvey, (SurveyUnit)object,0,0,null,
                                    message)
                            .show(getChildFragmentManager(), TAG + ".AddEntityFragment");
                } else {
                    MapUtils.showToastText(getContext(), R.drawable.entity_icon, getString(R.string.surveyaddentitycancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewShapeRequest":
                if (action == 0) {
                    AddShapeFragment.newInstance(parentSurvey, (Entity)object,0,0,
                                    message)
                            .show(getChildFragmentManager(), TAG + ".AddShapeFragment");
                } else {
                    MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewPointRequest":
                if (action == 0) {
                    AddPointFragment.newInstance(parentSurvey, (Shape)object,0,0,
                                    message)
                            .show(getChildFragmentManager(), TAG + ".AddPointFragment");
                } else {
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewAreaRequest":
                if (action == 0) {
                    AddAreaFragment.newInstance(parentSurvey, (SurveyUnit)object,0,0,
                                    message)
                            .show(getChildFragmentManager(), TAG + ".AddAreaFragment");
                } else {
                    MapUtils.showToastText(getContext(), R.drawable.shape_icon, getString(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewGNSSPointRequest":
                if (action == 0) {
                    // The chooser returns the parent chain of the new GNSS point; the next step
                    // asks where in the shape the point goes.
                    currentSurvey=child;
                    currentEntity=entity;
                    measuringParentShape=(Shape)object;
                    chooseGnssPointPosition();
                } else {
                    // A cancelled parent choice ends measuring at once.
                    setGnssModeActive(false);
                    refreshFabState();
                    MapUtils.showToastText(getContext(), R.drawable.point_icon2, getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addImportEntityRequest":
                if (action == 0) {

                    // importType 0 to 3 becomes a one-element allowed list holding entity type 1
                    // to 4, the same types ImportTask gives to point, multipoint, polyline and
                    // polygon entities. Any other importType leaves allowed null.
                    importSurvey=(SurveyUnit)object;
                    int allowed[]=null;
                    switch (importType){
                        case 0:
                            allowed=new int[1];
                            allowed[0]= 1;
                            break;
                        case 1:
                            allowed=new int[1];
                            allowed[0]= 2;
                            break;
                        case 2:
                            allowed=new int[1];
                            allowed[0]= 3;
                            break;
                        case 3:
                            allowed=new int[1];
                            allowed[0]= 4;
                            break;
                    }
                    // The entity dialog gets the import parent and the add-import tag, so its
                    // result returns to onResult(int, Entity, AbstractEntity, String).
                    AddEntityFragment.newInstance(parentSurvey, importSurvey,3,0, allowed,
                                    message)
                            .show(getChildFragmentManager(), TAG + ".AddEntityFragment");
                } else {
                    MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.surveyimportcancelled), Toast.LENGTH_LONG);
                }
                break;
            default:
                break;

        }
    }

    public final void showEditAreaSelector(SurveyUnit currentSurvey) {
        // Edit selectors: kind 5 is area, 2 entity and 4 point, all under the EditObject tag that
        // onSelectionResult handles.
        SelectObjectFragment.newInstance(currentSurvey, 5, TAG + ".EditObject").show(getChildFragmentManager(), TAG + ".SelectObjectFragment");
    }

    public final void showEditEntitySelector(SurveyUnit currentSurvey) {
        SelectObjectFragment.newInstance(currentSurvey, 2, TAG + ".EditObject").show(getChildFragmentManager(), TAG + ".SelectObjectFragment");
    }

    public final void showEditPointSelector(SurveyUnit currentSurvey) {
        SelectObjectFragment.newInstance(currentSurvey, 4, TAG + ".EditObject").show(getChildFragmentManager(), TAG + ".SelectObjectFragment");
    }

    public void onAddEntityRequested(SurveyUnit parentSurvey, String message) {
        // Back from the add-entity dialog: the caller's tag is reused, so a normal add and an
        // import add each reopen the chooser in their own flow.
        ChooseParentDialogFragment.newInstance(parentSurvey,
                        1,
                        0,
                        false,
                        message)
                .show(getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    public void onAddAreaRequested(SurveyUnit parentSurvey,String message) {
        // Always uses the addNewAreaRequest tag, whatever message holds.
        ChooseParentDialogFragment.newInstance(parentSurvey,
                        4,
                        0,
                        false,
                        TAG + ".addNewAreaRequest")
                .show(getChildFragmentManager(), TAG + ".ChooseParentDialogFragment");
    }

    /**
     * Receives ImportTask's result. 0 sends the built Survey to the data manager with its own
     * info, the import parent, as target; onContentsAdded then reports counts and reloads. -1 and
     * -2 only show the cancelled toast.
     */
    public final void onImportContentsChosen(int action, int fileIndex, Survey selected, String tag) {
        if (action == 0) {
            MyApplication.gisEngine.requestSurveyContentsAdd(TAG + ".AddImportContents", selected.getSurveyInfo(), selected);
        } else {
            MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
        }
    }

    /**
     * Checks FileImportTask's findings before asking for import parameters. For shapefiles
     * (fileNumber 6) the hex codes are the type numbers readShp handles: 0x01, 0x0B, 0x15 are 1,
     * 11, 21 (point); 0x08, 0x12, 0x1C are 8, 18, 28 (multipoint); 0x03, 0x0D, 0x17 are 3, 13, 23
     * (polyline); 0x05, 0x0F, 0x19 are 5, 15, 25 (polygon). A mismatch with importType shows an
     * error, as does a polygon import from DXF.
     */
    public final void handleImportResult(int action, int totalNumber, Uri fileUri, Uri coordUri, Uri metaUri,
                                   int fileNumber, String delimiter, boolean header, int sridOption,
                                   int[] sqlColumns, int shapeType, ArrayList columns, String message) {

        // action -1 is a failed inspection. A positive raw code first gets a specific message:
        // from TextFileChecker for text (1, 2) and DXF (5), from ShapefileGroup for shapefiles (6,
        // 7). The generic error follows. For example, a CSV whose check returned 3 shows
        // getStatusMessage(3) and then the import error toast.
        if(action == -1) {
            if(totalNumber>0) {
                switch (fileNumber) {
                    case 1:
                    case 2:
                        MapUtils.showToastText(getContext(), R.drawable.ic_import, TextFileChecker.getStatusMessage(totalNumber), Toast.LENGTH_LONG);
                        break;
                    case 6:
                    case 7: //Shapefiles
                        MapUtils.showToastText(getContext(), R.drawable.ic_import, ShapefileGroup.describeError(totalNumber), Toast.LENGTH_LONG);
                        break;
                    case 5:
                        MapUtils.showToastText(getContext(), R.drawable.ic_import, TextFileChecker.getStatusMessage(totalNumber), Toast.LENGTH_LONG);
                        break;
                }
            }

            MapUtils.showToastResource(getContext(), R.drawable.ic_import, R.string.surveyimporterror, Toast.LENGTH_LONG);

        } else if(importType==0 && fileNumber == 6 && shapeType != 0x01 && shapeType != 0x15 && shapeType != 0x0B) {
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.errorshapenotpoint), Toast.LENGTH_LONG);
        } else if(importType==1 && fileNumber == 6 && shapeType != 0x08 && shapeType != 0x1C && shapeType != 0x12) {
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.errorshapenotmultipoint), Toast.LENGTH_LONG);
        } else if(importType==2 && fileNumber == 6 && shapeType != 0x03 && shapeType != 0x17 && shapeType != 0x0D) {
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.errorshapenotpolyline), Toast.LENGTH_LONG);
        } else if(importType==3 && fileNumber == 6 && shapeType != 0x05 && shapeType != 0x19 && shapeType != 0x0F) {
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.errorshapenotpolygon), Toast.LENGTH_LONG);
        } else if(importType==3 && fileNumber == 5) {
            MapUtils.showToastText(getContext(), R.drawable.ic_import, getString(R.string.dxfcannotimportpolygons), Toast.LENGTH_LONG);
        } else {
            int type;
            // importType 0 to 3 becomes dialog type 1 to 4, for example 2 gives 3; any other value
            // also gives 4.
            switch (importType){
                case 0: type=1; break;
                case 1: type=2; break;
                case 2: type=3; break;
                default: type=4; break;
            }
            // The inspection results go on to the parameters dialog, whose confirmation returns in
            // onImportParametersResult.
            GetImportParametersFragment.newInstance(type, fileUri, coordUri, metaUri, fileNumber, delimiter, header,
                    sridOption, sqlColumns, shapeType, columns,
                    message).show(getChildFragmentManager(), "GetImportParameters");
        }
    }

    @Override
    public void onFabLongClick(WindowView windowView, int windowViewStateId) {
        // All windows are set to the opposite of the reported state
        int expanded = 1;
        // A window reporting state 1 sets all five to 0, and any other state sets them to 1, so
        // all lists open or close together.
        if(windowViewStateId ==1){
            expanded = 0;
        }
        if (getView() != null) {
            ((WindowView)getView().findViewById(R.id.survey_details_WVsubsurveys)).setExpanded(expanded);
            ((WindowView)getView().findViewById(R.id.survey_details_WVentities)).setExpanded(expanded);
            ((WindowView)getView().findViewById(R.id.survey_details_WVshapes)).setExpanded(expanded);
            ((WindowView)getView().findViewById(R.id.survey_details_WVpoints)).setExpanded(expanded);
            ((WindowView)getView().findViewById(R.id.survey_details_WVareas)).setExpanded(expanded);
        }
    }

    /**
     * Collapses one menu if it exists and is expanded. Only then, and only with closeMenu true,
     * are the button tints refreshed.
     */
    public final void collapseFabMenu(int fabId, boolean closeMenu) {
        if(getView()==null) return;
        FabWithMenu fab = (FabWithMenu) getView().findViewById(fabId);
        if (fab == null || !fab.getExpanded()) return;
        fab.setExpanded(false);
        if (closeMenu) refreshFabState();
    }

    /**
     * Fades a GONE view in over 150 ms, or fades a visible view out and sets GONE at the end; a
     * view already in the wanted state is left alone. Each branch that runs writes
     * backgroundBlured, whatever the view, and setFabMenuVisible animates the backdrop second.
     */
    public final void animateViewVisibility(final View view, boolean show) {
        if (view.getVisibility() == View.GONE) {
            if (show) {
                // Alpha 0 before VISIBLE keeps the view from flashing at full opacity before the
                // fade starts.
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1f)
                        .setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // onAnimationEnd also runs after cancellation, so the view ends
                                // fully opaque either way.
                                view.setAlpha(1f);
                            }
                        });
                backgroundBlured = true;
            }
        } else if (!show) {
            view.animate().alpha(0f)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // GONE is set only after the fade, so the view stays in the layout
                            // until it has faded out.
                            view.setVisibility(View.GONE);
                        }
                    });
            backgroundBlured = false;
        }
    }

    // Static bridges to the fragment's members for listeners and runnables
    public static void callHandleViewClick(SurveyDetailsFragment fragment, View view) {
        fragment.onFabClicked(view);
    }

    public static void callCollapseFabMenu(SurveyDetailsFragment fragment, int fabId, boolean closeMenu) {
        fragment.collapseFabMenu(fabId, closeMenu);
    }

    public static void callSetFabMenuVisible(SurveyDetailsFragment fragment, boolean visible) {
        fragment.setFabMenuVisible(visible);
    }

    public static boolean isMeasuring(SurveyDetailsFragment fragment) {
        return fragment.measuring;
    }

    public static void callSetGnssModeActive(SurveyDetailsFragment fragment, boolean active) {
        fragment.setGnssModeActive(active);
    }

    public static void callShowSubsurveyParentChooser(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.showSubsurveyParentChooser(survey);
    }

    public static void callShowEntityParentChooser(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.showEntityParentChooser(survey);
    }

    public static void callShowShapeParentChooser(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.showShapeParentChooser(survey);
    }

    public static void callShowPointParentChooser(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.showPointParentChooser(survey);
    }

    public static void callShowAreaParentChooser(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.showAreaParentChooser(survey);
    }

    public static void callShowRemoveSubsurveySelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.removeSubsurvey(survey);
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setEditMode(SurveyDetailsFragment fragment, boolean editMode) {
        fragment.editMode = editMode;
        return editMode;
    }

    public static void callShowRemoveEntitySelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.removeEntity(survey);
    }

    public static void callShowRemoveShapeSelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.removeShape(survey);
    }

    public static void callShowRemovePointSelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.removePoint(survey);
    }

    public static void callShowRemoveAreaSelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.removeArea(survey);
    }

    /**
     * Goes through openPointEditor, the kind 1 selector that onSelectionResult edits as a survey.
     */
    public static void callShowEditSubsurveySelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.openPointEditor(survey);
    }

    public static void callShowEditEntitySelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.showEditEntitySelector(survey);
    }

    /**
     * Goes through openShapeEditor, the kind 3 selector for shapes.
     */
    public static void callShowEditShapeSelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.openShapeEditor(survey);
    }

    public static void callShowEditPointSelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.showEditPointSelector(survey);
    }

    public static void callShowEditAreaSelector(SurveyDetailsFragment fragment, SurveyUnit survey) {
        fragment.showEditAreaSelector(survey);
    }

    public static void callApplyWindowExpansion(SurveyDetailsFragment fragment, boolean expand, int index) {
        fragment.applyWindowExpansion(expand, index);
    }


    public static void callRequestImport(SurveyDetailsFragment fragment) {
        // Uses the survey's own info as the starting parent, with the importType already stored.
        fragment.showImportParentChooser(fragment.survey.getSurveyInfo(), fragment.importType);
    }


    public static void callShowImportDialog(SurveyDetailsFragment fragment, Uri fileUri, String tag) {
        fragment.showImportDialog(fileUri, tag);
    }

    public static boolean isCancelling(SurveyDetailsFragment fragment) {
        return fragment.cancelling;
    }

    /**
     * Returns the value it stored.
     */
    public static boolean setCancelling(SurveyDetailsFragment fragment, boolean cancelling) {
        fragment.cancelling = cancelling;
        return cancelling;
    }

    public static void callHandleImportResult(SurveyDetailsFragment fragment, int action, int totalNumber, Uri fileUri,
            Uri coordUri, Uri metaUri, int fileNumber, String delimiter, boolean header, int sridOption,
            int[] sqlColumns, int shapeType, ArrayList columns, String message) {
        fragment.handleImportResult(action, totalNumber, fileUri, coordUri, metaUri, fileNumber, delimiter, header,
                sridOption, sqlColumns, shapeType, columns, message);
    }

    public static SurveyUnit getImportSurvey(SurveyDetailsFragment fragment) {
        return fragment.importSurvey;
    }

    public static TwoLineAdapter getDetailsAdapter(SurveyDetailsFragment fragment) {
        return fragment.detailsAdapter;
    }

    public static AppSettings getSettings(SurveyDetailsFragment fragment) {
        return fragment.settings;
    }

    public static void callBindSurvey(SurveyDetailsFragment fragment, Survey survey) {
        fragment.setSurvey(survey);
    }

    public static int getImportType(SurveyDetailsFragment fragment) {
        return fragment.importType;
    }

    // Static accessors used by the nested tasks

    public static void accessUpdateSurveyViews(SurveyDetailsFragment fragment) {
        fragment.updateWindowTitles();
    }

    public static void accessUpdateSurveyList(SurveyDetailsFragment fragment) {
        fragment.refreshAll();
    }

    public static void accessReloadSurveyData(SurveyDetailsFragment fragment) {
        fragment.requestSurveyData();
    }

    public static Callback getListener(SurveyDetailsFragment fragment) {
        return fragment.listener;
    }

    public static Survey getSurvey(SurveyDetailsFragment fragment) {
        return fragment.survey;
    }


    public static String getLogTag() {
        return TAG;
    }

    /**
     * Loads the header image off the main thread: the survey's stored icon via loadBitmap, or the
     * no_photo drawable when no survey has loaded yet. onPostExecute fades it in unless the view
     * is gone by then.
     */
    public class IconLoadTask extends AsyncTask<Survey, Integer, Bitmap> {

        public IconLoadTask() {}

        @Override
        public Bitmap doInBackground(final Survey... params) {
            Bitmap surveyIcon = null;
            final Survey selectedSurvey = params[0];
            if (selectedSurvey != null)
                surveyIcon = selectedSurvey.getSurveyInfo().loadBitmap(getContext());
            else
                surveyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
            return surveyIcon;
        }

        @Override
        public void onPostExecute(final Bitmap result) {
            super.onPostExecute(result);
            // The view may have been destroyed while the bitmap loaded; in that case the result is
            // dropped.
            if (getView() == null) {
                return;
            }
            final ImageView surveyIV = getView().findViewById(R.id.survey_details_IVicon);
            if (surveyIV != null) {
                surveyIV.startAnimation(AnimationUtils.loadAnimation(surveyIV.getContext(), android.R.anim.fade_in));
                surveyIV.setImageBitmap(result);
            }
        }
    }

    public final void loadIcon() {
        // THREAD_POOL_EXECUTOR lets the icon load run next to an import; plain execute() would
        // queue it behind other AsyncTasks on the serial executor.
        new IconLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Survey[]{survey});
    }

    /**
     * Second import stage. doInBackground reads the chosen file with the mapping from the
     * parameters dialog and fills builder; the result is 0, -1 for an error or -2 when aborted.
     * onPostExecute hides the bar and passes result and builder to onImportContentsChosen. Many
     * fields carry values from the read methods into processPoint, so the reader sets them before
     * the first point is processed.
     */
    public class ImportTask extends AsyncTask<Uri, Integer, Integer> {
        /**
         * hasHeader comes from the constructor; readDxf, readShp or importTextFile set the other
         * flags from the arguments bundle.
         */
        public boolean hasHeader, createNew, hasHeaderSection, keepExistingPoints, includeGroups, keepExisting, includeSubsets, hasDescription;
        public int zone;
        public String forcedNs;
        public boolean ellipsoidal, labelSegments;
        public int labelColumn, latitudeColumn, longitudeColumn, altitudeColumn, heightColumn;
        public String labelPrefix, label;
        public int timestampColumn, vdopColumn, hdopColumn, vMeasurementsColumn, hMeasurementsColumn, vaccuracyColumn, haccuracyColumn;
        public String description, extraText;
        public double latitude, longitude, altitude, height;
        public String hemisphere;
        public String code;
        public double vdop;
        public ProgressBar progressBar;
        public double hdop, vAccuracy, hAccuracy;
        public long timestamp;
        public boolean hasZone;
        public int vMeasurements;
        public boolean hasHemisphere;
        public int hMeasurements;
        public boolean hasAltitude, hasHeight, hasTimestamp, hasVMeasurements, hasHMeasurements, hasHdop, hasVdop, hasVAccuracy, hasHAccuracy,
                hasLabel, hasPrefix;
        /**
         * firstRow selects the reader in dispatchImport. rowOffset sets the progress maximum and,
         * for point shapefiles, how many records are read. lastIndex is the progress count
         * published so far.
         */
        public int firstRow = 1;
        public String separator = ",";
        public int rowOffset = 0;
        public int[] columns = null;
        public boolean points = false;
        public int lastIndex = 0;
        public int lastRowIndex = -1;
        /**
         * Tree being built. onPreExecute sets its SurveyInfo to the import parent before any
         * entity is added, and onImportContentsChosen sends it whole to the data manager.
         */
        public Survey builder = new Survey();
        /**
         * Field descriptions from the inspection step. A getType() of 78 marks a numeric field,
         * and each mapped column is checked against it before its value is read.
         */
        public ArrayList<DbfField> columns3;
        /**
         * Options and column mapping from the parameters dialog, read by key, for example "label",
         * "latitude", "zone" or "onePolyline".
         */
        public Bundle arguments;
        public String fileName;

        /**
         * Arguments land by position: f_row in firstRow, t_separator in separator, one in
         * rowOffset, one2 in columns, pnts in hasHeader, wlanTaskSetups in columns3, bData in
         * arguments and f_name in fileName.
         */
        public ImportTask(int f_row, String t_separator,
                   int one, int[] one2,
                   boolean pnts, ArrayList wlanTaskSetups,
                   Bundle bData, String f_name) {
            firstRow = f_row; separator = t_separator; rowOffset = one; columns = one2;
            hasHeader = pnts;
            columns3 = wlanTaskSetups; arguments = bData; fileName = f_name;
        }

        /**
         * Turns the parsed DXF objects into builder content, converting each coordinate from the
         * settings' CRS and skipping any point that isOutOfBounds reports. xs holds POINT
         * entities, lines holds LINE entities and arcs holds polylines. Returns -1 only when the
         * file name can't be read, otherwise 0.
         */
        public final int importFile(ArrayList xs, ArrayList lines, ArrayList arcs, Uri params) {
            // conv is set up once for the settings' CRS and reused for every point.
            FullPoint conv = new FullPoint(); conv.updateConversion(getSettings(SurveyDetailsFragment.this).crsCode);
            String filename = "";
            try {
                // The file name only feeds the "imported from" descriptions, yet a missing name
                // ends the import with -1.
                filename = DocumentFile.fromSingleUri(SurveyDetailsFragment.this.getContext(), params).getName();
                if (filename == null) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.convertDXFObjectsToGIS(): filename from uri is null!");
                    return -1;
                }
            } catch (Exception e2) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.convertDXFObjectsToGIS(): " + e2.getMessage());
                return -1;
            }
            switch (getImportType(SurveyDetailsFragment.this)) {
                case 0: {//point import
                    if (!keepExistingPoints) xs.clear();
                    if (includeSubsets) { for (int i = 0; i < lines.size(); i++) { xs.add(((DxfLineEntity) lines.get(i)).start); xs.add(((DxfLineEntity) lines.get(i)).end); } }
                    if (hasDescription) for (int i = 0; i < arcs.size(); i++) { xs.addAll(((DxfPolylineEntity) arcs.get(i)).vertices); }
                    for (int i = 0; i < xs.size(); i++) {
                        conv.setGeodeticWithZone(getSettings(SurveyDetailsFragment.this).crsCode, "", ((DxfPoint) xs.get(i)).x, ((DxfPoint) xs.get(i)).y, ellipsoidal ? ((DxfPoint) xs.get(i)).z : Double.NaN, ellipsoidal ? Double.NaN : ((DxfPoint) xs.get(i)).z, forcedZone, forcedNs);
                        if (!conv.isOutOfBounds()) {
                            builder.getEntities().add(new SurveyEntity(new Entity(-1, 1, getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + " - " + i, getString(R.string.importedfrom) + " " + filename), null, getRepository(SurveyDetailsFragment.this).getMarker(), getRepository(SurveyDetailsFragment.this).getMarkerColor(), getRepository(SurveyDetailsFragment.this).getLineColor(), getRepository(SurveyDetailsFragment.this).getFillColor()));
                            builder.getEntities().get(builder.getEntities().size() - 1).getShapes().add(new PointGroupItem(new Shape(-1, 1, getString(R.string.shape) + " - " + i, getString(R.string.importedfrom) + " " + filename), null, 0, -1, true));
                            builder.getEntities().get(builder.getEntities().size() - 1).getShapes().get(0).getPoints().add(new ShapePoint(new Point2(-1, getString(R.string.point) + " - " + i, conv.getPhi(), conv.getLambda(), conv.getAlt(), conv.getHeight(), -1, -1, -1, -1, System.currentTimeMillis(), 0, 0, "", getString(R.string.importedfrom) + " " + filename), i, true));
                        }
                    }
                    break;
                }
                case 1: {//line import
                    // Lines are gated by includeSubsets and polylines by hasDescription, as for
                    // point import. The order in which points are appended becomes the vertex
                    // order of the single imported line.
                    if (!keepExistingPoints) xs.clear();
                    if (includeSubsets) { for (int i = 0; i < lines.size(); i++) { xs.add(((DxfLineEntity) lines.get(i)).start); xs.add(((DxfLineEntity) lines.get(i)).end); } }
                    if (hasDescription) for (int i = 0; i < arcs.size(); i++) { xs.addAll(((DxfPolylineEntity) arcs.get(i)).vertices); }
                    builder.getEntities().add(new SurveyEntity(new Entity(-1, 2, getRepository(SurveyDetailsFragment.this).getEntity().getLabel(), getString(R.string.importedfrom) + " " + filename), null, getRepository(SurveyDetailsFragment.this).getMarker(), getRepository(SurveyDetailsFragment.this).getMarkerColor(), getRepository(SurveyDetailsFragment.this).getLineColor(), getRepository(SurveyDetailsFragment.this).getFillColor()));
                    builder.getEntities().get(builder.countOwnEntities() - 1).getShapes().add(new PointGroupItem(new Shape(-1, 2, getRepository(SurveyDetailsFragment.this).getEntity().getLabel(), getString(R.string.importedfrom) + " " + filename), null, 0, -1, true));
                    for (int i = 0; i < xs.size(); i++) {
                        conv.setGeodeticWithZone(getSettings(SurveyDetailsFragment.this).crsCode, "", ((DxfPoint) xs.get(i)).x, ((DxfPoint) xs.get(i)).y, ellipsoidal ? ((DxfPoint) xs.get(i)).z : Double.NaN, ellipsoidal ? Double.NaN : ((DxfPoint) xs.get(i)).z, forcedZone, forcedNs);
                        if (!conv.isOutOfBounds()) {
                            builder.getEntities().get(builder.countOwnEntities() - 1).getShapes().get(builder.getEntities().get(builder.countOwnEntities() - 1).getShapeCount() - 1).getPoints().add(new ShapePoint(new Point2(-1, getString(R.string.point) + " - " + i, conv.getPhi(), conv.getLambda(), conv.getAlt(), conv.getHeight(), -1, -1, -1, -1, System.currentTimeMillis(), 0, 0, "", getString(R.string.importedfrom) + " " + filename), 0, true));
                        }
                    }
                    break;
                }
                case 2: {//area import
                    if (!keepExisting) arcs.clear();
                    if (includeGroups)
                        for (int i = 0; i < lines.size(); i++) {
                            arcs.add(new DxfPolylineEntity());
                            ((DxfPolylineEntity) arcs.get(arcs.size() - 1)).vertices.add(((DxfLineEntity) lines.get(i)).start);
                            ((DxfPolylineEntity) arcs.get(arcs.size() - 1)).vertices.add(((DxfLineEntity) lines.get(i)).end);
                            ((DxfPolylineEntity) arcs.get(arcs.size() - 1)).layer = ((DxfLineEntity) lines.get(i)).layer;
                        }
                    if (labelSegments)
                        builder.getEntities().add(new SurveyEntity(new Entity(-1, 3, getRepository(SurveyDetailsFragment.this).getEntity().getLabel(), getString(R.string.importedfrom) + " " + filename), null, getRepository(SurveyDetailsFragment.this).getMarker(), getRepository(SurveyDetailsFragment.this).getMarkerColor(), getRepository(SurveyDetailsFragment.this).getLineColor(), getRepository(SurveyDetailsFragment.this).getFillColor()));
                    for (int i = 0; i < arcs.size(); i++) {
                        if (!labelSegments)
                            builder.getEntities().add(new SurveyEntity(new Entity(-1, 3, getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + " - " + i, getString(R.string.importedfrom) + " " + filename), null, getRepository(SurveyDetailsFragment.this).getMarker(), getRepository(SurveyDetailsFragment.this).getMarkerColor(), getRepository(SurveyDetailsFragment.this).getLineColor(), getRepository(SurveyDetailsFragment.this).getFillColor()));
                        builder.getEntities().get(builder.countOwnEntities() - 1).getShapes().add(new PointGroupItem(new Shape(-1, 3, getString(R.string.segment) + (labelSegments ? ("-" + i) : ""), getString(R.string.importedfrom) + " " + filename), null, labelSegments ? i : 0, -1, true));
                        for (int ix = 0; ix < ((DxfPolylineEntity) arcs.get(i)).getVertices().size(); ix++) {
                            conv.setGeodeticWithZone(getSettings(SurveyDetailsFragment.this).crsCode, "", ((DxfPolylineEntity) arcs.get(i)).getVertices().get(ix).x, ((DxfPolylineEntity) arcs.get(i)).getVertices().get(ix).y, ellipsoidal ? ((DxfPolylineEntity) arcs.get(i)).getVertices().get(ix).z : Double.NaN, ellipsoidal ? Double.NaN : ((DxfPolylineEntity) arcs.get(i)).getVertices().get(ix).z, forcedZone, forcedNs);
                            if (!conv.isOutOfBounds()) {
                                builder.getEntities().get(builder.countOwnEntities() - 1).getShapes().get(builder.getEntities().get(builder.countOwnEntities() - 1).getShapeCount() - 1).getPoints().add(new ShapePoint(new Point2(-1, getString(R.string.point) + " " + i + "-" + ix, conv.getPhi(), conv.getLambda(), conv.getAlt(), conv.getHeight(), -1, -1, -1, -1, System.currentTimeMillis(), 0, 0, "", ""), ix, true));
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            return 0;
        }

        public Integer dispatchImport(Uri... params) {
            switch (firstRow) {
                case 5: return readDxf(params[0]);
                case 6: return readShp(params[0],params[1],params[2]);
                case 7: return readShp(params[0],params[1],params[2]);
                default: return importTextFile(params[0]);
            }
        }
        public int hAccuracyColumn, vAccuracyColumn, forcedZone;
        public double factor;

        public final int readDxf(Uri uri) {
            ArrayList layers = new ArrayList<>();
            ArrayList entityRows = new ArrayList<>();
            ArrayList lineRows = new ArrayList<>();
            ArrayList pointRows = new ArrayList<>();
            InputStream rawStream = null;
            InputStreamReader dataStream = null;
            BufferedReader reader;
            DxfEntry entry;
            int cumulativePosition;

            hasHeaderSection = arguments.getBoolean("wgs84", false);
            keepExistingPoints = arguments.getBoolean("points", false);
            includeGroups = arguments.getBoolean("lines", false);
            keepExisting = arguments.getBoolean("polylines", false);
            includeSubsets = arguments.getBoolean("linePoints", false);
            hasDescription = arguments.getBoolean("polylinePoints", false);
            forcedZone = arguments.getInt("forcedZone", -2);
            forcedNs = arguments.getString("forcedNs", "NA");
            ellipsoidal = arguments.getBoolean("zellipsoidal", false);
            labelSegments = arguments.getBoolean("onePolyline", true);

            cumulativePosition = 0;

            if (uri != null) {
                if (!DocumentFile.fromSingleUri(MyApplication.getAppContext(), uri).exists()) {
                    Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): uri not found!");
                    return -1;
                }
            } else {
                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): uri is NULL...");
                return -1;
            }

            //open the file
            try {
                rawStream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
                dataStream = new InputStreamReader(rawStream);
                reader = new BufferedReader(dataStream);
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): uri cannot be opened!");
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    if (rawStream != null) {
                        rawStream.close();
                    }
                } catch (IOException e2) {
                    Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e2.getMessage());
                }
                return -1;
            }

            while(true) {
                //read the first entry
                entry = DxfUtils.readDxfEntry(reader);

                //first entry can't be null
                if (entry == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                //update cumulative position
                cumulativePosition += entry.length;

                //check cancellation
                if (isCancelled() || isRefreshPending(SurveyDetailsFragment.this)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -2;
                    }
                    return -2;
                }

                publishProgress(cumulativePosition);

                //entry code and value shouldn't ever be null
                if (entry.code == null || entry.value == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return -1;
                }

                //stop as soon as the end of file marker is reached
                if (entry.equals(DxfEntry.EOF_MARKER)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return importFile(entityRows, lineRows, pointRows, uri);
                }

                //continue only if a section starts here
                if (entry.code.equals("0") && entry.value.equals("SECTION")) {
                    //read the section name entry
                    entry = DxfUtils.readDxfEntry(reader);

                    //section name shouldn't be null
                    if (entry != null) {
                        cumulativePosition += entry.length;
                        publishProgress(cumulativePosition);
                    } else {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                        return -1;
                    }

                    //difference between known sections and unknown ones
                    if (entry.equals(DxfEntry.TABLES_SECTION)) {
                        cumulativePosition = parseTablesSection(reader, cumulativePosition, layers);
                        if (cumulativePosition < 0) {
                            //return error
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    } else if (entry.equals(DxfEntry.ENTITIES_SECTION)) {
                        cumulativePosition = parseEntitiesSection(reader, cumulativePosition, entityRows, lineRows, pointRows);
                        if (cumulativePosition < 0) {
                            //return error
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    } else {
                        cumulativePosition = readUntilSectionEnd(reader, cumulativePosition);
                        if (cumulativePosition < 0) {
                            //return error
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    }
                } else {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return -1;
                }//end of section check
            }//end of file reading loop
        }

        public final int readShp(Uri mainFile, Uri indexFile, Uri attributesFile) {
            ShapefileReader renderer = null;
            DbfReader dbfReader = null;
            InputStream inputStream = null;
            String file;

            try {
                file = DocumentFile.fromSingleUri(SurveyDetailsFragment.this.getContext(), mainFile).getName();
                if (file != null) {
                    inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(attributesFile);
                    dbfReader = new DbfReader(inputStream);
                    if (isRefreshPending(SurveyDetailsFragment.this)) {
                        inputStream.close();
                        return -2;
                    }
                    dbfReader.read();
                    if (isRefreshPending(SurveyDetailsFragment.this)) {
                        inputStream.close();
                        return -2;
                    }
                    inputStream.close();

                    inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(mainFile);
                    renderer = new ShapefileReader(inputStream);
                    if (isRefreshPending(SurveyDetailsFragment.this)) {
                        inputStream.close();
                        return -2;
                    }
                    renderer.read(true);
                    inputStream.close();
                    if (isRefreshPending(SurveyDetailsFragment.this)) {
                        return -2;
                    }
                } else {
                    return -1;
                }
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundSHP(): " + e.getMessage());
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundSHP(): " + e2.getMessage());
                    }
                }
                return -1;
            }

            lastIndex = rowOffset;
            publishProgress(lastIndex);

            hasHeaderSection = arguments.getBoolean("wgs84", true);
            labelColumn = arguments.getInt("label", -99);
            hasLabel = labelColumn != -99;
            labelPrefix = arguments.getString("prefix", null);
            hasPrefix = labelPrefix != null;
            latitudeColumn = arguments.getInt("latitude", -99);
            hasExtra = latitudeColumn != -99;
            longitudeColumn = arguments.getInt("longitude", -99);
            hasLongitude = longitudeColumn != -99;
            altitudeColumn = arguments.getInt("altitude", -99);
            hasAltitude = altitudeColumn != -99 ;
            heightColumn = arguments.getInt("height", -99);
            hasHeight = heightColumn != -99;
            zoneSpec = arguments.getString("zone", null);
            hasZone = zoneSpec != null;
            hemisphereSpec = arguments.getString("NS", null);
            hasHemisphere = hemisphereSpec != null;
            hAccuracyColumn = arguments.getInt("haccuracy", -99);
            haccuracyColumn = horizontalAccuracyColumn = hAccuracyColumn;
            hasHAccuracy = hAccuracyColumn != -99;
            vAccuracyColumn = arguments.getInt("vaccuracy", -99);
            vaccuracyColumn = verticalAccuracyColumn = vAccuracyColumn;
            hasVAccuracy = vAccuracyColumn != -99;
            hdopColumn = arguments.getInt("hdop", -99);
            hasHdop = hdopColumn != -99;
            vdopColumn = arguments.getInt("vdop", -99);
            hasVdop = vdopColumn != -99;
            timestampColumn = arguments.getInt("timestamp", -99);
            hasTimestamp = timestampColumn != -99;
            hMeasurementsColumn = arguments.getInt("hmeasurements", -99);
            hasHMeasurements = hMeasurementsColumn != -99;
            vMeasurementsColumn = arguments.getInt("vmeasurements", -99);
            hasVMeasurements = vMeasurementsColumn != -99;

            ArrayList<FullPoint> vertices = new ArrayList<>();
            FullPoint vertex = new FullPoint();
            vertex.updateConversion(getSettings(SurveyDetailsFragment.this).crsCode);
            switch (renderer.getShapeType()) {
                case 1:
                case 11:
                case 21:
                    //Point
                    SampleRecord point;
                    for (int i = 0; i < rowOffset; i++) {
                        builder.getEntities().add(new SurveyEntity(new Entity(-1L, 1, getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + " - " + i, getString(R.string.importedfrom) + " " + file), null,
                                getRepository(SurveyDetailsFragment.this).getMarker(), getRepository(SurveyDetailsFragment.this).getMarkerColor(), getRepository(SurveyDetailsFragment.this).getLineColor(), getRepository(SurveyDetailsFragment.this).getFillColor()));
                        builder.getEntities().get(i).getShapes().add(new PointGroupItem(new Shape(-1L, 1, "0", getString(R.string.importedfrom) + " " + file), null, 0, -1, true));
                        point = renderer.getPoints().get(i);
                        ShapePoint currentPoint = processPoint(point, i, dbfReader, vertex, file);
                        if (currentPoint != null) {
                            builder.getEntities().get(i).getShapes().get(0).getPoints().add(currentPoint);
                        } else {
                            return -1;
                        }
                        lastIndex++;
                        publishProgress(lastIndex);
                    }
                    break;
                case 3:
                case 13:
                case 23:
                    //PolyLine
                    for (int i = 0; i < renderer.getPolyLines().size(); i++) {
                        builder.getEntities().add(new SurveyEntity(new Entity(-1L, 3, getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + " - " + i, getString(R.string.importedfrom) + " " + file), null,
                                getRepository(SurveyDetailsFragment.this).getMarker(), getRepository(SurveyDetailsFragment.this).getMarkerColor(), getRepository(SurveyDetailsFragment.this).getLineColor(), getRepository(SurveyDetailsFragment.this).getFillColor()));
                        for (int j = 0; j < ((PolyLineShape) renderer.getPolyLines().get(i)).numParts; j++) {
                            builder.getEntities().get(i).getShapes().add(new PointGroupItem(new Shape(-1L, 3, String.valueOf(i) + "-" + String.valueOf(j), getString(R.string.importedfrom) + " " + file), null, j, -1, true));
                            for (int k = 0; k < ((PolyLineShape) renderer.getPolyLines().get(i)).getPartLength(j); k++) {
                                ShapePoint currentPoint = processPoint((PolyLineShape) renderer.getPolyLines().get(i), i, j, k, dbfReader, vertex, file);
                                if (currentPoint != null) {
                                    builder.getEntities().get(i).getShapes().get(j).getPoints().add(currentPoint);
                                } else {
                                    return -1;
                                }
                                lastIndex++;
                                publishProgress(lastIndex);
                            }
                        }
                    }
                    break;
                case 5:
                case 15:
                case 25:
                    //Polygon
                    for (int i = 0; i < renderer.getPolygons().size(); i++) {
                        builder.getEntities().add(new SurveyEntity(new Entity(-1L, 4, getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + " - " + i, getString(R.string.importedfrom) + " " + file), null,
                                getRepository(SurveyDetailsFragment.this).getMarker(), getRepository(SurveyDetailsFragment.this).getMarkerColor(), getRepository(SurveyDetailsFragment.this).getLineColor(), getRepository(SurveyDetailsFragment.this).getFillColor()));
                        for (int j = 0; j < ((ShapeGeometry) renderer.getPolygons().get(i)).getNumParts(); j++) {
                            if (j == 0 && !(Boolean) ((ShapeGeometry) renderer.getPolygons().get(i)).partFlags.get(j)) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundSHP(): First ring cannot be a hole!");
                                return -1;
                            } else {
                                builder.getEntities().get(i).getShapes().add(new PointGroupItem(new Shape(-1L, 4, String.valueOf(i) + "-" + String.valueOf(j), getString(R.string.importedfrom) + " " + file), null, j, !(Boolean) ((ShapeGeometry) renderer.getPolygons().get(i)).partFlags.get(j) ? 1 : 0, true));
                                for (int k = 0; k < ((ShapeGeometry) renderer.getPolygons().get(i)).getPartLength(j) - 1; k++) {
                                    ShapePoint currentPoint = processPoint((ShapeGeometry) renderer.getPolygons().get(i), i, j, k, dbfReader, vertex, file);
                                    if (currentPoint != null) {
                                        builder.getEntities().get(i).getShapes().get(j).getPoints().add(currentPoint);
                                    } else {
                                        return -1;
                                    }
                                    lastIndex++;
                                    publishProgress(lastIndex);
                                }
                            }
                        }
                    }
                    break;
                case 8:
                case 18:
                case 28:
                    //MultiPoint
                    for (int i = 0; i < renderer.getMultiPoints().size(); i++) {
                        builder.getEntities().add(new SurveyEntity(new Entity(-1L, 2, getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + " - " + i, getString(R.string.importedfrom) + " " + file), null,
                                getRepository(SurveyDetailsFragment.this).getMarker(), getRepository(SurveyDetailsFragment.this).getMarkerColor(), getRepository(SurveyDetailsFragment.this).getLineColor(), getRepository(SurveyDetailsFragment.this).getFillColor()));
                        builder.getEntities().get(builder.countOwnEntities() - 1).getShapes().add(new PointGroupItem(new Shape(-1L, 2, String.valueOf(i) + "-0", getString(R.string.importedfrom) + " " + file), null, 0, -1, true));
                        for (int j = 0; j < ((GeometryBuilder) renderer.getMultiPoints().get(i)).getNumPoints(); j++) {
                            ShapePoint currentPoint = processPoint((GeometryBuilder) renderer.getMultiPoints().get(i), i, j, dbfReader, vertex, file);
                            if (currentPoint != null) {
                                builder.getEntities().get(i).getShapes().get(0).getPoints().add(currentPoint);
                            } else {
                                return -1;
                            }
                            lastIndex++;
                            publishProgress(lastIndex);
                        }
                    }
                    break;
                default:
                    break;
            }
            return 0;
        }
        public int fileFormat = 0;
        public int horizontalAccuracyColumn, verticalAccuracyColumn;
        public boolean hasExtra, hasLongitude, statusFlag;
        public String zoneSpec, hemisphereSpec;

        // Returns 0 on success, -1 on a read or format error and -2 when the import is aborted.
        public final int importTextFile(Uri uri) {

            hasHeaderSection = arguments.getBoolean("wgs84", true);

            labelColumn = arguments.getInt("label", -99);
            hasLabel = labelColumn != -99;

            labelPrefix = arguments.getString("prefix", null);
            hasPrefix = labelPrefix != null;

            latitudeColumn = arguments.getInt("latitude", -99);
            hasExtra = latitudeColumn != -99;
            longitudeColumn = arguments.getInt("longitude", -99);
            hasLongitude = longitudeColumn != -99;

            altitudeColumn = arguments.getInt("altitude", -99);
            hasAltitude = altitudeColumn != -99;
            heightColumn = arguments.getInt("height", -99);
            hasHeight = heightColumn != -99;

            zoneSpec = arguments.getString("zone", null);
            hasZone = zoneSpec != null;
            hemisphereSpec = arguments.getString("NS", null);
            hasHemisphere = hemisphereSpec != null;

            horizontalAccuracyColumn = arguments.getInt("haccuracy", -99);
            hasHAccuracy = horizontalAccuracyColumn != -99;
            verticalAccuracyColumn = arguments.getInt("vaccuracy", -99);
            hasVAccuracy = verticalAccuracyColumn != -99;
            hdopColumn = arguments.getInt("hdop", -99);
            hasHdop = hdopColumn != -99;
            vdopColumn = arguments.getInt("vdop", -99);
            hasVdop = vdopColumn != -99;
            timestampColumn = arguments.getInt("timestamp", -99);
            hasTimestamp = timestampColumn != -99;
            hMeasurementsColumn = arguments.getInt("hmeasurements", -99);
            hasHMeasurements = hMeasurementsColumn != -99;
            vMeasurementsColumn = arguments.getInt("vmeasurements", -99);
            hasVMeasurements = vMeasurementsColumn != -99;

            ArrayList points = new ArrayList();
            FullPoint fullPoint = new FullPoint();
            fullPoint.updateConversion(SurveyDetailsFragment.getSettings(SurveyDetailsFragment.this).crsCode);
            String header_ez_name;
            InputStream inputStream = null;
            try {
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bR = new BufferedReader(inputStreamReader);
                header_ez_name = DocumentFile.fromSingleUri(SurveyDetailsFragment.this.getContext(), uri).getName();
                if (header_ez_name == null) {
                    bR.close();
                    inputStreamReader.close();
                    inputStream.close();
                    return -2;
                }
                if (SurveyDetailsFragment.isRefreshPending(SurveyDetailsFragment.this)) {
                    bR.close();
                    inputStreamReader.close();
                    inputStream.close();
                    return -2;
                }
                String line = "";
                // Only one header line is skipped, and only when hasHeader is set.
                if (hasHeader) {
                    line = bR.readLine();
                }
                String[] contents = new String[columns3.size()];
                int r = 0;
                while ((line = bR.readLine()) != null) {
                    if (SurveyDetailsFragment.isRefreshPending(SurveyDetailsFragment.this)) {
                        bR.close();
                        inputStreamReader.close();
                        inputStream.close();
                        return -2;
                    }
                    r++;
                    contents = line.split(separator);
                    if (hasLabel) {
                        if (labelColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty label!");
                            return -1;
                        }
                        if (labelColumn != -2) {
                            label = contents[labelColumn];
                        } else {
                            label = String.valueOf(r);
                        }
                        label = "" + (hasPrefix ? labelPrefix : "") + label;
                    } else {
                        label = String.valueOf(r);
                    }
                    if (latitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty latitude!");
                        return -1;
                    } else if (columns3.get(latitudeColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(latitudeColumn).append("): latitudeContent not numeric!").toString());
                        return -1;
                    }
                    latitude = Double.parseDouble(contents[latitudeColumn]);

                    if (longitudeColumn != -99) {
                        if (columns3.get(longitudeColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(longitudeColumn).append("): longitudeContent not numeric!").toString());
                            return -1;
                        }
                        longitude = Double.parseDouble(contents[longitudeColumn]);
                    } else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty longitude!");
                        return -1;
                    }
                    if (hasAltitude) {
                        if (altitudeColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty altitude!");
                            return -1;
                        }
                        if (columns3.get(altitudeColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(altitudeColumn).append("): altitudeContent not numeric!").toString());
                            return -1;
                        }
                        altitude = Double.parseDouble(contents[altitudeColumn]);
                    } else {
                        altitude = Double.NaN;
                    }
                    if (hasHeight) {
                        if (heightColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty height!");
                            return -1;
                        }
                        if (columns3.get(heightColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(heightColumn).append("): heightContent not numeric!").toString());
                            return -1;
                        }
                        height = Double.parseDouble(contents[heightColumn]);
                    } else {
                        height = Double.NaN;
                    }
                    // "Z<n>" gives a fixed zone, any other prefix names the column holding the zone
                    if (hasZone) {
                        String zoneParam = zoneSpec.substring(0, 1);
                        if (zoneParam.hashCode() != 90 || !zoneParam.equals("Z")) {
                            if (columns3.get(Integer.parseInt(zoneSpec.substring(1))).getType() != 78) {
                                Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT(r=").append(r).append(" df=").append(Integer.parseInt(zoneSpec.substring(1))).append("): zoneContent not numeric!").toString());
                                return -1;
                            }
                            zone = Integer.parseInt(contents[Integer.parseInt(zoneSpec.substring(1))]);
                        } else {
                            zone = Integer.parseInt(zoneSpec.substring(1));
                        }
                    } else {
                        zone = -2;
                    }
                    // "N" or "S" gives a fixed hemisphere, any other prefix names the column holding it
                    if (hasHemisphere) {
                        String hemisphereParam = hemisphereSpec.substring(0, 1);
                        byte hemisphereSource = -1;
                        switch (hemisphereParam.hashCode()) {
                            case 78: // 'N'
                                if (hemisphereParam.equals("N")) {
                                    hemisphereSource = 0;
                                }
                                break;

                            case 83: // 'S'
                                if (hemisphereParam.equals("S")) {
                                    hemisphereSource = 1;
                                }
                                break;
                        }
                        switch (hemisphereSource) {
                            case 0:
                                hemisphere = "N";
                                break;

                            case 1:
                                hemisphere = "S";
                                break;

                            default:
                                String hemisphereParam2 = hemisphere = contents[Integer.parseInt(hemisphereSpec.substring(1))];
                                if (hasHeaderSection || !hemisphereParam2.equals("N") && !hemisphere.equals("S")) {
                                    hemisphere = "NA";
                                }
                                break;
                        }
                    } else {
                        hemisphere = "NA";
                    }
                    if (hasHAccuracy) {
                        if (horizontalAccuracyColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty haccuracy!");
                            return -1;
                        }
                        if (columns3.get(horizontalAccuracyColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(horizontalAccuracyColumn).append("): haccuracyContent not numeric!").toString());
                            return -1;
                        }
                        horizontalAccuracy = Double.parseDouble(contents[horizontalAccuracyColumn]);
                    } else {
                        horizontalAccuracy = Double.NaN;
                    }
                    if (hasVAccuracy) {
                        if (verticalAccuracyColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty vaccuracy!");
                            return -1;
                        }
                        if (columns3.get(verticalAccuracyColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(verticalAccuracyColumn).append("): vaccuracyContent not numeric!").toString());
                            return -1;
                        }
                        verticalAccuracy = Double.parseDouble(contents[verticalAccuracyColumn]);
                    } else {
                        verticalAccuracy = Double.NaN;
                    }
                    if (hasHdop) {
                        if (hdopColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty hdop!");
                            return -1;
                        }
                        if (columns3.get(hdopColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(hdopColumn).append("): hdopContent not numeric!").toString());
                            return -1;
                        }
                        hdop = Double.parseDouble(contents[hdopColumn]);
                    } else {
                        hdop = Double.NaN;
                    }
                    if (hasVdop) {
                        if (vdopColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty vdop!");
                            return -1;
                        }
                        if (columns3.get(vdopColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(vdopColumn).append("): vdopContent not numeric!").toString());
                            return -1;
                        }
                        vdop = Double.parseDouble(contents[vdopColumn]);
                    } else {
                        vdop = Double.NaN;
                    }
                    if (hasTimestamp) {
                        if (timestampColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty timestamp!");
                            return -1;
                        }
                        if (columns3.get(timestampColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(timestampColumn).append("): timestampContent not numeric!").toString());
                            return -1;
                        }
                        timestamp = Long.parseLong(contents[timestampColumn]);
                    } else {
                        timestamp = 0L;
                    }
                    if (hasHMeasurements) {
                        if (hMeasurementsColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty hmeasurements!");
                            return -1;
                        }
                        if (columns3.get(hMeasurementsColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(hMeasurementsColumn).append("): hmeasurementsContent not numeric!").toString());
                            return -1;
                        }
                        hMeasurements = Integer.parseInt(contents[hMeasurementsColumn]);
                    } else {
                        hMeasurements = 0;
                    }
                    if (hasVMeasurements) {
                        if (vMeasurementsColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty vmeasurements!");
                            return -1;
                        }
                        if (columns3.get(vMeasurementsColumn).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(vMeasurementsColumn).append("): vmeasurementsContent not numeric!").toString());
                            return -1;
                        }
                        vMeasurements = Integer.parseInt(contents[vMeasurementsColumn]);
                    } else {
                        vMeasurements = 0;
                    }

                    fullPoint.setCoordinates(hasHeaderSection ? 1 : 2, SurveyDetailsFragment.getSettings(SurveyDetailsFragment.this).crsCode,
                            hasLabel ? label : String.format("%d", new Object[]{r}),
                            hasHeaderSection ? latitude : longitude, hasHeaderSection ? longitude : latitude, altitude, height,
                            fullPoint.isUtmConverter() ? (hasZone ? zone : -1) : -2,
                            fullPoint.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");
                    points.add(new Point2(-1L, fullPoint.getName(), fullPoint.getPhi(), fullPoint.getLambda(), fullPoint.getAlt(), fullPoint.getHeight(), horizontalAccuracy, verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, "", (new StringBuilder()).append(SurveyDetailsFragment.this.getString(R.string.importedfrom)).append(" ").append(header_ez_name).toString()));
                    Integer[] values = new Integer[1];
                    values[0] = ++lastIndex;
                    publishProgress(values);
                }
            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT(): ").append(ex.getMessage()).toString());
                return -1;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(): " + e2.getMessage());
                    }
                }
            }

            // Group the imported points into entities and shapes according to the chosen import type
            int i = 0;
            switch (SurveyDetailsFragment.getImportType(SurveyDetailsFragment.this)) {
                case 0:
                    for (Iterator iterator = points.iterator(); iterator.hasNext(); i++) {
                        Point2 point = (Point2) iterator.next();
                        builder.getEntities().add(new SurveyEntity(new Entity(-1L, 1, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + "-" + builder.countOwnEntities(),
                                SurveyDetailsFragment.this.getString(R.string.importedfrom) + " " + header_ez_name), null,
                                SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getMarker(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getMarkerColor(),
                                SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getLineColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getFillColor()));
                        builder.getEntities().get(builder.countOwnEntities() - 1).getShapes().add(new PointGroupItem(new Shape(-1L, 1, builder.countOwnEntities() - 1 + "-0",
                                SurveyDetailsFragment.this.getString(R.string.importedfrom) + " " + header_ez_name), null, builder.getEntities().get(builder.countOwnEntities() - 1).getShapeCount(), -1, false));
                        point.setLabel(builder.countOwnEntities() - 1 + "-0-0 " + point.getLabel());
                        builder.getEntities().get(builder.countOwnEntities() - 1).getShapes().get(builder.getEntities().get(builder.countOwnEntities() - 1).getShapeCount() - 1).getPoints().add(new ShapePoint(point, 0, true));
                    }
                    break;

                case 1:
                    builder.getEntities().add(new SurveyEntity(new Entity(-1L, 2, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getLabel(),
                            SurveyDetailsFragment.this.getString(R.string.importedfrom) + " " + header_ez_name), null,
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getMarker(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getMarkerColor(),
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getLineColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getFillColor()));
                    builder.getEntities().get(0).getShapes().add(new PointGroupItem(new Shape(-1L, 2, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getLabel(),
                            SurveyDetailsFragment.this.getString(R.string.importedfrom) + " " + header_ez_name), null, 0, -1, false));
                    for (Iterator iterator1 = points.iterator(); iterator1.hasNext(); i++) {
                        Point2 point = (Point2) iterator1.next();
                        builder.getEntities().get(0).getShapes().get(0).getPoints().add(new ShapePoint((Point2) points.get(i), 0, true));
                    }

                    break;

                case 2:
                    builder.getEntities().add(new SurveyEntity(new Entity(-1L, 3, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + "-0",
                            SurveyDetailsFragment.this.getString(R.string.importedfrom) + " " + header_ez_name), null,
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getMarker(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getMarkerColor(),
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getLineColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getFillColor()));
                    builder.getEntities().get(0).getShapes().add(new PointGroupItem(new Shape(-1L, 3, "0-0",
                            SurveyDetailsFragment.this.getString(R.string.importedfrom) + " " + header_ez_name), null, 0, -1, false));
                    for (Iterator iterator2 = points.iterator(); iterator2.hasNext(); i++) {
                        Point2 point = (Point2) iterator2.next();
                        ((Point2) points.get(i)).setLabel("0-0-" + i + " " + ((Point2) points.get(i)).getLabel());
                        builder.getEntities().get(0).getShapes().get(0).getPoints().add(new ShapePoint((Point2) points.get(i), 0, true));
                    }

                    break;

                case 3:
                    builder.getEntities().add(new SurveyEntity(new Entity(-1L, 4, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getLabel() + "-0",
                            SurveyDetailsFragment.this.getString(R.string.importedfrom) + " " + header_ez_name), null,
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getMarker(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getMarkerColor(),
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getLineColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getFillColor()));
                    builder.getEntities().get(0).getShapes().add(new PointGroupItem(new Shape(-1L, 4, "0-0",
                            SurveyDetailsFragment.this.getString(R.string.importedfrom) + " " + header_ez_name), null, 0, 0, false));
                    for (Iterator iterator3 = points.iterator(); iterator3.hasNext(); i++) {
                        Point2 point = (Point2) iterator3.next();
                        ((Point2) points.get(i)).setLabel("0-0-" + i + " " + ((Point2) points.get(i)).getLabel());
                        builder.getEntities().get(0).getShapes().get(0).getPoints().add(new ShapePoint((Point2) points.get(i), 0, true));
                    }

                    break;
            }

            return 0;
        }
        public boolean hasUtm;
        public boolean hasWgs;

        public Object readCell(DbfReader TableReader, final int row, final int column) {
            Object value = ((ArrayList) TableReader.getRecords().get(row)).get(column);
            if (value instanceof Integer) {
                return value;
            } else if (value instanceof Double) {
                return value;
            } else if (value instanceof Boolean) {
                return value;
            } else if (value instanceof String) {
                return value;
            } else {
                return null;
            }
        }

        public void onImportFinished(Integer result) {
            SurveyDetailsFragment.toggleWindow(SurveyDetailsFragment.this, false, 3);
            SurveyDetailsFragment.updateItem(SurveyDetailsFragment.this, result, firstRow, builder, fileName);
            super.onPostExecute(result);
        }

        public void onProgressChanged(Integer... values) {
            ProgressBar bar = progressBar;
            if (bar != null) {
                bar.setProgress(values[0].intValue());
            }
            super.onProgressUpdate(values);
        }

        // state: 1 point, 2 line, 3 lwpolyline, 4 polyline header, 5 waiting for a vertex, 6 inside a vertex
        public final int parseEntitiesSection(final BufferedReader FileReader, int n, final ArrayList pointsList,
                final ArrayList linesList, final ArrayList polylineList) {
            DxfPoint currentPoint = null;
            DxfLineEntity currentLineEntity = null;
            DxfPolylineEntity currentPolyline = null;
            DxfPoint vertex = null;
            int state = 0;
            double altitude = 0.0;

            while (true) {
                final DxfEntry entry = DxfUtils.readDxfEntry(FileReader);
                if (entry == null) {
                    return -1;
                }
                n += entry.length;
                publishProgress(new Integer[]{n});
                if (entry.code.equals("0")) {
                    if (entry.equals(DxfEntry.SECTION_END)) {
                        return n;
                    }
                    if (entry.equals(DxfEntry.POINT_TYPE)) {
                        currentPoint = new DxfPoint();
                        pointsList.add(currentPoint);
                        state = 1;
                    } else if (entry.equals(DxfEntry.LINE_TYPE)) {
                        currentLineEntity = new DxfLineEntity();
                        linesList.add(currentLineEntity);
                        state = 2;
                    } else if (entry.equals(DxfEntry.LWPOLYLINE_TYPE)) {
                        currentPolyline = new DxfPolylineEntity();
                        polylineList.add(currentPolyline);
                        state = 3;
                        altitude = 0.0;
                    } else if (entry.equals(DxfEntry.POLYLINE_TYPE)) {
                        // A POLYLINE is not added here. It reaches polylineList only when its code
                        // 70 flags have bit 8 set. Any other flag value drops the polyline and all
                        // of its vertices.
                        currentPolyline = new DxfPolylineEntity();
                        state = 4;
                    } else if (entry.equals(DxfEntry.VERTEX_TYPE)) {
                        if (state == 5) {
                            state = 6;
                        }
                    } else {
                        state = 0;
                    }
                } else if (entry.code.equals("8")) {
                    if (state == 1) {
                        currentPoint.layer = entry.value;
                    } else if (state == 2) {
                        currentLineEntity.layer = entry.value;
                    } else if (state == 3) {
                        currentPolyline.layer = entry.value;
                    } else if (state == 4) {
                        currentPolyline.layer = entry.value;
                    }
                } else if (entry.code.equals("70") && entry.value.matches("[0-9]+") && (Integer.parseInt(entry.value) & 8) != 0 && state == 4) {
                    polylineList.add(currentPolyline);
                    state = 5;
                } else if (entry.code.equals("70") && entry.value.equals("32") && state == 6) {
                    currentPolyline.getVertices().add(vertex);
                    state = 5;
                } else if (entry.code.equals("38")) {
                    if (state == 3) {
                        try {
                            altitude = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("10")) {
                    if (state == 1) {
                        try {
                            currentPoint.x = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 2) {
                        try {
                            currentLineEntity.start.x = Double.parseDouble(entry.value);
                            currentLineEntity.start.layer = currentLineEntity.layer;
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 3) {
                        currentPolyline.vertices.add(new DxfPoint(Double.NaN, Double.NaN, altitude, currentPolyline.layer));
                        try {
                            ArrayList vertices = currentPolyline.vertices;
                            ((DxfPoint) vertices.get(vertices.size() - 1)).x = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 6) {
                        vertex = new DxfPoint(Double.NaN, Double.NaN, Double.NaN, currentPolyline.layer);
                        try {
                            vertex.x = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("20")) {
                    if (state == 1) {
                        try {
                            currentPoint.y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 2) {
                        try {
                            currentLineEntity.start.y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 3) {
                        try {
                            ArrayList vertices = currentPolyline.vertices;
                            ((DxfPoint) vertices.get(vertices.size() - 1)).y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 6) {
                        try {
                            vertex.y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("30")) {
                    if (state == 1) {
                        try {
                            currentPoint.z = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 2) {
                        try {
                            currentLineEntity.start.z = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 6) {
                        try {
                            vertex.z = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("11")) {
                    if (state == 2) {
                        try {
                            currentLineEntity.end.x = Double.parseDouble(entry.value);
                            currentLineEntity.end.layer = currentLineEntity.layer;
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("21")) {
                    if (state == 2) {
                        try {
                            currentLineEntity.end.y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("31")) {
                    if (state == 2) {
                        try {
                            currentLineEntity.end.z = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.equals(DxfEntry.SECTION_END)) {
                    return n;
                }
            }
        }

        public final int parseTableLayers(final BufferedReader FileReader, int n, final ArrayList layersList) {
            DxfLayerEntry currentEntry = null;
            while (true) {
                final DxfEntry entry = DxfUtils.readDxfEntry(FileReader);
                if (entry != null) {
                    n += entry.length;
                    publishProgress(new Integer[]{n});
                } else {
                    return -1;
                }
                if (entry.equals(DxfEntry.TABLE_END)) {
                    return n;
                }
                if (entry.equals(DxfEntry.LAYER_TYPE)) {
                    currentEntry = new DxfLayerEntry();
                    layersList.add(currentEntry);
                } else {
                    switch (entry.code) {
                        case "62":
                            // a negative color number marks a layer that is switched off
                            try {
                                currentEntry.visible = (Integer.valueOf(entry.value) >= 0);
                                currentEntry.color = Math.abs(Integer.valueOf(entry.value));
                                break;
                            } catch (NumberFormatException e) {
                                Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseTableLayers(): " + e.getMessage());
                                currentEntry.visible = false;
                                currentEntry.color = 0;
                                break;
                            }
                        case "2":
                            currentEntry.name = entry.value;
                            break;
                    }
                }
            }
        }

        public final int parseTablesSection(final BufferedReader FileReader, int entityCount, final ArrayList layersList) {
            while (true) {
                final DxfEntry entry = DxfUtils.readDxfEntry(FileReader);
                if (entry != null) {
                    entityCount += entry.length;
                    publishProgress(new Integer[]{entityCount});
                } else {
                    return -1;
                }
                if (entry.equals(DxfEntry.TABLE_START)) {
                    final DxfEntry dxfEntry = DxfUtils.readDxfEntry(FileReader);
                    if (dxfEntry != null) {
                        entityCount += dxfEntry.length;
                        publishProgress(new Integer[]{entityCount});
                    } else {
                        return -1;
                    }
                    if (dxfEntry.equals(DxfEntry.LAYER_NAME_TAG)) {
                        entityCount = parseTableLayers(FileReader, entityCount, layersList);
                        if ((long) entityCount < 0L) {
                            return -1;
                        }
                    } else {
                        entityCount = readUntilTableEnd(FileReader, entityCount);
                        if ((long) entityCount < 0L) {
                            return -1;
                        }
                    }
                } else if (entry.equals(DxfEntry.SECTION_END)) {
                    return entityCount;
                }
            }
        }
        public Bundle importParams;
        public double horizontalAccuracy;
        public double verticalAccuracy;

        // Column codes: -99 = not set, -1 = taken from the shape geometry (M values / points), -2 = automatic or Z values
        public final ShapePoint processPoint(GeometryBuilder geometry, int record, int index, DbfReader dbf, FullPoint point, String sourceName) {
            // Builds one imported point for the given record and geometry vertex index. A null return drops
            // the point. This happens when a required mapping is missing or a mapped column's type
            // is not 78; the accuracy, DOP, timestamp and count fields with code -99 return null
            // without a log entry.
            if(hasLabel) {
                if(labelColumn == -99) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(rmp="+record+"): empty label!");
                    return null;
                }
                switch(labelColumn) {
                    case -2:
                        label = record + "-" + index;
                        break;
                    case -1:
                        // This M value is looked up by the vertex index, like the zone,
                        // accuracy, DOP, timestamp and count reads below.
                        label = geometry.getMValues().get(index) + "";
                        break;
                    default:
                        label = readCell(dbf,record, labelColumn).toString();
                }
                label = "" + (hasPrefix ? labelPrefix : "") + label;
            } else {
                label = record + "-" + index;
            }

            if(latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+record+" p="+index+"): empty .shpY!");
                return null;
            }

            if(latitudeColumn == -1) {
                latitude = ((DoublePoint)geometry.getPoints().get(index)).getY();
            } else {
                if(columns3.get(latitudeColumn).getType() != 78) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+record+" df="+latitudeColumn+"): latitudeContent not numeric!");
                    return null;
                }
                latitude = (double) readCell(dbf, record, latitudeColumn);
            }

            if(longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+record+" p="+index+"): emmpty .shpX!");
                return null;
            }

            if(longitudeColumn == -1) {
                longitude = ((DoublePoint)geometry.getPoints().get(index)).getX();
            } else {
                if(columns3.get(longitudeColumn).getType() != 78) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+record+" p="+index+" df="+longitudeColumn+"): longitudeContent not numeric!");
                    return null;
                }
                longitude = (double) readCell(dbf, record, longitudeColumn);
            }

            if(hasAltitude) {
                if(altitudeColumn == -99) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+record+" p="+index+"): empty altitude!");
                    return null;
                }
                if(altitudeColumn == -1) {
                    altitude = geometry.hasM ? (double) geometry.getMValues().get(index) : Double.NaN;
                } else if (altitudeColumn == -2) {
                        // Code -2 reads the Z value of vertex index.
                        altitude = (double) geometry.getZValues().get(index);
                } else {
                    if (columns3.get(altitudeColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                        return null;
                    }
                    altitude = (double) readCell(dbf, record, altitudeColumn);
                }
            } else {
                altitude = Double.NaN;
            }

            if(hasHeight) {
                if(heightColumn == -99) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+record+" p="+index+"): empty height!");
                    return null;
                }
                if(heightColumn == -1) {
                    height = geometry.hasM ? (double) geometry.getMValues().get(index) : Double.NaN;
                } else if (heightColumn == -2) {
                    height = (double) geometry.getZValues().get(index);
                } else {
                    if (columns3.get(heightColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index + " df=" + heightColumn + "): heightContent not numeric!");
                        return null;
                    }
                    height = (double) readCell(dbf, record, heightColumn);
                }
            } else {
                height = Double.NaN;
            }

            if(hasZone) {
                switch (zoneSpec.substring(0, 1)) {
                    case "Z":
                        zone = Integer.parseInt(zoneSpec.substring(1));
                        break;
                    case "M":
                        zone = geometry.hasM ? ((Double) geometry.getMValues().get(index)).intValue() : 0;
                        break;
                    default:
                        if(columns3.get(Integer.parseInt(zoneSpec.substring(1))).getType() != 78) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index +" df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
                            return null;
                        }
                        zone = ((Number) readCell(dbf, record, Integer.parseInt(zoneSpec.substring(1)))).intValue();
                        break;
                }
            } else {
                zone = -2;
            }
            if(hasHemisphere) {
                switch (hemisphereSpec.substring(0, 1)) {
                    case "N":
                        hemisphere = "N";
                        break;
                    case "S":
                        hemisphere = "S";
                        break;
                    default:
                        hemisphere = (String) readCell(dbf, record, Integer.parseInt(hemisphereSpec.substring(1)));
                        if (!hasHeaderSection && (hemisphere.equals("N") || hemisphere.equals("S"))) {
                            break;
                        } else {
                            hemisphere = "NA";
                            break;
                        }
                }
            } else {
                hemisphere = "NA";
            }

            if(hasHAccuracy) {
                if(haccuracyColumn == -99) return null;
                if(haccuracyColumn != -1) {
                    if(columns3.get(haccuracyColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index +" df=" + haccuracyColumn + "): haccuracyContent not numeric!");
                        return null;
                    }
                    horizontalAccuracy = (double) readCell(dbf, record, haccuracyColumn);
                } else {
                    horizontalAccuracy = geometry.hasM ? (double) geometry.getMValues().get(index) : Double.NaN;
                }
            } else {
                horizontalAccuracy = Double.NaN;
            }
            if(hasVAccuracy) {
                if(vaccuracyColumn == -99) return null;
                if(vaccuracyColumn != -1) {
                    if(columns3.get(vaccuracyColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index +" df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                        return null;
                    }
                    verticalAccuracy = (double) readCell(dbf, record, vaccuracyColumn);
                } else {
                    verticalAccuracy = geometry.hasM ? (double) geometry.getMValues().get(index) : Double.NaN;
                }
            } else {
                verticalAccuracy = Double.NaN;
            }
            if(hasHdop) {
                if(hdopColumn == -99) return null;
                if(hdopColumn != -1) {
                    if(columns3.get(hdopColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index +" df=" + hdopColumn + "): hdopContent not numeric!");
                        return null;
                    }
                    hdop = (double) readCell(dbf, record, hdopColumn);
                } else {
                    hdop = geometry.hasM ? (double) geometry.getMValues().get(index) : Double.NaN;
                }
            } else {
                hdop = Double.NaN;
            }
            if(hasVdop) {
                if(vdopColumn == -99) return null;
                if(vdopColumn != -1) {
                    if(columns3.get(vdopColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index +" df=" + vdopColumn + "): vdopContent not numeric!");
                        return null;
                    }
                    vdop = (double) readCell(dbf, record, vdopColumn);
                } else {
                    vdop = geometry.hasM ? (double) geometry.getMValues().get(index) : Double.NaN;
                }
            } else {
                vdop = Double.NaN;
            }
            if(hasTimestamp) {
                if(timestampColumn == -99) return null;
                if(timestampColumn != -1) {
                    if(columns3.get(timestampColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index +" df=" + timestampColumn + "): timestampContent not numeric!");
                        return null;
                    }
                    timestamp = ((Number) readCell(dbf, record, timestampColumn)).longValue();
                } else {
                    timestamp = geometry.hasM ? (long) ((Double) geometry.getMValues().get(index)).doubleValue() : 0;
                }
            } else {
                timestamp = 0;
            }
            if(hasHMeasurements) {
                if(hMeasurementsColumn == -99) return null;
                if(hMeasurementsColumn != -1) {
                    if(columns3.get(hMeasurementsColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index +" df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
                        return null;
                    }
                    hMeasurements = ((Number) readCell(dbf, record, hMeasurementsColumn)).intValue();
                } else {
                    hMeasurements = geometry.hasM ? ((Double) geometry.getMValues().get(index)).intValue() : 0;
                }
            } else {
                hMeasurements = 0;
            }
            if(hasVMeasurements) {
                if(vMeasurementsColumn == -99) return null;
                if(vMeasurementsColumn != -1) {
                    if(columns3.get(vMeasurementsColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " p=" + index +" df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
                        return null;
                    }
                    vMeasurements = ((Number) readCell(dbf, record, vMeasurementsColumn)).intValue();
                } else {
                    vMeasurements = geometry.hasM ? ((Double) geometry.getMValues().get(index)).intValue() : 0;
                }
            } else {
                vMeasurements = 0;
            }
            point.setCoordinates(hasHeaderSection ? 1 : 2,
                    SurveyDetailsFragment.getSettings(SurveyDetailsFragment.this).crsCode,
                    hasLabel ? label : String.format("%d", index),
                    hasHeaderSection ? latitude : longitude,
                    hasHeaderSection ? longitude : latitude,
                    altitude,
                    height,
                    point.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
                    point.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");

            // Coordinates come back from point after setCoordinates has processed them, while
            // accuracy, DOP, timestamp and counts go in exactly as read. The label is the full
            // prefixed one.
            return new ShapePoint(new Point2(-1L,
                    label,
                    point.getPhi(),
                    point.getLambda(),
                    point.getAlt(),
                    point.getHeight(),
                    horizontalAccuracy,
                    verticalAccuracy,
                    hdop,
                    vdop,
                    timestamp,
                    hMeasurements,
                    vMeasurements,
                    "",
                    SurveyDetailsFragment.this.getString(R.string.importedfrom) + sourceName), index, true);
        }


        public final ShapePoint processPoint(SampleRecord rec, int rp, DbfReader reader, FullPoint fp, String filename) {

            if (hasLabel) {
                if (labelColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(rp=" + rp + "): empty label!");
                    return null;
                }
                if (labelColumn == -2)  label = String.valueOf(rp);
                else if (labelColumn == -1)  label = "" + rec.getValue();
                else  label = readCell(reader, rp, labelColumn).toString();
                if (hasPrefix)  label = labelPrefix + label;
            } else  label = String.valueOf(rp);


            if (latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + "): empty .shpY!");
                return null;
            } else if (latitudeColumn != -1) {
                // 78 is the numeric field type
                if (columns3.get(latitudeColumn).getType() != 78) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + latitudeColumn +
                            "): latitudeContent not numeric!");
                    return null;
                }
                latitude = (Double) readCell(reader, rp, latitudeColumn);
            } else  latitude = rec.getY();

            if (longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + "): empty .shpX!");
                return null;
            } else if (longitudeColumn != -1) {
                if (columns3.get(longitudeColumn).getType() != 78) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + longitudeColumn +
                            "): longitudeContent not numeric!");
                    return null;
                } else  longitude = (Double) readCell(reader, rp, longitudeColumn);
            } else  longitude = rec.getX();

            if (hasAltitude) {
                if (altitudeColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + "): empty altitude!");
                    return null;
                } else if (altitudeColumn == -2) {
                    altitude = rec.getZ();
                } else if (altitudeColumn != -1) {
                    if (columns3.get(altitudeColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + altitudeColumn +
                                "): altitudeContent not numeric!");
                        return null;
                    } else  altitude = (Double) readCell(reader, rp, altitudeColumn);
                } else  altitude = rec.getValue();
            } else  altitude = Double.NaN;

            if (hasHeight) {
                if (heightColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + "): empty height!");
                    return null;
                } else if (heightColumn == -2) {
                    height = rec.getZ();
                } else if (heightColumn != -1) {
                    if (columns3.get(heightColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + heightColumn +
                                "): heightContent not numeric!");
                        return null;
                    } else  height = (Double) readCell(reader, rp, heightColumn);
                } else  height = rec.getValue();
            } else  height = Double.NaN;

            // the first character selects the source: "Z" fixed zone, "M" record value, otherwise a data column index
            if (hasZone) {
                switch (zoneSpec.substring(0, 1)) {
                    case "Z": {
                        zone = Integer.parseInt(zoneSpec.substring(1));
                        break;
                    }
                    case "M": {
                        zone = (int) rec.getValue();
                        break;
                    }
                    default: {
                        if (columns3.get(Integer.parseInt(zoneSpec.substring(1))).getType() != 78) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" +
                                    Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
                            return null;
                        } else {
                            zone = ((Number) readCell(reader, rp, Integer.parseInt(zoneSpec.substring(1)))).intValue();
                        }
                        break;
                    }
                }
            } else  zone = -2;

            if (hasHemisphere) {
                switch (hemisphereSpec.substring(0, 1)) {
                    case "N": {
                        hemisphere = "N";
                        break;
                    }
                    case "S": {
                        hemisphere = "S";
                        break;
                    }
                    default: {
                        hemisphere = (String) readCell(reader, rp, Integer.parseInt(hemisphereSpec.substring(1)));
                        if (hasHeaderSection || !hemisphere.equals("N") && !hemisphere.equals("S"))  hemisphere = "NA";
                        break;
                    }
                }
            } else  hemisphere = "NA";

            if (hasHAccuracy) {
                if (horizontalAccuracyColumn == -99) {
                    return null;
                } else if (horizontalAccuracyColumn != -1) {
                    if (columns3.get(horizontalAccuracyColumn).getType() == 78)
                        horizontalAccuracy = (Double) readCell(reader, rp, horizontalAccuracyColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + horizontalAccuracyColumn +
                                "): haccuracyContent not numeric!");
                        return null;
                    }
                } else horizontalAccuracy = rec.getValue();
            } else horizontalAccuracy = Double.NaN;

            if (hasVAccuracy) {
                if (vaccuracyColumn == -99) {
                    return null;
                } else if (vaccuracyColumn != -1) {
                    if (columns3.get(vaccuracyColumn).getType() == 78)
                        verticalAccuracy = (Double) readCell(reader, rp, vaccuracyColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + vaccuracyColumn +
                                "): vaccuracyContent not numeric!");
                        return null;
                    }
                } else verticalAccuracy = rec.getValue();
            } else verticalAccuracy = Double.NaN;

            if (hasHdop) {
                if (hdopColumn == -99) {
                    return null;
                } else if (hdopColumn != -1) {
                    if (columns3.get(hdopColumn).getType() == 78)
                        hdop = (Double) readCell(reader, rp, hdopColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + hdopColumn +
                                "): hdopContent not numeric!");
                        return null;
                    }
                } else hdop = rec.getValue();
            } else hdop = Double.NaN;

            if (hasVdop) {
                if (vdopColumn == -99) {
                    return null;
                } else if (vdopColumn != -1) {
                    if (columns3.get(vdopColumn).getType() == 78)
                        vdop = (Double) readCell(reader, rp, vdopColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + vdopColumn +
                                "): vdopContent not numeric!");
                        return null;
                    }
                } else vdop = rec.getValue();
            } else vdop = Double.NaN;

            if (hasTimestamp) {
                if (timestampColumn == -99) {
                    return null;
                } else if (timestampColumn != -1) {
                    if (columns3.get(timestampColumn).getType() == 78)
                        timestamp = ((Number) readCell(reader, rp, timestampColumn)).longValue();
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + timestampColumn +
                                "): timestampContent not numeric!");
                        return null;
                    }
                } else timestamp = (long) rec.getValue();
            } else timestamp = 0L;


            if (hasHMeasurements) {
                if (hMeasurementsColumn == -99) {
                    return null;
                } else if (hMeasurementsColumn != -1) {
                    if (columns3.get(hMeasurementsColumn).getType() == 78)
                        hMeasurements = ((Number) readCell(reader, rp, hMeasurementsColumn)).intValue();
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + hMeasurementsColumn +
                                "): hmeasurementsContent not numeric!");
                        return null;
                    }
                } else hMeasurements = (int) rec.getValue();
            } else hMeasurements = 0;
            if (hasVMeasurements) {
                if (vMeasurementsColumn == -99) {
                    return null;
                } else if (vMeasurementsColumn != -1) {
                    if (columns3.get(vMeasurementsColumn).getType() == 78)
                        vMeasurements = ((Number) readCell(reader, rp, vMeasurementsColumn)).intValue();
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + vMeasurementsColumn +
                                "): vmeasurementsContent not numeric!");
                        return null;
                    }
                } else vMeasurements = (int) rec.getValue();
            } else vMeasurements = 0;


            int icoord = hasHeaderSection ? 1 : 2;
            fp.setCoordinates(icoord, getSettings(SurveyDetailsFragment.this).crsCode, hasLabel ? label : String.format("%d", rp),
                    hasHeaderSection ? latitude : longitude, hasHeaderSection ? longitude : latitude, altitude, height, fp.hasLocalGrid() ?
                    (hasZone ? zone : -1) : -2, fp.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");

            Point2 c = new Point2(-1L, label, fp.getPhi(), fp.getLambda(), fp.getAlt(), fp.getHeight(), horizontalAccuracy,
                    verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, "",
                    getString(R.string.importedfrom) + filename);
            return new ShapePoint(c, rp, true);
        }
        /**
         * Builds one imported point from a shapefile geometry and its DBF record.
         * A column index of -99 means "not set", -1 takes the value from the shape
         * itself (coordinates or M values) and -2 takes a generated label or the Z value.
         * Returns null when a required value is missing or a DBF column is not numeric.
         */
        public final ShapePoint processPoint(ShapeGeometry geometry, int record, int part, int index, DbfReader dbf, FullPoint point, String sourceName) {
            if (hasLabel) {
                int labelSource = labelColumn;
                if (labelSource == -99) {
                    Log.e("MobileTopographerGIS",
                            SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p="
                            + index + "): empty label!");
                    return null;
                }
                String emptyPrefix = "";
                if (labelSource != -2) {
                    if (labelSource != -1) {
                        label = readCell(dbf, record, labelSource).toString();
                    } else {
                        label = "" + geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index);
                    }
                } else {
                    label = record + "-" + part + "-" + index;
                }
                label = new StringBuilder().append("").append(hasPrefix ? labelPrefix : emptyPrefix).append(label).toString();
            } else {
                label = record + "-" + part + "-" + index;
            }
            int latSource = latitudeColumn;
            if (latSource != -99) {
                if (latSource != -1) {
                    if (columns3.get(latSource).getType() != 78) {
                        Log.e("MobileTopographerGIS",
                                SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part
                                + " p=" + index + " df=" + latitudeColumn + "): latitudeContent not numeric!");
                        return null;
                    }
                    latitude = (Double) readCell(dbf, record, latitudeColumn);
                } else {
                    latitude = ((CoordinatePair) geometry.getPartPoints(part).get(index)).getY();
                }
                int lonSource = longitudeColumn;
                if (lonSource != -99) {
                    if (lonSource != -1) {
                        if (columns3.get(lonSource).getType() != 78) {
                            Log.e("MobileTopographerGIS",
                                    SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part
                                    + " p=" + index + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                            return null;
                        }
                        longitude = (Double) readCell(dbf, record, longitudeColumn);
                    } else {
                        longitude = ((CoordinatePair) geometry.getPartPoints(part).get(index)).getX();
                    }
                    if (hasAltitude) {
                        int columnIndex = altitudeColumn;
                        if (columnIndex == -99) {
                            Log.e("MobileTopographerGIS",
                                    SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part
                                    + " p=" + index + "): empty altitude!");
                            return null;
                        }
                        if (columnIndex != -2) {
                            if (columnIndex != -1) {
                                if (columns3.get(columnIndex).getType() != 78) {
                                    Log.e("MobileTopographerGIS",
                                            SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                            + part + " p=" + index + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                                    return null;
                                }
                                altitude = (Double) readCell(dbf, record, altitudeColumn);
                            } else {
                                altitude = geometry.hasM
                                        ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index))
                                        .doubleValue() : Double.NaN;
                            }
                        } else {
                            altitude = (Double) geometry.getZValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index);
                        }
                    } else {
                        altitude = Double.NaN;
                    }
                    if (hasHeight) {
                        int columnIndex = heightColumn;
                        if (columnIndex == -99) {
                            Log.e("MobileTopographerGIS",
                                    SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part
                                    + " p=" + index + "): empty height!");
                            return null;
                        }
                        if (columnIndex != -2) {
                            if (columnIndex != -1) {
                                if (columns3.get(columnIndex).getType() != 78) {
                                    Log.e("MobileTopographerGIS",
                                            SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                            + part + " p=" + index + " df=" + heightColumn + "): heightContent not numeric!");
                                    return null;
                                }
                                height = (Double) readCell(dbf, record, heightColumn);
                            } else {
                                height = geometry.hasM
                                        ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index))
                                        .doubleValue() : Double.NaN;
                            }
                        } else {
                            height = (Double) geometry.getZValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index);
                        }
                    } else {
                        height = Double.NaN;
                    }
                    if (hasZone) {
                        // "M" takes the zone from M values, "Z<n>" is a fixed zone, otherwise a DBF column index
                        String zoneMode = zoneSpec.substring(0, 1);
                        if (!zoneMode.equals("M")) {
                            if (!zoneMode.equals("Z")) {
                                if (columns3.get(Integer.parseInt(zoneSpec.substring(1))).getType() != 78) {
                                    Log.e("MobileTopographerGIS",
                                            SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                            + part + " p=" + index + " df=" + Integer.parseInt(zoneSpec.substring(1))
                                            + "): zoneContent not numeric!");
                                    return null;
                                }
                                zone = ((Number) readCell(dbf, record, Integer.parseInt(zoneSpec.substring(1)))).intValue();
                            } else {
                                zone = Integer.parseInt(zoneSpec.substring(1));
                            }
                        } else {
                            zone = geometry.hasM ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index)).intValue() : 0;
                        }
                    } else {
                        zone = -2;
                    }
                    boolean hemisphereEnabled = hasHemisphere;
                    String noHemisphere = "NA";
                    if (hemisphereEnabled) {
                        // "N" or "S" is a fixed hemisphere, otherwise a DBF column index
                        String hemisphereMode = hemisphereSpec.substring(0, 1);
                        if (!hemisphereMode.equals("N")) {
                            if (!hemisphereMode.equals("S")) {
                                String hemisphereValue = hemisphere = (String) readCell(dbf, record, Integer.parseInt(hemisphereSpec.substring(1)));
                                if (hasHeaderSection || !hemisphereValue.equals("N") && !hemisphere.equals("S")) {
                                    hemisphere = "NA";
                                }
                            } else {
                                hemisphere = "S";
                            }
                        } else {
                            hemisphere = "N";
                        }
                    } else {
                        hemisphere = "NA";
                    }
                    if (hasHAccuracy) {
                        int columnIndex = haccuracyColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (columns3.get(columnIndex).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + haccuracyColumn + "): haccuracyContent not numeric!");
                                return null;
                            }
                            hAccuracy = (Double) readCell(dbf, record, haccuracyColumn);
                        } else {
                            hAccuracy = geometry.hasM ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index)).doubleValue()
                                    : Double.NaN;
                        }
                    } else {
                        hAccuracy = Double.NaN;
                    }
                    if (hasVAccuracy) {
                        int columnIndex = vaccuracyColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (columns3.get(columnIndex).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                                return null;
                            }
                            vAccuracy = (Double) readCell(dbf, record, vaccuracyColumn);
                        } else {
                            vAccuracy = geometry.hasM ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index)).doubleValue()
                                    : Double.NaN;
                        }
                    } else {
                        vAccuracy = Double.NaN;
                    }
                    if (hasHdop) {
                        int columnIndex = hdopColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (columns3.get(columnIndex).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + hdopColumn + "): hdopContent not numeric!");
                                return null;
                            }
                            hdop = (Double) readCell(dbf, record, hdopColumn);
                        } else {
                            hdop = geometry.hasM ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index)).doubleValue()
                                    : Double.NaN;
                        }
                    } else {
                        hdop = Double.NaN;
                    }
                    if (hasVdop) {
                        int columnIndex = vdopColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (columns3.get(columnIndex).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + vdopColumn + "): vdopContent not numeric!");
                                return null;
                            }
                            vdop = (Double) readCell(dbf, record, vdopColumn);
                        } else {
                            vdop = geometry.hasM ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index)).doubleValue()
                                    : Double.NaN;
                        }
                    } else {
                        vdop = Double.NaN;
                    }
                    boolean timestampEnabled = hasTimestamp;
                    long noTimestamp = 0L;
                    if (timestampEnabled) {
                        int columnIndex = timestampColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (columns3.get(columnIndex).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + timestampColumn + "): timestampContent not numeric!");
                                return null;
                            }
                            timestamp = (long) ((Double) readCell(dbf, record, timestampColumn)).doubleValue();
                        } else {
                            timestamp = geometry.hasM
                                    ? (long) ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index))
                                    .doubleValue() : noTimestamp;
                        }
                    } else {
                        timestamp = 0L;
                    }
                    if (hasHMeasurements) {
                        int columnIndex = hMeasurementsColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (columns3.get(columnIndex).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
                                return null;
                            }
                            hMeasurements = ((Number) readCell(dbf, record, hMeasurementsColumn)).intValue();
                        } else {
                            hMeasurements = geometry.hasM ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index)).intValue() : 0;
                        }
                    } else {
                        hMeasurements = 0;
                    }
                    if (hasVMeasurements) {
                        int columnIndex = vMeasurementsColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (columns3.get(columnIndex).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
                                return null;
                            }
                            vMeasurements = ((Number) readCell(dbf, record, vMeasurementsColumn)).intValue();
                        } else {
                            vMeasurements = geometry.hasM ? ((Double) geometry.getMValues().get(((Integer) geometry.partIndices.get(part)).intValue() + index)).intValue() : 0;
                        }
                    } else {
                        vMeasurements = 0;
                    }
                    int coordinateType = hasHeaderSection ? 1 : 2;
                    int coordinateSystem = SurveyDetailsFragment.getSettings(SurveyDetailsFragment.this).crsCode;
                    String pointName = hasLabel ? label : String.format("%d", Integer.valueOf(index));
                    boolean geographicMode = hasHeaderSection;
                    point.setCoordinates(coordinateType, coordinateSystem, pointName, geographicMode ? latitude : longitude, geographicMode ? longitude : latitude, altitude, height, point.isUtmConverter() ? hasZone ? zone : -1 : -2,
                            point.hasZone() ? hasHemisphere ? hemisphere : "X" : noHemisphere);
                    return new ShapePoint(new Point2(-1L, label, point.getPhi(), point.getLambda(), point.getAlt(), point.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, "",
                            SurveyDetailsFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                            + sourceName), index, true);
                }
                Log.e("MobileTopographerGIS",
                        SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index
                        + "): emptyy .shpX!");
                return null;
            }
            Log.e("MobileTopographerGIS",
                    SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index
                    + "): emptpy .shpY!");
            return null;
        }
        public Bundle importParameters;

        @Override
        public void onPreExecute() {
            builder.setSurveyInfo(getImportParent(SurveyDetailsFragment.this));
            if (getView() != null) {
                dispatchApplyWindowExpansion(SurveyDetailsFragment.this, true, 3);

                progressBar = getView().findViewById(R.id.survey_details_PBloadorsave);
                if (progressBar != null) {
                    progressBar.setMax(rowOffset + (hasHeader ? 1 : 0));
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Uri... uris) {
            return dispatchImport(uris);
        }

        @Override
        public void onPostExecute(Integer result) {
            onImportFinished(result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            onProgressChanged(values);
        }

        public final int readUntilSectionEnd(BufferedReader fileReader, int startCode) {
            int code = startCode;
            DxfEntry e = null;
            do {
                e = DxfUtils.readDxfEntry(fileReader);
                if (e == null) return -1;
                code += e.length;
                publishProgress(code);
            } while (!e.equals(DxfEntry.SECTION_END));
            return code;
        }

        public final int readUntilTableEnd(BufferedReader fileReader, int startCode) {
            int code = startCode;
            DxfEntry e = null;
            do {
                e = DxfUtils.readDxfEntry(fileReader);
                if (e == null) return -1;
                code += e.length;
                publishProgress(code);
            } while (!e.equals(DxfEntry.TABLE_END));
            return code;
        }

        public final ShapePoint processPoint(PolyLineShape shape,
                                             int cycle, int longer, int coord, DbfReader reader,
                                             FullPoint point, String label) {
            if (!hasLabel) {
                this.label = cycle + "-" + longer + "-" + coord;
            } else if (labelColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                        "r=" + cycle + " t=" + longer + " p=" + coord + "): empty label!");
                return null;
            } else {
                if (labelColumn == -2) {
                    this.label = cycle + "-" + longer + "-" + coord;
                } else if (labelColumn != -1) {
                    this.label = readCell(reader, cycle, labelColumn).toString();
                } else {
                    this.label = "" + shape.mValues.get((int) shape.partIndices.get(longer) + coord);
                }
                this.label = "" + (hasPrefix ? labelPrefix : "") + this.label;
            }

            if (latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                        "r=" + cycle + " t=" + longer + " p=" + coord + "): emptpy .shpY!");
                return null;
            }
            if (latitudeColumn != -1) {
                if (columns3.get(latitudeColumn).getType() != 'N') {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                            "r=" + cycle + " t=" + longer + " p=" + coord +
                            " df=" + latitudeColumn + "): latitudeContent not numeric!");
                    return null;
                }
                latitude = (double) readCell(reader, cycle, latitudeColumn);
            } else {
                latitude = ((CoordinatePair) shape.getPartPoints(longer).get(coord)).getY();
            }
            if (longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                        "r=" + cycle + " t=" + longer + " p=" + coord + "): emptyy .shpX!");
                return null;
            }
            if (longitudeColumn != -1) {
                if (columns3.get(longitudeColumn).getType() != 'N') {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                            "r=" + cycle + " t=" + longer + " p=" + coord
                            + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                    return null;
                }
                longitude = (double) readCell(reader, cycle, longitudeColumn);
            } else {
                longitude = ((CoordinatePair) shape.getPartPoints(longer).get(coord)).getX();
            }
            if (hasAltitude) {
                if (altitudeColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                            "r=" + cycle + " t=" + longer + " p=" + coord + "): empty altitude!");
                    return null;
                }
                if (altitudeColumn != -2) {
                    if (altitudeColumn != -1) {
                        if (columns3.get(altitudeColumn).getType() != 'N') {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                    "r=" + cycle + " t=" + longer + " p=" + coord +
                                    " df=" + altitudeColumn + "): altitudeContent not numeric!");
                            return null;
                        }
                        altitude = (double) readCell(reader, cycle, altitudeColumn);
                    } else {
                        altitude = shape.hasM
                                ? (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                                : Double.NaN;
                    }
                } else {
                    altitude = (double) shape.getZValues().get((int) shape.partIndices.get(longer) + coord);
                }
            } else {
                altitude = Double.NaN;
            }
            if (hasHeight) {
                if (heightColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                            "r=" + cycle + " t=" + longer + " p=" + coord + "): empty height!");
                    return null;
                }
                if (heightColumn != -2) {
                    if (heightColumn != -1) {
                        if (columns3.get(heightColumn).getType() != 'N') {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                    "r=" + cycle + " t=" + longer + " p=" + coord +
                                    " df=" + heightColumn + "): heightContent not numeric!");
                            return null;
                        }
                        height = (double) readCell(reader, cycle, heightColumn);
                    } else {
                        height = shape.hasM
                                ? (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                                : Double.NaN;
                    }
                } else {
                    height = (double) shape.getZValues().get((int) shape.partIndices.get(longer) + coord);
                }
            } else {
                height = Double.NaN;
            }
            if (hasZone) {
                switch (zoneSpec.substring(0, 1)) {
                    case "M":
                        zone = shape.hasM
                                ? ((Double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)).intValue()
                                : 0;
                        break;
                    case "Z":
                        zone = Integer.parseInt(zoneSpec.substring(1));
                        break;
                    default:
                        if (columns3.get(Integer.parseInt(zoneSpec.substring(1))).getType() != 'N') {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                    "r=" + cycle + " t=" + longer + " p=" + coord +
                                    " df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
                            return null;
                        }
                        zone = ((Number) readCell(reader, cycle, Integer.parseInt(zoneSpec.substring(1)))).intValue();
                        break;
                }
            } else {
                zone = -2;
            }
            if (hasHemisphere) {
                switch (hemisphereSpec.substring(0, 1)) {
                    case "S":
                        hemisphere = "S";
                        break;
                    case "N":
                        hemisphere = "N";
                        break;
                    default:
                        hemisphere = (String)
                                readCell(reader, cycle, Integer.parseInt(hemisphereSpec.substring(1)));
                        if (!hasHeaderSection && (hemisphere.equals("N") || hemisphere.equals("S"))) break;
                        hemisphere = "NA";
                }
            } else hemisphere = "NA";
            if (hasHAccuracy) {
                if (haccuracyColumn == -99) return null;
                if (haccuracyColumn != -1) {
                    if (columns3.get(haccuracyColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + haccuracyColumn + "): haccuracyContent not numeric!");
                        return null;
                    }
                    horizontalAccuracy = (double) readCell(reader, cycle, haccuracyColumn);
                } else {
                    horizontalAccuracy = shape.hasM
                            ? (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                            : Double.NaN;
                }
            } else {
                horizontalAccuracy = Double.NaN;
            }
            if (hasVAccuracy) {
                if (vaccuracyColumn == -99) return null;
                if (vaccuracyColumn != -1) {
                    if (columns3.get(vaccuracyColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                        return null;
                    }
                    verticalAccuracy = (double) readCell(reader, cycle, vaccuracyColumn);
                } else {
                    verticalAccuracy = shape.hasM
                            ? (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                            : Double.NaN;
                }
            } else {
                verticalAccuracy = Double.NaN;
            }
            if (hasHdop) {
                if (hdopColumn == -99) return null;
                if (hdopColumn != -1) {
                    if (columns3.get(hdopColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + hdopColumn + "): hdopContent not numeric!");
                        return null;
                    }
                    hdop = (double) readCell(reader, cycle, hdopColumn);
                } else {
                    hdop = shape.hasM
                            ? (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                            : Double.NaN;
                }
            } else {
                hdop = Double.NaN;
            }
            if (hasVdop) {
                if (vdopColumn == -99) return null;
                if (vdopColumn != -1) {
                    if (columns3.get(vdopColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + vdopColumn + "): vdopContent not numeric!");
                        return null;
                    }
                    vdop = (double) readCell(reader, cycle, vdopColumn);
                } else {
                    vdop = shape.hasM
                            ? (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                            : Double.NaN;
                }
            } else {
                vdop = Double.NaN;
            }
            if (hasTimestamp) {
                if (timestampColumn == -99) return null;
                if (timestampColumn != -1) {
                    if (columns3.get(timestampColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + timestampColumn + "): timestampContent not numeric!");
                        return null;
                    }
                    timestamp = (long) (double) readCell(reader, cycle, timestampColumn);
                } else {
                    timestamp = shape.hasM
                            ? (long) (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                            : 0L;
                }
            } else {
                timestamp = 0L;
            }
            if (hasHMeasurements) {
                if (hMeasurementsColumn == -99) return null;
                if (hMeasurementsColumn != -1) {
                    if (columns3.get(hMeasurementsColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
                        return null;
                    }
                    hMeasurements = ((Number) readCell(reader, cycle, hMeasurementsColumn)).intValue();
                } else {
                    hMeasurements = shape.hasM
                            ? (int) (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                            : 0;
                }
            } else {
                hMeasurements = 0;
            }
            if (hasVMeasurements) {
                if (vMeasurementsColumn == -99) return null;
                if (vMeasurementsColumn != -1) {
                    if (columns3.get(vMeasurementsColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
                        return null;
                    }
                    vMeasurements = ((Number) readCell(reader, cycle, vMeasurementsColumn)).intValue();
                } else {
                    vMeasurements = shape.hasM
                            ? (int) (double) shape.mValues.get((int) shape.partIndices.get(longer) + coord)
                            : 0;
                }
            } else {
                vMeasurements = 0;
            }
            point.setCoordinates(hasHeaderSection ? 1 : 2, getSettings(SurveyDetailsFragment.this).crsCode,
                    hasLabel ? this.label : String.format("%d", coord),
                    hasHeaderSection ? latitude : longitude,
                    hasHeaderSection ? longitude : latitude,
                    altitude, height,
                    point.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
                    point.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");

            return new ShapePoint(new Point2(-1L, this.label, point.getPhi(), point.getLambda(),
                    point.getAlt(), point.getHeight(), horizontalAccuracy,
                    verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, "",
                    getString(R.string.importedfrom) + label), coord, true);
        }
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.survey_details, container, false);
    }

    @Override
    public void requestMapScreenshot(SurveyUnit id) {}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDialogBack(String tag) {
        chooseGnssPointPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPointLocated(Point2 originalData, BitmapDescriptor icon) {}


    @Override
    public void onMapScreenshotRequested(ArItem selectedArea) {}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    public boolean changed = false;
    public boolean loading = false;
    public long currentId = -1L;

	/* ------------- Fragment vars...  ----------------------------------------------------- */
	public AppSettings                      options;

	/* -------------------------------------------------------------------------------------- */
	public class FileImportTask extends AsyncTask<Uri, Integer, Integer> {
		public Uri                      primaryUri = null;
		public Uri                      indexUri =null;
		public Uri                      attributeUri=null;
		public int                      fileType=1;
		public String                   delimiter=",";
		public boolean                  skipFirstLine = false;
		public int                      totalEntries=0;
		public int                      extraCount=0;
		public SurveyPlan               options = new SurveyPlan();
		public int                      resultCode=-1;
		public String                   importName;
		public ShapefileGroup           shapefileReader;
		public TextFileChecker          textFileReader;
		public DxfFileReader            dxfReader;
		public ProgressBar              progressBar;

		public FileImportTask(int fileType, String importName) {
			switch(fileType) {
				case 1:
					delimiter=";";
					break;

				case 2:
					delimiter="\t";
					break;
			}
			this.importName = importName;
        }

		@Override
		public void onPreExecute( ) {
			if ( ( getView() != null ) ) {
				getActivity().runOnUiThread(new ProgressRunnable(true, 6));
				progressBar = getView().findViewById(R.id.survey_details_PBloadorsave);
				progressBar.setMax(0);
				progressBar.setProgress(0);
			}
			super.onPreExecute();
		}

		@Override
		public Integer doInBackground( Uri... inputs) {
			switch (MapUtils.getFileExtension(getContext(), inputs[0]).toUpperCase()) {
				case "TXT":
					fileType=1;
					primaryUri=inputs[0];
					getActivity().runOnUiThread(new ProgressRunnable(true, 6));
					resultCode=this.readDelimitedText(primaryUri, delimiter);
					break;

				case "CSV":
					fileType=2;
					primaryUri=inputs[0];
					getActivity().runOnUiThread(new ProgressRunnable(true, 6));
					resultCode=this.readDelimitedText(primaryUri, delimiter);
					break;

				case "DXF":
					fileType=5;
					primaryUri=inputs[0];
					getActivity().runOnUiThread(new ProgressRunnable(true, 6));
					resultCode=this.readDxf(primaryUri);
					break;

				case "SHP":
					fileType=6;
					primaryUri=inputs[0];
					indexUri=inputs[1];
					attributeUri=inputs[2];
					getActivity().runOnUiThread(new ProgressRunnable(true, 6));
					resultCode=this.readShapefile(primaryUri, indexUri, attributeUri);
					break;

				case "ZIP":
					fileType=7;
					if(this.unzipArchive(inputs[0])==0) {
						Log.d("MobileTopographerGIS", getLogTag()+" doGetInfoFromFile_AT.doInBackground("+inputs[0].toString()+"): File unzipped...");
						fileType=6;
						getActivity().runOnUiThread(new ProgressRunnable(true, 6));
						resultCode=this.readShapefile(primaryUri, indexUri, attributeUri);
					}
					else {
						Log.e("MobileTopographerGIS", getLogTag()+" doGetInfoFromFile_AT.doInBackground("+inputs[0].toString()+"): Error unzipping file...");
						return(-1);
					}
					break;

				default:
					fileType = -1;
					resultCode=-1;
			} // switch()
			return(resultCode);
		} // doInBackground()

		public final int readShapefile(Uri... files) {
			shapefileReader = new ShapefileGroup(files);
			return(shapefileReader.check());
		} // Prepare a Shapefile for import into the current Survey

		public final int readDxf(Uri primaryFile) {
			dxfReader = new DxfFileReader(primaryFile);
			return (dxfReader.parse());
		} // Prepare a DXF file for import into the current Survey

		public final int readDelimitedText(Uri primaryFile, String delimiter) {
			textFileReader = new TextFileChecker(primaryFile, delimiter);
			return(textFileReader.check());
		} // Prepare a text file for import into the current Survey

		/**
		 * Extracts a zipped shapefile into MyApplication.zipDir and returns 0 or -1. It
		 * reads the archive twice: the first pass only counts file entries so the progress bar has
		 * its maximum before extraction starts.
		 */
		public final int unzipArchive( Uri zipFile) {
			getActivity().runOnUiThread(new ProgressRunnable(true, 5));
			MapUtils.deleteRecursive(new File(MyApplication.zipDir));
			InputStream is = null;
			ZipInputStream zis = null;
			FileOutputStream fos = null;
			try {
				// Pass one...open the archive and count the files...
				is = getContext().getContentResolver().openInputStream(zipFile);
				BufferedInputStream bis = new BufferedInputStream(is);
				zis = new ZipInputStream(bis);
				ZipEntry ze;
				int count = 0;
				while ((ze = zis.getNextEntry()) != null) {
					if (!ze.isDirectory()) {
						Log.d("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.unzipFile(): parsing: " + ze.getName());
						count++;
						zis.closeEntry();
					}
					else {
						Log.d("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.unzipFile(): directory found: " + ze.getName());
					}
				}
				zis.close();
				bis.close();
				is.close();
				publishProgress(0, count);


				// Pass two...open the archive again and extract the files...
				is = getContext().getContentResolver().openInputStream(zipFile);
				bis = new BufferedInputStream(is);
				zis = new ZipInputStream(bis);
				int prog = 0;
				while ((ze = zis.getNextEntry()) != null) {
					// Refuse entries that would land outside the unzip directory
					File target = new File(MyApplication.zipDir + File.separator + ze.getName());
					if (!target.getCanonicalPath().startsWith(new File(MyApplication.zipDir).getCanonicalPath() + File.separator))
						throw new IOException("Entry outside target directory: " + ze.getName());
					if (!ze.isDirectory()) {
						prog++;
						Log.i("MobileTopographerGIS", "exploding: " + ze.getName());
						createDirectory(new File(MyApplication.zipDir+ File.separator+ze.getName()).getParentFile());
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int length;
						String fname = ze.getName();
						fos = new FileOutputStream(MyApplication.zipDir+ File.separator+ze.getName());
						while ((length = zis.read(buffer)) != -1) {
							baos.write(buffer, 0, length);
							fos.write(baos.toByteArray());
							baos.reset();
						}
						fos.close();
					} else {
						Log.i("MobileTopographerGIS", "exploding: " + ze.getName() + " isDirectory");
						createDirectory(new File(MyApplication.zipDir+ File.separator+ze.getName()));
					}
					zis.closeEntry();
					publishProgress(prog, count);
				}
				zis.close();

				getActivity().runOnUiThread(new ProgressRunnable(false, 5));


				File shapefile = new File(MyApplication.zipDir+ File.separator+MapUtils.getFileName(zipFile, false)+".shp");
				File indexfile = new File(MyApplication.zipDir+ File.separator+MapUtils.getFileName(zipFile, false)+".shx");
				File attribfile = new File(MyApplication.zipDir+ File.separator+MapUtils.getFileName(zipFile, false)+".dbf");
				if(shapefile.exists() && indexfile.exists() && attribfile.exists()) {
					primaryUri=Uri.fromFile(shapefile);
					indexUri=Uri.fromFile(indexfile);
					attributeUri=Uri.fromFile(attribfile);
				}
			} catch (Exception e) {
				Log.e("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.unzipFile(): Error unzipping "+zipFile.getLastPathSegment()+ " --> "+e.getMessage());
				try {
					if (fos != null) fos.close();
				} catch (IOException e2) {
					Log.e("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.unzipFile(): " + e2.getMessage());
				}
				try {
					if (zis != null) zis.close();
				} catch (IOException e2) {
					Log.e("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.unzipFile(): " + e2.getMessage());
				}
				getActivity().runOnUiThread(new ProgressRunnable(false, 5));
				return(-1);
			}
			getActivity().runOnUiThread(new ProgressRunnable(false, 5));
			return(0);
		}

		public final void createDirectory(File dir) {
			Log.d("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.dirChecker("+dir+"):...");
			if(dir != null) {
				if (!dir.isDirectory()) {
					boolean created=dir.mkdirs();
					Log.d("MobileTopographerGIS", getLogTag() + " doGetInfoFromFile_AT.dirChecker("+dir+"): created="+created);
				}
			}
		}

		@Override
		public void onProgressUpdate( Integer... progress) {
			if(progress[1] != 0 && progressBar != null) {
				totalEntries = progress[1];
				progressBar.setMax(totalEntries);
			}
			if (progressBar != null) progressBar.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		public void onPostExecute( Integer result) {
			// The 2nd value passed to onProgressUpdate() sets the total count...
			onProgressUpdate(1, 1);
			getActivity().runOnUiThread(new ProgressRunnable(false, 6));
			int rawResult = result;
			switch (fileType) {
				case 1:          // Fall-through
				case 2:
					result=(result==0)?0:-1;
					ShowImportParametersDialog(SurveyDetailsFragment.this, result, rawResult, primaryUri, null, null, fileType, delimiter, textFileReader.isCheckPending(), textFileReader.getLineCount(), null, 0, textFileReader.getFields(), this.importName);
					break;

				case 7:          // Fall-through
				case 6:
					result=(result==0)?0:-1;
					// A failed unzip leaves no shapefile reader behind
					ShowImportParametersDialog(SurveyDetailsFragment.this, result, rawResult, primaryUri, indexUri, attributeUri, fileType, delimiter, skipFirstLine,
							shapefileReader != null ? shapefileReader.getRecordCount() : 0, null,
							shapefileReader != null ? shapefileReader.getShapeType() : 0,
							shapefileReader != null ? shapefileReader.getRecords() : new ArrayList<Integer>(), this.importName);
					break;

				case 5:
					result=(result==0)?0:-1;
					ShowImportParametersDialog(SurveyDetailsFragment.this, result, rawResult, primaryUri, null, null, fileType, delimiter, skipFirstLine, (int) dxfReader.getEntityCount(), new int[]{dxfReader.pointCount, dxfReader.lineCount, dxfReader.polygonCount, dxfReader.otherCount}, 0, new ArrayList<Integer>(), this.importName);
					break;

				default:
					break;
			}
			super.onPostExecute(result);
		} // onPostExecute(resultCode)

	}

    // Back from AddEntityFragment and AddAreaFragment (both listeners declare onBack(SurveyUnit,
    // String)): the request tag tells which parent chooser to open again.
    @Override
    public void onBack(SurveyUnit parentSurvey, String message) {
        if (message.equals(TAG + ".addNewAreaRequest")) onAddAreaRequested(parentSurvey, message);
        else onAddEntityRequested(parentSurvey, message);
    }

    // This screen opens the parent chooser without a Back button, so there is nothing to go back to.
    @Override
    public void onBack(SurveyUnit root, Feature parentFeature, SurveyUnit parentSurvey, Entity parentEntity, Shape parentShape, int parentLevel, String message) {
    }

    // Static accessors called from the listeners and tasks, each pointed at the member it stands for.
    public static void refreshDetails(SurveyDetailsFragment f) { f.refreshAll(); }
    public static void reloadSurvey(SurveyDetailsFragment f) { f.requestSurveyData(); }
    public static SurveyEntity getRepository(SurveyDetailsFragment f) { return f.importEntity; }
    public static SurveyUnit getImportParent(SurveyDetailsFragment f) { return f.importSurvey; }
    public static boolean isRefreshPending(SurveyDetailsFragment f) { return f.cancelling; }
    public static void setRefreshPending(SurveyDetailsFragment f, boolean b) { f.cancelling = b; }
    public static Callback getCallbacks(SurveyDetailsFragment f) { return f.listener; }
    public static boolean isMenuExpanded(SurveyDetailsFragment f) { return f.measuring; }
    public static void setGnssModeActive(SurveyDetailsFragment f, boolean b) { f.setGnssModeActive(b); }
    public static void setFabMenuVisible(SurveyDetailsFragment f, boolean b) { f.setFabMenuVisible(b); }
    public static void collapseFabMenu(SurveyDetailsFragment f, int id, boolean b) { f.collapseFabMenu(id, b); }
    public static void dispatchFabClick(SurveyDetailsFragment f, View v) { f.onFabClicked(v); }
    public static void dispatchClearSelection(SurveyDetailsFragment f) { f.requestPicture(); }
    public static void dispatchResetSelection(SurveyDetailsFragment f) { f.requestPhoto(); }
    public static void setExpandOnStart(SurveyDetailsFragment f, boolean b) { f.editMode = b; }
    public static void dispatchApplyWindowExpansion(SurveyDetailsFragment f, boolean b, int mode) { f.applyWindowExpansion(b, mode); }
    public static void toggleWindow(SurveyDetailsFragment f, boolean b, int mode) { f.applyWindowExpansion(b, mode); }
    public static void dispatchBindSurvey(SurveyDetailsFragment f, Survey s) { f.setSurvey(s); f.loadIcon(); }
    public static void updateItem(SurveyDetailsFragment f, Integer result, int rows, Survey contents, String name) { f.onImportContentsChosen(result, rows, contents, name); }
    public static void importCsv(SurveyDetailsFragment f, Uri uri, String tag) { f.showImportDialog(uri, tag); }
    public static void ShowImportParametersDialog(SurveyDetailsFragment f, int action, int totalNumber, Uri fileUri, Uri coordUri, Uri metaUri,
            int fileNumber, String delimiter, boolean header, int sridOption, int[] sqlColumns, int shapeType, ArrayList columns, String message) {
        f.handleImportResult(action, totalNumber, fileUri, coordUri, metaUri, fileNumber, delimiter, header, sridOption, sqlColumns, shapeType, columns, message);
    }

    // FAB menu items (add, remove, edit, import), each pointed at the chooser or selector of its row.
    public static void openSubsurveyParentChooser(SurveyDetailsFragment f, SurveyUnit s) { f.showSubsurveyParentChooser(s); }
    public static void openEntityParentChooser(SurveyDetailsFragment f, SurveyUnit s) { f.showEntityParentChooser(s); }
    public static void openShapeParentChooser(SurveyDetailsFragment f, SurveyUnit s) { f.showShapeParentChooser(s); }
    public static void openPointParentChooser(SurveyDetailsFragment f, SurveyUnit s) { f.showPointParentChooser(s); }
    public static void openAreaParentChooser(SurveyDetailsFragment f, SurveyUnit s) { f.showAreaParentChooser(s); }
    public static void openSubsurveyDetails(SurveyDetailsFragment f, SurveyUnit s) { f.removeSubsurvey(s); }
    public static void openAreaEditor(SurveyDetailsFragment f, SurveyUnit s) { f.removeEntity(s); }
    public static void openImportEditor(SurveyDetailsFragment f, SurveyUnit s) { f.removeShape(s); }
    public static void openEntityEditor(SurveyDetailsFragment f, SurveyUnit s) { f.removePoint(s); }
    public static void openShapeEditor(SurveyDetailsFragment f, SurveyUnit s) { f.removeArea(s); }
    public static void openPointEditor(SurveyDetailsFragment f, SurveyUnit s) { f.openPointEditor(s); }
    public static void showEditPointSelector(SurveyDetailsFragment f, SurveyUnit s) { f.showEditEntitySelector(s); }
    public static void openSubsurveyEditor(SurveyDetailsFragment f, SurveyUnit s) { f.openShapeEditor(s); }
    public static void showEditShapeSelector(SurveyDetailsFragment f, SurveyUnit s) { f.showEditPointSelector(s); }
    public static void showEditAreaSelector(SurveyDetailsFragment f, SurveyUnit s) { f.showEditAreaSelector(s); }
    public static void openIndexedParentChooser(SurveyDetailsFragment f, SurveyUnit s, int importType) { f.showImportParentChooser(s, importType); }
}
