/*
 * Binds a Playlist to a RecyclerView: each row inflates the caller's layout, shows an item's title
 * and description, and forwards taps and context-menu requests to the two listeners by adapter
 * position. The adapter keeps the playlist object it is given, and that object's current index and
 * playerState decide the bold title and the activated row. Nothing here watches those fields, so
 * after either changes the caller must notify the adapter to redraw.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, with its title and description; the current item's row is marked,
 * by its title in bold and the row activated while it plays.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	/**
	 * Receives the adapter position of the tapped row.
	 */
	public interface ItemClickListener {
		void onItemClick( int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu( ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Layout inflated for every row; it must contain views with the ids row_title and
	 * row_description.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter( Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from( context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist( Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new list may differ in length as well as content.
		notifyDataSetChanged();
	}

	public AudioItem getItem( int position) {
		// null when no playlist is set or the position is out of range, because Playlist.getItem
		// checks the index.
		return (playlist != null) ? playlist.getItem( position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the list is empty, which keeps onBindViewHolder from being called while
		// playlist is null.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder( ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new RowHolder( inflater.inflate( rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder( RowHolder holder, int position) {
		AudioItem item = playlist.getItem( position);
		boolean current = playlist.isCurrentIndex( position);
		holder.title.setText( item.title);
		holder.title.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText( item.description);
		// Only a current item in the Playing state is activated; a paused or preparing current
		// item stays bold but not activated.
		holder.itemView.setActivated( current && playlist.playerState == AudioService.PlaybackState.Playing);
	}

	/**
	 * An inner class so it can reach the adapter's listeners; each holder registers itself for
	 * clicks and context menus once, when it is created.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder( View row) {
			super( row);
			title = (TextView) row.findViewById( R.id.row_title);
			description = (TextView) row.findViewById( R.id.row_description);
			row.setOnClickListener( this);
			row.setOnCreateContextMenuListener( this);
		}

		@Override
		public void onClick( View v) {
			// The position is read at tap time, so it follows rows that moved after binding.
			clickListener.onItemClick( getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu( menu, getAdapterPosition());
		}
	}
}
