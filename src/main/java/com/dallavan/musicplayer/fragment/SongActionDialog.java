/*
 * Shows the actions for a single song and forwards the chosen one to the target fragment as a
 * SongActionListener. Three values come from the arguments in onCreate: the title, an in-queue
 * flag and an in-activity flag. onCreateDialog uses the two flags to hide buttons. The in-queue
 * flag removes play next and add to queue, and the in-activity flag removes rename and delete.
 * Every click, forwarded or not, closes the dialog.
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

public class SongActionDialog extends DialogFragment implements View.OnClickListener {
    private static final String ARG_SONG_IN_QUEUE = "song_in_queue";
    private static final String ARG_SONG_IN_ACTIVITY = "song_in_activity";

    private String title;
    private boolean inQueue;
    private boolean inActivity;

    /**
     * ARG_SONG_IN_ACTIVITY is left out here. getBoolean then returns false for it, so rename and
     * delete stay visible.
     */
    public static SongActionDialog newInstance(String title, boolean inQueue) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_SONG_IN_QUEUE, inQueue);
        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static SongActionDialog newInstance(String title, boolean inQueue, boolean inActivity) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_SONG_IN_QUEUE, inQueue);
        args.putBoolean(ARG_SONG_IN_ACTIVITY, inActivity);
        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public SongActionDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are used without a null check, so the dialog must be built by one of the
        // newInstance methods.
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(ARG_SONG_IN_QUEUE);
        inActivity = getArguments().getBoolean(ARG_SONG_IN_ACTIVITY);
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
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_choose_action, null);

        // Hidden buttons still get the click listener below, but a GONE view cannot be tapped, so
        // only the visible actions can fire.
        if (inQueue) {
            view.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            view.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }
        if (inActivity) {
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        view.findViewById(R.id.btn_details).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // With no target fragment nothing is forwarded and the dialog only closes. A target that
        // does not implement SongActionListener fails at this cast.
        SongActionListener listener = (SongActionListener) getTargetFragment();
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylist();
                    break;
                case R.id.btn_set_as_ringtone:
                    listener.onSetAsRingtone();
                    break;
                case R.id.btn_send:
                    listener.onShare();
                    break;
                case R.id.btn_details:
                    listener.onShowDetails();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
            }
        }
        // Dismisses after every click, including when no listener was found.
        dismiss();
    }

    public interface SongActionListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onShare();

        void onShowDetails();

        void onRename();

        void onDelete();
    }
}
