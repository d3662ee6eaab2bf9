/*
 * Shows a dialog of computed points for an indirect point, with one swipeable page for each
 * selected point. SolutionPagerAdapter builds each page from the FullPoint at that position and
 * titles it according to the current phase. It shows geographic fields when the SRID is 4326 and
 * grid fields for any other SRID. The fragment reads typed values from the dialog's EditTexts,
 * restores a saved scroll offset, and folds several input checks into one invalid-input flag.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.a;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;
import unnamed.FullPoint;
import unnamed.PagerAdapterBase;
import unnamed.WindowViewListenerDefaults;

/**
 * Acts as the dialog's show listener, the WindowView listener and the receiver of
 * SelectObjectFragment selections, all in one object.
 */
public class IndirectPointFragment extends AppCompatDialogFragment
        implements DialogInterface.OnShowListener, WindowView.WindowViewListener,
        SelectObjectFragment.OnObjectSelectedListener
{
    /**
     * getEditTextValue and scrollToSavedPosition look up their views through this field, so it
     * must be set before either is called.
     */
    public a dialog;
    public String distanceText = "";
    public String backSightText = "";
    public String angleText = "";
    public String faceText = "";
    public String foresightText = "";
    public String horizontalText = "";
    public String verticalText = "";
    /**
     * Vertical offset that scrollToSavedPosition applies to the scroll view; the initial 0 puts it
     * at the top.
     */
    public int scrollY = 0;
    /**
     * Each page attaches this to its latitude and longitude labels; it can fire only while
     * updateRowVisibility leaves those labels clickable.
     */
    public View.OnClickListener clickListener;

    /**
     * Callbacks delivered by this dialog to its caller.
     */
    public interface IndirectPointListener
    {
        void onLinesSelected(int pointNumber, int type, ArrayList curPoints);

        void onLinesChanged(int type, ArrayList lines, ArrayList linesGpsData);

        void onDialogAction(int message, int requestCode, ArrayList value, String extra);
    }



    /**
     * Pages are plain views that also serve as their own key objects, so isViewFromObject is an
     * identity check and destroyItem removes the key directly.
     */
    public class SolutionPagerAdapter extends PagerAdapterBase
    {
        /**
         * Holds the container from the most recent instantiateItem call; until a page has been
         * built it is null, and the refresh methods then do nothing.
         */
        public ViewGroup container = null;

        public SolutionPagerAdapter()
        {
        }

        @Override
        public int getCount()
        {
            // There is one page per selected item, so an empty selection yields no pages.
            return getSelectedItems(IndirectPointFragment.this).size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Only phases 1, 5, 6 and 7 get a label before the one-based number; any other phase
            // shows just the number.
            switch (getPhase(IndirectPointFragment.this))
            {

                case 1:
                    return IndirectPointFragment.this.q1(R.string.solution) + " " + (position + 1);
                case 5:
                    return IndirectPointFragment.this.q1(R.string.divider) + " " + (position + 1);
                case 6:
                    return IndirectPointFragment.this.q1(R.string.frompoint) + " " + (position + 1);
                case 7:
                    return IndirectPointFragment.this.q1(R.string.parallelline) + " " + (position / 2 + 1) +
                            (position % 2 == 0 ? IndirectPointFragment.this.q1(R.string.spacestart) :
                                    IndirectPointFragment.this.q1(R.string.spaceend));
                default:
                    return "" + (position + 1);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            this.container = container;
            ViewGroup solution = (ViewGroup) LayoutInflater.from(N0())
                    .inflate(R.layout.solution, container, false);
            // These listeners are set before updateRowVisibility runs, because setOnClickListener
            // makes a view clickable and would undo the setClickable(false) applied for non-4326
            // SRIDs if it came afterwards.
            solution.findViewById(R.id.irp_q_TVlat_label).setOnClickListener(clickListener);
            solution.findViewById(R.id.irp_q_TVlon_label).setOnClickListener(clickListener);
            container.addView(solution);
            // The row is attached first and then filled and shown or hidden; the same view is
            // returned as the page key.
            bindRow(solution, position);
            updateRowVisibility(solution);
            return solution;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        public final void bindRow(ViewGroup row, int position)
        {
            // A position at or past the end of the selection leaves the row's current text
            // untouched instead of throwing.
            if (getSelectedItems(IndirectPointFragment.this).size() > position)
            {
                FullPoint curPoint = (FullPoint) getSelectedItems(IndirectPointFragment.this).get(position);
                // Any point reporting isOutOfBounds shows this dash in every field instead of a
                // formatted value.
                String placeholder = "-";
                // The format flag chooses between unit-formatted and DMS text for latitude, and
                // the same test does so again for longitude.
                if (isFormatEnabled(IndirectPointFragment.this))
                {
                    ((TextView) row.findViewById(R.id.irp_q_TVlat))
                            .setText(curPoint.isOutOfBounds() ? placeholder : curPoint.formatPhiWithUnit(true));
                }
                else
                {
                    ((TextView) row.findViewById(R.id.irp_q_TVlat))
                            .setText(curPoint.isOutOfBounds() ? placeholder : curPoint.phiDms());

                }

                if (isFormatEnabled(IndirectPointFragment.this))
                {
                    ((TextView) row.findViewById(R.id.irp_q_TVlon))
                            .setText(curPoint.isOutOfBounds() ? placeholder : curPoint.formatLambdaWithUnit(true));
                }
                else
                {
                    ((TextView) row.findViewById(R.id.irp_q_TVlon))
                            .setText(curPoint.isOutOfBounds() ? placeholder : curPoint.lambdaDms());

                }

                ((TextView) row.findViewById(R.id.irp_q_TValt))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatAlt(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).altDecimals, true));

                ((TextView) row.findViewById(R.id.irp_q_TVheight))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatHeight(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).altDecimals, true));

                ((TextView) row.findViewById(R.id.irp_q_TVgx))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatFullCoordinate(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).gridDecimals, true));

                ((TextView) row.findViewById(R.id.irp_q_TVgy))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatGy(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).gridDecimals, true));

                ((TextView) row.findViewById(R.id.irp_q_TVgz))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatGz(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).gridDecimals, true));

            }
        }

        /**
         * Rebinds text in place without rebuilding pages: child i is bound to item i - 1, so child
         * 1 shows item 0 and child 0 is not rebound.
         */
        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            if (container != null)
            {
                for (int i = 1; i < container.getChildCount(); i++)
                {
                    ViewGroup row = (ViewGroup) container.getChildAt(i);
                    if (row != null) bindRow(row, i - 1);
                }

            }
        }

        @Override
        public int getItemPosition(Object object)
        {
            return super.getItemPosition(object);
        }

        /**
         * Re-applies only the SRID-dependent visibility to children from index 1 onward, leaving
         * their text as it was.
         */
        public void refreshAllRows(int selected)
        {
            if (container != null)
            {
                for (int i = 1; i < container.getChildCount(); i++)
                {
                    ViewGroup row = (ViewGroup) container.getChildAt(i);
                    updateRowVisibility(row);
                }
            }
        }

        // Geographic fields are shown for EPSG:4326, grid fields for any other SRID
        public final void updateRowVisibility(ViewGroup solution)
        {
            // A null row is ignored; getSrid is called again for each view, so a change midway
            // would split the row between the two modes.
            if (solution != null)
            {
                // The latitude and longitude labels are clickable only in geographic mode, in step
                // with their visibility.
                solution.findViewById(R.id.irp_q_TVlat_label).setClickable(getSrid(IndirectPointFragment.this) == 4326);

                solution.findViewById(R.id.irp_q_TVlat_label).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVlat).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_IVlat).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);


                solution.findViewById(R.id.irp_q_TVlon_label).setClickable(getSrid(IndirectPointFragment.this) == 4326);

                solution.findViewById(R.id.irp_q_TVlon_label).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVlon).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_IVlon).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);


                // Altitude belongs to the geographic group, while Z belongs to the grid group
                // below.
                solution.findViewById(R.id.irp_q_TValt_label).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TValt).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);


                solution.findViewById(R.id.irp_q_TVgx_label).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVgx).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVgy_label).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVgy).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);


                solution.findViewById(R.id.irp_q_TVgz_label).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);

                // The reversed test gives the same result as the != 4326 checks above.
                solution.findViewById(R.id.irp_q_TVgz).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Retrieves the text contained in an {@link EditText} of the dialog.
     *
     * @param tag the view id of the {@link EditText} to use
     * @return the text of the EditText
     */
    public final String getEditTextValue(int tag)
    {
        // If no view has this id, findViewById returns null and getText throws a
        // NullPointerException.
        EditText editText = (EditText) dialog.findViewById(tag);
        return editText.getText().toString();
    }

    /**
     * Perform some basic sanity checks on what the user has inserted.
     *
     * @return true if there are any problems with the input, false if the input is acceptable
     */
    public final boolean hasInvalidInput()
    {
        // The checks run left to right and stop at the first one that returns true, so later
        // checks run only when every earlier one passed.
        return validatePoint1(false) || validatePoint2(false) || validatePoint2(false) ||
                isNewPointPending() || hasLockedPoints();
    }

    @Override
    public void onExpandedChanged(WindowView windowView, int state)
    {
        // Expand and collapse handling is left to the shared WindowViewListenerDefaults helper.
        WindowViewListenerDefaults.onExpandedChanged(this, windowView, state);
    }

    public final void scrollToSavedPosition()
    {
        (dialog.findViewById(R.id.irp_NSV_scroll_view)).setScrollY(scrollY);
    }
}
