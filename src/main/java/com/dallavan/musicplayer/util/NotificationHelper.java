/*
 * Builds the playback notification from the shared PlaybackState: the queue entry at
 * currentPosition supplies the title and artist, and the paused flag picks both the icon and the
 * action of the middle button. Each button is a PendingIntent that starts PlaybackService with an
 * action string, and a tap on the body opens MainActivity. The result reflects the state only as
 * it was at the call, so play or pause flipping needs a new build for the buttons to match.
 */
package com.dallavan.musicplayer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackService;
import com.note9music.player.musicnote9.pro.R;

public class NotificationHelper {

    private static final String CHANNEL_ID = "playback";

    /**
     * The playing song's notification: title, artist and previous, play/pause and next buttons
     * that start PlaybackService with the matching action; a tap opens MainActivity.
     */
    public static Notification buildNotification(PlaybackService service, MediaSessionCompat session) {
        Notification.Builder builder;
        // From Android O on, a notification must name a channel; creating one with the same id
        // again on each build is allowed, and low importance posts it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        // Null when nothing is chosen, and the notification then has no title or text line.
        Song song = currentSong();
        if (song != null) {
            builder.setContentTitle(song.getTitle()).setContentText(song.getArtist());
        }
        // While paused, the middle button shows play and sends action_play; otherwise it shows
        // pause and sends action_pause.
        return builder.setSmallIcon(R.drawable.ic_play)
                .setContentIntent(PendingIntent.getActivity(service, 0,
                        new Intent(service, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.ic_media_previous, "", getServiceIntent(service, "action_previous"))
                .addAction(PlaybackState.paused ? R.drawable.ic_play : R.drawable.ic_pause, "",
                        getServiceIntent(service, PlaybackState.paused ? "action_play" : "action_pause"))
                .addAction(android.R.drawable.ic_media_next, "", getServiceIntent(service, "action_next"))
                .build();
    }

    /** Starts PlaybackService with the given action when fired. */
    public static PendingIntent getServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        // Every call uses request code 0, but the intents still make distinct PendingIntents
        // because their actions differ; FLAG_UPDATE_CURRENT refreshes an existing one in place.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The song at the current position, or null when none is chosen. */
    public static Song currentSong() {
        // The lower bound excludes -1, meaning nothing chosen; the upper bound covers a position
        // left past the end after the queue shrank.
        if (PlaybackState.currentPosition >= 0 && PlaybackState.currentPosition < PlaybackState.songList.size()) {
            return PlaybackState.songList.get(PlaybackState.currentPosition);
        }
        return null;
    }
}
