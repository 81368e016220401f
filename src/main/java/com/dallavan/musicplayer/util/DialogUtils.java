/*
 * Static helpers that build AlertDialogs in the app's dialog style and report the user's choice
 * through the two callback interfaces. Only OK buttons call back; the cancel buttons just close
 * the dialog. The sleep-timer dialog turns a list pick into a number of minutes, stores it with
 * the start time in preferences, and sends an "action_time_countdown" intent to PlaybackService.
 */
package com.dallavan.musicplayer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dallavan.musicplayer.service.PlaybackService;
import com.note9music.player.musicnote9.pro.R;

/**
 * The app's plain dialogs: confirm, text input, message and the sleep timer.
 */
public class DialogUtils {

    /**
     * Called once, when the user presses OK.
     */
    public interface DialogConfirmCallback {
        void onConfirm();
    }

    /**
     * Receives the trimmed, non-empty text.
     */
    public interface DialogInputCallback {
        void onInput(String input);
    }

    /**
     * Minutes offered by the sleep timer; 0 turns a running timer off.
     */
    private static final int[] TIMER_MINUTES = {0, 15, 30, 45, 60, 90};

    public static void showConfirmDialog(Context context, String title, String message,
                                         final DialogConfirmCallback callback) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here the callback is called without a null check, unlike in
                        // showMessageDialog, so a caller has to pass one.
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Asks for a line of text; an empty entry is refused with emptyMessage and the dialog stays
     * open.
     */
    public static void showInputDialog(final Context context, String title, final String emptyMessage,
                                       final DialogInputCallback callback) {
        final EditText input = new EditText(context);
        input.setSingleLine();
        // The positive button gets no listener here, and show() is called first, because getButton
        // returns the button only once the dialog is shown. The listener attached next keeps the
        // dialog open on empty input.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty.
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(context, emptyMessage, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog closes only on valid input, and the callback runs after the
                    // dismiss.
                    dialog.dismiss();
                    callback.onInput(text);
                }
            }
        });
    }

    /**
     * A message with an OK button; the callback, if any, runs on OK.
     */
    public static void showMessageDialog(Context context, String title, String message,
                                         final DialogConfirmCallback callback) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .show();
    }

    /**
     * Choosing a time stores it and has PlaybackService start the countdown that stops playback.
     */
    public static void showSleepTimerDialog(final Context context) {
        String[] labels = new String[TIMER_MINUTES.length];
        for (int i = 0; i < labels.length; i++) {
            // Index 0 is labelled "Off"; the others read, for example, "15 min" for 15.
            labels[i] = TIMER_MINUTES[i] == 0 ? "Off" : TIMER_MINUTES[i] + " min";
        }
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.sleep_timer)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, and the labels follow TIMER_MINUTES one for
                        // one, so it indexes the array directly.
                        int minute = TIMER_MINUTES[which];
                        // The start time is stored in whole seconds as an int. pref_enable_timer
                        // is false only for the 0 row.
                        PreferenceUtils.getPreferences(context).edit()
                                .putInt("pref_time_countdown", minute)
                                .putInt("pref_start_time", (int) (System.currentTimeMillis() / 1000))
                                .putBoolean("pref_enable_timer", minute > 0)
                                .apply();
                        Intent intent = new Intent(context, PlaybackService.class);
                        intent.setAction("action_time_countdown");
                        // The intent is sent for every pick, Off included; the stored preferences
                        // carry the choice.
                        context.startService(intent);
                    }
                })
                .show();
    }
}
