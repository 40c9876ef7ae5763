/*
 * Binds a Playlist to RecyclerView rows. Each row reads its track from the playlist and its cache
 * entry from the map registered under AudioService.CACHE_FILE, so a row shows newer cache state
 * only after it is rebound. The click and context-menu listeners are attached once per holder and
 * look up the row's position when the event happens.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's rows: each shows its track's title and its play and cache state. A tap plays the
 * track; a long press opens the row's menu, the screen's items first, then the play and cache
 * items that fit the track's state (their groups are those the screens' onContextItemSelected
 * handles).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /**
     * The group id tells the handling screen which action was picked, and each menu item's id
     * carries the row position.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET = 18;
    static final int GROUP_DELETE = 19;

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu contextMenu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int layout;
    /**
     * Replaced by setPlaylist. While it is null the list shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int layout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layout = layout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners capture the holder rather than a position, so a moved row reports where it
        // is now. During a pending layout change getAdapterPosition can be
        // RecyclerView.NO_POSITION, which reaches the listeners as -1.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(layout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                // The screen's items are added before the track items, so they come first in the
                // menu.
                menuListener.onCreateTrackMenu(menu, position);
                addTrackItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Assumes a playlist is set, since getItemCount is zero without one.
        AudioItem item = playlist.getItem(position);
        // A null or empty title shows the uri instead.
        holder.title.setText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        String state = describe(position);
        holder.state.setText(state);
        // The state line is hidden entirely when describe returns an empty string.
        holder.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
        // The activated mark matches describe's first branch: the current track, unless playback
        // is stopped.
        holder.itemView.setActivated(playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    /** The row's play state while it is the current track, else its cache state. */
    private String describe(int position) {
        // Example: the current row while paused shows Paused. A row whose entry is pinned and
        // neither queued, downloading nor in error shows DOWNLOADED. An unpinned, idle entry shows
        // nothing.
        if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            return playlist.playbackState.name();
        }
        CacheItem cached = cacheItem(position);
        switch (cached.state) {
            case QUEUED:
            case DOWNLOADING:
            case ERROR:
                return cached.state.name();
            default:
                return cached.pinned ? CacheItem.CacheState.DOWNLOADED.name() : "";
        }
    }

    private CacheItem cacheItem(int position) {
        // With no registered cache map, every row reads as an empty entry.
        AudioCacheMap cache = AudioCacheService.findCacheMap(AudioService.CACHE_FILE);
        return cache != null ? cache.getItem(playlist.getUri(position)) : CacheItem.empty();
    }

    private void addTrackItems(ContextMenu menu, int position) {
        // Without an item the menu keeps only the screen's own entries.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playbackState;
        // Play is always offered. Pause appears only for the current track while playing, and stop
        // for the current track in any state but Stopped.
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (current && state == AudioService.PlaybackState.Playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && state != AudioService.PlaybackState.Stopped) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Live streams stop before the reset and cache items. Other items that cannot be
        // downloaded get reset but nothing more.
        if (item.source.isLiveStream()) {
            return;
        }
        menu.add(GROUP_RESET, position, 0, R.string.audio_context_menu_reset);
        if (!item.isDownloadable()) {
            return;
        }
        CacheItem cached = cacheItem(position);
        // The cache choices exclude each other: cancel while queued or downloading, delete once
        // pinned, and otherwise both download options.
        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cached.pinned) {
            menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
        } else {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
    }
}
