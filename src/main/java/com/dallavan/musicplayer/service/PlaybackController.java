/*
 * Drives one MediaPlayer from Intents that arrive as Message objects on the looper it is given,
 * keeping the shared playback state in the static PlaybackState fields. Each transport step (play,
 * pause, next, previous, shuffle, stop) updates that state, pushes display messages to the
 * MainActivity and LockService handlers, rebuilds the home-screen widget and refreshes the
 * foreground notification through the owning service. The constructor must run first: it calls
 * initialize, which loads preferences, registers the call-state listener, sets up the media
 * session and player, and publishes controlHandler for seek and progress requests. Phone calls,
 * headset button clicks and a sleep timer feed into the same methods. release tears all of this
 * down, and the static helpers at the end send actions to PlaybackService.
 */
package com.dallavan.musicplayer.service;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.Logger;
import com.dallavan.musicplayer.util.NotificationHelper;
import com.dallavan.musicplayer.util.PlaybackState;
import com.dallavan.musicplayer.util.AlbumArtUtils;
import com.dallavan.musicplayer.util.PreferenceUtils;
import com.dallavan.musicplayer.util.ToastUtils;
import com.dallavan.musicplayer.fragment.EqualizerFragment;
import com.dallavan.musicplayer.receiver.MusicWidgetProvider;
import com.dallavan.musicplayer.visualizer.VisualizerManager;
import com.note9music.player.musicnote9.pro.R;

import java.util.Collections;

public class PlaybackController extends Handler {

    /**
     * Message codes this class sends to the MainActivity and LockService handlers; MSG_PROGRESS
     * carries a long[] of {current position, duration} in milliseconds.
     */
    public static final int MSG_UPDATE_DISPLAY = 11;
    public static final int MSG_PAUSED = 12;
    public static final int MSG_PLAYING = 13;
    public static final int MSG_PROGRESS = 14;
    public static final int MSG_CALL_STATE = 15;
    /**
     * Every startForeground call uses this id, so each new notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 111;

    /**
     * Created in initialize and set back to null in release, so outside callers must check for
     * null before sending. It accepts what codes 7 (seek), 8 (stop progress updates), 9 (report
     * progress) and 10 (set looping).
     */
    public static Handler controlHandler = null;
    public static boolean initialized = false;
    /**
     * Set when play() cannot load the current song and cleared after a successful start. While it
     * is true, resume is refused, progress is reported as zeros and completion does nothing.
     */
    public static boolean playbackError = false;

    private PlaybackService service;
    private MediaPlayer mediaPlayer;
    private PresetReverb presetReverb;
    private Equalizer equalizer;
    private Visualizer visualizer;
    private BassBoost bassBoost;
    /**
     * Built at field initialisation, so it is bound to the looper of the thread that constructs
     * the controller, not the looper passed to the constructor.
     */
    private Handler progressHandler = new Handler();
    private SharedPreferences prefs;
    private MediaSessionCompat mediaSession;

    /**
     * Records that this controller paused the music for a call, so only that case is resumed when
     * the line goes idle.
     */
    private boolean resumeAfterCall = false;
    private boolean callActive = false;
    /**
     * Captures at ring time whether the lock screen was showing, so it is reopened after the call
     * only if it had been open before.
     */
    private boolean lockScreenPending = false;
    /**
     * Static counters for the headset button: clickCount decides whether a click starts a new
     * burst, and pendingClickCount is the total read when the burst ends. The delayed runnable
     * resets both to 0.
     */
    private static int clickCount = 0;
    private static int pendingClickCount = 0;
    private CountDownTimer sleepTimer;

    /**
     * Runs on progressHandler and posts position and duration to MainActivity every 500 ms.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // When the player is not playing, the runnable does not post itself again, so the
            // update loop ends by itself after a pause or a finished song.
            if (mediaPlayer.isPlaying()) {
                long[] timeProgress = new long[]{mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()};
                if (MainActivity.handler != null) {
                    MainActivity.handler.sendMessage(MainActivity.handler.obtainMessage(MSG_PROGRESS, timeProgress));
                }
                progressHandler.postDelayed(this, 500);
            }
        }
    };
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: //Incoming call: Pause music
                    callActive = true;
                    // Read now, while the call is still ringing, because the lock screen state may
                    // change before the line goes idle.
                    lockScreenPending = LockService.isShowing;
                    if (LockService.handler != null) {
                        LockService.handler.sendEmptyMessage(MSG_CALL_STATE);
                    }

                    // resumeAfterCall is set only if music was actually playing, so music the user
                    // had paused stays paused after the call.
                    if (!PlaybackState.paused) {
                        pause();
                        resumeAfterCall = true;
                    }
                    break;
                // Outgoing calls reach this state without RINGING, so they pause playback but
                // leave callActive false.
                case TelephonyManager.CALL_STATE_OFFHOOK: //A call is dialing, active or on hold
                    if (!PlaybackState.paused) {
                        pause();
                        resumeAfterCall = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE: //Not in call
                    if (PreferenceUtils.getPreferences(service.getApplicationContext())
                            .getBoolean("pref_enable_lock_screen", false)) {
                        // Because callActive is set only by RINGING, an outgoing call never
                        // reopens the lock screen, even when the preference is on.
                        if (callActive && lockScreenPending) {
                            Intent intent = new Intent(service.getApplicationContext(), LockService.class);
                            intent.setAction("open_lock_screen");
                            service.startService(intent);
                            lockScreenPending = false;
                        }
                    }

                    if (resumeAfterCall) {
                        play();
                        resumeAfterCall = false;
                    }
                    callActive = false;
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Runs initialize on the calling thread, so controlHandler is bound to that thread's looper
     * while this handler's own messages run on the given looper.
     */
    public PlaybackController(Looper looper, PlaybackService service) {
        super(looper);
        this.service = service;
        initialize();
    }

    @Override
    public void handleMessage(Message msg) {
        // Only messages whose obj is an Intent are acted on; any other message is ignored.
        if (msg.obj instanceof Intent) {
            handleIntent((Intent) msg.obj);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        switch (action) {
            // Loads and prepares the current song without starting it, and only when
            // currentPosition is a valid index. A later play() with paused set and completed clear
            // can then just call start() on the prepared player. Failures are only logged.
            case "action_init_player":
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                if (!PlaybackState.songList.isEmpty() && PlaybackState.currentPosition >= 0 && PlaybackState.currentPosition < PlaybackState.songList.size()) {
                    try {
                        mediaPlayer.setDataSource(PlaybackState.songList.get(PlaybackState.currentPosition).getPath());
                        mediaPlayer.prepare();
                        initEqualizer();
                    } catch (Exception e) {
                        Logger.log(e.toString());
                    }
                }
                break;
            case "action_play":
                PlaybackState.reset();
                play();
                break;
            case "action_pause":
                pause();
                break;
            case "action_previous":
                playPrevious();
                break;
            case "action_next":
                playNext();
                break;
            case "action_stop":
                stop();
                break;
            case "action_play_shuffle":
                // A missing extra yields list id 0. The shuffle queue is cleared because it holds
                // indices into the previous list.
                PlaybackState.playingListId = intent.getLongExtra("song_list_id", 0l);
                PlaybackState.playOrder.clear();
                playShuffled();
                break;
            case "action_play_shuffle_widget":
                // The new value is the inverse of the stored preference, not of the in-memory
                // flag, and is written back before the shuffle order is rebuilt.
                PlaybackState.shuffle = !prefs.getBoolean("pref_shuffle", false);
                prefs.edit().putBoolean("pref_shuffle", PlaybackState.shuffle).apply();
                PlaybackState.updateShuffleOrder();
                updateWidget();
                break;
            case "action_play_repeat_widget":
                // Cycles through the repeat modes: from off (both false) to repeat all, then to
                // repeat all plus repeat one, then back to both false.
                if (PlaybackState.repeatAll) {
                    if (PlaybackState.repeatOne) {
                        PlaybackState.repeatOne = PlaybackState.repeatAll = false;
                    } else {
                        PlaybackState.repeatOne = PlaybackState.repeatAll = true;
                    }
                } else {
                    PlaybackState.repeatAll = true;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_repeat_one", PlaybackState.repeatOne);
                editor.putBoolean("pref_repeat_all", PlaybackState.repeatAll);
                editor.apply();
                // While looping is on, MediaPlayer restarts the track itself, so the completion
                // listener does not run for each pass.
                mediaPlayer.setLooping(PlaybackState.repeatOne);
                updateWidget();
                break;
            case "action_time_countdown":
                // The preference is stored in minutes: 15 becomes 900 seconds, and 0 cancels any
                // running timer.
                int minute = PreferenceUtils.getPreferences(service).getInt("pref_time_countdown", 0);
                startSleepTimer(minute * 60);
                break;
        }
    }

    private void startSleepTimer(int secondCount) {
        // A zero count cancels a running timer and otherwise does nothing. Any other value starts
        // a new timer; an existing timer is always cancelled first, so only one can run at a time.
        if (secondCount == 0 && sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        } else if (secondCount > 0) {
            if (sleepTimer != null) {
                sleepTimer.cancel();
            }
            // CountDownTimer takes milliseconds, so 900 seconds becomes a 900000 ms run with 1 s
            // ticks. Only onFinish does any work.
            sleepTimer = new CountDownTimer(secondCount * 1000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // Clears the stored timer settings so the timer shows as off, then stops
                    // playback.
                    SharedPreferences.Editor editor = PreferenceUtils.getPreferences(service).edit();
                    editor.putInt("pref_time_countdown", 0);
                    editor.putInt("pref_start_time", 0);
                    editor.putBoolean("pref_enable_timer", false);
                    editor.apply();
                    PlaybackController.this.stop();
                }
            }.start();
        }
    }

    public void initialize() {
        // Preferences are loaded first because several later steps and handlers read prefs.
        prefs = PreferenceUtils.getPreferences(service);

        // getSystemService may return null, so the call listener is registered only when a
        // TelephonyManager exists.
        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        initMediaSession();
        initMediaPlayer();

        controlHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                long[] timeProgress;
                switch (msg.what) {
                    case 7:
                        // msg.arg1 is a progress value that PreferenceUtils converts to a position
                        // within the current duration.
                        int seekToPosition = PreferenceUtils.progressToPosition(msg.arg1, mediaPlayer.getDuration());
                        mediaPlayer.seekTo(seekToPosition);
                        // Clearing completed makes a later play() resume from the new position
                        // instead of reloading the song.
                        PlaybackState.completed = false;
                        // The update loop is restarted only while playing; when paused, the single
                        // report sent below updates the UI once.
                        if (!PlaybackState.paused) {
                            startProgressUpdates();
                        }

                        timeProgress = new long[]{mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()};
                        if (MainActivity.handler != null) {
                            MainActivity.handler.sendMessage(MainActivity.handler.obtainMessage(MSG_PROGRESS, timeProgress));
                        }
                        break;
                    case 9:
                        if (mediaPlayer != null) {
                            timeProgress = new long[2];
                            // After a failed load the player has no valid source, so zeros are
                            // reported instead of querying it.
                            if (playbackError) {
                                timeProgress[0] = timeProgress[1] = 0;
                            } else {
                                timeProgress[0] = mediaPlayer.getCurrentPosition();
                                timeProgress[1] = mediaPlayer.getDuration();
                            }
                            if (MainActivity.handler != null) {
                                MainActivity.handler.sendMessage(MainActivity.handler.obtainMessage(MSG_PROGRESS, timeProgress));
                            }
                        }
                        break;
                    case 8:
                        progressHandler.removeCallbacks(progressUpdater);
                        break;
                    case 10:
                        // msg.obj must be a Boolean, which sets whether the current track loops.
                        mediaPlayer.setLooping((Boolean) msg.obj);
                        break;
                }
            }
        };

        initialized = true;
    }

    private void initMediaSession() {
        // Activating the session and setting both flags lets it receive headset buttons and
        // transport controls, which map straight onto the controller's methods.
        mediaSession = new MediaSessionCompat(service, "MediaNotification");
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                PlaybackController.this.play();
            }

            @Override
            public void onPause() {
                PlaybackController.this.pause();
            }

            @Override
            public void onSkipToNext() {
                PlaybackController.this.playNext();
            }

            @Override
            public void onSkipToPrevious() {
                PlaybackController.this.playPrevious();
            }

            @Override
            public void onStop() {
                PlaybackController.this.stop();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                Bundle extras = mediaButtonEvent.getExtras();
                KeyEvent ke = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
                if (ke != null) {
                    int action = ke.getAction();
                    // A new Handler on the callback's thread is created for each event. Only the
                    // one made for the first click of a burst gets the delayed runnable.
                    final Handler handler = new Handler();
                    switch (ke.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // Only ACTION_DOWN of the hook key is counted, so a press and release
                            // count as one click; other keys fall through.
                            if (action == KeyEvent.ACTION_DOWN) {
                                // One click toggles play/pause, two or more clicks within 500 ms skip to next
                                clickCount++;
                                pendingClickCount++;
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pendingClickCount == 1) {
                                            if (PlaybackState.paused) {
                                                play();
                                            } else {
                                                pause();
                                            }
                                        }
                                        if (pendingClickCount >= 2) {
                                            playNext();
                                        }
                                        clickCount = 0;
                                        pendingClickCount = 0;
                                    }
                                };
                                // Only the first click of a burst posts the runnable, while later
                                // clicks just raise pendingClickCount. With three quick presses
                                // the runnable sees 3 after 500 ms and skips to the next song;
                                // with one press it toggles play and pause.
                                if (clickCount == 1) {
                                    Logger.logTagged("MediaSessionCompat", "getKeyCode: " + ke.getKeyCode());
                                    handler.postDelayed(r, 500);
                                }
                            }
                            break;
                    }
                }
                // Returning false does not mark the event as handled by this callback.
                return false;
            }
        });
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // Playback uses the music stream, so music volume settings apply. Each completion first
        // runs the controller's next-song logic, then tells VisualizerManager.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onPlaybackCompleted();
                VisualizerManager.getInstance().onSongCompleted();
            }
        });
    }

    /**
     * Creates the equalizer on first request when no song has been played yet; it can still return
     * null if the device refuses one.
     */
    public Equalizer getEqualizer() {
        if (equalizer == null) {
            initEqualizer();
        }
        return equalizer;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    /**
     * Picks what follows a finished song. For example, with 5 songs at index 4 and neither repeat
     * nor shuffle on, playback stops. With shuffle on but repeat all off, the next index is taken
     * from the queue and playback stops when the queue is empty. With shuffle and repeat all,
     * playShuffled refills the queue.
     */
    private void onPlaybackCompleted() {
        Logger.log("playCompletedSong");

        // Setting completed makes the next play() reload the song from the start rather than
        // resume the finished player.
        PlaybackState.completed = true;

        if (!playbackError) {
            if (!PlaybackState.repeatAll && !PlaybackState.shuffle && PlaybackState.currentPosition == PlaybackState.songList.size() - 1) {
                stop();
            } else if (!PlaybackState.paused) {
                if (PlaybackState.repeatOne) {
                    // With completed set, play() reloads the same index, so repeat one restarts
                    // the current song.
                    play();
                } else {
                    if (PlaybackState.shuffle) {
                        if (!PlaybackState.repeatAll) {
                            if (PlaybackState.playOrder.isEmpty()) {
                                stop();
                            } else {
                                PlaybackState.currentPosition = PlaybackState.playOrder.remove(0);
                                play();
                            }
                        } else {
                            playShuffled();
                        }
                    } else {
                        playNext();
                    }
                }
            }
        }
    }

    /**
     * Tells both screens to redraw the whole display for the current song, then rebuilds the
     * widget.
     */
    private void refreshUi() {
        if (MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(MSG_UPDATE_DISPLAY);
        }

        if (LockService.handler != null) {
            LockService.handler.sendEmptyMessage(MSG_UPDATE_DISPLAY);
        }

        updateWidget();
    }

    private void updateWidget() {
        // Pushes one freshly built RemoteViews to every widget instance of MusicWidgetProvider
        // through its ComponentName.
        ComponentName thisWidget = new ComponentName(service, MusicWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(service);
        int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
        Intent updateIntent = new Intent(service, MusicWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        RemoteViews updateViews = MusicWidgetProvider.buildRemoteViews(service);
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
    }

    /**
     * Does nothing on an empty list. Clearing paused sends play() down its load path, so the
     * chosen index is loaded rather than the old song resumed.
     */
    private void playShuffled() {
        int size = PlaybackState.songList.size();
        if (size > 0) {
            if (size > 1) {
                // The queue is refilled only when empty, so each index in 0..size-1 is played once
                // per shuffled pass. It holds indices, not songs, so action_play_shuffle clears it
                // to start a fresh pass over the new list.
                if (PlaybackState.playOrder.isEmpty()) {
                    for (int i = 0; i < size; i++) {
                        PlaybackState.playOrder.add(i);
                    }
                    Collections.shuffle(PlaybackState.playOrder);
                }
                // Takes the front of the queue; with 4 songs, a queue of [2,0,3,1] plays index 2
                // and leaves [0,3,1].
                PlaybackState.currentPosition = PlaybackState.playOrder.remove(0);
            } else {
                PlaybackState.currentPosition = 0;
            }

            PlaybackState.paused = false;
            play();
        }
    }

    /**
     * Advances in list order or through the shuffle queue. Clearing paused also makes play() load
     * the new index instead of resuming the previous one.
     */
    private void playNext() {
        PlaybackState.paused = false; //prevent playButton has played drawable icon

        int size = PlaybackState.songList.size();
        if (size > 0) {
            if (PlaybackState.shuffle) {
                playShuffled();
            } else {
                // With 5 songs at index 4, repeat all off returns without playing, and repeat all
                // on wraps to index 0.
                if (PlaybackState.currentPosition < size - 1) {
                    PlaybackState.currentPosition++;
                } else if (!PlaybackState.repeatAll) {
                    return;
                } else {
                    PlaybackState.currentPosition = 0;
                }
                play();
            }
        } else {
            // An empty list first tries to restore the last playlist and retries only if that
            // succeeds; otherwise only the widget is refreshed.
            if (AlbumArtUtils.loadLastPlaylist(service)) {
                playNext();
            } else {
                updateWidget();
            }
        }
    }

    private void playPrevious() {
        PlaybackState.paused = false; //prevent playButton has played drawable icon

        int size = PlaybackState.songList.size();
        if (size > 0) {
            // In shuffle mode "previous" also takes the next index from the shuffle queue; it does
            // not go back to the song played before.
            if (PlaybackState.shuffle) {
                playShuffled();
            } else {
                // With 5 songs at index 0, repeat all off returns without playing, and repeat all
                // on wraps to index 4.
                if (PlaybackState.currentPosition > 0) {
                    PlaybackState.currentPosition--;
                } else if (!PlaybackState.repeatAll) {
                    return;
                } else {
                    PlaybackState.currentPosition = size - 1;
                }
                play();
            }

        } else {
            if (AlbumArtUtils.loadLastPlaylist(service)) {
                playPrevious();
            } else {
                updateWidget();
            }
        }
    }

    /**
     * Resumes the prepared player when paused mid-song, and otherwise loads currentPosition from
     * scratch. Each path that succeeds ends by refreshing the foreground notification.
     */
    public void play() {
        if (!PlaybackState.songList.isEmpty()) {
            if (PlaybackState.paused && !PlaybackState.completed) {
                // After a failed load there is nothing valid to resume, so the user is told and
                // the call returns early.
                if (playbackError) {
                    ToastUtils.show(service, R.string.cannot_play_song, Toast.LENGTH_LONG);
                    return;
                }
                mediaPlayer.start();
                PlaybackState.paused = false;
                notifyPlayStarted();
                startProgressUpdates();
            } else {
                Song currentSong = PlaybackState.songList.get(PlaybackState.currentPosition);
                try {
                    String currentSongPath = currentSong.getPath();
                    // A playing song is stopped and its update loop removed before the player is
                    // reused for the new one.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        PlaybackState.paused = true;
                        progressHandler.removeCallbacks(progressUpdater);
                    }
                    // reset returns the player to its idle state, which setDataSource requires no
                    // matter which state it was in.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(currentSongPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    playbackError = false;
                    // The equalizer and visualizer are made only once, for the session id of the
                    // first song that plays; later calls only re-enable the visualizer.
                    initEqualizer();
                    VisualizerManager.getInstance().setup((AudioManager) service.getSystemService(Context.AUDIO_SERVICE), mediaPlayer.getAudioSessionId());
                    VisualizerManager.getInstance().setAudioSessionId(mediaPlayer.getAudioSessionId());
                    // Looping is only switched on here; it is switched off only by the widget
                    // repeat action or controlHandler code 10.
                    if (PlaybackState.repeatOne) {
                        mediaPlayer.setLooping(true);
                    }

                    PlaybackState.paused = false;
                    PlaybackState.completed = false;
                    PlaybackState.currentSongId = currentSong.getId();

                    // Screens, widget and saved history are updated before the progress loop
                    // starts.
                    refreshUi();
                    saveHistory();
                    startProgressUpdates();

                } catch (Exception ex) {
                    // If the player was still running, the UI is refreshed once before the state
                    // is marked as paused.
                    if (mediaPlayer.isPlaying()) {
                        refreshUi();
                    }
                    ToastUtils.show(service, R.string.cannot_play_song, Toast.LENGTH_SHORT);
                    progressHandler.removeCallbacks(progressUpdater);
                    PlaybackState.paused = true;
                    refreshUi();
                    // The notification stays in the foreground, now showing the paused state. A
                    // zero progress report is then sent so the seek bar shows an empty track.
                    service.startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(service, mediaSession));

                    long[] timeProgress = new long[]{0, 0};
                    if (MainActivity.handler != null) {
                        MainActivity.handler.sendMessage(MainActivity.handler.obtainMessage(MSG_PROGRESS, timeProgress));
                    }

                    playbackError = true;
                    PlaybackState.isPlaying = false;
                    return;
                }
            }

            // Reached only on success, since the catch block returns early.
            service.startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(service, mediaSession));
            PlaybackState.isPlaying = true;
        } else {
            if (AlbumArtUtils.loadLastPlaylist(service)) {
                play();
            } else {
                updateWidget();
            }
        }
    }

    private void initEqualizer() {
        if (equalizer == null) {
            // Each time a new Equalizer is created, the stored equalizer switch and preset are
            // reset to off and -1, so the settings start off disabled.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_enable_equalizer", false);
            editor.putInt("pref_style_position", -1);
            editor.apply();
            try {
                // Priority 0 attaches the equalizer to the player's current audio session.
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                PlaybackState.equalizerSupported = true;
            } catch (Exception e) {
                PlaybackState.equalizerSupported = false;
                Logger.log(e.toString());
            }
        }
        if (visualizer == null) {
            // Like the equalizer, a Visualizer the device refuses (no record-audio permission)
            // is left out, and the song plays on without it.
            try {
                visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            } catch (Exception e) {
                Logger.log(e.toString());
                return;
            }
            // Uses the largest capture size the device allows.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Only waveform capture is enabled, at half the maximum rate. Each capture is
            // forwarded to EqualizerFragment as what code 12 with the raw bytes.
            visualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                          int samplingRate) {
                            if (EqualizerFragment.handler != null) {
                                EqualizerFragment.handler.sendMessage(EqualizerFragment.handler.
                                        obtainMessage(12, bytes));
                            }
                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                                     int samplingRate) {
                        }
                    }, Visualizer.getMaxCaptureRate() / 2, true, false);
        }
        // Reached only when a visualizer exists, because a failed creation returns early.
        visualizer.setEnabled(true);
    }

    /**
     * Used only for a plain resume; a newly loaded song goes through refreshUi instead.
     */
    private void notifyPlayStarted() {
        if (MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(MSG_PLAYING);
        }

        if (LockService.handler != null) {
            LockService.handler.sendEmptyMessage(MSG_PLAYING);
        }
        updateWidget();
    }

    /**
     * History is a comma-terminated id list, newest first. For example, with "5,9,12," and current
     * id 9, the padded list ",5,9,12," becomes "5,12,", and the result is "9,5,12,".
     */
    private void saveHistory() {
        String songId = PlaybackState.songList.get(PlaybackState.currentPosition).getId() + ",";
        String history = prefs.getString("pref_list_history", "");
        if (!"".equals(history)) {
            // Remove only whole entries, so an id is not matched inside a longer id
            String padded = "," + history;
            if (padded.contains("," + songId)) {
                history = padded.replace("," + songId, ",").substring(1);
            }
            songId += history;
        }
        // split drops the trailing empty piece, so the array length equals the number of ids.
        String[] strIds = songId.split(",");
        int numOfSong = prefs.getInt("pref_num_of_song_history", 50);
        // With the default limit of 50 and 51 stored ids, the first 50 are kept and the oldest is
        // dropped.
        if (strIds.length > numOfSong) {
            String kept = "";
            for (int i = 0; i < numOfSong; i++) {
                kept += strIds[i] + ",";
            }
            songId = kept;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_list_history", songId);
        // The list id, song id, index and source type are saved with the history.
        editor.putLong("song_list_id", PlaybackState.playingListId);
        editor.putLong("song_id", PlaybackState.currentSongId);
        editor.putInt("song_pos", PlaybackState.currentPosition);
        editor.putInt("song_type", PlaybackState.sourceType);
        editor.apply();
    }

    /**
     * Marks the state paused even when the player was not playing, so every display shows paused.
     */
    public void pause() {
        if (!PlaybackState.songList.isEmpty()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                PlaybackState.paused = true;
                progressHandler.removeCallbacks(progressUpdater);
            }
            PlaybackState.paused = true;
            notifyPaused();

            // The notification is rebuilt with the paused state. On Lollipop and later,
            // stopForeground(false) then keeps it visible while the service leaves the foreground
            // state.
            service.startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(service, mediaSession));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                service.stopForeground(false);
            }
            PlaybackState.isPlaying = false;
        } else {
            updateWidget();
        }
    }

    private void notifyPaused() {
        if (MainActivity.handler != null) {
            MainActivity.handler.sendEmptyMessage(MSG_PAUSED);
        }

        if (LockService.handler != null) {
            LockService.handler.sendEmptyMessage(MSG_PAUSED);
        }
        updateWidget();
    }

    /**
     * The player is paused rather than stopped, so it stays prepared. A later play() resumes at
     * the same position unless the song had completed.
     */
    public void stop() {
        if (!PlaybackState.songList.isEmpty()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            PlaybackState.paused = true;
            progressHandler.removeCallbacks(progressUpdater);
            notifyPaused();
            // stopForeground(true) also removes the notification.
            service.stopForeground(true);
            PlaybackState.isPlaying = false;
        }

        // LockService is told even when the list is empty.
        if (LockService.handler != null) {
            LockService.handler.sendEmptyMessage(MSG_PAUSED);
        }
    }

    /**
     * Releases the player and effects, clears controlHandler so outside code stops sending to it,
     * and unregisters the call listener. The media session is released last.
     */
    public void release() {
        if (LockService.handler != null) {
            LockService.handler.sendEmptyMessage(MSG_PAUSED);
        }
        progressHandler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        VisualizerManager.getInstance().release();

        // Each is released only when this controller created it.
        if (equalizer != null) {
            equalizer.release();
        }
        if (visualizer != null) {
            visualizer.release();
        }

        // Clearing these lets other code see that the controller is no longer available.
        controlHandler = null;
        initialized = false;

        Logger.log("service onDestroy");
        updateWidget();

        TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        mediaSession.release();
    }

    private void startProgressUpdates() {
        // post runs the updater at once on progressHandler, which then repeats every 500 ms while
        // playing.
        progressHandler.post(progressUpdater);
    }

    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Each static helper starts PlaybackService with an action string that handleIntent
     * recognises.
     */
    public static void play(Context context) {
        context.startService(new Intent(context, PlaybackService.class).setAction("action_play"));
    }

    public static void pause(Context context) {
        context.startService(new Intent(context, PlaybackService.class).setAction("action_pause"));
    }

    public static void next(Context context) {
        context.startService(new Intent(context, PlaybackService.class).setAction("action_next"));
    }

    public static void previous(Context context) {
        context.startService(new Intent(context, PlaybackService.class).setAction("action_previous"));
    }

    /**
     * Sends action_play_shuffle with the list id, which starts a new shuffled pass over that list.
     */
    public static void playList(Context context, long listId) {
        context.startService(new Intent(context, PlaybackService.class)
                .setAction("action_play_shuffle").putExtra("song_list_id", listId));
    }
}
