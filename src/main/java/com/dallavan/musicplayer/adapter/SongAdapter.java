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
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.note9music.player.musicnote9.pro.R;

import java.util.List;

/**
 * Song rows with album art, a "more" button and, in the list path, an indicator on the currently
 * playing song.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
   public interface OnMoreClickListener {
      void onMoreClick(int position);
   }

   private Context context;
   private List<Song> songs;
   private OnItemClickListener listener;
   private OnMoreClickListener moreListener;
   private GradientFactory placeholder;
   private boolean vertical = false;
   private boolean listMode;
   /**
    * 0 means no playing song has been bound yet. It is updated only when a bound row matches
    * PlaybackState.currentSongId.
    */
   private long playingId = 0;

   public SongAdapter(Context context, List<Song> songs, OnItemClickListener listener) {
      this.context = context;
      this.songs = songs;
      this.listener = listener;
      // The list flag (stored as "pref_is_grid", true in list mode) is read once here. Later
      // preference changes apply only through setListMode.
      listMode = PreferenceUtils.getPreferences(context).getBoolean("pref_is_grid", false);
      if (listMode) {
         placeholder = new GradientFactory(context, (int) context.getResources().getDimension(R.dimen.xx_small));
      } else {
         placeholder = new GradientFactory(context, (int) context.getResources().getDimension(R.dimen.small));
      }
   }

   public SongAdapter(Context context, List<Song> songs, boolean vertical, OnItemClickListener listener) {
      this(context, songs, listener);

      // Set after the delegated constructor, so the placeholder size depends only on the list
      // flag, never on vertical.
      this.vertical = vertical;
   }

   @Override
   public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return inflateViewHolder(parent, viewType);
   }

   public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
      View itemView;

      // vertical takes precedence. When vertical is true, listMode has no effect on the layout.
      if (vertical) {
         itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_vertical, parent, false);
      } else {
         if (listMode) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_vertical, parent, false);
         } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_grid, parent, false);
         }
      }

      return new SongViewHolder(itemView);
   }

   /**
    * Affects only holders created or bound after this call. Existing rows need a notify call to
    * pick it up.
    */
   public void setListMode(boolean listMode) {
      this.listMode = listMode;
   }

   @Override
   public void onBindViewHolder(SongViewHolder holder, int position) {
      bindSong(holder, position);
   }

   public void bindSong(final SongViewHolder holder, int position) {
      Song song = songs.get(position);
      holder.title.setText(song.getTitle());
      holder.artist.setText(song.getArtist());

      // Uses the same precedence as the inflation above, so each binding matches its layout.
      if (vertical) {
         bindList(holder, song, position);
      } else {
         if (listMode) {
            bindList(holder, song, position);
         } else {
            bindDefault(holder, song, position);
         }
      }

      holder.background.setBackground(placeholder.createGradient(song.getTitle()));

      // Failures hide the thumbnail so the gradient placeholder set just above shows instead. Loading
      // into the view drops a load that is still running for the song the row showed before.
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

      holder.moreAction.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (moreListener != null) {
               moreListener.onMoreClick(holder.getAdapterPosition());
            }
         }
      });

      holder.songItem.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               listener.onItemClick(holder.getAdapterPosition());
            }
         }
      });
   }

   /**
    * Only records the playing id. This path never touches selectedIcon.
    */
   private void bindDefault(final SongViewHolder holder, Song song, int position) {
      if (song.getId() == PlaybackState.currentSongId) {
         playingId = song.getId();
      }
   }

   private void bindList(final SongViewHolder holder, Song song, int position) {
      if (song.getId() == PlaybackState.currentSongId) {
         playingId = song.getId();

         // show the animated indicator on the song that is playing
         Glide.with(context).load(Integer.valueOf(R.drawable.anim)).asGif().skipMemoryCache(true)
                 .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.selectedIcon);
         holder.selectedIcon.setVisibility(View.VISIBLE);
      } else {
         holder.selectedIcon.setImageResource(R.drawable.anim5);
         holder.selectedIcon.setVisibility(View.INVISIBLE);
      }
   }

   public void setOnMoreClickListener(OnMoreClickListener listener) {
      this.moreListener = listener;
   }

   /**
    * Call this with the new playing position after PlaybackState changes. The row that last bound
    * as playing is refreshed so its indicator is cleared.
    */
   public void refreshPlaying(int newPosition) {
      // refresh the row of the previously playing song
      for (int i = 0; i < songs.size(); i++) {
         if (songs.get(i).getId() == playingId) {
            notifyItemChanged(i);
            break;
         }
      }

      notifyItemChanged(newPosition);
   }

   @Override
   public int getItemCount() {
      return songs.size();
   }

   class SongViewHolder extends RecyclerView.ViewHolder {
      View songItem;
      View moreAction;
      View background;
      TextView title;
      TextView artist;
      ImageView thumbnail;
      ImageView selectedIcon;

      public SongViewHolder(View itemView) {
         super(itemView);
         songItem = itemView.findViewById(R.id.item_song);
         moreAction = itemView.findViewById(R.id.more_action);
         title = (TextView) itemView.findViewById(R.id.song_title);
         artist = (TextView) itemView.findViewById(R.id.song_artist);
         selectedIcon = (ImageView) itemView.findViewById(R.id.ic_selected);
         thumbnail = (ImageView) itemView.findViewById(R.id.song_thumbnail);
         background = itemView.findViewById(R.id.song_background);
      }
   }
}
