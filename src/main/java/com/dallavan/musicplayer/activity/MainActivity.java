/*
 * Restores the saved language, wallpaper, shuffle and repeat flags and the last queue, then builds
 * the screen and starts the playback service. PlaybackState is shared across the process, so this
 * activity only fills it when no queue is in memory. Slides and state changes of the panel, and
 * messages posted to the static handler, all go to the PlayerFragment found in player_layout. The
 * wallpaper is applied once after inflation and again on every back stack change. The handler
 * exists from onCreate until onDestroy.
 */
package com.dallavan.musicplayer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dallavan.musicplayer.fragment.EqualizerFragment;
import com.dallavan.musicplayer.fragment.HomeFragment;
import com.dallavan.musicplayer.fragment.PlayerFragment;
import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.service.PlaybackController;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.lorrono.aesadsnetwork.config.AdKeyWriter;
import com.note9music.player.musicnote9.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Locale;

/**
 * The start screen: the home list in content_layout and the player in a sliding panel. handler
 * passes the playback controller's messages on to PlayerFragment.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Non-null only between onCreate and onDestroy; messages with one of the four
     * PlaybackController codes handled below reach PlayerFragment, and other codes are dropped.
     */
    public static Handler handler;

    private SlidingUpPanelLayout panel;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceUtils.getPreferences(this);
        // The language is applied before any view is inflated, so every string follows it.
        String language = prefs.getString("pref_language", null);
        if (language != null) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            // Updating the resources' configuration is what makes string lookups use the saved
            // language; setDefault covers code that formats with Locale.getDefault().
            Configuration config = getResources().getConfiguration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        // super.onCreate runs only after the locale is set, so fragments it restores also see the
        // new language.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        applyWallpaper();
        // The background picker pops itself off the back stack once a choice is saved.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                applyWallpaper();
            }
        });

        // The flags are reloaded from preferences on each creation, with shuffle and both repeat
        // modes off by default.
        PlaybackState.shuffle = prefs.getBoolean("pref_shuffle", false);
        PlaybackState.repeatAll = prefs.getBoolean("pref_repeat_all", false);
        PlaybackState.repeatOne = prefs.getBoolean("pref_repeat_one", false);
        // The saved queue is loaded only when none is in memory, so a running session keeps its
        // list; the shuffle order is rebuilt only when loadLastPlaylist returns true.
        if (PlaybackState.songList.isEmpty() && AlbumArtUtils.loadLastPlaylist(this)) {
            PlaybackState.updateShuffleOrder();
        }

        panel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        panel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float slideOffset) {
                getPlayerFragment().onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState,
                    SlidingUpPanelLayout.PanelState newState) {
                getPlayerFragment().onPanelStateChanged(newState);
            }
        });
        // On recreation the FragmentManager restores both fragments itself; adding them again
        // would stack duplicates in the containers.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, new HomeFragment())
                    .add(R.id.player_layout, PlayerFragment.newInstance())
                    .commit();
        }

        // Each creation replaces the previous handler; the no-argument Handler binds to the looper
        // of the main thread, where onCreate runs.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PlaybackController.MSG_UPDATE_DISPLAY:
                        getPlayerFragment().updateSongInfo();
                        break;
                    case PlaybackController.MSG_PAUSED:
                    case PlaybackController.MSG_PLAYING:
                        getPlayerFragment().refreshControls();
                        break;
                    case PlaybackController.MSG_PROGRESS:
                        // MSG_PROGRESS carries its values as a long[] in obj; PlayerFragment reads
                        // them.
                        getPlayerFragment().updateProgress((long[]) msg.obj);
                        break;
                }
            }
        };

        // The service is started rather than bound, so it is not tied to this activity; the lock
        // screen service starts only when its preference is on, which is off by default.
        startService(new Intent(this, PlaybackService.class));
        if (prefs.getBoolean("pref_enable_lock_screen", false)) {
            startService(new Intent(this, LockService.class));
        }
        AdKeyWriter.launch(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing the static field stops it from holding this destroyed activity through the
        // anonymous handler.
        handler = null;
        super.onDestroy();
    }

    /**
     * 0 is the picture saved by PreferenceUtils.saveWallpaper; any other value is the resource id
     * of a built-in wallpaper.
     */
    private void applyWallpaper() {
        // A missing preference falls back to the first built-in wallpaper.
        int wallpaper = prefs.getInt("pref_wallpaper", R.drawable.wallpaper_1);
        if (wallpaper == 0) {
            // The saved bitmap is wrapped with the resources so it is scaled for the screen
            // density.
            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),
                    PreferenceUtils.loadWallpaper(this)));
        } else {
            getWindow().setBackgroundDrawableResource(wallpaper);
        }
    }

    private PlayerFragment getPlayerFragment() {
        // Looked up by container id on each call rather than cached, so a fragment the
        // FragmentManager recreated is still found.
        return (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_layout);
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        panel.setPanelState(state);
    }

    /**
     * Shows the current song and queue again after the queue was changed outside the service.
     */
    public void refreshPlayer() {
        getPlayerFragment().updateSongInfo();
    }

    /**
     * Same as refreshPlayer: the song info and queue are shown again through
     * PlayerFragment.updateSongInfo.
     */
    public void updateQueue() {
        refreshPlayer();
    }

    public int getAudioSessionId() {
        // Reads the session id from the controller that PlaybackService exposes statically.
        return PlaybackService.getController().getAudioSessionId();
    }

    /**
     * Opens the in-app equalizer over the home screen; the panel is collapsed so it is visible.
     */
    public void showCustomEqualizer() {
        setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // add, not replace, keeps the home fragment under the equalizer; the back stack entry lets
        // back or the toolbar arrow pop it, and that pop also fires the wallpaper listener.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_layout, new EqualizerFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel; only otherwise does it pop the back stack or
        // finish.
        if (panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }
}
