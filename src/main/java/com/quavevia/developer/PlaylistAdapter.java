package com.quavevia.developer;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per item of the playlist with its title and description. The current
 * item's row is highlighted and shows the player's state. A tap plays the row; a long press opens
 * the row's context menu, whose choice reaches the activity's onContextItemSelected().
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        holder.title.setText(item != null ? item.title : null);
        String description = (item != null) ? item.description : null;
        holder.description.setText(description);
        holder.description.setVisibility((description != null && description.length() > 0) ? View.VISIBLE : View.GONE);

        boolean current = playlist != null && playlist.isCurrent(position);
        holder.itemView.setSelected(current);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : Color.TRANSPARENT);
        if (current)
        {
            AudioService.PlaybackState state = playlist.playerState;
            holder.state.setText(getMarker(state));
            holder.state.setContentDescription(state != null ? state.name() : null);
            holder.state.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.state.setText(null);
            holder.state.setContentDescription(null);
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * The current row's marker: the player's state, or a dot while nothing plays it.
     */
    static String getMarker(AudioService.PlaybackState state)
    {
        if (state == null)
        {
            return "\u25CF";
        }
        switch (state)
        {
            case Preparing:
                return "\u2026";
            case Playing:
                return "\u25B6";
            case Paused:
                return "\u275A\u275A";
            default:
                return "\u25CF";
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            state = (TextView) view.findViewById(R.id.item_state);
            view.setOnClickListener(this);
            // Also makes the row long-clickable: a long press builds the context menu below.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null)
            {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION)
            {
                menuListener.onItemContextMenu(menu, position);
            }
        }
    }
}
