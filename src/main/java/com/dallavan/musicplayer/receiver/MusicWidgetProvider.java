/*
 * Builds the home screen widget's RemoteViews from the current song, the shared PlaybackState and
 * the stored shuffle and repeat preferences, and binds each button to a PlaybackService intent
 * that carries its action. onUpdate pushes one set of views to every widget id it is given.
 * buildRemoteViews is public and static, so the views can be rebuilt without a provider instance.
 */
package com.dallavan.musicplayer.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.NotificationHelper;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.note9music.player.musicnote9.pro.R;

public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One RemoteViews instance serves all ids, since every widget shows the same state.
        appWidgetManager.updateAppWidget(appWidgetIds, buildRemoteViews(context));
    }

    /**
     * The widget's views: the current song, play/pause from the playback state and shuffle/repeat
     * from the stored preferences; every button starts PlaybackService with its action.
     */
    public static RemoteViews buildRemoteViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        Song song = NotificationHelper.currentSong();
        // With no current song, the title and artist views keep whatever text the layout defines.
        if (song != null) {
            views.setTextViewText(R.id.song_title, song.getTitle());
            views.setTextViewText(R.id.song_artist, song.getArtist());
        }
        SharedPreferences prefs = PreferenceUtils.getPreferences(context);
        views.setImageViewResource(R.id.btn_play_pause, PlaybackState.paused ? R.drawable.ic_play : R.drawable.ic_pause);
        views.setImageViewResource(R.id.btn_shuffle,
                prefs.getBoolean("pref_shuffle", false) ? R.drawable.ic_shuffle : R.drawable.ic_no_shuffle);
        // When pref_repeat_all is false, the icon is no-repeat whatever pref_repeat_one holds.
        // When it is true, pref_repeat_one picks repeat-one over repeat-all.
        views.setImageViewResource(R.id.btn_repeat, !prefs.getBoolean("pref_repeat_all", false) ? R.drawable.ic_non_repeat
                : prefs.getBoolean("pref_repeat_one", false) ? R.drawable.ic_repeat_one : R.drawable.ic_repeat_all);

        views.setOnClickPendingIntent(R.id.btn_pre_song, NotificationHelper.getServiceIntent(context, "action_previous"));
        // The button sends the opposite of the current state: paused sends action_play and playing
        // sends action_pause. The views must be rebuilt after paused changes so that the icon and
        // the action match.
        views.setOnClickPendingIntent(R.id.btn_play_pause,
                NotificationHelper.getServiceIntent(context, PlaybackState.paused ? "action_play" : "action_pause"));
        views.setOnClickPendingIntent(R.id.btn_next_song, NotificationHelper.getServiceIntent(context, "action_next"));
        views.setOnClickPendingIntent(R.id.btn_shuffle, NotificationHelper.getServiceIntent(context, "action_play_shuffle_widget"));
        views.setOnClickPendingIntent(R.id.btn_repeat, NotificationHelper.getServiceIntent(context, "action_play_repeat_widget"));
        return views;
    }
}
