/*
 * Binds a Playlist to RecyclerView rows. Each bind reads the track at its position and bolds the
 * title when that position is the playlist's current index. It then fills the status text from the
 * map that AudioCacheService.getCacheMap returns for CACHE_FILE. Each RowHolder passes taps and
 * long presses to the two listeners, together with the row's adapter position. setPlaylist swaps
 * the data and rebinds the rows; with no playlist the list is empty.
 */
package com.selreria.gururandhawa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold and each track's cache
 * status. A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/**
	 * Receives the adapter position of a tapped row.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Fills the context menu for the long-pressed row at the given position.
	 */
	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** The cache file whose statuses the rows show. */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Used only to get a LayoutInflater for new rows.
	 */
	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	/**
	 * Layout resource inflated for every row; it must hold TextViews with the ids row_title,
	 * row_description and row_status.
	 */
	private final int rowLayout;
	/**
	 * May be null; getItemCount then reports 0, so no row is bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * notifyDataSetChanged rebinds every row, since no finer change is known.
	 */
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
		// attachToRoot is false because RecyclerView adds the row to its parent itself.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// No null check here: with no playlist the count is 0, so no position is ever bound.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// The map is fetched on every bind, so a status change shows after the next rebind. A null
		// map counts as nothing cached.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		CacheItem cacheItem = cache != null && cache.isDownloaded(item.uri) ? cache.getItem(item.uri) : CacheItem.empty();
		// NONE shows as empty, and a cached item with no other status shows DOWNLOADED. For
		// example, status NONE with cached true gives DOWNLOADED, while status PLAYING gives
		// PLAYING whatever cached is.
		String status = cacheItem.status == CacheItem.CacheStatus.NONE ? "" : cacheItem.status.name();
		holder.status.setText(cacheItem.cached && status.isEmpty() ? CacheItem.CacheStatus.DOWNLOADED.name() : status);
	}

	/**
	 * Inner class, so it reaches the adapter's listeners; it registers itself on its row for both
	 * clicks and context menus.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = (TextView) row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time. Between a data change and the next layout it can
			// be RecyclerView.NO_POSITION (-1), and that value is passed on as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// Same position rule as onClick.
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
