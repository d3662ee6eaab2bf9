/*
 * Adapts a list of file entries to RecyclerView rows for the file manager dialog.
 * onCreateViewHolder inflates a row and hands it the click listener, bindViewHolder fills icon,
 * name, size or item count and modification date from a FileEntry, and FileViewHolder reports taps
 * back through ItemClickListener with the row's adapter position. The list is held by reference,
 * so the caller can refill it and then call updateEntries to redraw.
 */
package com.velrinex.mobiletopographergis.FileManager;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import unnamed.FileEntry;

public class FileListAdapter extends RecyclerView.Adapter
{
    public final int selectedPosition = -1;
    /**
     * Resolved once by loadColors from the constructor; directory names use accentColor and file
     * names use this grey.
     */
    public int footerGreyColor;

    public int accentColor;

    public final Context context;
    public final ItemClickListener listener;
    /**
     * Holds whatever list the caller passed, not a copy, so changes the caller makes to that list
     * show up here after a notify call.
     */
    public List items;

    public FileListAdapter(Context context, List items, FileListAdapter.ItemClickListener listener)
    {
        this.items = items;
        this.context = context;
        this.listener = listener;

        // Colors must be resolved before any bind runs, because bindViewHolder reads both fields
        // for every row.
        loadColors();

        notifyDataSetChanged();
    }


    public final void loadColors()
    {
        // Resolve colors for filemanager_rows
        this.footerGreyColor = ResourcesCompat.getColor(context.getResources(), R.color.footer_grey_210, null);
        this.accentColor = ResourcesCompat.getColor(context.getResources(), com.velrinex.mobiletopographergis.R.color.colorAccent, null);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
    {
        bindViewHolder((FileListAdapter.FileViewHolder) holder, pos);
    }


    public void bindViewHolder(FileListAdapter.FileViewHolder holder, int pos)
    {
        // Each element is cast to FileEntry, so the list must contain only FileEntry objects or
        // the bind throws ClassCastException.
        final FileEntry entry = (FileEntry) items.get(pos);

        holder.nameView.setText(entry.getName());

        int textColor = entry.isDirectory() ? accentColor : footerGreyColor;

        holder.nameView.setTextColor(textColor);

        // From Lollipop on, Resources.getDrawable takes a theme argument (null here); older
        // releases load through AppCompatResources, which also handles vector drawables there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(
                    entry.isDirectory() ? R.drawable.folder : R.drawable.file, null));
        }
        else
        {
            holder.iconView.setImageDrawable(AppCompatResources.getDrawable(context,
                    entry.isDirectory() ? R.drawable.folder : R.drawable.file));
        }

        // A directory shows its child count with the localized items string, e.g. "12 items"; a
        // file shows its length followed by the literal bytes suffix.
        holder.contentsView.setText(entry.getCount() + " " +
                (entry.isDirectory() ? context.getResources().getText(R.string.items) : " bytes"));

        // Formats the modification time in milliseconds with the default locale's date-time style.
        holder.detailsView.setText(DateFormat.getDateTimeInstance().format(new Date(entry.getLastModified())));

    }


    @Override
    public FileListAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params resolve against it.
        View view = inflater.inflate(R.layout.filemanager_row, parent, false);
        FileListAdapter.FileViewHolder viewHolder = new FileListAdapter.FileViewHolder(view);
        // Every holder shares the one listener given to the adapter, so taps on any row reach the
        // same handler.
        viewHolder.clickListener = listener;

        return viewHolder;

    }

    public static class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public int position = -1;
        public ImageView iconView;
        public TextView nameView;
        public TextView contentsView;
        public TextView detailsView;
        public FileListAdapter.ItemClickListener clickListener;

        public FileViewHolder(View entry)
        {
            super(entry);
            iconView = entry.findViewById(R.id.filemanager_row_IVicon);
            nameView = entry.findViewById(R.id.filemanager_row_TVname);
            contentsView = entry.findViewById(R.id.filemanager_row_TVcontents);
            detailsView = entry.findViewById(R.id.filemanager_row_TVdetails);
            entry.setOnClickListener(this);
        }


        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's current position in the adapter, not the position
            // it had when it was bound.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list is reported as zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }


    // Parent activity (user of this Adapter) will implement this interface to respond to event.
    public interface ItemClickListener {
        void onItemClick(int itemPosition);
    }


    // This function will allow us to update the items.
    public void updateEntries(List items)
    {
        for (FileEntry entry : (List<FileEntry>) items)
        {
        }

        // Only the reference is stored; notifyDataSetChanged then rebinds every visible row from
        // the new contents.
        this.items = items;

        notifyDataSetChanged();  // Let recyclerview know items have changed.
    }
}
