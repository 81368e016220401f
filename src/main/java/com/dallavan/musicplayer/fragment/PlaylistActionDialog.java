/*
 * Offers actions on a list item: shuffle, play next and add to queue always, plus rename and
 * delete when the isPlaylist argument is true. Otherwise those two buttons are hidden. Each button
 * click is forwarded to the target fragment, cast to PlaylistActionListener, and the dialog then
 * closes. The flag is read from the arguments in onCreate before onCreateDialog builds the view
 * from it.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.note9music.player.musicnote9.pro.R;

public class PlaylistActionDialog extends DialogFragment implements View.OnClickListener {
    private static final String ARG_IS_PLAYLIST = "isPlaylist";

    /**
     * Stays false when the dialog comes from the no-argument constructor or newInstance(), so
     * rename and delete are hidden.
     */
    private boolean isPlaylist = false;

    public static PlaylistActionDialog newInstance() {
        return new PlaylistActionDialog();
    }

    public static PlaylistActionDialog newInstance(boolean isPlaylist) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_PLAYLIST, isPlaylist);
        PlaylistActionDialog dialog = new PlaylistActionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public PlaylistActionDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null unless newInstance(boolean) was used, hence the check.
        if (getArguments() != null) {
            isPlaylist = getArguments().getBoolean(ARG_IS_PLAYLIST);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog built by onCreateDialog exists by now, so its window can take the enter and
        // exit animation style.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations =
                    R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_choose_action_2, null);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        // Rename and delete get a click listener only for playlists. In every other case they are
        // removed from the layout.
        if (isPlaylist) {
            view.findViewById(R.id.btn_rename).setOnClickListener(this);
            view.findViewById(R.id.btn_delete).setOnClickListener(this);
        } else {
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // The target fragment must be set and must implement PlaylistActionListener, as both list
        // fragments do. The cast result is used without a null check.
        PlaylistActionListener listener = (PlaylistActionListener) getTargetFragment();
        switch (v.getId()) {
            case R.id.btn_shuffle:
                listener.onShuffle();
                break;
            case R.id.btn_play_next:
                listener.onPlayNext();
                break;
            case R.id.btn_add_to_queue:
                listener.onAddToQueue();
                break;
            case R.id.btn_rename:
                listener.onRename();
                break;
            case R.id.btn_delete:
                listener.onDelete();
                break;
        }
        // Runs for every click, so the dialog closes after any action.
        dismiss();
    }

    public interface PlaylistActionListener {

        void onRename();

        void onDelete();

        void onShuffle();

        void onPlayNext();

        void onAddToQueue();
    }
}
