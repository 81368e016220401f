/*
 * Robolectric tests of the song lists and their per-song actions: playback, queue, playlists,
 * rename, delete, ringtone, share, details, shuffle, sleep timer and seek bar. They run against
 * audio files copied into a temporary folder, so file changes stay inside one test. setUp copies
 * the music resources there, points MediaLibrary at the copy, resets the static PlaybackState and
 * builds MainActivity. idle is the central pump: it drains the main looper and passes each
 * recorded PlaybackService start intent to one lazily created service, because Robolectric records
 * started services instead of running them. Helpers open a SongListFragment by list type and id,
 * find rows by title by walking the view tree, and reach the service's private MediaPlayer by
 * reflection to check which file is playing and where.
 */
package com.dallavan.musicplayer.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.host.MediaLibrary;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.dallavan.musicplayer.view.CircularSeekBar;
import com.note9music.player.musicnote9.pro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The song lists and their actions as a user reaches them in MainActivity, on the bundled music:
 * Anna Berg / Morning Light / Open Road (id 1, 1 s) and Sunrise (id 2, 1.5 s), Carl Dane / Night
 * Songs / Moonlight (id 3, 2 s), added in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListFragmentTest {

    /**
     * A fresh folder for each test, so a rename or delete in one test never reaches another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Created by idle on the first PlaybackService intent; player() and playing() fail while it is
     * still null, so a song must have been started before they are used.
     */
    private PlaybackService service;
    private File music;

    @Before
    public void setUp() throws Exception {
        // Converts the classpath folder into a Path; this needs the resources to sit in a
        // directory on disk, since Paths.get fails on a URI pointing inside a jar.
        Path from = Paths.get(MediaLibrary.class.getResource("/music").toURI());
        music = temp.newFolder("music");
        // Files.walk returns the root first and each directory before its contents, so folders are
        // created before files are copied into them.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = music.toPath().resolve(from.relativize(path).toString());
                // The root maps onto the music folder, which newFolder has already made, so
                // existing targets are skipped instead of failing the copy.
                if (!Files.exists(to)) {
                    Files.copy(path, to);
                }
            }
        }
        MediaLibrary.install(music);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PlaybackState.songList.clear();
        PlaybackState.playOrder.clear();
        // -1 for the position and id marks that there is no current song.
        PlaybackState.currentPosition = -1;
        PlaybackState.currentSongId = -1;
        PlaybackState.paused = true;
        PlaybackState.completed = false;
        PlaybackState.isPlaying = false;
        // Built after install so the activity reads the copied files.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Lets the main thread run and hands what was sent to PlaybackService to one running service. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The service or the idle can record further start intents while one is being handled, so
        // the loop runs until none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for any other service are taken off the queue and dropped unhandled.
            if (PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    // Created once and then reused, so the controller and its player keep their
                    // state from one command to the next, as a running service would.
                    service = Robolectric.buildService(PlaybackService.class).create().get();
                }
                service.onStartCommand(intent, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SongListFragment open(int type, long id) {
        // The type is an int code; the tests use 0 for all songs, 1 for newest first, 2 for
        // history and 3 for a playlist by id, with 4 and 5 taking a numeric id.
        SongListFragment fragment = SongListFragment.newInstance(type, "Songs", id);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, fragment).addToBackStack(null).commit();
        idle();
        return fragment;
    }

    private static List<String> titles(SongListFragment fragment) {
        // Reads the fragment's private songs field, so order checks do not depend on which rows
        // happen to be laid out.
        return titles(ReflectionHelpers.<List<Song>>getField(fragment, "songs"));
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * Depth-first, parents before children; the first match wins, and null means none was found.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the latest dialog's text field and presses its OK button. */
    private static AlertDialog enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        // The dialog is returned so a caller can check whether an entry was rejected and the
        // dialog left open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The row of the song with this title. */
    private View row(SongListFragment fragment, String title) {
        // Matches on exact title text, so a title must be unique within the list.
        return row(fragment.getView().findViewById(R.id.rv_list_songs), title);
    }

    private View row(View list, String title) {
        // Climbs from the matching text view up to its item_song ancestor; a title that is not
        // shown throws a NullPointerException.
        View view = find(list, v -> v instanceof TextView && title.equals(((TextView) v).getText().toString()));
        while (view.getId() != R.id.item_song) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void tap(SongListFragment fragment, String title) {
        row(fragment, title).performClick();
        idle();
    }

    /** Picks an action in the song's more menu. */
    private void action(SongListFragment fragment, String title, int button) {
        // The more button opens a dialog of actions, and the chosen button is clicked in the
        // latest dialog.
        row(fragment, title).findViewById(R.id.more_action).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private void clickPlayPause() {
        activity.findViewById(R.id.btn_play_pause).performClick();
        idle();
    }

    private MediaPlayer player() {
        // Two reflective hops, the service's controller and then its mediaPlayer, so these private
        // field names must match the code exactly.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "controller"), "mediaPlayer");
    }

    private String playing() {
        // The shadow records the source given to setDataSource, which identifies the file being
        // played.
        return ((DataSource) shadowOf(player()).getDataSource()).toString();
    }

    private String path(String artistAlbum, String title) {
        // Builds the same DataSource form for music/<artist>/<album>/<title>.wav, so its string
        // can be compared with playing().
        return DataSource.toDataSource(new File(music, artistAlbum + "/" + title + ".wav").getPath()).toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void everyListShowsItsSongs() {
        // Type 0 lists every song A to Z.
        assertEquals(Arrays.asList("Moonlight", "Open Road", "Sunrise"), titles(open(0, 0)));
        assertEquals(Arrays.asList("Open Road", "Sunrise"), titles(open(5, 1)));
        assertEquals(Arrays.asList("Moonlight"), titles(open(4, 2)));
        // Type 1 puts the newest first: ids 3, 2, 1 give Moonlight, Sunrise, Open Road.
        assertEquals(Arrays.asList("Moonlight", "Sunrise", "Open Road"), titles(open(1, 0)));

        SharedPreferences prefs = PreferenceUtils.getPreferences(app);
        // The history holds ids 2, 3, 1 with a count of 2, and only Sunrise (id 2) and Moonlight
        // (id 3) are listed, in that order.
        prefs.edit().putString("pref_list_history", "2,3,1,").putInt("pref_num_of_song_history", 2).apply();
        assertEquals(Arrays.asList("Sunrise", "Moonlight"), titles(open(2, 0)));

        // The playlist is made with song 3 and then gets song 1, and it lists them in that order;
        // get(0) is the only playlist that exists.
        AlbumArtUtils.createPlaylist(app, "Mix", 3);
        AlbumArtUtils.addSongToPlaylist(app, "Mix", 1);
        long mix = AlbumArtUtils.getPlaylists(app).get(0).getId();
        assertEquals(Arrays.asList("Moonlight", "Open Road"), titles(open(3, mix)));
    }

    @Test
    public void sortMenuOrdersTheList() {
        SongListFragment fragment = open(0, 0);
        // Each menu item is paired with the order it should produce; time ascending follows the
        // order of addition (ids 1, 2, 3), and descending reverses it.
        int[] items = {R.id.menu_sort_by_za, R.id.menu_sort_order_time_asc, R.id.menu_sort_order_time_desc, R.id.menu_sort_by_az};
        String[][] orders = {{"Sunrise", "Open Road", "Moonlight"}, {"Open Road", "Sunrise", "Moonlight"},
                {"Moonlight", "Sunrise", "Open Road"}, {"Moonlight", "Open Road", "Sunrise"}};
        for (int i = 0; i < items.length; i++) {
            Toolbar toolbar = (Toolbar) fragment.getView().findViewById(R.id.toolbar);
            // Calls the fragment's handler directly instead of going through the menu.
            fragment.onMenuItemClick(toolbar.getMenu().findItem(items[i]));
            assertEquals(Arrays.asList(orders[i]), titles(fragment));
        }
    }

    @Test
    public void tapPlaysThatSongAndPlayResumesIt() {
        SongListFragment fragment = open(5, 1);
        tap(fragment, "Sunrise");
        // Tapping a row starts that file at once.
        assertEquals(path("Anna Berg/Morning Light", "Sunrise"), playing());
        assertTrue(player().isPlaying());

        clickPlayPause();
        assertFalse(player().isPlaying());
        // Another song tapped while one is paused starts that song.
        tap(fragment, "Open Road");
        assertEquals(path("Anna Berg/Morning Light", "Open Road"), playing());
        assertTrue(player().isPlaying());

        // Advances the clock 400 ms so the paused position is at least 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        clickPlayPause();
        int stoppedAt = player().getCurrentPosition();
        assertTrue(stoppedAt >= 400);
        // The paused song tapped again from another list resumes where it stopped.
        tap(open(0, 0), "Open Road");
        // Tapping the same paused song in the all-songs list resumes it instead of restarting it.
        assertEquals(path("Anna Berg/Morning Light", "Open Road"), playing());
        assertTrue(player().isPlaying());
        assertResumedAt(stoppedAt);
        // Playing from the all-songs list loads all three songs into the queue.
        assertEquals(3, PlaybackState.songList.size());

        clickPlayPause();
        stoppedAt = player().getCurrentPosition();
        clickPlayPause();
        assertTrue(player().isPlaying());
        assertResumedAt(stoppedAt);

        // A search result tapped while a song is paused plays that result.
        clickPlayPause();
        // The search screen is added over the current list, not swapped in for it.
        SearchFragment search = SearchFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_layout, search).addToBackStack(null).commit();
        idle();
        row(search.getView().findViewById(R.id.recycler_view), "Moonlight").performClick();
        idle();
        assertEquals(path("Carl Dane/Night Songs", "Moonlight"), playing());
        assertTrue(player().isPlaying());
    }

    private void assertResumedAt(int position) {
        int now = player().getCurrentPosition();
        // Accepts a position from the stopped point up to 100 ms past it; the failure message
        // shows both values.
        assertTrue(now + " after " + position, now >= position && now < position + 100);
    }

    @Test
    public void playNextAndAddToQueue() {
        // Moonlight plays from its album list, so it is the current song before anything is
        // queued.
        tap(open(4, 2), "Moonlight");
        SongListFragment all = open(0, 0);
        action(all, "Sunrise", R.id.btn_add_to_queue);
        assertEquals(app.getString(R.string.msg_add_to_queue), toast());
        // Adding the same song again is refused with the already-in-queue message.
        action(all, "Sunrise", R.id.btn_add_to_queue);
        assertEquals(app.getString(R.string.msg_song_in_queue), toast());
        action(all, "Open Road", R.id.btn_play_next);
        assertEquals(app.getString(R.string.msg_play_next), toast());
        // Play next puts Open Road directly after the current song, ahead of Sunrise, which was
        // queued first.
        assertEquals(Arrays.asList("Moonlight", "Open Road", "Sunrise"), titles(PlaybackState.songList));
        assertEquals(Arrays.asList(1, 2), PlaybackState.playOrder);
        action(all, "Moonlight", R.id.btn_play_next);
        // The current song cannot be set to play next.
        assertEquals(app.getString(R.string.msg_not_add_play_next), toast());
    }

    @Test
    public void addToNewAndExistingPlaylist() {
        SongListFragment fragment = open(0, 0);
        action(fragment, "Sunrise", R.id.btn_add_to_playlist);
        // The add-to-playlist dialog offers to create a new playlist, whose name is typed into the
        // next dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new).performClick();
        idle();
        enter("Road trip");
        idle();
        long id = AlbumArtUtils.getPlaylists(app).get(0).getId();
        assertEquals(Arrays.asList("Sunrise"), titles(AlbumArtUtils.loadPlaylistSongs(app, id)));

        action(fragment, "Moonlight", R.id.btn_add_to_playlist);
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new).performClick();
        idle();
        // Differs from the first name only in case, which is enough to match the existing
        // playlist.
        enter("road TRIP");
        idle();
        // The name exists: after a confirmation its songs are replaced by this one.
        confirm();
        // After confirming, there is still one playlist, now holding only Moonlight.
        assertEquals(1, AlbumArtUtils.getPlaylists(app).size());
        assertEquals(Arrays.asList("Moonlight"), titles(AlbumArtUtils.loadPlaylistSongs(app, id)));
    }

    @Test
    public void renameAndDelete() {
        SongListFragment fragment = open(5, 1);
        action(fragment, "Sunrise", R.id.btn_rename);
        // An empty title is refused with a toast, and the dialog stays open.
        assertTrue(enter("").isShowing());
        assertEquals(app.getString(R.string.msg_song_title_empty), toast());
        enter("Dawn");
        idle();
        File album = new File(music, "Anna Berg/Morning Light");
        // The rename moves the file on disk; the fragment keeps the song in place as the second
        // row, while the album query returns it first.
        assertTrue(new File(album, "Dawn.wav").exists());
        assertFalse(new File(album, "Sunrise.wav").exists());
        assertEquals(Arrays.asList("Open Road", "Dawn"), titles(fragment));
        assertEquals(Arrays.asList("Dawn", "Open Road"), titles(AlbumArtUtils.querySongs(app, "album_id = 1")));

        // Open Road becomes the playing song, so deleting it is refused.
        tap(fragment, "Open Road");
        action(fragment, "Open Road", R.id.btn_delete);
        assertEquals(app.getString(R.string.msg_delete_playing_song), toast());
        action(fragment, "Dawn", R.id.btn_delete);
        // After confirming, the file is deleted and the song is removed from both the fragment and
        // the queue.
        confirm();
        assertFalse(new File(album, "Dawn.wav").exists());
        assertEquals(Arrays.asList("Open Road"), titles(fragment));
        assertEquals(Arrays.asList("Open Road"), titles(PlaybackState.songList));
    }

    @Test
    public void ringtoneShareAndDetails() {
        SongListFragment fragment = open(4, 2);
        action(fragment, "Moonlight", R.id.btn_set_as_ringtone);
        // The ringtone becomes the media-provider URI of song id 3.
        assertEquals("content://media/external/audio/media/3",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));

        action(fragment, "Moonlight", R.id.btn_send);
        // The started activity is a chooser that carries the send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream's URI ends with the file path, with its space encoded as %20.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Night%20Songs/Moonlight.wav"));

        action(fragment, "Moonlight", R.id.btn_details);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(details).getMessage().toString().startsWith("Artist: Carl Dane\nAlbum: Night Songs\nPath: "));
    }

    @Test
    public void eachShuffleIsAFreshPassOverTheList() {
        View shuffle = open(0, 0).getView().findViewById(R.id.btn_shuffle);
        // The first shuffle plays one song to its end; the second must then start a new pass that
        // covers all three songs.
        shuffle.performClick();
        idle();
        finishSong();
        shuffle.performClick();
        idle();
        HashSet<String> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(player().isPlaying());
            played.add(playing());
            finishSong();
        }
        // Three distinct files are played, and playback stops after the third.
        assertEquals(3, played.size());
        assertFalse(player().isPlaying());
    }

    private void finishSong() {
        // Advances by the time left plus 10 ms so completion fires; Moonlight at 0 of 2000 ms
        // takes 2010 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player().getDuration() - player().getCurrentPosition() + 10));
        idle();
    }

    private void chooseTimer(int item) {
        activity.findViewById(R.id.btn_timer).performClick();
        idle();
        // Picks an entry by index in the timer dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void sleepTimerStopsPlayback() {
        tap(open(0, 0), "Moonlight");
        // Repeat all keeps playback going by itself, so only the timer can stop it.
        PlaybackState.repeatAll = true;
        // Off with no timer running changes nothing.
        chooseTimer(0);
        assertTrue(player().isPlaying());
        // Entry 1 stores a 15-minute countdown and turns the timer on.
        chooseTimer(1);
        SharedPreferences prefs = PreferenceUtils.getPreferences(app);
        assertEquals(15, prefs.getInt("pref_time_countdown", 0));
        assertTrue(prefs.getBoolean("pref_enable_timer", false));
        // Still playing after 14 minutes; once the 15th minute passes, playback stops and the
        // timer flag is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(player().isPlaying());
        assertFalse(prefs.getBoolean("pref_enable_timer", true));
    }

    @Test
    public void circularSeekBarSeeks() {
        tap(open(4, 2), "Moonlight");
        CircularSeekBar bar = (CircularSeekBar) activity.findViewById(R.id.seek_bar_duration);
        // A 200×200 layout puts the ring's centre at (100, 100).
        bar.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        // The right-hand point of the ring is a quarter of the song.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // The point (200, 100) lies at the ring's right; progress reads 25, and on Moonlight's 2 s
        // that is 500 ms.
        assertEquals(25, bar.getProgress());
        // The seek is applied when the finger is lifted, and playback resumes near 500 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 100, 0));
        idle();
        assertResumedAt(500);
    }
}
