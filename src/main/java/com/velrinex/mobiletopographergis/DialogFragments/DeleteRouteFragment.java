/*
 * Shows a retained confirmation dialog for deleting one route through the application's shared
 * DataManager, then reports the outcome to a parent fragment. newInstance packs the route and a
 * tag into the arguments. onCreate restores them and registers a data callback, and onCreateDialog
 * builds the dialog once and requests the route's details. The details callback fills in the leg
 * and measure point counts shown in the message. The OK button stays disabled until the checkbox
 * is ticked, and a click sends a delete request whose callback notifies the listener and
 * dismisses; each callback ignores replies whose tag differs from contentDescriptor.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import unnamed.Feature;
import unnamed.RouteDetails;
import unnamed.DataManager;
import unnamed.Route;

public class DeleteRouteFragment extends androidx.appcompat.app.AppCompatDialogFragment  implements DialogInterface.OnShowListener  {


    /**
     * The requestCode is -1 when the user cancels; otherwise it is the status passed to
     * onRouteDeleted.
     */
    public interface DeleteResultListener {

        void onDeleteResult(int requestCode, Route route, String contentDescriptor);
    }


    public DeleteResultListener listener;

    /**
     * Values go into the arguments Bundle so they survive recreation; onCreate reads them only
     * when there is no saved state.
     */
    public static DeleteRouteFragment newInstance(Route route, String contentDescriptor) {

        DeleteRouteFragment frag = new DeleteRouteFragment();

        Bundle args = new Bundle();
        args.putParcelable("route", route);
        args.putString("contentDescriptor", contentDescriptor);

        frag.setArguments(args);

        return frag;
    }


    /**
     * The default tag is replaced by the argument in onCreate and is sent with every request, so
     * replies meant for other requesters can be told apart.
     */
    public String contentDescriptor = DeleteRouteFragment.class.getSimpleName();
    public Route route;
    /**
     * Both counts start at 0, so the message shows zeros until the details callback arrives, and
     * they are saved so a recreated dialog can show them at once.
     */
    public int numLegs = 0;
    public int numMeasurePoints = 0;
    public AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog is cached in a field, so a retained instance reuses it and does not request
        // the details again.
        if (dialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.delete_color);
            builder.setTitle(R.string.deleteroute);
            builder.setView(R.layout.route_delete);
            // No listener is set here, so the builder's click handler does not close the dialog;
            // onShow attaches a View listener so it stays open until the delete reply arrives.
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (listener != null) {

                        listener.onDeleteResult(-1,  route, contentDescriptor);
                    }
                }
            });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(this);

            // This needs a non-null route, because route.getId() is called; onCreate dismisses
            // when there is no route.
            requestRouteData();
        }

        return dialog;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is only set when the parent fragment implements the interface; otherwise it
        // stays null and results are not reported.
        if (getParentFragment() instanceof DeleteResultListener) {

            listener = (DeleteResultListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // A first start reads the arguments, and recreation reads the saved state. The count keys,
        // including "numLmeaspoints", must match onSaveInstanceState.
        if (savedInstanceState == null) {
            route = getArguments().getParcelable("route");
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        }
        else {
            route = savedInstanceState.getParcelable("route");
            numLegs = savedInstanceState.getInt("numLegs", numLegs);
            numMeasurePoints = savedInstanceState.getInt("numLmeaspoints", numMeasurePoints);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }


        // With no route, the callback is never registered and the fragment closes.
        if (route == null) {

            dismiss();
        }
        else {

            DataManager topographer = MyApplication.gisEngine;

            if (topographer != null) {
                // This registration is paired with removeListener in onDestroy.
                topographer.addListener(routeRepositoryListener);
            }
        }
    }

    public final void requestRouteData() {

        DataManager topographer = MyApplication.gisEngine;

        if (topographer != null) {

            topographer.requestRouteDetails(contentDescriptor, route.getId(), true,
                    true, true);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DataManager topographer = MyApplication.gisEngine;

        if (topographer != null) {

            topographer.removeListener(routeRepositoryListener);
        }
    }

    public final void deleteRoute(Route route) {

        DataManager topographer = MyApplication.gisEngine;

        if (topographer != null) {

            topographer.requestRouteDelete(contentDescriptor, route.getId());
        }
    }


    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // Drop the dismiss message of a retained dialog before its view is destroyed
        if (dialog != null && getRetainInstance()) dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that replies arriving after detach do not reach a parent that is gone.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        icicle.putParcelable("route", route);
        icicle.putInt("numLegs", numLegs);
        icicle.putInt("numLmeaspoints", numMeasurePoints);
        icicle.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onShow(DialogInterface dialog) {

        Spanned num;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // The format arguments are the label, the leg count and the measure point count;
            // before details load this gives the label, 0 and 0. Version N and later use
            // FROM_HTML_MODE_LEGACY, and older versions use the one-argument overload.
            num= Html.fromHtml(getString(R.string.routedeletemessage, route.getLabel(), numLegs, numMeasurePoints), Html.FROM_HTML_MODE_LEGACY);
        } else {

            num= Html.fromHtml(getString(R.string.routedeletemessage, route.getLabel(), numLegs, numMeasurePoints));
        }

        // This reads the field dialog, not the parameter, so the views come from the cached
        // AlertDialog.
        TextView text = (TextView) this.dialog.findViewById(R.id.route_delete_textview);

        text.setText(num);

        // The positive button's enabled state is synced to the checkbox on
        // every show, because the checkbox state can outlive the dialog.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(((CheckBox) this.dialog.findViewById(R.id.route_delete_checkbox)).isChecked());

        // A click only sends the request; closing happens later in onRouteDeleted.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                deleteRoute(route);
            }
        });


        ((CheckBox) this.dialog.findViewById(R.id.route_delete_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

               DeleteRouteFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(checked);
            }
        });
    }

    public final DataManager.DataCallback routeRepositoryListener = new DataManager.DataCallback() {

        @Override
        public void onRouteDetailsLoaded(int status, Feature route, RouteDetails details, String tag) {

            // A reply only counts when details exist and the tag matches this dialog's
            // contentDescriptor.
            if (details != null && DeleteRouteFragment.this.contentDescriptor.equals(tag)) {
                numLegs = details.getLegCount();
                numMeasurePoints = details.getMeaspointCount();

                // If the reply arrives before the dialog exists, the counts are still stored and
                // onShow shows them.
                if (dialog != null) {

                    Spanned num;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        // The label here comes from the loaded details rather than from the
                        // fragment's route.
                        num= Html.fromHtml(getString(R.string.routedeletemessage, details.getRoute().getLabel(), numLegs, numMeasurePoints), Html.FROM_HTML_MODE_LEGACY);
                    } else {

                        num= Html.fromHtml(getString(R.string.routedeletemessage, details.getRoute().getLabel(), numLegs, numMeasurePoints));
                    }

                    TextView text = (TextView) dialog.findViewById(R.id.route_delete_textview);
                    text.setText(num);
                }
            }
        }
        public void onDataChanged() {

        }

        @Override
        public void onRouteDeleted(int status, Route route, String tag) {

            // The listener is told and the dialog dismissed only when the tag matches and a
            // listener is attached.
            if (tag.equals(DeleteRouteFragment.this.contentDescriptor) &&  listener != null) {
                listener.onDeleteResult(status, route, tag);
                dismiss();
            }
        }

        @Override
        public void onStatusChanged(int status) {

        }

    };
}
