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
import com.dallavan.musicplayer.model.Album;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.GradientFactory;
import com.note9music.player.musicnote9.pro.R;

import java.util.List;

/**
 * Shows albums with a title, artist, track count, a gradient placeholder and album art loaded
 * asynchronously.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private Context context;
    private List<Album> albums;
    private OnItemClickListener listener;
    private GradientFactory placeholder;

    public AlbumAdapter(Context context, List<Album> albums, OnItemClickListener listener) {
        this.context = context;
        this.albums = albums;
        this.listener = listener;
        // The dimension is truncated to whole pixels by the int cast.
        placeholder = new GradientFactory(context, (int) context.getResources().getDimension(R.dimen.xx_small));
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public AlbumViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_vertical, parent, false);
        return new AlbumViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        bindAlbum(holder, position);
    }

    public void bindAlbum(final AlbumViewHolder holder, int position) {
        // The list is read by position, so it must not change without a matching notify call.
        Album album = albums.get(position);
        holder.title.setText(album.getTitle());
        holder.artist.setText(album.getArtist());
        holder.trackCount.setText(context.getString(R.string.num_of_tracks, album.getNumberOfTracks()));
        // The placeholder is set on every bind, so a recycled row never keeps the previous album's
        // background.
        holder.background.setBackground(placeholder.createGradient(album.getTitle()));

        // The thumbnail stays hidden when loading fails, which leaves the gradient placeholder
        // visible. Loading into the view drops a load that is still running for the album the row
        // showed before.
        ImageLoader.getInstance().displayImage(AlbumArtUtils.getAlbumArtUri(album.getId()).toString(), holder.thumbnail, new SimpleImageLoadingListener() {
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

        holder.albumItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The adapter position is read at click time rather than captured at bind
                    // time, so it stays correct after items move. It can be
                    // RecyclerView.NO_POSITION while a layout is pending.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        View albumItem;
        TextView title;
        TextView artist;
        TextView trackCount;
        ImageView thumbnail;
        View background;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            albumItem = itemView.findViewById(R.id.item_album);
            title = (TextView) itemView.findViewById(R.id.album_title);
            artist = (TextView) itemView.findViewById(R.id.album_artist);
            trackCount = (TextView) itemView.findViewById(R.id.num_of_track);
            thumbnail = (ImageView) itemView.findViewById(R.id.album_thumbnail);
            background = itemView.findViewById(R.id.album_background);
        }
    }
}
