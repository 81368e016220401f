package com.dallavan.musicplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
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
 * Horizontal playlist cards. The item click and the "more" button are reported through separate
 * listeners.
 */
public class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistsAdapter.PlaylistsViewHolder> {
   private Context context;
   private List<Playlist> playlists;
   private OnItemClickListener listener;
   /**
    * Null until setOnMoreClickListener is called. Clicks before then are ignored.
    */
   private SongAdapter.OnMoreClickListener moreActionListener;
   private GradientFactory placeholder;

   public PlaylistsAdapter(Context context, List<Playlist> playlists, OnItemClickListener listener) {
      this.context = context;
      this.playlists = playlists;
      this.listener = listener;
      placeholder = new GradientFactory(context, (int) context.getResources().getDimension(R.dimen.normal));
   }

   @Override
   public PlaylistsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return inflateViewHolder(parent, viewType);
   }

   public PlaylistsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlists_horizontal, parent, false);
      return new PlaylistsViewHolder(itemView);
   }

   @Override
   public void onBindViewHolder(PlaylistsViewHolder holder, int position) {
      bindPlaylist(holder, position);
   }

   public void bindPlaylist(final PlaylistsViewHolder holder, int position) {
      Playlist playlist = playlists.get(position);
      String title = playlist.getTitle();
      // Empty or null titles are shown as "Unknown". The placeholder below still receives the raw
      // title.
      if (TextUtils.isEmpty(title)) {
         title = "Unknown";
      }
      // the title is escaped so that it is shown as plain text inside the markup
      holder.title.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b>" + " - " + context.getString(R.string.num_of_songs, playlist.getNumberOfSongs())));
      holder.background.setBackground(placeholder.createGradient(playlist.getTitle()));

      // The background view, not the root item view, receives row clicks.
      holder.background.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               listener.onItemClick(holder.getAdapterPosition());
            }
         }
      });

      holder.moreAction.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (moreActionListener != null) {
               moreActionListener.onMoreClick(holder.getAdapterPosition());
            }
         }
      });
   }

   /**
    * Can be set after binding, because the click handler reads the field when the click happens.
    */
   public void setOnMoreClickListener(SongAdapter.OnMoreClickListener listener) {
      this.moreActionListener = listener;
   }

   @Override
   public int getItemCount() {
      return playlists.size();
   }

   class PlaylistsViewHolder extends RecyclerView.ViewHolder {
      View playlistItem;
      TextView title;
      View background;
      View moreAction;

      public PlaylistsViewHolder(View itemView) {
         super(itemView);
         playlistItem = itemView.findViewById(R.id.item_playlist);
         title = (TextView) itemView.findViewById(R.id.playlist_title);
         background = itemView.findViewById(R.id.playlist_background);
         moreAction = itemView.findViewById(R.id.more_action);
      }
   }
}
