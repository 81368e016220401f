/*
 * Robolectric tests that drive MainActivity through its home entries and check what the rows of
 * the song, album, artist and search lists show and how they respond to taps, long presses and
 * toolbar menu items. setUp resets the static PlaybackState and the shared image loader's memory
 * cache so that nothing carries over from an earlier test. Each test then calls start, which
 * writes the layout preference before the activity is built so the first screen reads it.
 * openHome, texts and press click a home entry, read one text view from each laid-out row and
 * simulate finger touches, idling the main looper after each step. await polls because art loading
 * runs on background threads while the main looper only advances when idled.
 */
package com.dallavan.musicplayer.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.fragment.HomeFragment;
import com.dallavan.musicplayer.fragment.PlaylistActionDialog;
import com.dallavan.musicplayer.fragment.SongListFragment;
import com.dallavan.musicplayer.host.MediaLibrary;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.note9music.player.musicnote9.pro.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list rows as the screens of MainActivity show them, on the bundled music: Anna Berg /
 * Morning Light / Open Road, Sunrise and Carl Dane / Night Songs / Moonlight.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

    /**
     * Set by start; the helpers that use it only work after a test has called start.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Called before any activity is built, since every test expects the songs described above
        // as soon as MainActivity comes up.
        MediaLibrary.install();
        // Runs each AsyncTask's background work synchronously on the calling thread, so a list
        // load has finished by the next looper idle instead of racing on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PlaybackState is static and lives for the whole test JVM, so the queue and play flags
        // are reset here; otherwise a song made current in one test would still be current in the
        // next.
        PlaybackState.songList.clear();
        PlaybackState.playOrder.clear();
        PlaybackState.paused = true;
        PlaybackState.isPlaying = false;
        // Art that an earlier test registered stays in the shared loader's memory cache.
        ImageLoader.getInstance().clearMemoryCache();
    }

    /** Starts MainActivity; listMode sets pref_is_grid, which is true for the one-column list. */
    private void start(boolean listMode) {
        // commit is synchronous, so the value is stored before the activity on the next line reads
        // it; start(true) yields the one-column LinearLayoutManager that gridMenuUsesSpanCount
        // asserts.
        PreferenceUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_is_grid", listMode).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() drives the activity to resumed, but work it posted, such as fragment
        // transactions and list loads, stays queued on the paused main looper until this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a home entry and returns the fragment it puts in content_layout. */
    private Fragment openHome(int entry) {
        activity.findViewById(entry).performClick();
        // Lets the transaction started by the click commit; without it, findFragmentById would
        // still return the home fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** Idles the main thread until the condition holds; image loaders work on real threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about 10 s in all; each round idles the main
        // looper so that results posted by loader threads are delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the last round fails the test here rather than hanging it.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads only rows that are currently attached, in child order, which matches adapter order
     * here because the short lists fit on screen.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static RecyclerView songList(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.rv_list_songs);
    }

    private static View icon(RecyclerView list, int row) {
        // Looks the row up by adapter position rather than child index so the result stays right
        // after a rebind; a position without a bound holder throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ic_selected);
    }

    /** Touches a row the way a finger does; a long press holds it past the long-press timeout. */
    private static void press(RecyclerView list, int row, boolean longPress) {
        // The row is picked by child index, and both events land 5 px inside its top-left corner
        // so the hit test resolves to that row.
        View child = list.getChildAt(row);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, child.getLeft() + 5, child.getTop() + 5, 0));
        if (longPress) {
            // Advancing the paused clock past the long-press timeout, plus a 200 ms margin, lets
            // the posted long-press check fire while the finger is still down; without it,
            // ACTION_UP follows at once and counts as a click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, child.getLeft() + 5, child.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void songRowsShowTitlesAndGradientWithoutArt() throws Exception {
        start(false);
        RecyclerView list = songList(openHome(R.id.home_songs));
        // Titles come A to Z, not in the order the songs were added.
        assertEquals(Arrays.asList("Moonlight", "Open Road", "Sunrise"), texts(list, R.id.song_title));
        assertEquals(Arrays.asList("Carl Dane", "Anna Berg", "Anna Berg"), texts(list, R.id.song_artist));
        // The media provider has no album art, so each row keeps its gradient placeholder.
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            // Visibility changes only after the image loader has given up on a background thread,
            // so it is polled rather than read once.
            await(() -> row.findViewById(R.id.song_thumbnail).getVisibility() == View.GONE);
            assertTrue(row.findViewById(R.id.song_background).getBackground() instanceof GradientDrawable);
        }
    }

    @Test
    public void listTapOpensSongsAndLongPressOffersActions() throws Exception {
        start(false);
        RecyclerView albums = (RecyclerView) openHome(R.id.home_albums).getView().findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Morning Light", "Night Songs"), texts(albums, R.id.album_title));
        await(() -> albums.getChildAt(0).findViewById(R.id.album_thumbnail).getVisibility() == View.GONE);
        assertTrue(albums.getChildAt(0).findViewById(R.id.album_background).getBackground() instanceof GradientDrawable);

        // Long press on the second album, Night Songs.
        press(albums, 1, true);
        DialogFragment dialog = null;
        // Scans every fragment for the action dialog; if none is found, dialog stays null and the
        // next assertion throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylistActionDialog) {
                dialog = (DialogFragment) f;
            }
        }
        assertTrue(dialog.getDialog().isShowing());
        // The rename button is hidden when the dialog is opened from an album row.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.btn_rename).getVisibility());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // A short tap on the same row replaces content_layout with that album's song list.
        press(albums, 1, false);
        SongListFragment songs = (SongListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals("Night Songs", songs.getTitle());
        assertEquals(Arrays.asList("Moonlight"), texts(songList(songs), R.id.song_title));

        // Two pops, first the song list and then the albums screen, bring back the home fragment
        // so that home_artists can be clicked again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView artists = (RecyclerView) openHome(R.id.home_artists).getView().findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Anna Berg", "Carl Dane"), texts(artists, R.id.artist_title));
        // The first artist row holds two songs; tapping it opens a list titled with the artist's
        // name.
        press(artists, 0, false);
        songs = (SongListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals("Anna Berg", songs.getTitle());
        assertEquals(Arrays.asList("Open Road", "Sunrise"), texts(songList(songs), R.id.song_title));
    }

    @Test
    public void leavingAlbumsBeforeTheShuffleRunsKeepsTheApp() {
        start(false);
        RecyclerView albums = (RecyclerView) openHome(R.id.home_albums).getView().findViewById(R.id.recycler_view);
        press(albums, 1, true);
        // Shuffle starts a load behind a waiting dialog; the back press and the pop that follow
        // both run before any looper idle.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_shuffle).performClick();
        // The user cancels the wait and goes back before the loaded songs are played.
        ShadowDialog.getLatestDialog().onBackPressed();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Whatever the shuffle load queued is delivered only now, with the albums screen already
        // gone; the app must still be on home with shuffle off.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlaybackState.shuffle);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof HomeFragment);
    }

    @Test
    public void searchRowShowsOnlyTheArtOfItsSong() throws Exception {
        start(true);
        // Search is opened from the home toolbar's menu, which requires the one-column list set by
        // start(true).
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        ((Toolbar) home.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View search = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView();
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_view);
        // Waits for each result row's first art attempt to end without art, so the only art load
        // left is the one the queries trigger below.
        for (int i = 0; i < 3; i++) {
            View row = results.getChildAt(i);
            await(() -> row.findViewById(R.id.song_thumbnail).getVisibility() == View.GONE);
        }
        // Open Road's album art comes only after its row has been given to Moonlight, which has none.
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch read = new CountDownLatch(1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any valid 8×8 PNG will do; it only needs to decode, so a late load would leave a visible
        // bitmap.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The registered stream serves the PNG bytes for that song's album-art URI, with read and
        // close overridden so the test can hold the loader mid-read and learn when it has
        // finished.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                AlbumArtUtils.getAlbumArtUri(PlaybackState.songList.get(1).getAlbumId()),
                new ByteArrayInputStream(png.toByteArray()) {
                    @Override
                    public synchronized int read(byte[] bytes, int offset, int length) {
                        // Blocks the loader thread inside the read until the test releases sent,
                        // which holds the art in flight while row 0 is rebound.
                        try {
                            sent.await();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                        return super.read(bytes, offset, length);
                    }

                    @Override
                    public void close() {
                        // Close runs once the loader has finished with the stream; counting down
                        // here lets the test wait for the decode to end.
                        read.countDown();
                    }
                });
        SearchView field = (SearchView) search.findViewById(R.id.search);
        // "road" puts Open Road in row 0 and starts its art load, which then blocks in read;
        // "moon" rebinds the same row to Moonlight before any bytes are returned.
        field.setQuery("road", false);
        shadowOf(Looper.getMainLooper()).idle();
        field.setQuery("moon", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The thumbnail is taken after the rebind, so the asserts check the view now bound to
        // Moonlight.
        ImageView thumbnail = (ImageView) results.getChildAt(0).findViewById(R.id.song_thumbnail);
        // Releases the stream and waits up to 10 s for close, by which point the art bytes have
        // been read.
        sent.countDown();
        assertTrue(read.await(10, TimeUnit.SECONDS));
        // About 400 ms of idling gives a late main-thread delivery time to arrive; there is no
        // condition to poll, because the expected result is that nothing changes.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Moonlight", texts(results, R.id.song_title).get(0));
        assertEquals(View.GONE, thumbnail.getVisibility());
        assertNull(thumbnail.getDrawable());
    }

    @Test
    public void gridMenuUsesSpanCount() {
        start(true);
        SongListFragment fragment = (SongListFragment) openHome(R.id.home_songs);
        RecyclerView list = songList(fragment);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        Menu menu = ((Toolbar) fragment.getView().findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_view_grid).isVisible());
        menu.performIdentifierAction(R.id.menu_view_grid, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the menu action, the list switches to a grid whose span count is the num_of_cols
        // resource.
        assertEquals(activity.getResources().getInteger(R.integer.num_of_cols),
                ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // All three songs are still laid out after the switch, and the menu now offers the list
        // view in place of the grid.
        assertEquals(3, list.getChildCount());
        assertTrue(menu.findItem(R.id.menu_view_list).isVisible());
    }

    @Test
    public void playingIndicatorFollowsTappedSong() throws Exception {
        start(true);
        RecyclerView list = songList(openHome(R.id.home_songs));
        // MainActivity restored the first song, Moonlight, as the current one.
        assertEquals(View.VISIBLE, icon(list, 0).getVisibility());
        assertEquals(View.INVISIBLE, icon(list, 2).getVisibility());
        // The indicator's GIF loads asynchronously; waiting for it keeps that load from racing the
        // rebind triggered by the tap below.
        await(() -> ((ImageView) icon(list, 0)).getDrawable() instanceof GifDrawable);

        // The tapped song takes the indicator; notifyItemChanged rebinds the old row too.
        list.getChildAt(2).performClick();
        // Child 2 is Sunrise; after the idle, its row shows the indicator and Moonlight's row no
        // longer does.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, icon(list, 2).getVisibility());
        assertEquals(View.INVISIBLE, icon(list, 0).getVisibility());
    }
}
