package com.dallavan.musicplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallavan.musicplayer.listener.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.note9music.player.musicnote9.pro.R;

import java.util.List;

/**
 * A grid of wallpaper drawables given as resource ids, with cells sized from the display width.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {

    private Context context;
    private OnItemClickListener listener;
    private List<Integer> wallpapers;

    public WallpaperAdapter(Context context, List<Integer> wallpapers, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.wallpapers = wallpapers;
    }

    @Override
    public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public WallpaperViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wallpaper, parent, false);
        return new WallpaperViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final WallpaperViewHolder holder, int position) {
        bindWallpaper(holder, position);
    }

    /**
     * The context must be an Activity, because the cast below throws otherwise.
     */
    public void bindWallpaper(final WallpaperViewHolder holder, int position) {
        Point p = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(p);

        // two columns, each image 1.5 times as high as it is wide
        int width = p.x / 2;
        // Example: on a 1080-pixel-wide display, each cell is 540 wide and 810 high.
        holder.image.getLayoutParams().width = width;
        // The result is truncated by the int cast, so an odd width loses at most a pixel.
        holder.image.getLayoutParams().height = (int) (width * 1.5);

        Glide.with(context)
                .load(wallpapers.get(position))
                .centerCrop()
                .into(holder.image);

        holder.wallpaperItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the adapter position. The caller maps it back to the resource id through
                // its own list.
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    public class WallpaperViewHolder extends RecyclerView.ViewHolder {
        View wallpaperItem;
        ImageView image;

        public WallpaperViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_wallpaper);
            wallpaperItem = itemView.findViewById(R.id.item_wallpaper);
        }
    }
}
