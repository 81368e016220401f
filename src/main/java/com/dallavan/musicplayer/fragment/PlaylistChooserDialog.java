/*
 * Lets the user put one song into a playlist, either by tapping an existing playlist or by typing
 * a name. The song id comes from the arguments in onCreate. onCreateDialog fetches the playlists,
 * which are kept in a field for both the list and the name matching. Results go to the target
 * fragment as a PlaylistChooserListener. A typed name goes through addSongToNamedPlaylist. If it
 * matches an existing playlist regardless of case, the song is reported as added there. Otherwise
 * a playlist with that name is reported as created.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.dallavan.musicplayer.adapter.PlaylistAdapter;
import com.dallavan.musicplayer.listener.OnItemClickListener;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.DialogUtils;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.note9music.player.musicnote9.pro.R;

import java.util.List;

public class PlaylistChooserDialog extends DialogFragment {

    public interface PlaylistChooserListener {

        void onPlaylistCreated(String name, long songId);

        void onSongAddedToPlaylist(long playlistId, String name, long songId);

    }

    /**
     * Taken from the target fragment in onCreateDialog and read again on item taps.
     * addSongToNamedPlaylist later uses the stored value.
     */
    private PlaylistChooserListener listener;

    private long songId;

    /**
     * Kept so the typed-name callback can match against the same playlists the list showed.
     */
    private List<Playlist> playlists;

    public static PlaylistChooserDialog newInstance(long songId) {
        PlaylistChooserDialog dialog = new PlaylistChooserDialog();
        Bundle args = new Bundle();
        args.putLong("song_id", songId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so instances must come from newInstance.
        songId = getArguments().getLong("song_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations =
                    R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listener = (PlaylistChooserListener) getTargetFragment();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_choose_playlist, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlists = AlbumArtUtils.getPlaylists(getActivity());
        recyclerView.setAdapter(new PlaylistAdapter(getActivity(),
                playlists,
                PlaylistAdapter.VIEW_TYPE_TITLE_ONLY,
                new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A tapped row reports the playlist's title and the song id through
                // onPlaylistCreated. If no target fragment is set, the dialog just closes.
                listener = (PlaylistChooserListener) getTargetFragment();
                if (listener != null) {
                    listener.onPlaylistCreated(playlists.get(position).getTitle(), songId);
                }
                dismiss();
            }
        }));
        view.findViewById(R.id.create_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input dialog is shown on the activity, so its callback may fire after this
                // dialog has been dismissed. The callback still uses this instance's listener and
                // playlists.
                PreferenceUtils.prepareInput(getActivity());
                DialogUtils.showInputDialog(getActivity(), getString(R.string.create_new),
                        "Playlist name cannot empty",
                        new DialogUtils.DialogInputCallback() {
                            @Override
                            public void onInput(String s) {
                                addSongToNamedPlaylist(s);
                            }
                        });
                // Closes the chooser right away. The name input dialog stays open on its own.
                dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(view);
        return builder.create();
    }

    /**
     * The first title that equals the name, ignoring case, wins. For example, typing "rock" with
     * an existing "Rock" playlist reports onSongAddedToPlaylist with that playlist's id and the
     * typed "rock". With no match, the name is reported as a new playlist.
     */
    private void addSongToNamedPlaylist(String name) {
        for (Playlist playlist : playlists) {
            if (name.equalsIgnoreCase(playlist.getTitle())) {
                if (listener != null) {
                    listener.onSongAddedToPlaylist(playlist.getId(), name, songId);
                }
                return;
            }
        }
        // Reached only when no title matched, and it uses listener directly. The target fragment
        // must have been set when the dialog was built.
        listener.onPlaylistCreated(name, songId);
    }
}
