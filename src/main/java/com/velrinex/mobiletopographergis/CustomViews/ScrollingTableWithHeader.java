package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrinex.mobiletopographergis.R;

/**
 * A view which combines a table header view with a scrollable TableLayout.
 * The columns of the header and table have the same width.
 */

public class ScrollingTableWithHeader extends LinearLayout {

    /**
     * Kept so readAttributes can reach the theme. It is assigned in init before readAttributes
     * runs.
     */
    public Context context;

    public boolean differRows;
    public int headerTextColor;
    public int textColor1;
    public int textColor2;
    public int headerBackgroundColor;
    public int backgroundColor1;
    public int backgroundColor2;
    public int cellMargin;
    public int cellMarginTop;
    public int cellMarginLeft;
    public int cellMarginRight;
    public int cellMarginBottom;

    public TableLayout headerTable;

    public TableLayout contentTable;

    public int maxColumns = 0;

    /**
     * The layout is inflated into this view here. Rows declared as XML children are added later by
     * the outer inflater, so they only become visible to bindTables in onFinishInflate.
     */
    public ScrollingTableWithHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Add new row to content table. This triggers an onLayout
     *
     * @param row a constructed table row
     */
    public void addRow(TableRow row) {
        // contentTable is null until bindTables has found it, so rows added earlier are dropped
        // without error.
        if(contentTable != null) {
            contentTable.addView(row); // this triggers an on Layout
            maxColumns = Math.max(maxColumns, row.getChildCount());
            // Styled after addView, so the parity test counts the new row: the first row gets
            // colour set 1 and the second gets set 2.
            applyRowStyle(row);
        }
    }


    /**
     * Clear all content rows in the table (but not the header)
     */
    public void clearRows() {
        if (contentTable != null) {
            // maxColumns keeps its value, so the column-width array in onLayout stays sized from
            // the widest row seen so far.
            contentTable.removeAllViews();
        }
    }

    public final void applyRowStyle(View tableRow) {
        // With differRows false, every row uses set 1. Example: when the third row is added the
        // count is 3, which is odd, so set 1.
        if (contentTable.getChildCount() % 2 == 0 && differRows) {
            tableRow.setBackgroundColor(backgroundColor2);
            if (tableRow instanceof ViewGroup) {
                // TODO : performances of this? scanning all TextViews each time?
                for (int i = 0; i <= ((ViewGroup) tableRow).getChildCount(); i++) {
                    // Children that are not TextViews still get the row background, but no text
                    // colour or padding.
                    if (((ViewGroup) tableRow).getChildAt(i) instanceof TextView) {
                        ((TextView) ((ViewGroup) tableRow).getChildAt(i)).setTextColor(textColor2);
                        ((ViewGroup) tableRow).getChildAt(i).setPadding(cellMarginLeft, cellMarginTop, cellMarginRight, cellMarginBottom);
                    }
                }
            }
        } else {
            tableRow.setBackgroundColor(backgroundColor1);
            if (tableRow instanceof ViewGroup) {
                for (int i = 0; i <= ((ViewGroup) tableRow).getChildCount(); i++) {
                    if (((ViewGroup) tableRow).getChildAt(i) instanceof TextView) {
                        ((TextView) ((ViewGroup) tableRow).getChildAt(i)).setTextColor(textColor1);
                        ((ViewGroup) tableRow).getChildAt(i).setPadding(cellMarginLeft, cellMarginTop, cellMarginRight, cellMarginBottom);
                    }
                }
            }
        }
    }

    /**
     * Called by onFinishInflate
     */
    public final void bindTables() {
        //get the sub tables
        headerTable = (TableLayout) findViewById(R.id.stwh_TL_header);
        // Both IDs come from the layout inflated in init. If either is missing, no rows are moved
        // and maxColumns stays 0.
        contentTable = (TableLayout) findViewById(R.id.stwh_TL_contents);

        maxColumns = 0;

        if (headerTable != null && contentTable != null) {

            // the table rows are in this layout
            for (int i = 0; i < getChildCount(); i++) {
                // XML-declared rows sit directly in this LinearLayout, next to the two inflated
                // tables.
                View tableRow = getChildAt(i);
                if (tableRow instanceof TableRow) {
                    removeViewAt(i);
                    // removeViewAt shifts later children down one place, so the same index is read
                    // again.
                    i--;
                    // The first TableRow found becomes the header. setHeader can replace it later.
                    if ( headerTable.getChildCount() == 0 ) {
                        // the first (and only the first) table row is the header
                        headerTable.addView(tableRow);

                        tableRow.setBackgroundColor(headerBackgroundColor);
                        if (tableRow instanceof ViewGroup) {
                            for (int iColumn = 0; iColumn <= ((ViewGroup) tableRow).getChildCount(); iColumn++) {
                                if (((ViewGroup) tableRow).getChildAt(iColumn) instanceof TextView) {
                                    ((ViewGroup) tableRow).getChildAt(iColumn).setPadding(cellMarginLeft, cellMarginTop, cellMarginRight, cellMarginBottom);
                                    ((TextView) ((ViewGroup) tableRow).getChildAt(iColumn)).setTextColor(headerTextColor);
                                }
                            }
                        }
                    }
                    else {
                        // this is not the first table row, so must be on the main content
                        contentTable.addView(tableRow);
                        applyRowStyle(tableRow);
                    }

                    // The widest row, header or content, sets the size of the width array used in
                    // onLayout.
                    maxColumns = Math.max(maxColumns, ((TableRow)tableRow).getChildCount());
                }
            }
        }
    }

    public final void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // The attributes below are R.styleable.ScrollingTableView entries.
            // When attrs is null, every colour and margin stays 0.
            TypedArray tableAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollingTableView, 0, 0);

            differRows = tableAttrs.getBoolean(R.styleable.ScrollingTableView_differRows, false);

            headerTextColor = tableAttrs.getColor(R.styleable.ScrollingTableView_textColorHeader, ContextCompat.getColor(getContext(), android.R.color.white));
            textColor1 = tableAttrs.getColor(R.styleable.ScrollingTableView_textColor1, ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            textColor2 = tableAttrs.getColor(R.styleable.ScrollingTableView_textColor2, ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            headerBackgroundColor = tableAttrs.getColor(R.styleable.ScrollingTableView_backgroundColorHeader, ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            backgroundColor1 = tableAttrs.getColor(R.styleable.ScrollingTableView_backgroundColor1, ContextCompat.getColor(getContext(), R.color.main_background));
            backgroundColor2 = tableAttrs.getColor(R.styleable.ScrollingTableView_backgroundColor2, ContextCompat.getColor(getContext(), R.color.footer_grey_80));

            cellMargin = tableAttrs.getDimensionPixelOffset(R.styleable.ScrollingTableView_cell_margin, getResources().getDimensionPixelOffset(R.dimen.default_cell_margin));
            // Each side falls back to cellMargin, which in turn falls back to the dimension
            // resource. These values are applied as cell padding, not as margins.
            cellMarginTop = tableAttrs.getDimensionPixelOffset(R.styleable.ScrollingTableView_cell_marginTop, cellMargin);
            cellMarginLeft = tableAttrs.getDimensionPixelOffset(R.styleable.ScrollingTableView_cell_marginLeft, cellMargin);
            cellMarginRight = tableAttrs.getDimensionPixelOffset(R.styleable.ScrollingTableView_cell_marginRight, cellMargin);
            cellMarginBottom = tableAttrs.getDimensionPixelOffset(R.styleable.ScrollingTableView_cell_marginBottom, cellMargin);

            // The TypedArray must not be read after it is recycled.
            tableAttrs.recycle();
        }
    }



    /**
     * Initializer called from the constructor
     */
    public final void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated tables become children of this view before any
        // XML-declared rows arrive.
        inflater.inflate(R.layout.scrollingtablewithheader, this, true);

        this.context = context;

        // read attributes
        readAttributes(attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // this is called when the xml defined view has been inflated -- find the 2 sub TableLayouts
        // and copy the contents from this view into them
        bindTables();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Widths are read from the cells after super has laid them out. The new widths take effect
        // on a later layout pass.
        super.onLayout(changed, l, t, r, b);

        // Adjust the table column widths
        int columnWidths[] = new int[maxColumns];

        // Widths are only matched once the header table holds a TableRow at index 0.
        if (headerTable == null || headerTable.getChildCount() == 0) {
            return;
        }
        for( int iColumn = 0; iColumn < ((TableRow)headerTable.getChildAt(0)).getChildCount(); iColumn++ ) {
            columnWidths[iColumn] = Math.max( columnWidths[iColumn], ((TableRow)headerTable.getChildAt(0)).getChildAt(iColumn).getWidth() );
        }

        // Each column's width is the largest cell width in that column across the header and all
        // rows. Example: header 120, rows 80 and 150 gives 150 everywhere.
        for( int iRow = 0; iRow < contentTable.getChildCount(); iRow++ ) {
            for( int iColumn = 0; iColumn < ((TableRow)contentTable.getChildAt(iRow)).getChildCount(); iColumn++ ) {
                columnWidths[iColumn] = Math.max( columnWidths[iColumn], ((TableRow)contentTable.getChildAt(iRow)).getChildAt(iColumn).getWidth() );
            }
        }

        // Must re-write the master version of each column's width back to the header and all rows
        for( int iColumn = 0; iColumn < ((TableRow)headerTable.getChildAt(0)).getChildCount(); iColumn++ ) {
            TableRow.LayoutParams xhl = (TableRow.LayoutParams)((TableRow)headerTable.getChildAt(0)).getChildAt(iColumn).getLayoutParams();
            // Written as a fixed pixel width, so every cell in a column renders at the same width
            // as the header.
            // Set only on a change: setLayoutParams requests another layout pass.
            if (xhl.width != columnWidths[iColumn]) {
            xhl.width = columnWidths[iColumn];
            ((TableRow)headerTable.getChildAt(0)).getChildAt(iColumn).setLayoutParams(xhl);
            }
        }

        for( int iRow = 0; iRow < contentTable.getChildCount(); iRow++ ) {
            for( int iColumn = 0; iColumn < ((TableRow)contentTable.getChildAt(iRow)).getChildCount(); iColumn++ ) {
                TableRow.LayoutParams xcl = (TableRow.LayoutParams)((TableRow)contentTable.getChildAt(iRow)).getChildAt(iColumn).getLayoutParams();
                if (xcl.width != columnWidths[iColumn]) {
                xcl.width = columnWidths[iColumn];
                ((TableRow)contentTable.getChildAt(iRow)).getChildAt(iColumn).setLayoutParams(xcl);
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle made by onSaveInstanceState is unpacked. Any other state goes straight to
        // the superclass.
        if(state instanceof Bundle) {
            Bundle b = (Bundle) state;
            super.onRestoreInstanceState(b.getParcelable("SuperClass"));

            // A missing key keeps the value read from the XML attributes.
            differRows = b.getBoolean("differRows", differRows);
            headerTextColor = b.getInt("textColorHeader", headerTextColor);
            textColor1 = b.getInt("textColor1", textColor1);
            textColor2 = b.getInt("textColor2", textColor2);
            headerBackgroundColor = b.getInt("backgroundColorHeader", headerBackgroundColor);
            backgroundColor1 = b.getInt("backgroundColor1", backgroundColor1);
            backgroundColor2 = b.getInt("backgroundColor2", backgroundColor2);
            cellMargin = b.getInt("cell_margin", cellMargin);
            cellMarginTop = b.getInt("cell_marginTop", cellMarginTop);
            cellMarginLeft = b.getInt("cell_marginLeft", cellMarginLeft);
            cellMarginRight = b.getInt("cell_marginRight", cellMarginRight);
            cellMarginBottom = b.getInt("cell_marginBottom", cellMarginBottom);


        } else super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        // The superclass state is nested under "SuperClass". The keys here must match those in
        // onRestoreInstanceState.
        b.putParcelable("SuperClass", super.onSaveInstanceState());

        b.putBoolean("differRows", differRows);
        b.putInt("textColorHeader", headerTextColor);
        b.putInt("textColor1", textColor1);
        b.putInt("textColor2", textColor2);
        b.putInt("backgroundColorHeader", headerBackgroundColor);
        b.putInt("backgroundColor1", backgroundColor1);
        b.putInt("backgroundColor2", backgroundColor2);
        b.putInt("cell_margin", cellMargin);
        b.putInt("cell_marginTop", cellMarginTop);
        b.putInt("cell_marginLeft", cellMarginLeft);
        b.putInt("cell_marginRight", cellMarginRight);
        b.putInt("cell_marginBottom", cellMarginBottom);

        return b;
    }

    /**
     * Replaces any existing header and restyles it. maxColumns grows to the header's column count.
     */
    public void setHeader( TableRow tableRow ) {
        if(headerTable != null) {
            headerTable.removeAllViews();
            headerTable.addView(tableRow);
            maxColumns = Math.max(maxColumns, tableRow.getChildCount());

            tableRow.setBackgroundColor(headerBackgroundColor);
            for (int i = 0; i <= tableRow.getChildCount(); i++) {
                if (tableRow.getChildAt(i) instanceof TextView) {
                    tableRow.getChildAt(i).setPadding(cellMarginLeft, cellMarginTop, cellMarginRight, cellMarginBottom);
                    ((TextView) tableRow.getChildAt(i)).setTextColor(headerTextColor);
                }
            }
        }
    }

}
