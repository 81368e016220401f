/*
 * Robolectric tests that drive MainActivity through its views and check the shared PlaybackState,
 * the preferences and the MediaPlayer held by the PlaybackService controller. setUp resets the
 * library and the static queue, and start() builds the activity. After each user action, idle()
 * runs the main looper and hands intents sent to PlaybackService to a service built here, because
 * Robolectric only records started services. Views are located by their text through row() and
 * find(), and slide() steps the sliding panel until its state settles.
 */
package com.dallavan.musicplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.musicplayer.fragment.AlbumListFragment;
import com.dallavan.musicplayer.fragment.ArtistListFragment;
import com.dallavan.musicplayer.fragment.EqualizerFragment;
import com.dallavan.musicplayer.fragment.PlaybackFragment;
import com.dallavan.musicplayer.fragment.PlayerFragment;
import com.dallavan.musicplayer.fragment.QueueFragment;
import com.dallavan.musicplayer.fragment.SearchFragment;
import com.dallavan.musicplayer.fragment.SettingFragment;
import com.dallavan.musicplayer.fragment.SongListFragment;
import com.dallavan.musicplayer.fragment.VisualizerFragment;
import com.dallavan.musicplayer.host.MediaLibrary;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.note9music.player.musicnote9.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity as a new user meets it, on the bundled music: Open Road (id 1) and Sunrise (id 2)
 * by Anna Berg, Moonlight (id 3) by Carl Dane, added in that order. The restored queue is all
 * songs by title.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new folder for each test, removed afterwards, holds the picked picture file.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences the app reads, so tests can seed settings before
     * start() and check what the app stored.
     */
    private final SharedPreferences prefs = PreferenceUtils.getPreferences(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Created on the first intent that idle() delivers and then reused, so all of one test's
     * commands reach a single service, as on a device.
     */
    private PlaybackService service;

    @Before
    public void setUp() throws Exception {
        // Runs before any start(), so the activity's first load finds the music described above.
        MediaLibrary.install();
        // AsyncTasks run inline on the calling thread, so background loads finish inside click()
        // and idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PlaybackState is static and outlives each test in the same process; its final lists are
        // cleared in place and the flags are reset to nothing playing.
        PlaybackState.songList.clear();
        PlaybackState.playOrder.clear();
        PlaybackState.paused = true;
        PlaybackState.isPlaying = false;
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Runs the main thread and hands what was sent to PlaybackService to one running service. */
    private void idle() {
        // Fifty milliseconds lets posted work and short delays run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        // getNextStartedService removes each recorded intent, and the loop repeats because
        // delivering one can start more.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are removed here without being run.
            if (PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(PlaybackService.class).create().get();
                }
                // Delivered straight to onStartCommand with flags 0 and start id 0.
                service.onStartCommand(intent, 0, 0);
            }
            // Running the looper after each delivery lets the service's posted work finish before
            // the next intent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets the panel slide frame by frame, as drawing does on a device. */
    private void slide() {
        // Forty steps of 20 ms give the slide 800 ms, and each computeScroll call moves the panel
        // one step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.findViewById(R.id.sliding_layout).computeScroll();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void back() {
        // Calls onBackPressed directly rather than sending a key event.
        activity.onBackPressed();
        idle();
    }

    private Fragment content() {
        // Screens replace each other in content_layout, so this returns whichever screen is shown
        // now.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private Toolbar toolbar() {
        // Works only while the shown screen has its own toolbar.
        return (Toolbar) content().getView().findViewById(R.id.toolbar);
    }

    private PanelState panel() {
        return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState();
    }

    private int icon(int id) {
        // Compares icons by the resource id Robolectric recorded for the drawable, not by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private MediaPlayer player() {
        // Reads the controller's private mediaPlayer field by reflection, so renaming that field
        // breaks these tests.
        return ReflectionHelpers.getField(PlaybackService.getController(), "mediaPlayer");
    }

    /** The row (with this id) holding a text that starts with text. */
    private static View row(View view, String text, int rowId) {
        // The first match in depth-first order wins; if no view holds the text, found is null and
        // the climb throws, failing the test.
        View found = find(view, text);
        while (found.getId() != rowId) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View find(View view, String text) {
        // startsWith lets a text with more after the searched words still match.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        // The instanceof check in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void homeReachesEveryList() {
        AlbumArtUtils.createPlaylist(app, "Mix", 3);
        start();
        // Each entry's index in this array is the list type it must open: songs 0, recently added
        // 1, history 2.
        int[] songLists = {R.id.home_songs, R.id.home_recently_added, R.id.home_history};
        for (int type = 0; type < songLists.length; type++) {
            click(songLists[type]);
            assertEquals(type, ((SongListFragment) content()).musicListType);
            back();
        }
        // screens and entries are paired by index.
        Class<?>[] screens = {AlbumListFragment.class, ArtistListFragment.class, SettingFragment.class};
        int[] entries = {R.id.home_albums, R.id.home_artists, R.id.home_settings};
        for (int i = 0; i < entries.length; i++) {
            click(entries[i]);
            assertEquals(screens[i], content().getClass());
            back();
        }
        // Search sits in the toolbar menu, so it is triggered through the menu rather than by a
        // view click.
        toolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        idle();
        assertTrue(content() instanceof SearchFragment);
        back();

        // A tap on the row's background opens the playlist as list type 3, titled with its name.
        row(activity.findViewById(R.id.rv_playlist), "Mix", R.id.item_playlist)
                .findViewById(R.id.playlist_background).performClick();
        idle();
        assertEquals(3, ((SongListFragment) content()).musicListType);
        assertEquals("Mix", ((SongListFragment) content()).getTitle());
        back();

        // Recently added songs, newest first; a tap plays one.
        View recent = activity.findViewById(R.id.rv_recently_added);
        // Moonlight has the highest id, being added last, so it heads the list.
        assertEquals("Moonlight", text(((ViewGroup) recent).getChildAt(0), R.id.song_title));
        row(recent, "Sunrise", R.id.item_song).performClick();
        idle();
        // Id 2 is Sunrise, now loaded and shown in play_song_layout.
        assertEquals(2, PlaybackState.currentSongId);
        assertTrue(player().isPlaying());
        assertEquals("Sunrise", text(activity.findViewById(R.id.play_song_layout), R.id.song_title));
    }

    /**
     * Opens a playlist row's action dialog and presses one of its buttons.
     */
    private void playlistAction(String name, int button) {
        row(activity.findViewById(R.id.rv_playlist), name, R.id.item_playlist)
                .findViewById(R.id.more_action).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private List<String> playlistNames() {
        List<String> names = new ArrayList<>();
        for (Playlist playlist : AlbumArtUtils.getPlaylists(app)) {
            names.add(playlist.getTitle());
        }
        return names;
    }

    @Test
    public void playlistMoreActions() {
        AlbumArtUtils.createPlaylist(app, "Mix", 2);
        AlbumArtUtils.addSongToPlaylist(app, "Mix", 3);
        AlbumArtUtils.createPlaylist(app, "Road", 1);
        start();
        // The queue restored by title starts as Moonlight, Open Road, Sunrise.
        playlistAction("Mix", R.id.btn_play_next);
        assertEquals(Arrays.asList("Moonlight", "Sunrise", "Open Road"), titles(PlaybackState.songList));

        // The queue becomes Mix in its own order; shuffling lives in PlaybackState.playOrder, so
        // songList is not reordered.
        playlistAction("Mix", R.id.btn_shuffle);
        assertEquals(Arrays.asList("Sunrise", "Moonlight"), titles(PlaybackState.songList));
        assertTrue(PlaybackState.shuffle);
        assertTrue(player().isPlaying());

        playlistAction("Road", R.id.btn_add_to_queue);
        assertEquals(Arrays.asList("Sunrise", "Moonlight", "Open Road"), titles(PlaybackState.songList));

        playlistAction("Road", R.id.btn_rename);
        // The rename dialog's custom view is the name field.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Trip");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Mix", "Trip"), playlistNames());
        assertTrue(find(activity.findViewById(R.id.rv_playlist), "Trip") != null);

        // Delete asks for confirmation, and the positive button confirms it.
        playlistAction("Mix", R.id.btn_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Trip"), playlistNames());
    }

    @Test
    public void miniPlayerOpensAndClosesThePanel() {
        start();
        // Held from before the slide, to check that it hides while the panel is expanded and comes
        // back fully opaque once it collapses.
        View miniControls = activity.findViewById(R.id.playback_controls_layout);
        click(R.id.ll_playback_control);
        slide();
        assertEquals(PanelState.EXPANDED, panel());
        assertEquals(View.GONE, miniControls.getVisibility());
        click(R.id.btn_back);
        slide();
        assertEquals(PanelState.COLLAPSED, panel());
        assertEquals(View.VISIBLE, miniControls.getVisibility());
        assertEquals(1f, miniControls.getAlpha(), 0f);

        click(R.id.ll_playback_control);
        slide();
        // Back with the panel open collapses it and keeps the activity; only the next back
        // finishes it.
        back();
        slide();
        assertEquals(PanelState.COLLAPSED, panel());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerControlsAndTheirIcons() {
        start();
        // Starts the restored current song, Moonlight, and both play buttons switch to the pause
        // icon.
        click(R.id.btn_play_pause);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause, icon(R.id.iv_play_pause));
        assertEquals(R.drawable.ic_pause, icon(R.id.iv_play_pause_playback));
        click(R.id.btn_play_pause);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play, icon(R.id.iv_play_pause));
        // Next from Moonlight goes to Open Road, the next title, and keeps playing.
        click(R.id.btn_next_song);
        assertEquals("Open Road", text(activity.findViewById(R.id.play_song_layout), R.id.song_title));
        assertTrue(player().isPlaying());
        // Previous from Open Road returns to Moonlight, id 3.
        click(R.id.btn_pre_song_playback);
        assertEquals(3, PlaybackState.currentSongId);

        click(R.id.btn_shuffle);
        assertTrue(PlaybackState.shuffle);
        assertEquals(R.drawable.ic_shuffle, icon(R.id.iv_shuffle));
        click(R.id.btn_shuffle);
        assertEquals(R.drawable.ic_no_shuffle, icon(R.id.iv_shuffle));

        // Each press moves to the next repeat mode (all, one, none), and only repeat-one makes the
        // player loop.
        int[] repeatIcons = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_non_repeat};
        boolean[] repeatOne = {false, true, false};
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_repeat);
            assertEquals(repeatIcons[i], icon(R.id.iv_repeat));
            assertEquals(repeatOne[i], player().isLooping());
        }

        click(R.id.btn_like);
        assertEquals(R.drawable.ic_btn_like_enable, icon(R.id.iv_like));
        // Favorites are stored as "id," entries, here the playing song's id 3.
        assertEquals("3,", prefs.getString("pref_list_favorites", ""));
        click(R.id.btn_like);
        assertEquals(R.drawable.ic_btn_like, icon(R.id.iv_like));
        assertEquals("", prefs.getString("pref_list_favorites", null));
    }

    @Test
    public void turningThePhoneKeepsTheSongPlaying() {
        start();
        click(R.id.btn_play_pause);
        // "+land" switches the orientation; controller.get() gives whichever activity is in place
        // afterwards, which is why it is used instead of the field.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        idle();
        // Playback is held by the service, so it carries on through the change.
        assertTrue(player().isPlaying());
        assertEquals("Moonlight", text(controller.get().findViewById(R.id.playback_controls_layout), R.id.playback_song_title));
    }

    @Test
    public void shuffleRestoredAtStartPlaysEachSongOnce() {
        // Saved before start() so the activity restores shuffle at launch.
        prefs.edit().putBoolean("pref_shuffle", true).apply();
        start();
        click(R.id.btn_play_pause);
        HashSet<Long> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(player().isPlaying());
            played.add(PlaybackState.currentSongId);
            // Idling for the time left plus 10 ms lets the song finish, and its completion moves
            // playback on to the next song.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player().getDuration() - player().getCurrentPosition() + 10));
            idle();
        }
        // Three distinct ids over three songs means none played twice, and with no repeat the
        // player then stops.
        assertEquals(3, played.size());
        assertFalse(player().isPlaying());
    }

    @Test
    public void volumeDialogStepsTheMusicVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        start();
        click(R.id.btn_volume);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar_volume).getRootView();
        dialog.findViewById(R.id.btn_volume_up).performClick();
        // Each button moves the volume one step: 5 up to 6, then down twice to 4, and the seek bar
        // follows.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.findViewById(R.id.btn_volume_down).performClick();
        dialog.findViewById(R.id.btn_volume_down).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, ((SeekBar) dialog.findViewById(R.id.seek_bar_volume)).getProgress());
    }

    /**
     * Showing the page makes the pager create it; the pager adapter tags each page
     * "android:switcher:" plus the pager id and the position.
     */
    private Fragment page(int position) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(position);
        idle();
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.player_layout);
        return player.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private boolean marked(View queue, String title) {
        // The ic_selected mark shows on the song now playing.
        return row(queue, title, R.id.item_song).findViewById(R.id.ic_selected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playerPagesAndQueue() {
        start();
        click(R.id.btn_play_pause);
        assertTrue(page(0) instanceof VisualizerFragment);
        assertTrue(page(1) instanceof PlaybackFragment);
        Fragment queuePage = page(2);
        assertTrue(queuePage instanceof QueueFragment);
        View queue = queuePage.getView().findViewById(R.id.recycler_view);
        assertTrue(marked(queue, "Moonlight"));
        assertFalse(marked(queue, "Open Road"));

        row(queue, "Open Road", R.id.item_song).performClick();
        idle();
        assertEquals(1, PlaybackState.currentSongId);
        assertTrue(player().isPlaying());
        // Index 1 of songList is Open Road in title order, and the player's source must be its
        // path.
        assertEquals(DataSource.toDataSource(PlaybackState.songList.get(1).getPath()), shadowOf(player()).getDataSource());
        assertTrue(marked(queue, "Open Road"));
        assertFalse(marked(queue, "Moonlight"));

        row(queue, "Moonlight", R.id.item_song).findViewById(R.id.more_action).performClick();
        idle();
        Dialog actions = ShadowDialog.getLatestDialog();
        // Play next is hidden for songs already in the queue.
        assertEquals(View.GONE, actions.findViewById(R.id.btn_play_next).getVisibility());
        actions.findViewById(R.id.btn_details).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Artist: Carl Dane\nAlbum: Night Songs"));
    }

    @Test
    public void customEqualizerWhenNoSystemPanel() {
        start();
        click(R.id.btn_play_pause);
        Equalizer equalizer = PlaybackService.getController().getEqualizer();
        // Robolectric's equalizer has no level range (0..0) or band levels of its own; a device's has.
        equalizer.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            equalizer.setBandLevel(band, (short) 0);
        }
        // From here Robolectric throws when no activity handles a started intent, as on a device
        // with no system equalizer panel, and the assertions then expect the app's own equalizer
        // screen.
        shadowOf(app).checkActivities(true);
        click(R.id.ll_playback_control);
        slide();
        click(R.id.btn_equalizer);
        slide();
        assertTrue(content() instanceof EqualizerFragment);
        assertEquals(PanelState.COLLAPSED, panel());

        click(R.id.switch_enable_equalizer);
        assertTrue(equalizer.getEnabled());
        assertTrue(prefs.getBoolean("pref_enable_equalizer", false));
        LinearLayout bands = (LinearLayout) activity.findViewById(R.id.band_layout);
        // Each band takes two children, with the seek bar second, so child 1 is band 0's bar.
        assertEquals(2 * equalizer.getNumberOfBands(), bands.getChildCount());
        SeekBar first = (SeekBar) bands.getChildAt(1);
        // Progress counts up from the lowest level, so level 0 in -1500..1500 is progress 1500.
        assertEquals(1500, first.getProgress());
        // One key step is a twentieth of the 3000 span, 150, so band 0 moves from level 0 to 150.
        first.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(150, equalizer.getBandLevel((short) 0));
    }

    @Test
    public void searchFiltersByTitleAndPlaysAResult() {
        start();
        toolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        idle();
        View view = content().getView();
        RecyclerView results = (RecyclerView) view.findViewById(R.id.recycler_view);
        assertEquals(3, results.getAdapter().getItemCount());
        SearchView field = (SearchView) view.findViewById(R.id.search);
        field.setQuery("xyz", false);
        // A query with no match hides the list.
        assertEquals(View.GONE, results.getVisibility());
        field.setQuery("", false);
        assertEquals(View.VISIBLE, results.getVisibility());
        // The empty query shows every song again, with no empty-list text.
        assertEquals(View.GONE, view.findViewById(R.id.text_no_item).getVisibility());
        // Upper case still matches Moonlight, so matching ignores case.
        field.setQuery("LIGHT", false);
        idle();
        assertEquals(1, results.getAdapter().getItemCount());
        row(results, "Moonlight", R.id.item_song).performClick();
        idle();
        slide();
        // Playing a result replaces the queue with the results, opens the player panel and leaves
        // search.
        assertEquals(Arrays.asList("Moonlight"), titles(PlaybackState.songList));
        assertTrue(player().isPlaying());
        assertEquals(PanelState.EXPANDED, panel());
        assertFalse(content() instanceof SearchFragment);
    }

    /** Picks an entry of the shown choice dialog. */
    private void choose(int item) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void settingsLanguageHistoryAndLockScreen() {
        start();
        click(R.id.home_settings);
        click(R.id.language);
        // Entry 3 stores "fr" and asks for a restart by toast.
        choose(3);
        assertEquals("fr", prefs.getString("pref_language", null));
        assertEquals(app.getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());

        click(R.id.num_of_song_history);
        choose(0);
        // Entry 0 sets 10 songs, and the row shows the new count.
        assertEquals(10, prefs.getInt("pref_num_of_song_history", 0));
        assertEquals("10", text(activity.findViewById(R.id.num_of_song_history), R.id.num_of_song));

        // The first launch turns the lock screen on.
        click(R.id.enable_lock_screen);
        // Turning the option off stops LockService.
        assertFalse(prefs.getBoolean("pref_enable_lock_screen", true));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Uses performClick rather than click(), so idle() cannot remove the LockService start
        // intent before peekNextStartedService reads it.
        activity.findViewById(R.id.enable_lock_screen).performClick();
        assertTrue(prefs.getBoolean("pref_enable_lock_screen", false));
        assertEquals(LockService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        // A new activity applies the stored language at launch.
        start();
        assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void backgroundBuiltInOrPickedPicture() throws Exception {
        start();
        click(R.id.home_settings);
        click(R.id.change_background);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.rv_wallpaper);
        assertEquals(4, grid.getAdapter().getItemCount());
        ImageView cell = (ImageView) grid.getChildAt(3).findViewById(R.id.iv_wallpaper);
        // This cell's picture loads outside the looper, so the wait sleeps in real time, up to 200
        // × 50 ms = 10 s, idling between sleeps.
        for (int i = 0; i < 200 && cell.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(cell.getDrawable() != null);
        // Picking a built-in entry sets it as the window background and returns to settings.
        grid.getChildAt(1).performClick();
        idle();
        assertTrue(content() instanceof SettingFragment);
        assertEquals(R.drawable.wallpaper_2, shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());

        click(R.id.change_background);
        click(R.id.btn_create_new);
        // A 30x40 PNG is smaller than any screen, so decodeImage keeps it at full size and the
        // background ends up 30 pixels wide.
        File picture = temp.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the file back as if the picker activity had returned it.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        assertEquals(0, prefs.getInt("pref_wallpaper", -1));
        assertTrue(content() instanceof SettingFragment);
        assertEquals(30, ((BitmapDrawable) activity.getWindow().getDecorView().getBackground()).getBitmap().getWidth());

        // The user cancels the wait and leaves the picker before the picture is saved.
        click(R.id.change_background);
        click(R.id.btn_create_new);
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Backing out of the progress dialog and popping the picker screen must still leave
        // settings showing.
        ShadowDialog.getLatestDialog().onBackPressed();
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(content() instanceof SettingFragment);
    }

    @Test
    public void feedbackAndAbout() {
        start();
        click(R.id.home_settings);
        click(R.id.feedback);
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        click(R.id.about);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(": 2.12.125"));
    }
}
