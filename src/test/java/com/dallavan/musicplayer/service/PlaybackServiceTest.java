/*
 * Robolectric tests that run PlaybackService, and in one test LockService, under service
 * controllers and feed them intents the way the system would. setUp resets the static
 * PlaybackState flags and loads the last playlist. It copies that list into songs, so each index
 * names the same song for the whole test. A ShadowMediaPlayer create listener keeps player
 * pointing at the newest MediaPlayer. Each test calls a PlaybackController method, sends an action
 * or clicks a view, then calls deliver, which runs the main looper and routes started-service
 * intents to the matching controller until none remain. The assert helpers then check
 * PlaybackState, the player, preferences, the notification, the widget or the lock window.
 */
package com.dallavan.musicplayer.service;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.musicplayer.host.MediaLibrary;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.note9music.player.musicnote9.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service, its controller, notification, widget and lock screen, driven by the
 * intents the app sends, with the bundled songs (by title: Moonlight 2 s, Open Road 1 s,
 * Sunrise 1.5 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * serviceStoppedMidSongThenBeforeAnySong replaces this controller, and tearDown destroys
     * whichever one it holds last.
     */
    private ServiceController<PlaybackService> playback;
    /**
     * Null except in the lock screen test; while it is null, deliver drops LockService intents and
     * tearDown skips it.
     */
    private ServiceController<LockService> lock;
    /**
     * Reassigned by the create listener on every new MediaPlayer, so it names the most recently
     * created one.
     */
    private MediaPlayer player;
    /**
     * A copy taken at setUp, so the indexes used in assertions stay fixed even if
     * PlaybackState.songList changes later.
     */
    private List<Song> songs;

    @Before
    public void setUp() throws Exception {
        MediaLibrary.install();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceUtils.getPreferences(app);
        // These static flags outlive a test in the same process, so each test starts with shuffle
        // and both repeat modes off and playback paused.
        PlaybackState.shuffle = PlaybackState.repeatAll = PlaybackState.repeatOne = false;
        PlaybackState.paused = true;
        AlbumArtUtils.loadLastPlaylist(app);
        songs = new ArrayList<>(PlaybackState.songList);
        // Registered before the service is created, so a player made during create is captured
        // too.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        playback = Robolectric.buildService(PlaybackService.class).create();
    }

    @After
    public void tearDown() {
        playback.destroy();
        if (lock != null) {
            lock.destroy();
        }
    }

    /** Hands every started intent to its service, as the system does, until all is done. */
    private void deliver() {
        // A do-while because handling an intent, or a task it posts, can start further services;
        // the loop ends only once the looper is idle and no started intent waits.
        do {
            // Runs tasks already posted, such as clicks, broadcasts or call-state changes, so the
            // services they start are in the queue before it is drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                // Intents for any other component are taken off the queue and ignored.
                ServiceController<?> service = name.equals(LockService.class.getName()) ? lock
                        : name.equals(PlaybackService.class.getName()) ? playback : null;
                if (service != null) {
                    // Flags and start id are both 0.
                    service.withIntent(intent).startCommand(0, 0);
                }
            }
            // Runs what the start commands posted; if that starts another service, the peek below
            // repeats the loop.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Used for actions that have no PlaybackController wrapper in these tests, such as action_stop
     * and action_time_countdown.
     */
    private void send(String action) {
        app.startService(new Intent(app, PlaybackService.class).setAction(action));
        deliver();
    }

    private void idle(long millis) {
        // Moves the paused main-looper clock forward, firing every delayed task that falls due,
        // before delivering what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    /** Lets the playing song run to its end. */
    private void finishSong() {
        // Example: a 1500 ms song at position 400 idles 1110 ms; the 10 ms margin carries the
        // clock past the end so the completion runs.
        idle(player.getDuration() - player.getCurrentPosition() + 10);
    }

    /**
     * Checks both the service's bookkeeping and the player's data source built from the song path,
     * so the id and the actual audio must agree.
     */
    private void assertPlaying(int index) {
        assertEquals(songs.get(index).getId(), PlaybackState.currentSongId);
        assertEquals(DataSource.toDataSource(songs.get(index).getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertFalse(PlaybackState.paused);
    }

    /**
     * Checks the player and both PlaybackState flags, since paused and isPlaying are kept
     * separately.
     */
    private void assertStopped() {
        assertFalse(player.isPlaying());
        assertTrue(PlaybackState.paused);
        assertFalse(PlaybackState.isPlaying);
    }

    @Test
    public void controlsActOnTheRightSong() {
        PlaybackController.play(app);
        deliver();
        assertPlaying(0);
        // Lets the player advance so the pause has a non-zero position to keep.
        idle(400);
        PlaybackController.pause(app);
        deliver();
        assertStopped();
        int stoppedAt = player.getCurrentPosition();
        assertTrue(stoppedAt >= 400);
        PlaybackController.play(app);
        deliver();
        assertPlaying(0);
        // Within 50 ms of the paused position, so play resumes rather than restarting the song.
        assertEquals(stoppedAt, player.getCurrentPosition(), 50);
        PlaybackController.next(app);
        deliver();
        assertPlaying(1);
        PlaybackController.previous(app);
        deliver();
        assertPlaying(0);
        send("action_stop");
        assertStopped();
        // Stop must also take the service out of the foreground.
        assertTrue(shadowOf(playback.get()).isForegroundStopped());

        // One shuffled pass plays every song once.
        PlaybackState.shuffle = true;
        PlaybackController.playList(app, 0);
        deliver();
        HashSet<Long> played = new HashSet<>();
        // Three next calls over three songs; a set of three distinct ids means no song repeated in
        // the pass.
        for (int i = 0; i < 3; i++) {
            played.add(PlaybackState.currentSongId);
            PlaybackController.next(app);
            deliver();
        }
        assertEquals(3, played.size());
    }

    @Test
    public void serviceStoppedMidSongThenBeforeAnySong() {
        PlaybackController.play(app);
        deliver();
        playback.destroy();
        // The progress update that was due must not run on the released player.
        idle(600);
        // A new service that never played still finds the equalizer flag of the last one.
        playback = Robolectric.buildService(PlaybackService.class).create();
        // Destroyed before any song plays, so the next create follows a service that never played.
        playback.destroy();
        playback = Robolectric.buildService(PlaybackService.class).create();
    }

    /** A device that refuses the visualizer, as without the record-audio permission. */
    @Implements(Visualizer.class)
    public static class RefusedVisualizer extends ShadowVisualizer {
        @Implementation
        protected void __constructor__(int audioSession) {
            // Throwing from the shadow constructor makes every new Visualizer fail, and the test
            // expects the song to start anyway.
            throw new RuntimeException("Cannot initialize Visualizer engine, error: -1");
        }
    }

    @Test
    @Config(shadows = RefusedVisualizer.class)
    public void songPlaysWithoutAVisualizer() {
        PlaybackController.play(app);
        deliver();
        assertPlaying(0);
        assertTrue(PlaybackState.isPlaying);
    }

    /**
     * Expects exactly three songs left to play with repeat off: each must be playing when checked,
     * and after the third ends nothing follows.
     */
    private void assertEachSongPlaysOnceThenStops() {
        HashSet<Long> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(player.isPlaying());
            played.add(PlaybackState.currentSongId);
            finishSong();
        }
        assertEquals(3, played.size());
        assertStopped();
    }

    @Test
    public void endOfSongFollowsRepeatAndShuffle() {
        PlaybackController.play(app);
        deliver();
        // With repeat and shuffle off the songs play in order 0, 1, 2 and then stop.
        finishSong();
        assertPlaying(1);
        finishSong();
        finishSong();
        assertStopped();
        // After the stop the position stays on the last index, 2, rather than resetting.
        assertEquals(2, PlaybackState.currentPosition);

        PlaybackState.repeatAll = true;
        PlaybackController.play(app);
        deliver();
        finishSong();
        // Resuming at index 2 with repeatAll on, the song's end wraps to index 0.
        assertPlaying(0);

        PlaybackState.repeatOne = true;
        finishSong();
        // repeatAll is still true here, so repeatOne must take precedence and replay index 0.
        assertPlaying(0);
        finishSong();
        assertPlaying(0);

        // Repeat off as PlayerFragment turns it off: flags and message 10.
        PlaybackState.repeatAll = PlaybackState.repeatOne = false;
        // Sent straight to the static handler; it runs at the next looper idle, inside the deliver
        // below.
        PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, false));
        PlaybackState.shuffle = true;
        PlaybackController.playList(app, 0);
        deliver();
        assertEachSongPlaysOnceThenStops();
    }

    @Test
    public void callPausesAndResumesOnlyWhatItPaused() {
        ShadowTelephonyManager phone = phone();
        PlaybackController.play(app);
        deliver();
        // Ringing pauses music that was playing.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        deliver();
        assertStopped();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        deliver();
        // Call end resumes the same song because the call was what paused it.
        assertPlaying(0);

        PlaybackController.pause(app);
        deliver();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Both changes happen before deliver; the user had already paused, so the call's end must
        // leave playback stopped.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        deliver();
        assertStopped();
    }

    @Test
    public void mediaButtonOnceTogglesTwiceSkips() throws Exception {
        // The system hands a headset press to the session through its binder.
        MediaSessionCompat session = ReflectionHelpers.getField(PlaybackService.getController(), "mediaSession");
        ISessionCallback system = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        PlaybackController.play(app);
        deliver();
        press(system, 1);
        assertStopped();
        press(system, 1);
        assertPlaying(0);
        // Two presses in quick succession skip to the next song instead of toggling twice.
        press(system, 2);
        assertPlaying(1);
    }

    private void press(ISessionCallback system, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            system.onMediaButton("system", 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), 0, null);
            // Presses 100 ms apart, close enough to count as one double press.
            idle(100);
        }
        // The longer wait lets the pending press count settle before the caller asserts.
        idle(500);
    }

    @Test
    public void historyIsSavedNewestFirstAndTrimmed() {
        // Limits the history to two entries.
        prefs.edit().putInt("pref_num_of_song_history", 2).apply();
        PlaybackController.play(app);
        deliver();
        PlaybackController.next(app);
        deliver();
        PlaybackController.next(app);
        deliver();
        // After songs 0, 1, 2 the list is newest first with a trailing comma per id, and song 0
        // was trimmed away: 2,1,
        assertEquals(songs.get(2).getId() + "," + songs.get(1).getId() + ",",
                prefs.getString("pref_list_history", ""));
        PlaybackController.previous(app);
        deliver();
        // Going back to song 1 moves it to the front instead of adding a duplicate: 1,2,
        assertEquals(songs.get(1).getId() + "," + songs.get(2).getId() + ",",
                prefs.getString("pref_list_history", ""));
    }

    @Test
    public void sleepTimerStopsPlaybackAndClearsItsSettings() {
        prefs.edit().putInt("pref_time_countdown", 1).putInt("pref_start_time", 5)
                .putBoolean("pref_enable_timer", true).apply();
        // Repeat all keeps the short songs cycling, so only the timer can end playback.
        PlaybackState.repeatAll = true;
        PlaybackController.play(app);
        deliver();
        send("action_time_countdown");
        idle(59000);
        assertTrue(player.isPlaying());
        // Still playing at 59 s and stopped by 61 s, so a countdown of 1 fires after one minute.
        idle(2000);
        assertStopped();
        // After firing, the timer resets all three of its preferences.
        assertEquals(0, prefs.getInt("pref_time_countdown", -1));
        assertEquals(0, prefs.getInt("pref_start_time", -1));
        assertFalse(prefs.getBoolean("pref_enable_timer", true));
    }

    @Test
    public void notificationShowsThePlayingSong() {
        PlaybackController.play(app);
        deliver();
        Notification notification = shadowOf(playback.get()).getLastForegroundNotification();
        assertEquals(songs.get(0).getTitle(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(songs.get(0).getArtist(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Three actions with the middle one sending action_pause while a song plays.
        assertEquals(3, notification.actions.length);
        assertEquals("action_pause", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void widgetShowsTheSongAndCyclesShuffleAndRepeat() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Builds a widget from the real layout, so clicks go through the provider's pending
        // intents.
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        assertIcon(R.drawable.ic_play, widgets.getViewFor(id), R.id.btn_play_pause);
        widgets.getViewFor(id).findViewById(R.id.btn_play_pause).performClick();
        deliver();
        assertPlaying(0);
        assertIcon(R.drawable.ic_pause, widgets.getViewFor(id), R.id.btn_play_pause);
        widgets.getViewFor(id).findViewById(R.id.btn_next_song).performClick();
        deliver();
        assertPlaying(1);
        assertEquals(songs.get(1).getTitle(), text(widgets.getViewFor(id), R.id.song_title));

        widgets.getViewFor(id).findViewById(R.id.btn_shuffle).performClick();
        deliver();
        // The widget's shuffle click is stored in preferences as well as shown by the icon.
        assertTrue(prefs.getBoolean("pref_shuffle", false));
        assertIcon(R.drawable.ic_shuffle, widgets.getViewFor(id), R.id.btn_shuffle);
        // The songs that end move through the rest of the queue, each once.
        assertEachSongPlaysOnceThenStops();

        // From repeat off, each click steps to all, then one, then off again; only repeat-one
        // makes the player loop.
        int[] icons = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_non_repeat};
        for (int icon : icons) {
            widgets.getViewFor(id).findViewById(R.id.btn_repeat).performClick();
            deliver();
            assertIcon(icon, widgets.getViewFor(id), R.id.btn_repeat);
            assertEquals(icon == R.drawable.ic_repeat_one, player.isLooping());
        }
        // After the full cycle repeat all is saved as off again.
        assertFalse(prefs.getBoolean("pref_repeat_all", true));
    }

    @Test
    public void lockScreenShowsTheSongAndComesBackAfterACall() {
        // With the lock screen disabled, screen off must add no window.
        prefs.edit().putBoolean("pref_enable_lock_screen", false).apply();
        // Created so deliver has a controller for the LockService intents the screen-off broadcast
        // leads to.
        lock = Robolectric.buildService(LockService.class).create();
        PlaybackController.play(app);
        deliver();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        deliver();
        assertNull(lockView());
        prefs.edit().putBoolean("pref_enable_lock_screen", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        deliver();
        assertEquals(songs.get(0).getTitle(), text(lockView(), R.id.song_title));

        lockView().findViewById(R.id.btn_next_song).performClick();
        deliver();
        assertPlaying(1);
        assertEquals(songs.get(1).getTitle(), text(lockView(), R.id.song_title));
        lockView().findViewById(R.id.btn_play_pause).performClick();
        deliver();
        assertStopped();
        assertIcon(R.drawable.ic_play, lockView(), R.id.btn_play_pause);

        ShadowTelephonyManager phone = phone();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        deliver();
        // A ringing call removes the lock window, and the call's end brings it back on the song
        // that was current.
        assertNull(lockView());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        deliver();
        assertEquals(songs.get(1).getTitle(), text(lockView(), R.id.song_title));

        lockView().findViewById(R.id.btn_back).performClick();
        // No deliver is needed here; the click removes the window directly.
        assertNull(lockView());
    }

    private ShadowTelephonyManager phone() {
        // Taken from the service's context so the call state reaches the listener the service
        // registered.
        return shadowOf((TelephonyManager) playback.get().getSystemService(Context.TELEPHONY_SERVICE));
    }

    private View lockView() {
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) lock.get().getSystemService(Context.WINDOW_SERVICE));
        // Returns the first view added through the window manager, or null when the lock screen is
        // not showing.
        return windows.getViews().isEmpty() ? null : windows.getViews().get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertIcon(int drawable, View root, int id) {
        // Compares the resource id the drawable was created from, so the icon is identified
        // without pixel checks.
        assertEquals(drawable, shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId());
    }
}
