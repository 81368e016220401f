package com.dallavan.musicplayer.activity;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.musicplayer.host.MediaLibrary;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.note9music.player.musicnote9.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private MainActivity activity;
    private PlaybackService service;

    @Before
    public void setUp() throws Exception {
        MediaLibrary.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PlaybackState.songList.clear();
        PlaybackState.playOrder.clear();
        PlaybackState.currentPosition = -1;
        PlaybackState.paused = true;
        PlaybackState.completed = false;
        PlaybackState.isPlaying = false;
        prefs = PreferenceUtils.getPreferences(app);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Runs the main thread and hands what was sent to PlaybackService to one running service. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(PlaybackService.class).create().get();
                }
                service.onStartCommand(intent, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private SlidingUpPanelLayout.PanelState panel() {
        return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void explore() {
        start();
        System.out.println("songs " + PlaybackState.songList.size() + " panel " + panel());
        click(R.id.ll_playback_control);
        System.out.println("panel " + panel());
        activity.onBackPressed();
        idle();
        System.out.println("panel " + panel());
        System.out.println("service " + service + " controller " + PlaybackService.getController());
        activity.findViewById(R.id.btn_play_pause).performClick();
        System.out.println("next " + shadowOf(app).peekNextStartedService());
        idle();
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " paused " + PlaybackState.paused);
        System.out.println("playing " + PlaybackState.isPlaying + " icon " + (icon(R.id.iv_play_pause) == R.drawable.ic_pause));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        idle();
        System.out.println("pager " + pager.getCurrentItem() + " " + activity.getSupportFragmentManager().findFragmentById(R.id.player_layout).getChildFragmentManager().getFragments());
    }
}
