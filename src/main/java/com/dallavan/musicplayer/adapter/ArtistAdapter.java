package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.musicplayer.listener.OnItemClickListener;
import com.dallavan.musicplayer.model.Artist;
import com.note9music.player.musicnote9.pro.R;

import java.util.List;

/**
 * Shows artists with a title and track count. It has no image and no placeholder.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {
    private Context context;
    private List<Artist> artists;
    private OnItemClickListener listener;

    public ArtistAdapter(Context context, List<Artist> artists, OnItemClickListener listener) {
        this.context = context;
        this.artists = artists;
        this.listener = listener;
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ArtistViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist_vertical, parent, false);
        return new ArtistViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, int position) {
        bindArtist(holder, position);
    }

    /**
     * The click listener is replaced on each bind, so a recycled row reports only its current
     * position.
     */
    public void bindArtist(final ArtistViewHolder holder, int position) {
        Artist artist = artists.get(position);
        holder.title.setText(artist.getTitle());
        holder.trackCount.setText(context.getString(R.string.num_of_tracks, artist.getNumberOfTracks()));

        holder.artistItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read on click and may be NO_POSITION during a pending
                    // layout, so the listener must handle that value.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder {
        View artistItem;
        TextView title;
        TextView trackCount;

        ArtistViewHolder(View itemView) {
            super(itemView);
            artistItem = itemView.findViewById(R.id.item_artist);
            title = (TextView) itemView.findViewById(R.id.artist_title);
            trackCount = (TextView) itemView.findViewById(R.id.num_of_track);
        }
    }
}
