/*
 * Builds the home screen through BaseListFragment's hooks. initViews wires six entry rows and two
 * horizontal lists, loadItems fills the recent songs and the playlists, and showResults redraws
 * both adapters. Entry rows and playlist taps replace content_layout with a list fragment on the
 * back stack. Tapping a recent song makes those songs the queue and starts playback. A playlist's
 * more button records selectedPosition, and the rename, delete, shuffle and song-load overrides
 * all read that index.
 */
package com.dallavan.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.adapter.PlaylistsAdapter;
import com.dallavan.musicplayer.adapter.SongAdapter;
import com.dallavan.musicplayer.adapter.SongHorizontalAdapter;
import com.dallavan.musicplayer.listener.OnItemClickListener;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackController;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.DialogUtils;
import com.dallavan.musicplayer.util.PlaybackState;
import com.note9music.player.musicnote9.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The first screen: entries opening every list, the recently added songs and the playlists. The
 * playlist "more" actions run through BaseListFragment.
 */
public class HomeFragment extends BaseListFragment implements View.OnClickListener {
    /**
     * List type of a playlist's songs in SongListFragment, also its source type.
     */
    private static final int TYPE_PLAYLIST = 3;

    /**
     * Both lists are given to their adapters by reference, so they are filled in place and never
     * reassigned.
     */
    private List<Song> recentSongs;
    private List<Playlist> playlists;
    private SongHorizontalAdapter recentAdapter;
    private PlaylistsAdapter playlistsAdapter;
    /**
     * Index into playlists of the row whose more button was tapped last.
     */
    private int selectedPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.app_name);
        // The first screen has nothing to go back to.
        toolbar.setNavigationIcon(null);
    }

    @Override
    protected void initViews(View view) {
        // The lists are created before the adapters that hold them.
        recentSongs = new ArrayList<>();
        playlists = new ArrayList<>();
        int[] entries = {R.id.home_songs, R.id.home_albums, R.id.home_artists,
                R.id.home_recently_added, R.id.home_history, R.id.home_settings};
        for (int id : entries) {
            view.findViewById(id).setOnClickListener(this);
        }

        RecyclerView recentView = (RecyclerView) view.findViewById(R.id.rv_recently_added);
        recentView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recentAdapter = new SongHorizontalAdapter(getActivity(), recentSongs, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playRecent(position);
            }
        });
        recentView.setAdapter(recentAdapter);

        RecyclerView playlistView = (RecyclerView) view.findViewById(R.id.rv_playlist);
        playlistView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        playlistsAdapter = new PlaylistsAdapter(getActivity(), playlists, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The playlist's songs open with TYPE_PLAYLIST as the list type and the playlist's
                // id.
                Playlist playlist = playlists.get(position);
                open(SongListFragment.newInstance(TYPE_PLAYLIST, playlist.getTitle(), playlist.getId()));
            }
        });
        playlistsAdapter.setOnMoreClickListener(new SongAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                PlaylistActionDialog dialog = PlaylistActionDialog.newInstance(true);
                dialog.setTargetFragment(HomeFragment.this, 256);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        playlistView.setAdapter(playlistsAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_songs:
                // All songs, recently added and history share SongListFragment, told apart by list
                // types 0, 1 and 2, each with id 0.
                open(SongListFragment.newInstance(0, getString(R.string.title_all_songs), 0));
                break;
            case R.id.home_albums:
                open(AlbumListFragment.newInstance());
                break;
            case R.id.home_artists:
                open(ArtistListFragment.newInstance());
                break;
            case R.id.home_recently_added:
                open(SongListFragment.newInstance(1, getString(R.string.title_recently_added), 0));
                break;
            case R.id.home_history:
                open(SongListFragment.newInstance(2, getString(R.string.title_history), 0));
                break;
            case R.id.home_settings:
                open(SettingFragment.newInstance());
                break;
        }
    }

    private void open(Fragment fragment) {
        // replace removes the home fragment's view while the list is shown; back restores it from
        // the back stack.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Queues the recently added songs and starts the tapped one, as a tap in their list does.
     */
    private void playRecent(int position) {
        // The shared queue list is cleared and refilled in place rather than replaced.
        PlaybackState.songList.clear();
        PlaybackState.songList.addAll(recentSongs);
        PlaybackState.playingListId = 0;
        // Source type 1 with list id 0 matches the list type and id used by the recently added
        // entry row.
        PlaybackState.sourceType = 1;
        PlaybackState.paused = false;
        PlaybackState.currentPosition = position;
        // The index and the song id are both set from the tapped song before play() is called.
        PlaybackState.currentSongId = recentSongs.get(position).getId();
        PlaybackController.play(getActivity());
    }

    @Override
    protected void shuffleSelected() {
        // The inherited songs list, the selected playlist's id and TYPE_PLAYLIST as the source
        // type are passed on.
        AlbumArtUtils.playShuffled(getActivity(), songs,
                playlists.get(selectedPosition).getId(), TYPE_PLAYLIST);
    }

    @Override
    protected void loadSelectedSongs() {
        // songs is cleared first, so afterwards it holds only the selected playlist's songs.
        songs.clear();
        songs.addAll(AlbumArtUtils.loadPlaylistSongs(getActivity(), playlists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
    }

    @Override
    protected void loadItems() {
        // Appends without clearing, so the lists are expected to be empty when this runs.
        recentSongs.addAll(AlbumArtUtils.loadRecentlyAdded(getActivity()));
        playlists.addAll(AlbumArtUtils.getPlaylists(getActivity()));
    }

    @Override
    protected void showResults() {
        recentAdapter.notifyDataSetChanged();
        playlistsAdapter.notifyDataSetChanged();
    }

    /**
     * Reads every playlist again after a rename or delete, so titles and order follow the stored
     * data.
     */
    private void reloadPlaylists() {
        playlists.clear();
        playlists.addAll(AlbumArtUtils.getPlaylists(getActivity()));
        playlistsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRename() {
        // The playlist is captured now, so the callback acts on it even if selectedPosition
        // changes while the dialog is open.
        final Playlist playlist = playlists.get(selectedPosition);
        DialogUtils.showInputDialog(getActivity(), getString(R.string.rename), "Playlist name cannot empty",
                new DialogUtils.DialogInputCallback() {
                    @Override
                    public void onInput(String input) {
                        AlbumArtUtils.renamePlaylist(getActivity(), playlist.getId(), input);
                        reloadPlaylists();
                    }
                });
    }

    @Override
    public void onDelete() {
        final Playlist playlist = playlists.get(selectedPosition);
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete), playlist.getTitle(),
                new DialogUtils.DialogConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The delete runs only after confirmation; the whole list is then reloaded
                        // rather than one row being removed.
                        AlbumArtUtils.deletePlaylist(getActivity(), playlist.getId());
                        reloadPlaylists();
                    }
                });
    }
}
