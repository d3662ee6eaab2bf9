/*
 * A retained dialog that lets the user pick a position for one item from candidates shown in a
 * CandidatePositionView. newInstance packs the item and settings into arguments, and onCreate
 * reads them back, or reads saved state after recreation. It then derives positionType from the
 * item's class, which picks the icon and title. When the dialog is shown, the candidate list is
 * filled, and each selection overwrites position. OK reports that position to the listener; Cancel
 * or the back key report BUTTON_NEGATIVE with -1; the optional neutral button hands the item back
 * through onBack.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.CustomViews.CandidatePositionView;
import com.velrinex.mobiletopographergis.R;

import unnamed.DialogAction;
import unnamed.SurveyEntity;
import unnamed.Leg;
import unnamed.PointGroupItem;

/**
 * The fragment instance is retained, so its fields outlive configuration changes while the
 * AlertDialog in dialog is rebuilt.
 */
public class ChoosePositionDialogFragment extends AppCompatDialogFragment
        implements DialogInterface.OnShowListener
{

	/**
	 * The item whose position is chosen; it feeds the candidate list and is returned unchanged by
	 * onBack.
	 */
	public DialogAction item = null;
	/**
	 * Starts as the argument value and is overwritten by each candidate selection; OK sends
	 * whatever value it holds at click time.
	 */
	public int position = 0;
	public boolean existing = false;
	/**
	 * When true, a neutral Back button is added that calls onBack instead of onResult.
	 */
	public boolean offerBackKey = false;
	/**
	 * Keys here must match the ones read back in onCreate from the arguments; "object" carries the item.
	 */
	public String contentDescriptor = "ChoosePositionDialogFragment";
	public CharSequence title = "";
	public int positionType = 0;

	/**
	 * Cached dialog; onCreateDialog reuses it while it is non-null, and onDestroyView clears it.
	 */
	public AlertDialog dialog;

	/**
	 * May be assigned directly or taken from a parent fragment in onAttach; onDetach sets it to
	 * null, and every callback checks it first.
	 */
	public ChoosePositionListener listener;

	public interface ChoosePositionListener {
		/**
		 * result is 0 for OK with the chosen position, or Dialog.BUTTON_NEGATIVE with position -1
		 * for Cancel and the back key.
		 */
		void onResult(int result, int position, String contentDescriptor);

		void onBack(DialogAction item, String contentDescriptor);
	}

	public ChoosePositionDialogFragment() {
	}

	/**
	 * Only these five values go into the arguments; positionType and title are never passed in.
	 */
	public static ChoosePositionDialogFragment newInstance(
			DialogAction item, int position, boolean existing,
			boolean offerBackKey, String contentDescriptor)
	{
		ChoosePositionDialogFragment frag = new ChoosePositionDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable("object", item);
		args.putInt("position", position);
		args.putBoolean("existing", existing);
		args.putBoolean("offerBackKey", offerBackKey);
		args.putString("contentDescriptor", contentDescriptor);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle saved) {
		// positionType must be set before this runs. The dialog is dropped in onDestroyView, so a
		// retained instance builds a fresh one for the new activity.
		if (dialog == null) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(getActivity());

            // A positionType outside 1 to 3 leaves the dialog without an icon or title.
            switch (positionType) {
                case 1:
                    builder.setIcon(R.drawable.shape_icon_color);
                    builder.setTitle(R.string.selectpositionofshape);
                    break;
                case 2:
                    builder.setIcon(R.drawable.point_icon_color);
                    builder.setTitle(R.string.selectpositionofpoint);
                    break;
                case 3:
                    builder.setIcon(R.drawable.legs_color);
                    builder
                            .setTitle(R.string.selectpositionofleg);
                    break;
            }

			builder.setView(R.layout.choose_position);

            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (listener != null)
                                listener.onResult(
                                        0, position,
                                        contentDescriptor);
                        }
                    });

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (listener != null)
								listener.onResult(Dialog.BUTTON_NEGATIVE,
										-1, contentDescriptor);
						}
					});

			if (offerBackKey) {
				builder.setNeutralButton(R.string.back,
						new Dialog.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								if (listener != null)
									listener.onBack(item, contentDescriptor);
							}
						});
			}

			dialog = builder.create();
			// Touching outside the dialog cannot close it, so every normal close goes through a
			// button or the back key and notifies the listener.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnShowListener(this);

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					// Acting only on ACTION_UP sends one cancel callback per press; returning
					// false lets the default back handling still cancel the dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						if (listener != null)
							listener.onResult(Dialog.BUTTON_NEGATIVE, -1,
									contentDescriptor);
						return false;
					}
					return false;
				}
			});

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {

                    if (dialog != null
                            && dialog.findViewById(R.id.choose_position_CPlist) != null)
                        ((CandidatePositionView) dialog
                                .findViewById(R.id.choose_position_CPlist))
                                .clearListener();

                }
            });
		}

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// DialogFragment puts its own dismiss listener on the dialog, so the list's listener is
		// cleared here.
		if (dialog != null && dialog.findViewById(R.id.choose_position_CPlist) != null)
			((CandidatePositionView) dialog.findViewById(R.id.choose_position_CPlist)).clearListener();
		super.onDismiss(dialogInterface);
	}

	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		// The listener is replaced only when getParentFragment() implements the interface; otherwise any listener
		// set directly on the field is kept.
		if (getParentFragment() instanceof ChoosePositionListener)
			listener = (ChoosePositionListener) getParentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps item, listener and the chosen position in memory across
		// activity recreation.
		setRetainInstance(true);

		// A fresh instance reads its arguments. A recreated one reads saved state, which does not
		// hold item, so item comes from the arguments there too.
		if (savedInstanceState == null) {
			item = getArguments().getParcelable("object");
			position = getArguments().getInt("position", position);
			existing = getArguments().getBoolean("existing", existing);
			offerBackKey = getArguments().getBoolean("offerBackKey", offerBackKey);
			contentDescriptor = getArguments().getString("contentDescriptor",
					contentDescriptor);
		} else {
			item = getArguments().getParcelable("object");
			position = savedInstanceState.getInt("position", position);
			existing = savedInstanceState.getBoolean("existing", existing);
			offerBackKey = savedInstanceState.getBoolean("offerBackKey", offerBackKey);
			contentDescriptor = savedInstanceState
					.getString("contentDescriptor", contentDescriptor);
			// "positionOfType" must match the key written in onSaveInstanceState.
			positionType = savedInstanceState.getInt("positionOfType", positionType);
			title = savedInstanceState.getCharSequence("title", title);
		}

		// 1 = shape, 2 = point, 3 = leg; 0 closes the dialog when shown
		if (item instanceof SurveyEntity) {
			positionType = 1;
		} else if (item instanceof PointGroupItem) {
			positionType = 2;
		} else if ((Object) item instanceof Leg) {
			positionType = 3;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * Called from onShow, because the CandidatePositionView can only be found once the dialog's
     * layout has been inflated.
     */
    public final void setupCandidateList() {
        if (dialog != null) {
            ((CandidatePositionView) dialog
                    .findViewById(R.id.choose_position_CPlist))
                    .updateCandidates(item, position, existing);

            ((CandidatePositionView) dialog
                    .findViewById(R.id.choose_position_CPlist))
                    .setCandidatePositionViewListener(new CandidatePositionView.OnCandidateSelectedListener() {

                        @Override
                        public void onCandidateSelected(DialogAction nodes,
                                                        int position)
                        {
                            // Writes into the fragment's field rather than the listener parameter,
                            // so the OK button later reports this choice.
                            ChoosePositionDialogFragment.this.position = position;
                        }
                    });
        }
    }

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// Clearing the dismiss message keeps the retained dialog's teardown from sending a dismiss
		// when its view is destroyed during recreation.
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
		// Forces onCreateDialog to build a new dialog for the next activity instead of returning
		// one tied to the old window.
		this.dialog = null;
	}

    @Override
    public void onShow(DialogInterface dialog) {
        // positionType 0 means the item was none of the three known types, so the dialog closes as
        // soon as it appears.
        if (positionType == 0)
            dismiss();
        else
            setupCandidateList();
    }

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener keeps callbacks from reaching a host that is no longer attached.
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("position", position);
		outState.putBoolean("existing", existing);
		outState.putBoolean("offerBackKey", offerBackKey);
		outState.putString("contentDescriptor", contentDescriptor);
		outState.putInt("positionOfType", positionType);
		outState.putCharSequence("title", title);
	}
}
