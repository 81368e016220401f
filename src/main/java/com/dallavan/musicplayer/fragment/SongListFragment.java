/*
 * Shows one list of songs picked by a type code and an id, and turns taps on it into changes to
 * the shared static PlaybackState queue. newInstance packs the type, title and id into arguments,
 * and onCreate reads them back. onViewCreated builds the toolbar and then the views, and initViews
 * starts LoadSongsTask, which fetches songs on a worker thread and fills the list on the main
 * thread. Playing, shuffling and queueing write PlaybackState and then call PlaybackController or
 * MainActivity.refreshPlayer; renaming and deleting also patch the queue when the song is in it.
 * Per-song actions come back through SongActionDialog callbacks that read selectedPosition.
 */
package com.dallavan.musicplayer.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.SongAdapter;
import com.dallavan.musicplayer.listener.OnItemClickListener;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackController;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.DialogUtils;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.dallavan.musicplayer.util.ToastUtils;
import com.dallavan.musicplayer.view.ProgressUtils;
import com.note9music.player.musicnote9.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the toolbar menu listener and as the listener for both dialogs it opens with
 * setTargetFragment, so the choices made in those dialogs are reported back to this fragment.
 */
public class SongListFragment extends Fragment implements
        Toolbar.OnMenuItemClickListener, PlaylistChooserDialog.PlaylistChooserListener,
        SongActionDialog.SongActionListener {

    /**
     * Argument key for the list type. Values 1 to 5 pick a loader in LoadSongsTask, and any other
     * value, including the default 0, loads every song.
     */
    public static final String LIST_TYPE_KEY = "music_list";

    /**
     * Selection prefix for album lists; the id is appended directly, so ALBUM_ID_SELECTION + 7
     * gives "album_id = 7".
     */
    public static final String ALBUM_ID_SELECTION = "album_id = ";
    /**
     * Selection prefix for artist lists, built the same way as the album one, e.g. "artist_id =
     * 12".
     */
    public static final String ARTIST_ID_SELECTION = "artist_id = ";

    private Toolbar toolbar;
    private FloatingActionButton shuffleButton;
    private RecyclerView songRecycler;
    private View emptyView, loadingLayout;

    private String title;
    private long songListId;
    /**
     * Taken from the arguments. Besides choosing the loader, the value 2 also changes which
     * toolbar items are shown.
     */
    public int musicListType = 0;
    /**
     * Set by LoadSongsTask to 1 to 5 to match the list type, or to 7 for the default. It is copied
     * into PlaybackState.sourceType on play, and playSong compares the two to tell whether the
     * current song came from this list.
     */
    private int sourceType = 0;

    private List<Song> songs;
    private SongAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Index of the row whose more button was tapped last. Every SongActionDialog callback reads
     * it, so it must still index songs when the callback fires.
     */
    private int selectedPosition = 0;

    /**
     * Read from the "pref_is_grid" preference; true selects a LinearLayoutManager and false a
     * grid.
     */
    private boolean isListView = false;
    /**
     * Column count from resources. Only setViewMode applies it; the first layout built in
     * initViews uses two columns.
     */
    private int spanCount;

    private SharedPreferences prefs;

    public SongListFragment() {

    }

    /**
     * Stores the arguments that onCreate reads back, so the values survive when the system
     * recreates the fragment.
     */
    public static SongListFragment newInstance(int musicType, String title, long songListId) {
        SongListFragment fragment = new SongListFragment();

        Bundle args = new Bundle();
        args.putInt(LIST_TYPE_KEY, musicType);
        args.putString("title", title);
        args.putLong("song_list_id", songListId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: a null title, id 0 and type 0, which
        // loads all songs.
        if (getArguments() != null) {
            this.title = getArguments().getString("title");
            this.songListId = getArguments().getLong("song_list_id");
            this.musicListType = getArguments().getInt(LIST_TYPE_KEY);

        }
        prefs = PreferenceUtils.getPreferences(getActivity());
        // Copies the saved shuffle flag into the global playback state each time a list fragment
        // is created.
        PlaybackState.shuffle = prefs.getBoolean("pref_shuffle", false);

        spanCount = getResources().getInteger(R.integer.num_of_cols);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initViews(view);
        onViewsReady(view);
    }

    /**
     * Also loads isListView from preferences, which is why it has to run before initViews.
     */
    private void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow pops the fragment back stack instead of finishing the activity.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_list_song);
        toolbar.setOnMenuItemClickListener(this);

        isListView = prefs.getBoolean("pref_is_grid", false);

        Menu menu = toolbar.getMenu();
        // List type 2 is the play history
        menu.findItem(R.id.action_delete).setVisible(musicListType == 2);
        menu.findItem(R.id.action_sort).setVisible(musicListType != 2);
        // Only the item that switches to the other mode is visible, so in list mode the grid item
        // shows and the list item is hidden.
        menu.findItem(R.id.menu_view_grid).setVisible(isListView);
        menu.findItem(R.id.menu_view_list).setVisible(!isListView);
    }

    /**
     * Re-reads the stored mode after setViewMode saved it and swaps the two view items the same
     * way initToolbar does.
     */
    private void updateViewMenu() {
        isListView = prefs.getBoolean("pref_is_grid", false);

        Menu menu = toolbar.getMenu();
        menu.findItem(R.id.menu_view_grid).setVisible(isListView);
        menu.findItem(R.id.menu_view_list).setVisible(!isListView);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each call starts a new task on the thread pool, so overlapping calls may run in parallel,
     * and each onPostExecute refills the list.
     */
    public void loadSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches by id and replaces only the first matching row, so one row is redrawn instead of the
     * whole list.
     */
    public void updateSong(Song newSong) {
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (newSong.getId() == song.getId()) {
                songs.set(i, newSong);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * List.remove(Object) drops the first element equal to the song. The whole list is redrawn
     * because the index is not known.
     */
    public void removeSong(Song song) {
        songs.remove(song);
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the row whose id equals PlaybackState.currentSongId through refreshPlaying. If no row
     * matches, it redraws everything so an old highlight is cleared.
     */
    public void highlightPlaying() {
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (song.getId() == PlaybackState.currentSongId) {
                adapter.refreshPlaying(i);
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the sort keys from preferences into the static Song.sortBy and Song.sortOrder, then
     * sorts with Song's natural ordering; setSortOrder writes those preferences first.
     */
    public void sortSongs() {
        SharedPreferences prefs = PreferenceUtils.getPreferences(getActivity());
        Song.sortBy = prefs.getInt("pref_sort_by", 0);
        Song.sortOrder = prefs.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the songs off the main thread. onPreExecute and onPostExecute run on the main thread
     * and toggle the loading, empty and list views.
     */
    private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {
        @Override
        protected void onPreExecute() {
            // Hides both the list and the empty view while loading, so only one of them is shown
            // again once the result arrives.
            loadingLayout.setVisibility(View.VISIBLE);
            shuffleButton.hide();
            songRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            return loadSongsInBackground(params);
        }

        /**
         * Runs on the worker thread and sets sourceType there, before onPostExecute, so a tap
         * after loading reads the value for this list.
         */
        protected List<Song> loadSongsInBackground(Void... params) {
            List<Song> songs;
            switch (musicListType) {
                case 1:
                    sourceType = 1;
                    songs = AlbumArtUtils.loadRecentlyAdded(getActivity());
                    break;

                case 2:
                    sourceType = 2;
                    songs = AlbumArtUtils.loadHistory(getActivity());
                    break;

                case 3:
                    sourceType = 3;
                    songs = AlbumArtUtils.loadPlaylistSongs(getActivity(), songListId);
                    break;

                case 4:
                    sourceType = 4;
                    songs = AlbumArtUtils.querySongs(getActivity(), ARTIST_ID_SELECTION + songListId);
                    break;

                case 5:
                    sourceType = 5;
                    songs = AlbumArtUtils.querySongs(getActivity(), ALBUM_ID_SELECTION + songListId);
                    break;

                default:
                    sourceType = 7;
                    // A null selection passes no filter to querySongs.
                    songs = AlbumArtUtils.querySongs(getActivity(), null);
                    break;
            }

            return songs;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            showSongs(songs);
        }

        /**
         * On a null or empty result only the empty view appears; the list stays hidden and the old
         * entries remain in songs.
         */
        protected void showSongs(List<Song> songs) {
            loadingLayout.setVisibility(View.GONE);
            if (songs == null || songs.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                songRecycler.setVisibility(View.VISIBLE);
                shuffleButton.show();
                // Refills the same list object that was handed to SongAdapter instead of assigning
                // a new list to the field.
                SongListFragment.this.songs.clear();
                SongListFragment.this.songs.addAll(songs);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the recycler, adapter and shuffle button, then starts the first load.
     */
    protected void initViews(View view) {
        shuffleButton = (FloatingActionButton) view.findViewById(R.id.btn_shuffle);
        emptyView = view.findViewById(R.id.text_no_item);
        songRecycler = (RecyclerView) view.findViewById(R.id.rv_list_songs);
        songs = new ArrayList<>();

        // Relies on initToolbar having already read isListView from preferences, so onViewCreated
        // must call initToolbar before initViews.
        updateLayoutManager(isListView);

        // A row tap goes to playSong with the adapter position.
        adapter = new SongAdapter(getActivity(), songs, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playSong(position);
            }
        });
        adapter.setOnMoreClickListener(new SongAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                // Saves the row so the action callbacks know which song the dialog was opened for.
                selectedPosition = position;
                SongActionDialog dialog = SongActionDialog.newInstance(songs.get(position).getTitle(), false);
                // Request code 256 marks the action dialog; this fragment is the target that
                // receives its SongActionListener calls.
                dialog.setTargetFragment(SongListFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        songRecycler.setAdapter(adapter);

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playShuffled();
            }
        });
        // Must be found before loadSongs, because onPreExecute shows this view.
        loadingLayout = view.findViewById(R.id.loading_layout);
        loadSongs();
    }

    /**
     * The grid built here always has two columns; setViewMode changes that to spanCount
     * afterwards.
     */
    private void updateLayoutManager(boolean isListView) {
        if (isListView) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        songRecycler.setLayoutManager(layoutManager);
    }

    /**
     * Saves the mode and rebuilds both the layout manager and the adapter. For example, with
     * num_of_cols at 3, choosing grid creates GridLayoutManager(2) and then sets its span count to
     * 3.
     */
    public void setViewMode(boolean isListMode) {
        prefs.edit().putBoolean("pref_is_grid", isListMode).apply();
        updateLayoutManager(isListMode);
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(spanCount);
        }

        // A new adapter is built with the same listeners as in initViews, and here it is also told
        // the list mode.
        adapter = new SongAdapter(getActivity(), songs, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playSong(position);
            }
        });
        adapter.setOnMoreClickListener(new SongAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                SongActionDialog dialog = SongActionDialog.newInstance(songs.get(position).getTitle(), false);
                dialog.setTargetFragment(SongListFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        adapter.setListMode(isListMode);
        songRecycler.setAdapter(adapter);
        updateViewMenu();
    }

    /**
     * Copies this list into the queue on a worker thread, then starts playback on the main thread.
     */
    private class PlaySongTask extends AsyncTask<Integer, Void, Void> {
        ProgressDialog progressDialog;
        /**
         * Kept from doInBackground so finishPreparing can highlight the same row.
         */
        int position = 0;

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up while the queue copy runs and is dismissed in
            // finishPreparing.
            progressDialog = ProgressUtils.createProgressDialog(getActivity(), "Prepare song...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            return preparePlaylist(params);
        }

        @Override
        protected void onPostExecute(Void t) {
            finishPreparing(t);
        }

        /**
         * Runs on a worker thread and copies the whole visible list into the shared queue.
         * paused is cleared so the next play call starts the chosen song rather than resuming.
         */
        protected Void preparePlaylist(Integer... params) {
            position = params[0];
            PlaybackState.songList.clear();
            PlaybackState.songList.addAll(songs);

            PlaybackState.playingListId = songListId;
            PlaybackState.paused = false;
            PlaybackState.currentPosition = position;
            PlaybackState.currentSongId = songs.get(position).getId();
            PlaybackState.sourceType = sourceType;
            return null;
        }

        /**
         * Runs on the main thread after the queue has been filled, so PlaybackController.play sees
         * the new list, position and song id.
         */
        protected void finishPreparing(Void result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            adapter.refreshPlaying(position);
            PlaybackController.play(getActivity());
        }
    }

    /**
     * The song that is playing can't be deleted; only other songs reach the confirm dialog.
     */
    private void confirmDelete(final Song song) {
        if (PlaybackState.currentSongId == song.getId()) {
            ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song),
                    new DialogUtils.DialogConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            deleteSongFile(song);
                        }
                    });
        }
    }

    /**
     * Removes the file and then scrubs the song from history, from the queue and from this list.
     */
    private void deleteSongFile(Song song) {
        File file = new File(song.getPath());
        if (file.exists()) {
            if (file.delete()) {
                // Remove from History.
                PreferenceUtils.removeFromHistory(getActivity(), song.getId());
                // Remove from Queue
                for (int i = 0; i < PlaybackState.songList.size(); i++) {
                    if (song.getId() == PlaybackState.songList.get(i).getId()) {
                        // removeFromOrder receives the queue index i before the entry is taken out
                        // of songList.
                        PlaybackState.removeFromOrder(i);
                        PlaybackState.songList.remove(song);
                        // Removing a queue entry before the current one shifts currentPosition down so
                        // it keeps pointing at the same song.
                        if (i < PlaybackState.currentPosition) {
                            // Example: with currentPosition 3, deleting i 1 makes it 2, while any
                            // i after 3 leaves it unchanged.
                            PlaybackState.currentPosition--;
                        }
                        break;
                    }
                }

                ((MainActivity) getActivity()).refreshPlayer();

                // Also drops the song from this list so the deleted row disappears at once.
                songs.remove(song);
                adapter.notifyDataSetChanged();
                ToastUtils.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            // Remove from History.
            PreferenceUtils.removeFromHistory(getActivity(), song.getId());

            // When the file is already gone, the song leaves history, but this list and the queue
            // are left unchanged.
            ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * Renames the file in place, keeping its folder and extension, then updates the song, the
     * stored copy, this row and any queue entry.
     */
    private void showRenameDialog(final Song song) {
        DialogUtils.showInputDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty),
                new DialogUtils.DialogInputCallback() {
                    @Override
                    public void onInput(String input) {
                        String oldPath = song.getPath();
                        // The path must contain a '.' and a '/'. For example, "/music/a/song.mp3"
                        // with input "New" gives "/music/a/New.mp3".
                        String extension = oldPath.substring(oldPath.lastIndexOf("."));
                        String parent = oldPath.substring(0, oldPath.lastIndexOf("/"));
                        String newPath = parent + "/" + input + extension;

                        File oldFile = new File(oldPath);
                        File newFile = new File(newPath);
                        if (oldFile.renameTo(newFile)) {
                            song.setTitle(input);
                            song.setPath(newPath);
                            // selectedPosition is the row of this song, because onRename took the
                            // song from that index.
                            adapter.notifyItemChanged(selectedPosition);

                            // Saves the updated song through PreferenceUtils.saveSong.
                            PreferenceUtils.saveSong(getActivity(), song);

                            for (int i = 0; i < PlaybackState.songList.size(); i++) {
                                if (song.getId() == PlaybackState.songList.get(i).getId()) {
                                    // Puts the renamed song into the first queue entry with the
                                    // same id and refreshes the player so the new title shows.
                                    PlaybackState.songList.set(i, song);
                                    ((MainActivity) getActivity()).refreshPlayer();
                                    break;
                                }
                            }
                            ToastUtils.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    /**
     * Turns shuffle on and saves it, loads this list into the queue, starts it, and expands the
     * player panel.
     */
    private void playShuffled() {
        PlaybackState.shuffle = true;

        prefs.edit().putBoolean("pref_shuffle", true).apply();
        PlaybackState.songList.clear();
        PlaybackState.songList.addAll(songs);
        // Just clear playOrder if we play list play from different play list.
        if (PlaybackState.playingListId != songListId) {
            // The existing play order is kept only when the queue already came from this same list
            // id.
            PlaybackState.playOrder.clear();
        }
        PlaybackController.playList(getActivity(), songListId);
        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Starts the tapped song, or only resumes it when it is already the current one.
     */
    private void playSong(int position) {
        // Ignores positions outside the list, for example a stale index after the list shrank.
        if (position >= songs.size() || position < 0) return;

        Song song = songs.get(position);
        // Tapping the song that is already current never restarts it: while it plays nothing
        // happens; when paused it resumes, and if it came from another list or source type the
        // queue is first rebuilt around this list while keeping the same song.
        if (song.getId() == PlaybackState.currentSongId) {
            if (PlaybackState.paused) {
                if (PlaybackState.sourceType != sourceType || songListId != PlaybackState.playingListId) {
                    PlaybackState.songList.clear();
                    PlaybackState.songList.addAll(songs);

                    PlaybackState.playingListId = songListId;
                    PlaybackState.currentPosition = position;
                    PlaybackState.currentSongId = songs.get(position).getId();
                    PlaybackState.sourceType = sourceType;

                    // The order is cleared and reshuffled for the new queue, and this song's index
                    // is then removed from it.
                    PlaybackState.playOrder.clear();
                    PlaybackState.reshuffleOrder();
                    PlaybackState.playOrder.remove(Integer.valueOf(position));
                    ((MainActivity) getActivity()).refreshPlayer();

                    PlaybackState.playingListId = songListId;
                    PlaybackState.sourceType = sourceType;
                    // Persist the playing list and position.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("song_list_id", PlaybackState.playingListId);
                    editor.putInt("song_pos", PlaybackState.currentPosition);
                    editor.putInt("song_type", PlaybackState.sourceType);
                    editor.apply();
                }
                // Resumes the current song after any queue rebuild; if the song is already
                // playing, this point is never reached.
                PlaybackController.play(getActivity());
            }
            return;
        }
        // A different song goes through PlaySongTask, which replaces the queue with this list.
        new PlaySongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    /**
     * Returns false for ids not listed here, so the menu click is treated as not handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_view_grid:
                // The grid item switches to grid mode with false, and the list item switches to
                // list mode with true.
                setViewMode(false);
                break;

            case R.id.menu_view_list:
                setViewMode(true);
                break;

            case R.id.menu_sort_by_az:
                // The first argument is 0 for the A–Z and Z–A items and 1 for the time items; the
                // second is 0 for A–Z or ascending and 1 for Z–A or descending.
                setSortOrder(0, 0);
                break;

            case R.id.menu_sort_by_za:
                setSortOrder(0, 1);
                break;

            case R.id.menu_sort_order_time_asc:
                setSortOrder(1, 0);
                break;

            case R.id.menu_sort_order_time_desc:
                setSortOrder(1, 1);
                break;

            case R.id.action_delete:
                // History is kept as one string preference, and an empty string means there is no
                // history.
                String history = prefs.getString("pref_list_history", "");
                if (history.equals("")) {
                    ToastUtils.show(getActivity(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                } else {
                    confirmClearHistory();
                }
                break;

            case R.id.action_search:
                // Search is added on top of this fragment and put on the back stack, so Back
                // returns here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_layout, SearchFragment.newInstance())
                        .addToBackStack(null).commit();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Saves both keys first, because sortSongs reads them back from preferences.
     */
    private void setSortOrder(int sortBy, int sortOrder) {
        prefs.edit().putInt("pref_sort_by", sortBy).apply();
        prefs.edit().putInt("pref_sort_order", sortOrder).apply();
        sortSongs();
    }

    /**
     * After confirmation it empties the history preference and reloads; for the history list that
     * load comes back empty and shows the empty view.
     */
    private void confirmClearHistory() {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete_history),
                getString(R.string.msg_confirm_delete_history), new DialogUtils.DialogConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        prefs.edit().putString("pref_list_history", "").apply();
                        loadSongs();
                        ToastUtils.show(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
                    }
                });
    }

    private void onViewsReady(View view) {

    }

    /** Callback from SongActionDialog */
    @Override
    public void onPlayNext() {
        // The current song can't be queued as the next song.
        Song song = songs.get(selectedPosition);
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        } else {
            // Inserts the song next through AlbumArtUtils and refreshes the player so it shows the
            // changed queue.
            AlbumArtUtils.insertNext(song);
            ((MainActivity) getActivity()).refreshPlayer();
            ToastUtils.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAddToQueue() {
        // Skips the current song and any song already in the queue by id. Otherwise it appends the
        // song; with 4 queued songs it lands at index 4, and 4 is added to playOrder.
        Song song = songs.get(selectedPosition);
        if (song.getId() != PlaybackState.currentSongId) {
            for (int i = 0; i < PlaybackState.songList.size(); i++) {
                if (PlaybackState.songList.get(i).getId() == song.getId()) {
                    ToastUtils.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                    return;
                }
            }
            PlaybackState.songList.add(song);
            PlaybackState.playOrder.add(PlaybackState.songList.size() - 1);

            ((MainActivity) getActivity()).refreshPlayer();
            ToastUtils.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAddToPlaylist() {
        // Request code 257 marks the playlist chooser, whose choices come back to
        // onSongAddedToPlaylist or onPlaylistCreated.
        PlaylistChooserDialog dialog = PlaylistChooserDialog.newInstance(songs.get(selectedPosition).getId());
        dialog.setTargetFragment(SongListFragment.this, 257);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // Passes the selected song to PreferenceUtils.setRingtone.
        PreferenceUtils.setRingtone(getActivity(), songs.get(selectedPosition));
    }

    @Override
    public void onShare() {
        // Shares the selected song by its file path.
        PreferenceUtils.shareFile(getActivity(), songs.get(selectedPosition).getPath());
    }

    @Override
    public void onShowDetails() {
        Song song = songs.get(selectedPosition);
        // Fills the three placeholders in order with the artist, album and path, and the dialog
        // title is the song title.
        String msg = "Artist: %s\nAlbum: %s\nPath: %s";
        msg = String.format(msg, song.getArtist(), song.getAlbum(), song.getPath());
        DialogUtils.showMessageDialog(getActivity(), song.getTitle(), msg, null);
    }

    @Override
    public void onRename() {
        showRenameDialog(songs.get(selectedPosition));
    }

    @Override
    public void onDelete() {
        confirmDelete(songs.get(selectedPosition));
    }

    /**
     * After confirmation it clears the chosen playlist and then adds only this song by name;
     * declining leaves the playlist unchanged.
     */
    @Override
    public void onSongAddedToPlaylist(final long playlistId, final String playlistName, final long songId) {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), new DialogUtils.DialogConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        AlbumArtUtils.clearPlaylist(getActivity(), playlistId);
                        AlbumArtUtils.addSongToPlaylist(getActivity(), playlistName, songId);
                    }
                });
    }

    /**
     * Adds the song to the new playlist by its name.
     */
    @Override
    public void onPlaylistCreated(String playlistName, long songId) {
        AlbumArtUtils.addSongToPlaylist(getActivity(), playlistName, songId);
    }

}
