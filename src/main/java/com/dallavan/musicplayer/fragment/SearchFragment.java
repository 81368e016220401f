/*
 * Lists the device's songs, filters them by title as the user types, and lets a tapped result play
 * on its own or be acted on through a song action dialog. A background task loads the songs into
 * two lists: songs keeps the full set, while filteredSongs is the list the adapter shows, and it
 * is changed in place. The overflow button stores the row index in selectedPosition, and each
 * SongActionListener callback later reads filteredSongs at that index. Playing a song rewrites the
 * shared static PlaybackState and then leaves the screen by popping the back stack.
 */
package com.dallavan.musicplayer.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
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
import com.note9music.player.musicnote9.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Both dialogs reach this fragment through setTargetFragment, so it implements both listener
 * interfaces and answers their callbacks here.
 */
public class SearchFragment extends Fragment implements
        PlaylistChooserDialog.PlaylistChooserListener,
        SongActionDialog.SongActionListener{
    private SearchView searchView;
    private RecyclerView recyclerView;
    private SongAdapter songAdapter;
    /**
     * filteredSongs is the same list object handed to SongAdapter, so it is only ever cleared and
     * refilled, never replaced; a new list would leave the adapter showing the old one.
     */
    private List<Song> songs, filteredSongs;

    private View emptyView, loadingLayout;

    /**
     * Set when a row's more button is tapped and read by every action callback, so it indexes
     * filteredSongs as that list stands when the callback runs.
     */
    private int selectedPosition;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initViews(view);
        // Started after initViews, because showLoading and showSongs use the views and lists
        // created there. It runs on the thread pool executor rather than AsyncTask's serial
        // default.
        new LoadSongsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initToolbar(View view){
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSearch();
            }
        });
    }

    private void initViews(View view){
        searchView = (SearchView) view.findViewById(R.id.search);
        // Expands the search field at once, so the user can type without first tapping it.
        searchView.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true marks the submit as handled; results already follow each text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters again on every keystroke against the full list in songs.
                filterSongs(s);
                return true;
            }
        });

        loadingLayout = view.findViewById(R.id.loading_layout);

        emptyView = view.findViewById(R.id.text_no_item);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        songs = new ArrayList<>();
        filteredSongs = new ArrayList<>();
        songAdapter = new SongAdapter(getActivity(), filteredSongs, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playSong(position);
            }
        });
        songAdapter.setListMode(true);
        songAdapter.setOnMoreClickListener(new SongAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                SongActionDialog songActionDialog = SongActionDialog.newInstance(filteredSongs.get(position).getTitle(),
                        false, true);
                // 256 is the request code; the target fragment is how the dialog finds this
                // listener.
                songActionDialog.setTargetFragment(SearchFragment.this, 256);
                songActionDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(songAdapter);
    }

    private void filterSongs(String keyword){
        filteredSongs.clear();
        // A blank or whitespace-only keyword, such as "  ", trims to "" and shows every song.
        if (keyword.trim().equals("")){
            filteredSongs.addAll(songs);
        } else {
            for (Song song : songs){
                // Case-insensitive substring match on the title only: the keyword "LOVE" matches
                // the title "Lovesong", and artist or album are never searched.
                if (song.getTitle().toLowerCase().contains(keyword.toLowerCase())){
                    filteredSongs.add(song);
                }
            }
        }
        // The empty state follows the result of every keyword, a blank one included.
        if(filteredSongs.isEmpty()){
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        songAdapter.notifyDataSetChanged();
    }

    private void playSong(int position){
        // Replaces the whole play queue with just the tapped song at index 0 and turns shuffle
        // off; the song is read from filteredSongs before closeSearch pops this screen.
        PlaybackState.shuffle = false;
        PlaybackState.songList.clear();
        PlaybackState.songList.add(filteredSongs.get(position));
        PlaybackState.currentPosition = 0;
        PlaybackState.sourceType = 7;
        PlaybackState.playingListId = -1;
        PlaybackState.currentSongId = filteredSongs.get(position).getId();
        PlaybackState.paused = false;
        // Rebinds the rows after currentSongId has changed.
        songAdapter.notifyDataSetChanged();
        PlaybackController.play(getActivity());
        ((MainActivity)getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        closeSearch();
    }

    private void closeSearch(){
        // Collapses the search view before popping the back stack, so the field is closed when
        // this fragment leaves.
        searchView.onActionViewCollapsed();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPlayNext() {
        Song song = filteredSongs.get(selectedPosition);
        // The song that is playing now cannot be queued to play next; the user gets a toast
        // instead.
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        } else {
            AlbumArtUtils.insertNext(song);
            ((MainActivity) getActivity()).updateQueue();
            ToastUtils.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAddToQueue() {
        Song song = filteredSongs.get(selectedPosition);
        if (song.getId() != PlaybackState.currentSongId) {
            // Scans the queue by song id, so a song that is already queued is never added a second
            // time.
            for (int i = 0; i < PlaybackState.songList.size(); i++) {
                if (PlaybackState.songList.get(i).getId() == song.getId()) {
                    ToastUtils.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                    return;
                }
            }

            PlaybackState.songList.add(song);
            // playOrder receives the index of the new last entry, which keeps it in step with
            // songList. For example, if the queue held 5 songs, the new song sits at index 5 and 5
            // is appended.
            PlaybackState.playOrder.add(PlaybackState.songList.size() - 1);
            ((MainActivity) getActivity()).updateQueue();
            ToastUtils.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAddToPlaylist() {
        PlaylistChooserDialog playlistChooserDialog = PlaylistChooserDialog.newInstance(
                filteredSongs.get(selectedPosition).getId());
        // 257 is this dialog's request code; the chooser reports back through
        // onSongAddedToPlaylist or onPlaylistCreated.
        playlistChooserDialog.setTargetFragment(SearchFragment.this, 257);
        playlistChooserDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        Song song = filteredSongs.get(selectedPosition);
        PreferenceUtils.setRingtone(getActivity(), song);
    }

    @Override
    public void onShare() {
        Song song = filteredSongs.get(selectedPosition);
        PreferenceUtils.shareFile(getActivity(), song.getPath());
    }

    @Override
    public void onShowDetails() {
        Song song = filteredSongs.get(selectedPosition);
        // The details dialog shows artist, album and file path on three lines, under the title.
        DialogUtils.showMessageDialog(getActivity(), song.getTitle(), String.format(
                "Artist: %s\nAlbum: %s\nPath: %s",
                song.getArtist(), song.getAlbum(), song.getPath()),
                null);
    }

    @Override
    public void onRename() {

    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onSongAddedToPlaylist(final long playlistId, final String playlistName, final long firstSongId) {
        // Runs only if the user confirms the overwrite. The replacement deletes the playlist with
        // the given id, then creates one with the same name that starts with firstSongId.
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                new DialogUtils.DialogConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        AlbumArtUtils.deletePlaylist(getActivity(), playlistId);
                        AlbumArtUtils.createPlaylist(getActivity(), playlistName, firstSongId);
                    }
                });
    }

    @Override
    public void onPlaylistCreated(String playlistName, long firstSongId) {
        AlbumArtUtils.createPlaylist(getActivity(), playlistName, firstSongId);
    }

    /**
     * On null or empty input only the empty view appears; the list stays hidden, as showLoading
     * left it. Otherwise both lists are reset to the full result. Any text typed while loading is
     * not applied here; the next query change applies it.
     */
    private void showSongs(List<Song> list){
        loadingLayout.setVisibility(View.GONE);

        if (list == null || list.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            songs.clear();
            songs.addAll(list);
            filteredSongs.clear();
            filteredSongs.addAll(list);
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides both the list and the empty view, so only the loading layout is visible until
     * showSongs runs.
     */
    private void showLoading(){
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * A static class holding only a WeakReference, so a running query does not keep the fragment
     * alive; each phase checks the reference before using it.
     */
    private static class LoadSongsTask extends AsyncTask<Void, Void, List<Song>>{
        WeakReference<SearchFragment> fragmentRef;

        public LoadSongsTask(SearchFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // get() returns null once the fragment is collected.
            if (fragmentRef.get() != null)
                fragmentRef.get().showLoading();
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            // Returns null when the fragment is gone, and showSongs treats null as an empty
            // result.
            return (fragmentRef.get() != null) ? AlbumArtUtils.querySongs(fragmentRef.get().getActivity(), null) : null;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            // Runs on the main thread, so showSongs can touch views directly.
            if (fragmentRef.get() != null)
                fragmentRef.get().showSongs(songs);
        }
    }
}
