/*
 * Drives the player screen inside a sliding panel: two sets of title, artist and play/pause views,
 * a progress bar, a fading controls layout and a three-page pager (visualizer, playback, queue)
 * with shuffle, repeat, like, equalizer, sleep timer and volume buttons. Song and mode state live
 * in the shared PlaybackState fields. Taps go to PlaybackController, PlaybackService.handler or
 * dialogs, and the shuffle, repeat and favorite settings persist in SharedPreferences. Outside
 * callers use updateSongInfo, updateProgress, refreshControls and the panel callbacks, and the
 * fragment forwards the same data to the child pages. It finds those pages by their pager tags and
 * skips any not yet created.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.service.PlaybackController;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.DialogUtils;
import com.dallavan.musicplayer.util.GradientFactory;
import com.dallavan.musicplayer.util.Logger;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.dallavan.musicplayer.util.ToastUtils;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.view.CircleImageView;
import com.note9music.player.musicnote9.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

public class PlayerFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key read in onCreate. When true, initViews puts the controls into their expanded
     * state at once.
     */
    public static final String PANEL_EXPANDED = "panelExpanded";
    /**
     * Page positions in the pager. getItem and the tag lookups both depend on these values, so
     * changing the page order means changing both.
     */
    public static final int TAB_COUNT = 3;
    public static final int TAB_LIST = 0;
    public static final int TAB_PLAYBACK = 1;
    public static final int TAB_QUEUE = 2;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private ImageView likeButton;
    private ImageView playPauseButton;
    private TextView songTitle;
    private TextView songArtist;
    private ImageView playbackPlayPauseButton;
    private TextView playbackSongTitle;
    private TextView playbackSongArtist;
    private RelativeLayout background;
    private View songBackground;
    private ProgressBar progressBar;
    private CircleImageView playbackThumbnail;
    private SharedPreferences prefs;
    private boolean panelExpandedOnStart = false;
    private Animation rotateAnimation;
    private View playbackControlsLayout;
    private View playSongLayout;
    private GradientFactory drawableFactory;

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    /**
     * The flag goes into the arguments Bundle so it comes back if the fragment is recreated;
     * onCreate reads it.
     */
    public static PlayerFragment newInstance(boolean panelExpandedOnStart) {
        Bundle args = new Bundle();
        args.putBoolean(PANEL_EXPANDED, panelExpandedOnStart);
        PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument newInstance leaves getArguments null, so the flag stays false.
        if (getArguments() != null) {
            panelExpandedOnStart = getArguments().getBoolean(PANEL_EXPANDED);
        }
        prefs = PreferenceUtils.getPreferences(getActivity());
        drawableFactory = new GradientFactory(getActivity(), true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View v) {
        background = (RelativeLayout) v.findViewById(R.id.background);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        // The pages belong to the child fragment manager, which is why the getters below search
        // that manager.
        viewPager.setAdapter(new PlayerPagerAdapter(getChildFragmentManager()));
        CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.circle_page_indicator);
        indicator.setViewPager(viewPager);

        playPauseButton = (ImageView) v.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = (ImageView) v.findViewById(R.id.iv_play_pause_playback);
        songTitle = (TextView) v.findViewById(R.id.song_title);
        playbackSongTitle = (TextView) v.findViewById(R.id.playback_song_title);
        songArtist = (TextView) v.findViewById(R.id.song_artist);
        playbackSongArtist = (TextView) v.findViewById(R.id.playback_song_artist);
        playbackThumbnail = (CircleImageView) v.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = v.findViewById(R.id.playback_controls_layout);
        playSongLayout = v.findViewById(R.id.play_song_layout);
        songBackground = v.findViewById(R.id.song_background);
        progressBar = (ProgressBar) v.findViewById(R.id.song_progress_normal);
        shuffleButton = (ImageView) v.findViewById(R.id.iv_shuffle);
        repeatButton = (ImageView) v.findViewById(R.id.iv_repeat);
        likeButton = (ImageView) v.findViewById(R.id.iv_like);
        // Each compact and expanded button pair shares one onClick case, so both buttons act the
        // same.
        v.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        v.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_back).setOnClickListener(this);
        v.findViewById(R.id.btn_timer).setOnClickListener(this);
        v.findViewById(R.id.btn_next_song).setOnClickListener(this);
        v.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        v.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        v.findViewById(R.id.btn_repeat).setOnClickListener(this);
        v.findViewById(R.id.btn_like).setOnClickListener(this);
        v.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        v.findViewById(R.id.ll_playback_control).setOnClickListener(this);
        v.findViewById(R.id.btn_volume).setOnClickListener(this);
        // Loaded before updateSongInfo, which may start it through updatePlayPauseIcons.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);
        updateSongInfo();
        // When created in the expanded state, the compact controls start hidden without waiting
        // for a panel event.
        if (panelExpandedOnStart) {
            onPanelStateChanged(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        // updateSongInfo skips this call when the list is empty, so this call still resets the
        // like icon in that case.
        updateLikeIcon();
    }

    public void updateSongInfo() {
        // An empty list skips everything except the queue refresh. A negative position with songs
        // present is reset to the first song: its id is recorded and PlaybackService is started
        // with action_init_player.
        if (!PlaybackState.songList.isEmpty() && PlaybackState.currentPosition < PlaybackState.songList.size()) {
            if (PlaybackState.currentPosition < 0) {
                PlaybackState.currentPosition = 0;
                PlaybackState.currentSongId = PlaybackState.songList.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");
                getActivity().startService(intent);
            }
            Song song = PlaybackState.songList.get(PlaybackState.currentPosition);
            songTitle.setText(song.getTitle());
            playbackSongTitle.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            playbackSongArtist.setText(song.getArtist());
            PlaybackFragment playbackFragment = getPlaybackFragment();
            songBackground.setBackground(drawableFactory.createGradient(song.getTitle()));
            // The art is loaded once, synchronously, and the same bitmap is shown here and handed
            // to the playback page.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(AlbumArtUtils.getAlbumArtUri(song.getAlbumId()).toString());
            if (bitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(bitmap);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }
            // This is null while the pager has not yet created the playback page; then only this
            // fragment's own views change.
            if (playbackFragment != null) {
                playbackFragment.updateCover(bitmap, song.getTitle());
            }
            updatePlayPauseIcons();
            updateLikeIcon();
            updateShuffleIcon();
        }
        // Runs even when the song list is empty, so the queue page is refreshed in every case.
        QueueFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.updateCurrentSong();
        }
    }

    /**
     * Unlike updateSongInfo, this leaves the text, art and like icon alone and also updates the
     * repeat icon.
     */
    public void refreshControls() {
        updatePlayPauseIcons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * times[0] is the elapsed time and times[1] the total. The playback page gets the array first,
     * then the compact progress bar is set through the same percentage helper.
     */
    public void updateProgress(long[] times) {
        PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null) {
            playbackFragment.updateProgress(times);
        }
        int progress = PreferenceUtils.getProgressPercentage(times[0], times[1]);
        progressBar.setProgress(progress);
    }

    /**
     * Both play/pause icons show what the next tap does: pause while playing, play while stopped.
     * The rotation rule is applied to songBackground and forwarded to the playback page.
     */
    private void updatePlayPauseIcons() {
        if (PlaybackState.isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);
            songBackground.clearAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);
            songBackground.startAnimation(rotateAnimation);
        }
        PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null) {
            playbackFragment.updateRotation(PlaybackState.isPlaying);
        }
    }

    // Pages are looked up by the tag FragmentPagerAdapter gives them
    private VisualizerFragment getListFragment() {
        String tag = "android:switcher:" + R.id.view_pager + ":" + TAB_LIST;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof VisualizerFragment) {
            return (VisualizerFragment) fragment;
        }
        return null;
    }

    /**
     * Returns null until the pager has created the page, or when the tag finds another type. Every
     * caller checks for null.
     */
    private PlaybackFragment getPlaybackFragment() {
        String tag = "android:switcher:" + R.id.view_pager + ":" + TAB_PLAYBACK;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof PlaybackFragment) {
            return (PlaybackFragment) fragment;
        }
        return null;
    }

    private QueueFragment getQueueFragment() {
        String tag = "android:switcher:" + R.id.view_pager + ":" + TAB_QUEUE;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof QueueFragment) {
            return (QueueFragment) fragment;
        }
        return null;
    }

    /**
     * EXPANDED hides the compact controls completely. COLLAPSED restores full opacity but leaves
     * visibility to onPanelSlide, which shows the layout again once sliding starts. Other states
     * change nothing.
     */
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0.0f);
            playbackControlsLayout.setVisibility(View.GONE);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1.0f);
        }
    }

    /**
     * Fades the controls as the panel opens: slideOffset 0 gives alpha 1, 0.25 gives 0.75, and 1
     * gives 0.
     */
    public void onPanelSlide(float slideOffset) {
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }
        playbackControlsLayout.setAlpha(1.0f - slideOffset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.previous(getActivity());
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.next(getActivity());
                break;
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // The choice depends on PlaybackState.isPlaying at tap time. The icons are not
                // changed here; they follow PlaybackState when updateSongInfo or refreshControls
                // next runs.
                if (PlaybackState.isPlaying) {
                    PlaybackController.pause(getActivity());
                } else {
                    PlaybackController.play(getActivity());
                }
                break;
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            case R.id.btn_timer:
                DialogUtils.showSleepTimerDialog(getActivity());
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_volume:
                showVolumeDialog();
                break;
            case R.id.ll_playback_control:
                // Expands only from MainActivity and only when there is a song to show.
                if (getActivity() instanceof MainActivity && !PlaybackState.songList.isEmpty()) {
                    ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts STREAM_MUSIC on a SeekBar whose range 0..max equals the stream's volume steps, so one
     * bar step is one volume step.
     */
    private void showVolumeDialog() {
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolumeSteps = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        final SeekBar volumeSeekBar = (SeekBar) view.findViewById(R.id.seek_bar_volume);
        volumeSeekBar.setMax(maxVolumeSteps);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The last value applied to the stream. Each change moves the volume by the
            // difference, one adjustStreamVolume call per step: from 5 to 8 that is three
            // ADJUST_RAISE calls, and from 8 to 6 two ADJUST_LOWER calls.
            int lastProgress = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so progress set by the up and down buttons below changes
                // the volume through this same path. An unchanged value runs zero iterations.
                if (progress > lastProgress) {
                    for (int i = 0; i < progress - lastProgress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastProgress - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        view.findViewById(R.id.btn_volume_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = volumeSeekBar.getProgress();
                // Keeps the value within maxVolumeSteps. The setProgress call fires
                // onProgressChanged above, which moves the stream volume.
                if (progress < maxVolumeSteps) {
                    volumeSeekBar.setProgress(++progress);
                }
            }
        });
        view.findViewById(R.id.btn_volume_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = volumeSeekBar.getProgress();
                // Keeps the value at 0 or above, with the same effect through the listener.
                if (progress > 0) {
                    volumeSeekBar.setProgress(--progress);
                }
            }
        });
        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .create();
        // The window may be null, so the dialog animation is set only when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Opens the system audio effect panel for the player's audio session. When no activity handles
     * that intent, it falls back to the in-app equalizer if PlaybackState.equalizerSupported is
     * set, and otherwise shows a toast.
     */
    private void openEqualizer() {
        try {
            Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                    ((MainActivity) getActivity()).getAudioSessionId());
            startActivityForResult(effects, 666);
        } catch (ActivityNotFoundException e) {
            Logger.error(e.toString());
            if (PlaybackState.equalizerSupported) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showCustomEqualizer();
                }
            } else {
                ToastUtils.show(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Cycles the repeat mode through three states held in two flags: none (both false), then all
     * (repeatAll only), then one (both true), then back to none. Message 10, with the new
     * repeatOne value as a Boolean obj, is posted on the second and third steps but not the first.
     */
    private void toggleRepeat() {
        if (!PlaybackState.repeatAll) {
            PlaybackState.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
            ToastUtils.show(getActivity(), R.string.msg_play_repeat_all, Toast.LENGTH_SHORT);
        } else {
            if (PlaybackState.repeatOne) {
                PlaybackState.repeatAll = false;
                PlaybackState.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                ToastUtils.show(getActivity(), R.string.msg_play_non_repeat, Toast.LENGTH_SHORT);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(
                        10, Boolean.valueOf(false)));
            } else {
                PlaybackState.repeatAll = true;
                PlaybackState.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                ToastUtils.show(getActivity(), R.string.msg_play_repeat_one, Toast.LENGTH_SHORT);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(
                        10, Boolean.valueOf(true)));
            }
        }
        // Both flags are written together after either branch, so the stored pair always matches
        // PlaybackState.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlaybackState.repeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackState.repeatAll);
        editor.apply();
        updateWidgets();
    }

    /**
     * Flips shuffle and persists it under pref_shuffle. The order is then rebuilt through
     * PlaybackState.updateShuffleOrder before the icon and widgets reflect it.
     */
    private void toggleShuffle() {
        PlaybackState.shuffle = !PlaybackState.shuffle;
        prefs.edit().putBoolean("pref_shuffle", PlaybackState.shuffle).apply();
        if (PlaybackState.shuffle) {
            ToastUtils.show(getActivity(), R.string.msg_play_shuffle, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.msg_no_play_shuffle, Toast.LENGTH_SHORT);
        }
        PlaybackState.updateShuffleOrder();
        updateShuffleIcon();
        updateWidgets();
    }

    /**
     * Adds or removes the current song's id in pref_list_favorites, a string of ids each followed
     * by a comma. To remove 3 from "12,3,", it searches ",12,3," for ",3,", replaces that with
     * ",", gives ",12,", and drops the leading comma to leave "12,". Adding appends "id,".
     * isFavorite is false only on removal.
     */
    private void toggleFavorite() {
        boolean isFavorite = true;
        String id = String.valueOf(PlaybackState.songList.get(PlaybackState.currentPosition).getId()) + ",";
        String favorites = prefs.getString("pref_list_favorites", "");
        if (!"".equals(favorites)) {
            // Entries are stored as "id,"; a leading comma keeps one id from matching the end of another
            if (("," + favorites).contains("," + id)) {
                isFavorite = false;
                favorites = ("," + favorites).replace("," + id, ",").substring(1);
            } else {
                favorites = favorites + id;
            }
        } else {
            favorites += id;
        }
        if (isFavorite) {
            likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            ToastUtils.show(getActivity(), R.string.msg_add_to_favorites, Toast.LENGTH_SHORT);
        } else {
            likeButton.setImageResource(R.drawable.ic_btn_like);
            ToastUtils.show(getActivity(), R.string.msg_remove_from_favorites, Toast.LENGTH_SHORT);
        }
        prefs.edit().putString("pref_list_favorites", favorites).apply();
    }

    public void updateShuffleIcon() {
        if (PlaybackState.shuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_no_shuffle);
        }
    }

    /**
     * Both flags set shows repeat-one, repeatAll alone shows repeat-all, and anything else shows
     * no repeat.
     */
    private void updateRepeatIcon() {
        if (PlaybackState.repeatOne && PlaybackState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackState.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * Uses the same leading-comma match as toggleFavorite. With no valid current position, it
     * shows the unliked icon.
     */
    public void updateLikeIcon() {
        if (PlaybackState.currentPosition >= 0 && PlaybackState.currentPosition < PlaybackState.songList.size()) {
            String id = String.valueOf(PlaybackState.songList.get(PlaybackState.currentPosition).getId()) + ",";
            String favorites = prefs.getString("pref_list_favorites", "");
            if (("," + favorites).contains("," + id)) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        } else {
            likeButton.setImageResource(R.drawable.ic_btn_like);
        }
    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE with every MusicWidgetProvider widget id, so each widget
     * redraws with the new shuffle or repeat state.
     */
    private void updateWidgets() {
        ComponentName component = new ComponentName(getActivity(), MusicWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());
        int[] ids = widgetManager.getAppWidgetIds(component);
        Intent updateIntent = new Intent(getActivity(), MusicWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        getActivity().sendBroadcast(updateIntent);
    }

    /**
     * Refreshes the shuffle and repeat icons so they match PlaybackState whenever the screen
     * returns, and updates the visualizer page if it exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateShuffleIcon();
        updateRepeatIcon();
        VisualizerFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.updateVisualizer();
        }
    }

    /**
     * Creates the three pages in TAB order. FragmentPagerAdapter calls getItem only for positions
     * it has not created yet, which is why the tag lookups above can return null.
     */
    private class PlayerPagerAdapter extends FragmentPagerAdapter {

        PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case TAB_LIST:
                    fragment = new VisualizerFragment();
                    break;
                case TAB_PLAYBACK:
                    fragment = PlaybackFragment.newInstance();
                    break;
                case TAB_QUEUE:
                    fragment = QueueFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
