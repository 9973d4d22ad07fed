/*
 * Binds a Playlist to a RecyclerView: the item count and the rows come straight from the list, and
 * each row is inflated from the layout resource given to the constructor. A row tap or
 * context-menu request is turned into an adapter position and passed to one of the two listeners,
 * so the screen looks the item up with getItem. setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a Playlist: title (the uri when there is none) and description; the row of the list's
 * current index is activated. Taps and context menus go to the screen by list position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	/** The item at the position, null without a playlist or for an invalid position. */
	public AudioItem getItem(int position) {
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// No null check is needed: without a playlist getItemCount is 0, so no row is ever bound.
		AudioItem item = this.playlist.getItem(position);
		holder.titleText.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		// Both branches set the visibility because holders are reused, so a row that once hid its
		// description must show it again.
		if (item.description != null && item.description.length() > 0) {
			holder.descriptionText.setText(item.description);
			holder.descriptionText.setVisibility(View.VISIBLE);
		} else {
			holder.descriptionText.setVisibility(View.GONE);
		}

		// Activated is reset on every bind for the same reason, so only the current index's row
		// stays highlighted.
		holder.itemView.setActivated(position == this.playlist.getCurrentIndex());
	}

	/**
	 * Inner rather than static, so it can reach the adapter's listeners; it registers itself for
	 * clicks and context menus on the whole row.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleText;
		final TextView descriptionText;

		ViewHolder(View itemView) {
			super(itemView);
			this.titleText = itemView.findViewById(R.id.title_text);
			this.descriptionText = itemView.findViewById(R.id.description_text);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, not at bind time, so rows moved since binding
			// report their current index.
			clickListener.onItemClick(this.getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
		}
	}
}
