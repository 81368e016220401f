/*
 * Shows the current song on one page of the player pager: a gradient background built from the
 * title, the album art or a placeholder icon, and a circular seek bar with the elapsed time. Song
 * data comes from the shared PlaybackState fields, and PlayerFragment pushes new covers, rotation
 * and progress through updateCover, updateRotation and updateProgress. Dragging the seek bar posts
 * messages to PlaybackService.handler. updateProgress must have run at least once so that duration
 * is known when a drag converts the bar position into a time.
 */
package com.dallavan.musicplayer.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.GradientFactory;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.view.CircleImageView;
import com.dallavan.musicplayer.view.CircularSeekBar;
import com.dallavan.musicplayer.view.ShadowLayout;
import com.note9music.player.musicnote9.pro.R;

public class PlaybackFragment extends Fragment implements CircularSeekBar.OnDurationChangeListener {

    private CircleImageView thumbnail;
    private View background;
    private View musicIcon;
    private CircularSeekBar durationSeekBar;
    private TextView currentDurationText;
    private Animation rotateAnimation;
    /**
     * Total length of the current song, taken from times[1] in updateProgress. It stays 0 until
     * the first progress update, and onStartTrackingTouch uses it to turn the bar position into a
     * time.
     */
    private long duration = 0;
    private GradientFactory drawableFactory;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because initViews calls updateSong, which needs the factory, and onCreate
        // runs before onViewCreated.
        drawableFactory = new GradientFactory(getActivity(), true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        thumbnail = (CircleImageView) view.findViewById(R.id.song_thumb);
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        background = view.findViewById(R.id.song_background);
        musicIcon = view.findViewById(R.id.ic_music);
        durationSeekBar = (CircularSeekBar) view.findViewById(R.id.seek_bar_duration);
        currentDurationText = (TextView) view.findViewById(R.id.text_current_duration);
        durationSeekBar.setOnSeekBarChangeListener(this);
        // Fills the page at once from PlaybackState instead of waiting for the parent to push a
        // cover.
        updateSong();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the rotation each time the page resumes, so the background matches
        // PlaybackState.isPlaying.
        updateRotation(PlaybackState.isPlaying);
    }

    public void updateSong() {
        // Does nothing unless currentPosition indexes into a non-empty songList. With an empty
        // list or a negative position, the page keeps whatever it showed before.
        if (PlaybackState.currentPosition >= 0 && PlaybackState.songList.size() > 0
                && PlaybackState.currentPosition < PlaybackState.songList.size()) {
            Song song = PlaybackState.songList.get(PlaybackState.currentPosition);
            long albumId = song.getAlbumId();
            background.setBackground(drawableFactory.createGradient(song.getTitle()));
            // Drops the previous song's bitmap before the new load.
            thumbnail.setImageBitmap(null);
            // loadImageSync blocks the calling thread until the album art URI is decoded or fails.
            // A null result selects the placeholder icon.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(AlbumArtUtils.getAlbumArtUri(albumId).toString());
            if (bitmap != null) {
                // The icon goes INVISIBLE and keeps its space, while a missing thumbnail goes GONE
                // and leaves the layout.
                musicIcon.setVisibility(View.INVISIBLE);
                thumbnail.setVisibility(View.VISIBLE);
                thumbnail.setImageBitmap(bitmap);
            } else {
                musicIcon.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Follows the same display rules as updateSong, but uses a cover the caller has already
     * loaded. A null gradient falls back to bg_circle, and any exception is printed, not thrown.
     */
    public void updateCover(Bitmap cover, String title) {
        try {
            GradientDrawable drawable = drawableFactory.createGradient(title);
            if (drawable != null) {
                background.setBackground(drawable);
            } else {
                background.setBackgroundResource(R.drawable.bg_circle);
            }
            thumbnail.setImageBitmap(null);
            if (cover != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                thumbnail.setVisibility(View.VISIBLE);
                thumbnail.setImageBitmap(cover);
            } else {
                musicIcon.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the background animation when playing is true and starts rotateAnimation when it is
     * false. PlayerFragment applies the same rule to its own background.
     */
    public void updateRotation(boolean playing) {
        if (playing) {
            background.clearAnimation();
        } else {
            background.startAnimation(rotateAnimation);
        }
    }

    /**
     * times[0] is the elapsed position and times[1] the total. The array must hold at least two
     * entries.
     */
    public void updateProgress(long[] times) {
        duration = times[1];
        currentDurationText.setText(PreferenceUtils.formatDuration(times[0]));
        int progress = PreferenceUtils.getProgressPercentage(times[0], duration);
        durationSeekBar.setProgress(progress);
    }

    @Override
    public void onDestroyView() {
        // getView still returns the view here because super.onDestroyView has not run yet.
        if (getView() != null) {
            ((ShadowLayout) getView().findViewById(R.id.shadow_layout)).release();
        }
        super.onDestroyView();
    }

    @Override
    public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {
        // While the player is preparing, a drag does nothing at all.
        if (!PlaybackService.isPreparing) {
            if (PlaybackService.isPrepared) {
                // Message 8 pauses the progress updates while the drag lasts and is sent only once
                // the player is prepared; the time label updates even when it is not.
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(
                        8, durationSeekBar.getProgress(), 0));
            }
            // Shows the time the drag point stands for, using the duration cast to int. Before any
            // progress update that duration is 0.
            currentDurationText.setText(PreferenceUtils.formatDuration(
                    PreferenceUtils.progressToPosition(durationSeekBar.getProgress(), (int) duration)));
        }
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
        // Message 7 sends the final percentage as arg1 when the drag ends, under the same prepared
        // check.
        if (!PlaybackService.isPreparing && PlaybackService.isPrepared) {
            PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(
                    7, durationSeekBar.getProgress(), 0));
        }
    }
}
