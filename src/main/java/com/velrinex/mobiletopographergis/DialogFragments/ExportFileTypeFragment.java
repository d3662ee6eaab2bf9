/*
 * Lets the user pick an export file type and reports the choice to a parent fragment. onCreate
 * seeds title, fileType and contentDescriptor from the arguments or the saved state.
 * onCreateDialog builds and caches the AlertDialog, and onShow then wires the layout animation and
 * the radio group, whose checks overwrite fileType with a code from 1 to 6. Export, Cancel and a
 * released Back key each call onExport with 0 or DialogInterface.BUTTON_NEGATIVE plus the current
 * fileType, but only while a listener taken from getParentFragment() is set. The instance is
 * retained, and onDestroyView drops the cached dialog so the next view builds a new one.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;

import java.util.HashMap;

public class ExportFileTypeFragment extends AppCompatDialogFragment implements
        DialogInterface.OnShowListener {

    /**
     * Maps each fileType code to an extension. Keys 1 to 6 match the values the radio listener
     * writes, so the RBshp button gives 6, which maps to ".zip". The 6 passed here is only the
     * initial capacity.
     */
    public final HashMap<Integer, String> extensions = new HashMap<Integer, String>(6);
    public AlertDialog     dialog;
    public ExportListener listener;
    public String         title;
    /**
     * Defaults to 1, the ".txt" code, when neither the arguments nor the saved state hold
     * "filetype". After that it changes only through the radio listener.
     */
    public int            fileType           = 1;
    /**
     * Passed back unchanged in every onExport call. The default applies only when no string is
     * stored under "contentDescriptor".
     */
    public String         contentDescriptor = "ExportContentsFragment";

    public ExportFileTypeFragment() {
    }

    public interface ExportListener {
        /**
         * @param result DialogInterface.BUTTON_NEGATIVE when cancelled, 0 when export is chosen
         */
        void onExport(int result, int fileType, String contentDescriptor);
    }

    /**
     * Stores the values under the same keys that onCreate reads, and the framework keeps the
     * arguments bundle when it recreates the fragment.
     */
    public static ExportFileTypeFragment newInstance(String title, final int fileType, String contentDescriptor) {
        ExportFileTypeFragment fragment = new ExportFileTypeFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("filetype", fileType);
        args.putString("contentDescriptor", contentDescriptor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once per view lifecycle and cached, so the key and show listeners are
        // attached a single time for it.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.export_color);
            builder.setTitle(title);
            builder.setView(R.layout.get_filename_with_list);
            // The AlertDialog dismisses itself after this runs. fileType is whatever the radio
            // group last selected, or the restored value if nothing has been checked since.
            builder.setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onExport(0, fileType, contentDescriptor);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onExport(DialogInterface.BUTTON_NEGATIVE, fileType, contentDescriptor);
                }
            });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // Back is handled here so that leaving by Back also reports BUTTON_NEGATIVE. The
            // ACTION_DOWN event passes through untouched, and only ACTION_UP dismisses and
            // reports.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            dialog.dismiss();
                            if (listener != null)
                                listener.onExport(DialogInterface.BUTTON_NEGATIVE, fileType, contentDescriptor);
                        }
                    }
                    // Returning false leaves the key event unconsumed, so the dialog's own key
                    // handling still sees it.
                    return false;
                }
            });
            // The show listener runs once the content view is in place, which is when findViewById
            // on the dialog can find the layout's views.
            dialog.setOnShowListener(this);
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken only from a parent fragment, not from the host activity. Results
        // are dropped while listener is null.
        if (getParentFragment() instanceof ExportListener) {
            listener = (ExportListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields, including fileType, across configuration
        // changes. onDetach and onDestroyView clear the references tied to the old host and
        // window.
        setRetainInstance(true);
        // The map is filled on each onCreate call. put replaces existing keys, so it keeps exactly six
        // entries.
        extensions.put(1, ".txt");
        extensions.put(2, ".csv");
        extensions.put(3, ".kml");
        extensions.put(4, ".gpx");
        extensions.put(5, ".dxf");
        extensions.put(6, ".zip");
        // Fresh fragments read arguments, and recreated ones read the values written by onSaveInstanceState. Each
        // read falls back to the current field value.
        if (savedInstanceState == null) {
            title = getArguments().getString("title", title);
            // getInt returns the fallback, which is the current fileType, when the key is absent,
            // so the default of 1 survives.
            fileType = getArguments().getInt("filetype", fileType);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            title = savedInstanceState.getString("title", title);
            fileType = savedInstanceState.getInt("filetype", fileType);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }
    }

    /**
     * Needs a non-null dialog whose content is already inflated, and onShow calls it at that
     * point. It installs a fresh LayoutTransition on the contents layout, enables all five
     * transition types with a 300 ms start delay each, and keeps the animation from spreading to
     * parent layouts.
     */
    public final void setupLayoutTransition() {
        LayoutTransition mTransitioner = new LayoutTransition();
        ((LinearLayout) dialog.findViewById(R.id.get_filename_LLcontents)).setLayoutTransition(
                new LayoutTransition());
        // The transition is read back from the layout, so the settings below apply to the instance
        // actually installed.
        mTransitioner = ((LinearLayout) dialog.findViewById(R.id.get_filename_LLcontents)).getLayoutTransition();
        mTransitioner.enableTransitionType(LayoutTransition.CHANGING);
        mTransitioner.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        mTransitioner.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        mTransitioner.enableTransitionType(LayoutTransition.APPEARING);
        mTransitioner.enableTransitionType(LayoutTransition.DISAPPEARING);
        mTransitioner.setStartDelay(LayoutTransition.CHANGING, 300);
        mTransitioner.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        mTransitioner.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        mTransitioner.setStartDelay(LayoutTransition.APPEARING, 300);
        mTransitioner.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        // With false, only the children of the LinearLayout animate, not the dialog views above
        // it.
        mTransitioner.setAnimateParentHierarchy(false);
    }

    @Override
    public void onDestroyView() {
        // Retained instance: clear the dismiss message before the view is destroyed
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
        // Clearing the cache makes the next onCreateDialog build a new dialog for the new view,
        // instead of reusing one tied to the old window.
        this.dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onAttach sets the listener again if the new parent implements ExportListener.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate. "filetype" is lower case in both places.
        outState.putString("title", title);
        outState.putInt("filetype", fileType);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onShow(DialogInterface d) {
        // Both helpers read views through the cached dialog field, so they run after show, when
        // that field is set and the views exist.
        setupLayoutTransition();
        setupFileTypeListener();
    }

    public final void setupFileTypeListener() {
        ((RadioGroup) dialog.findViewById(R.id.get_filename_RGfiletypes)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Unlisted ids match no case and leave fileType unchanged. For example,
                        // checking RBcsv sets 2, which extensions maps to ".csv".
                        switch (checkedId) {
                            case R.id.get_filename_RBtxt:
                                fileType = 1;
                                break;
                            case R.id.get_filename_RBcsv:
                                fileType = 2;
                                break;
                            case R.id.get_filename_RBkml:
                                fileType = 3;
                                break;
                            case R.id.get_filename_RBgpx:
                                fileType = 4;
                                break;
                            case R.id.get_filename_RBdxf:
                                fileType = 5;
                                break;
                            case R.id.get_filename_RBshp:
                                fileType = 6;
                                break;
                        }
                    }
                });
    }
}
