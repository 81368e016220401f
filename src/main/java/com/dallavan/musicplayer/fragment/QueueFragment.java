/*
 * Lists the shared queue through a SongAdapter built on PlaybackState.songList itself, so edits to
 * that list appear after updateCurrentSong. A row's more button records selectedPosition and opens
 * SongActionDialog with this fragment as its target; the SongActionListener callbacks then act on
 * that row's song. Rename and delete change the file on disk first and touch the song or the queue
 * only when that succeeds, then ask MainActivity to refresh the player. Playlist choices come back
 * through onSongAddedToPlaylist and onPlaylistCreated.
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

import java.io.File;

/**
 * The player's queue page: the songs of PlaybackState.songList with the playing one marked. A tap
 * plays that entry.
 */
public class QueueFragment extends Fragment implements
        SongActionDialog.SongActionListener, PlaylistChooserDialog.PlaylistChooserListener {

    private SongAdapter adapter;
    /**
     * Queue index of the row whose more button was tapped last; every action callback reads its
     * song from it.
     */
    private int selectedPosition;

    public static QueueFragment newInstance() {
        return new QueueFragment();
    }

    /**
     * The adapter is made here, not with the view, because PlayerFragment may call
     * updateCurrentSong as soon as this page is added.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter gets the live queue list itself.
        adapter = new SongAdapter(getActivity(), PlaybackState.songList, true, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playSong(position);
            }
        });
        adapter.setOnMoreClickListener(new SongAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                SongActionDialog dialog = SongActionDialog.newInstance(
                        PlaybackState.songList.get(position).getTitle(), true);
                dialog.setTargetFragment(QueueFragment.this, 256);
                dialog.show(getFragmentManager(), null);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_queue, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Redraws every row: the queue itself may have changed along with the playing song.
     */
    public void updateCurrentSong() {
        adapter.notifyDataSetChanged();
    }

    /**
     * paused is cleared so play() starts the tapped entry from its beginning instead of resuming.
     */
    private void playSong(int position) {
        PlaybackState.currentPosition = position;
        PlaybackState.currentSongId = PlaybackState.songList.get(position).getId();
        // Integer.valueOf makes List.remove drop the element equal to position, not the element at
        // that index.
        PlaybackState.playOrder.remove(Integer.valueOf(position));
        PlaybackState.paused = false;
        PlaybackController.play(getActivity());
    }

    /** Play next and add to queue are hidden for songs already in the queue. */
    @Override
    public void onPlayNext() {
    }

    @Override
    public void onAddToQueue() {
    }

    @Override
    public void onAddToPlaylist() {
        // The chooser gets the song id with request code 257, and its result comes back through
        // the PlaylistChooserListener methods below.
        PlaylistChooserDialog dialog = PlaylistChooserDialog.newInstance(
                PlaybackState.songList.get(selectedPosition).getId());
        dialog.setTargetFragment(QueueFragment.this, 257);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        PreferenceUtils.setRingtone(getActivity(), PlaybackState.songList.get(selectedPosition));
    }

    @Override
    public void onShare() {
        PreferenceUtils.shareFile(getActivity(), PlaybackState.songList.get(selectedPosition).getPath());
    }

    @Override
    public void onShowDetails() {
        Song song = PlaybackState.songList.get(selectedPosition);
        // The details are plain text, with the artist, album and full path on separate lines.
        DialogUtils.showMessageDialog(getActivity(), song.getTitle(), String.format(
                "Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()), null);
    }

    /**
     * Renames the file in its folder, keeping the extension, and stores the new title and path.
     */
    @Override
    public void onRename() {
        final Song song = PlaybackState.songList.get(selectedPosition);
        DialogUtils.showInputDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty),
                new DialogUtils.DialogInputCallback() {
                    @Override
                    public void onInput(String input) {
                        String oldPath = song.getPath();
                        // Keeps the folder up to the last slash and the text from the last dot, so
                        // /music/a.mp3 renamed to b becomes /music/b.mp3; the path is expected to
                        // contain both.
                        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + input
                                + oldPath.substring(oldPath.lastIndexOf("."));
                        // The Song object is changed and saved only when the file rename succeeds.
                        if (new File(oldPath).renameTo(new File(newPath))) {
                            song.setTitle(input);
                            song.setPath(newPath);
                            PreferenceUtils.saveSong(getActivity(), song);
                            ((MainActivity) getActivity()).refreshPlayer();
                            ToastUtils.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    /**
     * Deletes the song file and takes the song out of the history and the queue; the playing song
     * is refused.
     */
    @Override
    public void onDelete() {
        final Song song = PlaybackState.songList.get(selectedPosition);
        // Compared by id, so the playing song is refused whichever queue row it sits in.
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_song),
                new DialogUtils.DialogConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        PreferenceUtils.removeFromHistory(getActivity(), song.getId());
                        if (!new File(song.getPath()).delete()) {
                            ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_SHORT);
                            return;
                        }
                        // The row is looked up again with indexOf, not selectedPosition, because
                        // the queue may have changed while the dialog was open.
                        int index = PlaybackState.songList.indexOf(song);
                        // The order is updated with the index while the song is still at it,
                        // before the list shrinks.
                        PlaybackState.removeFromOrder(index);
                        PlaybackState.songList.remove(index);
                        // Keeps currentPosition on the same song: with it at 5 and row 2 deleted,
                        // that song moves to 4 and so does the index. A later row needs no change.
                        if (index < PlaybackState.currentPosition) {
                            PlaybackState.currentPosition--;
                        }
                        ((MainActivity) getActivity()).refreshPlayer();
                        ToastUtils.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    public void onSongAddedToPlaylist(final long playlistId, final String playlistName, final long songId) {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), new DialogUtils.DialogConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The playlist is cleared before the song is added by name, so the clear
                        // does not undo the add.
                        AlbumArtUtils.clearPlaylist(getActivity(), playlistId);
                        AlbumArtUtils.addSongToPlaylist(getActivity(), playlistName, songId);
                    }
                });
    }

    @Override
    public void onPlaylistCreated(String playlistName, long songId) {
        // A new playlist is addressed by its name, not by an id.
        AlbumArtUtils.addSongToPlaylist(getActivity(), playlistName, songId);
    }
}
