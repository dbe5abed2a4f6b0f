/*
 * Shows a Playlist in a RecyclerView: each row is inflated from the caller's layout, filled from
 * the track at its position, and marked when that position is the playlist's current index. Taps
 * and context-menu requests go to the two listeners with the holder's adapter position, read when
 * the event happens rather than when the row was bound. setPlaylist swaps in a whole list and
 * rebinds every row, and a null playlist shows no rows.
 */
package com.bramelio.lagump3letralirik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track, the current track marked with
 * the player's state. A tap plays the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * Not final because setPlaylist replaces it; it may be null, which getItem and getItemCount
	 * treat as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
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
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View row = inflater.inflate(rowLayoutResId, parent, false);
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
		};
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is looked up at tap time, so a row that was reused or moved reports
				// where it is now.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		View row = holder.itemView;
		((TextView) row.findViewById(R.id.row_title)).setText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
		TextView description = (TextView) row.findViewById(R.id.row_description);
		description.setText(item.description);
		// GONE rather than INVISIBLE, so rows without a description shrink to the title alone.
		description.setVisibility(item.description != null && !item.description.isEmpty() ? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		row.setActivated(current);
		ImageView state = (ImageView) row.findViewById(R.id.row_state);
		AudioService.PlaybackState playerState = playlist.playerState;
		// The icon appears only on the current row while the player is not Stopped: pause when
		// Paused, play for any other state. Other rows use INVISIBLE so the icon's space stays and
		// row layouts line up.
		if (current && playerState != AudioService.PlaybackState.Stopped) {
			state.setImageResource(playerState == AudioService.PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
			state.setVisibility(View.VISIBLE);
		} else {
			state.setVisibility(View.INVISIBLE);
		}
	}
}
