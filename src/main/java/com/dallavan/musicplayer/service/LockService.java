/*
 * A started service that registers a screen-off receiver and publishes a static handler for other
 * code to post to. The receiver, or an "open_lock_screen" start intent, inflates the lock view
 * once and adds it to the window manager; later calls only refresh its title, artist and
 * play/pause icon. The handler hides the view on a call-state message and refreshes it on any
 * other message. Buttons go to PlaybackController or hide the view, and onDestroy unregisters the
 * receiver, removes the view and clears the static handler.
 */
package com.dallavan.musicplayer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.NotificationHelper;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.note9music.player.musicnote9.pro.R;

/**
 * The lock screen: while running it listens for the screen turning off and, when enabled in the
 * settings, shows a full-screen window above the keyguard with the current song and its controls.
 */
public class LockService extends Service implements View.OnClickListener {

    /**
     * Static so other components can post messages without binding. It is null before onCreate and
     * after onDestroy, so senders have to test for null.
     */
    public static Handler handler;
    /**
     * True from the moment showLockScreen attaches the view until hideLockScreen removes it.
     */
    public static boolean isShowing = false;

    private WindowManager windowManager;
    private View lockView;

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting is read on every screen-off, so toggling it takes effect without
            // restarting the service.
            if (PreferenceUtils.getPreferences(context).getBoolean("pref_enable_lock_screen", false)) {
                showLockScreen();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // ACTION_SCREEN_OFF reaches only receivers registered in code, so it is registered here
        // and unregistered in onDestroy.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A ringing call hides the lock screen; the controller reopens it after the call.
                if (msg.what == PlaybackController.MSG_CALL_STATE) {
                    hideLockScreen();
                } else {
                    updateLockScreen();
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "open_lock_screen".equals(intent.getAction())) {
            showLockScreen();
        }
        // START_STICKY has the system restart the killed service with a null intent, which the
        // null check above allows for.
        return START_STICKY;
    }

    private void showLockScreen() {
        // The view is built and attached only once; later screen-offs only refresh it, so a second
        // window is never added.
        if (lockView == null) {
            lockView = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
            lockView.findViewById(R.id.btn_pre_song).setOnClickListener(this);
            lockView.findViewById(R.id.btn_play_pause).setOnClickListener(this);
            lockView.findViewById(R.id.btn_next_song).setOnClickListener(this);
            lockView.findViewById(R.id.btn_back).setOnClickListener(this);
            // A full-screen, opaque window that covers the whole display.
            windowManager.addView(lockView, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.OPAQUE));
            isShowing = true;
        }
        // Runs both on first show and when the view is already showing, so the song and icon are
        // redrawn each time.
        updateLockScreen();
    }

    private void hideLockScreen() {
        if (lockView != null) {
            windowManager.removeView(lockView);
            // Clearing the field lets showLockScreen build and attach a fresh view next time.
            lockView = null;
        }
        isShowing = false;
    }

    private void updateLockScreen() {
        // Refresh messages can arrive while nothing is shown; they are ignored then.
        if (lockView == null) {
            return;
        }
        // A null current song blanks the title and artist instead of leaving the previous text.
        Song song = NotificationHelper.currentSong();
        ((TextView) lockView.findViewById(R.id.song_title)).setText(song != null ? song.getTitle() : "");
        ((TextView) lockView.findViewById(R.id.song_artist)).setText(song != null ? song.getArtist() : "");
        ((ImageView) lockView.findViewById(R.id.btn_play_pause))
                .setImageResource(PlaybackState.paused ? R.drawable.ic_play : R.drawable.ic_pause);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pre_song:
                PlaybackController.previous(this);
                break;
            case R.id.btn_play_pause:
                // The shared paused flag picks play or pause, the same flag updateLockScreen uses
                // to draw the icon.
                if (PlaybackState.paused) {
                    PlaybackController.play(this);
                } else {
                    PlaybackController.pause(this);
                }
                break;
            case R.id.btn_next_song:
                PlaybackController.next(this);
                break;
            case R.id.btn_back:
                // Back only removes the window. The service and its receiver stay, so the next
                // screen-off shows it again when the setting is on.
                hideLockScreen();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops a late screen-off from re-adding the window while the service
        // is being torn down.
        unregisterReceiver(screenOffReceiver);
        hideLockScreen();
        // Clearing the static handler stops senders from reaching a destroyed service.
        handler = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
