package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dallavan.musicplayer.listener.OnItemClickListener;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.GradientFactory;
import com.note9music.player.musicnote9.pro.R;

import java.util.List;

/**
 * Horizontal song cards with a title, artist, gradient placeholder and album art. There is no
 * playing indicator.
 */
public class SongHorizontalAdapter extends RecyclerView.Adapter<SongHorizontalAdapter.SongHorizontalViewHolder> {
    private Context context;
    private List<Song> songs;
    private OnItemClickListener listener;
    private GradientFactory placeholder;

    public SongHorizontalAdapter(Context context, List<Song> songs, OnItemClickListener listener) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
        placeholder = new GradientFactory(context, (int) context.getResources().getDimension(R.dimen.normal));
    }

    @Override
    public SongHorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public SongHorizontalViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_horizontal, parent, false);
        return new SongHorizontalViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SongHorizontalViewHolder holder, int position) {
        bindSong(holder, position);
    }

    public void bindSong(final SongHorizontalViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());

        // The position is read at click time, so it stays valid after the list shifts. It can be
        // NO_POSITION during a pending layout.
        holder.songItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });

        // The placeholder is set on each bind, so a recycled card never shows the previous song's
        // gradient.
        holder.background.setBackground(placeholder.createGradient(song.getTitle()));
        // Art is keyed by album id, so songs from the same album share one image. On failure the
        // thumbnail is hidden and the placeholder remains. Loading into the view drops a load that
        // is still running for the song the card showed before.
        ImageLoader.getInstance().displayImage(AlbumArtUtils.getAlbumArtUri(song.getAlbumId()).toString(), holder.thumbnail, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.thumbnail.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    class SongHorizontalViewHolder extends RecyclerView.ViewHolder {
        View songItem;
        TextView title;
        TextView artist;
        ImageView thumbnail;
        View background;

        public SongHorizontalViewHolder(View itemView) {
            super(itemView);
            songItem = itemView.findViewById(R.id.item_song);
            title = (TextView) itemView.findViewById(R.id.song_title);
            artist = (TextView) itemView.findViewById(R.id.song_artist);
            thumbnail = (ImageView) itemView.findViewById(R.id.song_thumbnail);
            background = itemView.findViewById(R.id.song_background);
        }
    }
}
