/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist,
 * onBindViewHolder fills each row holder, and each holder forwards taps and long-press menus with
 * its adapter position. The adapter refreshes rows only in setPlaylist; any other change, such as
 * a new current track, needs the caller to notify it.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio screens' track list: one row per track of the playlist, showing its title in the row
 * layout's row_title view, the current track in bold. A tap reports the row to the click
 * listener; a long press builds the screen's context menu through the menu listener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ anywhere.
        notifyDataSetChanged();
    }

    /** The AudioItem of a row, or null for a row the playlist does not hold. */
    public Object getItem(int index) {
        // Returns Object, so callers must cast; onBindViewHolder casts to AudioItem.
        return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // Bold text and the activated state both mark the current track, so the row layout's
        // background can style it as well.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        // A row the playlist does not hold shows blank text instead of failing.
        holder.title.setText((item != null) ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            // The row layout must contain a TextView with the id row_title.
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null)
                clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null)
                menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
