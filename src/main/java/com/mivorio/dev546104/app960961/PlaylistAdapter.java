/*
 * Binds a Playlist to RecyclerView rows and passes row taps and long presses back to the screen
 * through two listener interfaces. Each bind reads the title, the description and, for the current
 * index only, the list's playback state, so the screen calls setPlaylist or a notify method after
 * any of them changes. The long-press menu gets the screen's items first, then items chosen from
 * the download cache's record for the track, found by its uri, with the row position as every
 * item's id. Attaching to a RecyclerView adds a divider decoration, and detaching removes the same
 * instance.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each track's title and description, with the current track
 * marked by its playback state. A tap plays the track through the screen; a long press opens the
 * row's context menu, which the screen fills and to which the download cache's actions are added
 * by the track's cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Kept so that detaching removes the very decoration that attaching added.
     */
    private SelectiveDividerItemDecoration dividers;
    // Off on the screens that keep no download cache and so handle none of its actions.
    private boolean cacheActions = true;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        // Null when no list is set or the position is out of range.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new list may differ in size and order.
        notifyDataSetChanged();
    }

    public void setCacheActions(boolean cacheActions) {
        // Read each time a context menu opens, so no refresh is needed after a change.
        this.cacheActions = cacheActions;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a list, so onBindViewHolder is never called with a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        dividers = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividers);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(dividers);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 means no icon: setImageResource(0) clears the image, and INVISIBLE hides the view but
        // keeps its space.
        int stateIcon = 0;
        if (playlist.isCurrentIndex(position)) {
            // Preparing shows the playing icon; a current track in any other state gets none.
            if (playlist.playbackState == AudioService.PlaybackState.Playing
                    || playlist.playbackState == AudioService.PlaybackState.Preparing) {
                stateIcon = R.drawable.ic_row_playing;
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                stateIcon = R.drawable.ic_row_paused;
            }
        }
        holder.state.setImageResource(stateIcon);
        holder.state.setVisibility(stateIcon != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerVisibility {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // During layout changes this can be RecyclerView.NO_POSITION (-1), which the listener
            // receives as is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateItemContextMenu(menu, position);
            // The cache items come after the screen's own, so they are listed below them.
            addCacheActions(menu, position);
        }

        @Override
        public boolean shouldShowDivider() {
            // Every row is given a divider.
            return true;
        }
    }

    /**
     * The screens that keep the download cache handle groups 11 to 19 with the track's position as
     * the item id.
     */
    private void addCacheActions(ContextMenu menu, int position) {
        // Null for a position outside the list, such as NO_POSITION, so no cache items are added.
        AudioItem item = playlist.getItem(position);
        if (item == null || !item.isDownloadable() || !cacheActions) {
            return;
        }
        // With no cache map, or no record for this uri, the track counts as never downloaded.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem cached = cache != null ? cache.getItem(item.uri) : null;
        CacheItem.CacheState state = cached != null ? cached.state : CacheItem.CacheState.NONE;
        // A download whose file is gone offers what a track never downloaded offers.
        if ((state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.READY) && !cached.cached) {
            state = CacheItem.CacheState.NONE;
        }
        // Each group id means one action in every state: 15 plays in both DOWNLOADED or READY and
        // PAUSED, 19 removes in both DOWNLOADED or READY and STOPPED.
        switch (state) {
            case QUEUED:
            case DOWNLOADING:
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                break;
            case DOWNLOADED:
            case READY:
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
                break;
            case PLAYING:
            case STREAMING:
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                break;
            case PAUSED:
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                break;
            case STOPPED:
                menu.add(14, position, 0, R.string.audio_context_menu_restart);
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
                break;
            // Covers NONE and any state without a case above.
            default:
                menu.add(11, position, 0, R.string.audio_context_menu_play_offline);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                break;
        }
    }
}
