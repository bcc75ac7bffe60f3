/*
 * Binds a Playlist to RecyclerView rows: each bind reads the item at the position for its title
 * and description and activates the row whose position the playlist reports as current.
 * setPlaylist installs a redraw Runnable as the playlist's onReorder, so a reorder inside the
 * playlist redraws every row. With no playlist the adapter shows zero rows and getItem returns
 * null. Each RowHolder sends its row's clicks and context-menu creation to the two listeners,
 * together with the holder's current adapter position.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows of the given layout (R.id.row_title, R.id.row_description),
 * the current track's row activated, and reports a row's click and its context menu to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position of the clicked row, read when the click happens rather than when
     * the row was bound.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Adds the row's context menu items: group id = action, item id = position. */
    public interface ItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Shared by every playlist this adapter is given. notifyDataSetChanged redraws all rows
     * because a reorder can move any of them.
     */
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.rowLayout = rowLayout;
        setPlaylist(playlist);
    }

    /**
     * Accepts null, which gives an empty list. The redraw is requested in both cases, so rows from
     * the previous playlist never stay on screen.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.onReorder = redraw;
        }
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Unlike onBindViewHolder, this is guarded against a missing playlist, so callers can ask
        // for any position before a playlist is set.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // This needs no null check, because with no playlist getItemCount is 0 and RecyclerView
        // binds no rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current track's row is marked; the screens redraw the rows when it moves.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The row layout must contain both R.id.row_title and R.id.row_description. Otherwise
         * findViewById returns null and binding a row fails.
         */
        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound, and that value is passed through unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
