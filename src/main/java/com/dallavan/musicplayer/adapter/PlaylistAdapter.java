package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.musicplayer.listener.OnItemClickListener;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.util.GradientFactory;
import com.note9music.player.musicnote9.pro.R;

import java.util.List;

/**
 * A single layout, chosen at construction by viewType, is used for every row. The viewType
 * argument of onCreateViewHolder is ignored.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_FULL = 1;
    public static final int VIEW_TYPE_TITLE_ONLY = 2;

    private Context context;
    private List<Playlist> playlists;
    private OnItemClickListener listener;
    private GradientFactory placeholder;

    private int viewType;

    public PlaylistAdapter(Context context, List<Playlist> playlists, int viewType, OnItemClickListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.viewType = viewType;
        this.listener = listener;
        // The placeholder is built here, but only full rows use it.
        placeholder = new GradientFactory(context, (int) context.getResources().getDimension(R.dimen.normal));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View itemView;

        // Any value other than VIEW_TYPE_FULL, including VIEW_TYPE_TITLE_ONLY, gives the
        // title-only layout.
        if (this.viewType == VIEW_TYPE_FULL) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
            holder = new PlaylistViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_only_title, parent, false);
            holder = new PlaylistTitleViewHolder(itemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Playlist playlist = playlists.get(position);

        // The holder class decides the binding, so each branch must match the layout inflated
        // above.
        if (holder instanceof PlaylistViewHolder) {
            PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;

            playlistHolder.playlistItem.setBackground(placeholder.createGradient(playlist.getTitle()));
            playlistHolder.title.setText(playlist.getTitle());
            playlistHolder.songCount.setText(context.getString(R.string.num_of_songs, playlist.getNumberOfSongs()));

            playlistHolder.playlistItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Read at click time, so the position stays correct after insertions or
                        // removals above this row.
                        listener.onItemClick(holder.getAdapterPosition());
                    }
                }
            });
        } else if (holder instanceof PlaylistTitleViewHolder) {
            PlaylistTitleViewHolder titleHolder = (PlaylistTitleViewHolder) holder;

            titleHolder.title.setText(playlist.getTitle());
            titleHolder.playlistItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    private class PlaylistViewHolder extends RecyclerView.ViewHolder {
        View playlistItem;
        TextView title;
        TextView songCount;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            playlistItem = itemView.findViewById(R.id.item_playlist);
            title = (TextView) itemView.findViewById(R.id.playlist_title);
            songCount = (TextView) itemView.findViewById(R.id.num_of_song);
        }
    }

    private class PlaylistTitleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Field initializers run after super(itemView), so itemView is already assigned here.
         */
        View playlistItem = itemView.findViewById(R.id.item_playlist);
        TextView title = (TextView) itemView.findViewById(R.id.playlist_title);

        public PlaylistTitleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
