/*
 * Binds rows straight from the current Playlist, so nothing is copied; after the playlist changes,
 * the rows only refresh through setPlaylist or a notify call. Each row's indicator shows only on
 * the playlist's current index, and its level comes from the playlist's player state. Clicks and
 * long presses are passed on to the two listeners with the row's adapter position. A null playlist
 * gives an empty list.
 */
package com.britero.SaludosyBendiciones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, marking the current track as playing, paused or
 * stopped. A tap selects a track; a long press builds its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null; getItem then answers null and getItemCount answers 0, so no row is bound.
     */
    private Playlist playlist;

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist can differ in size, current index and state.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    /** The indicator's level: 0 current but stopped, 1 playing, 2 paused; hidden for other rows. */
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or not
        // they are current.
        holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        AudioService.State state = playlist.playerState;
        // Any state other than Paused or Stopped, such as Playing, gives level 1. The level is set
        // on every row, hidden or not, so a recycled row never keeps an old level.
        holder.indicator.setImageLevel(state == AudioService.State.Paused ? 2 : state == AudioService.State.Stopped ? 0 : 1);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;
        final ImageView indicator;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_item_title);
            description = (TextView) itemView.findViewById(R.id.audio_item_description);
            indicator = (ImageView) itemView.findViewById(R.id.audio_item_indicator);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed;
            // the listener receives that value as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu; the position follows the same rule as in onClick.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
